/*
 * Reads a Notes form's name, readers, aliases and field names, and the item type of one field, by
 * reflective calls on the wrapped object.
 */
package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;
import hiro.yoshioka.sql.resource.notes.ItemType;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * A form of a Notes database.
 */
public class WolfForm extends WolfObject {

	public WolfForm(ClassManager classManager, Object form) {
		super(classManager, form);
	}

	public String getName() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getName");
	}

	public Vector<String> getReaders() throws IllegalAccessException, InvocationTargetException {
		// invokeStrings converts each element with String.valueOf and returns an empty Vector when
		// Notes returns null.
		return invokeStrings("getReaders");
	}

	public Vector<String> getAliases() throws IllegalAccessException, InvocationTargetException {
		return invokeStrings("getAliases");
	}

	public Vector<String> getFields() throws IllegalAccessException, InvocationTargetException {
		return invokeStrings("getFields");
	}

	public ItemType getFieldType(String field) throws IllegalAccessException,
			InvocationTargetException {
		// The Notes field type code comes back boxed from invoke and is mapped to an ItemType by
		// ItemType.parse.
		return ItemType.parse((Integer) invoke("getFieldType", field));
	}
}
