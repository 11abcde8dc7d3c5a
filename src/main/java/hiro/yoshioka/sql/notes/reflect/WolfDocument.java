/*
 * Wraps a Notes document, reading its items, its universal ID and single item values as strings
 * through WolfObject's reflective invoke.
 */
package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * A document of a Notes database.
 */
public class WolfDocument extends WolfObject {

	public WolfDocument(ClassManager classManager, Object document) {
		super(classManager, document);
	}

	public Vector<WolfItem> getItems() throws IllegalAccessException, InvocationTargetException {
		Vector<WolfItem> items = new Vector<WolfItem>();
		// Each Notes item becomes a WolfItem with the same ClassManager, kept in the order Notes
		// returns them.
		for (Object item : (Vector<?>) invoke("getItems")) {
			items.add(new WolfItem(fClassManager, item));
		}
		return items;
	}

	public String getUniversalID() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getUniversalID");
	}

	public String getItemValueString(String name) throws IllegalAccessException,
			InvocationTargetException {
		// WolfObject.accepts matches name against the String parameter; a null name would match a
		// parameter of any type.
		return invokeString("getItemValueString", name);
	}
}
