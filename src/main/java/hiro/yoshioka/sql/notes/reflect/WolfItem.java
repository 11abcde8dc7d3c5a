/*
 * Wraps a Notes document item and reports its name and its type, which is mapped to an ItemType.
 */
package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;
import hiro.yoshioka.sql.resource.notes.ItemType;

import java.lang.reflect.InvocationTargetException;

/**
 * An item of a Notes document.
 */
public class WolfItem extends WolfObject {

	public WolfItem(ClassManager classManager, Object item) {
		super(classManager, item);
	}

	public String getName() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getName");
	}

	public ItemType getType() throws IllegalAccessException, InvocationTargetException {
		return ItemType.parse((Integer) invoke("getType"));
	}

	public boolean isRichText() throws IllegalAccessException, InvocationTargetException {
		// Makes a new reflective getType call on each use, so the answer is what Notes reports at
		// that moment.
		return getType() == ItemType.RICHTEXT;
	}
}
