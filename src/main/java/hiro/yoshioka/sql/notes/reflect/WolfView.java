/*
 * Wraps a Notes view: its name, readers and column count, and its first or last document;
 * getDocuments, inherited from WolfObject, walks all of the view's documents.
 */
package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * A view of a Notes database.
 */
public class WolfView extends WolfObject {

	public WolfView(ClassManager classManager, Object view) {
		super(classManager, view);
	}

	public String getName() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getName");
	}

	public Vector<String> getReaders() throws IllegalAccessException, InvocationTargetException {
		// Returns an empty Vector, not null, when Notes returns no reader list.
		return invokeStrings("getReaders");
	}

	public int getColumnCount() throws IllegalAccessException, InvocationTargetException {
		// Unboxes the Integer that invoke returns.
		return (Integer) invoke("getColumnCount");
	}

	public WolfDocument getFirstDocument() throws IllegalAccessException,
			InvocationTargetException {
		// wrapDocument returns null for an empty view instead of wrapping null.
		return wrapDocument(invoke("getFirstDocument"));
	}

	public WolfDocument getLastDocument() throws IllegalAccessException,
			InvocationTargetException {
		return wrapDocument(invoke("getLastDocument"));
	}
}
