/*
 * Holds a Notes note collection: the selection setters choose which notes it will hold,
 * buildCollection gathers them, and WolfDxlExporter.exportDxl then reads the raw collection.
 */
package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;

import java.lang.reflect.InvocationTargetException;

/**
 * A collection of the notes of a Notes database, such as its design elements.
 */
public class WolfNoteCollection extends WolfObject {

	public WolfNoteCollection(ClassManager classManager, Object collection) {
		super(classManager, collection);
	}

	public void selectAllDesignElements(boolean select) throws IllegalAccessException,
			InvocationTargetException {
		// The boolean is boxed, and WolfObject.accepts maps it onto the primitive boolean
		// parameter of the Notes method.
		invoke("selectAllDesignElements", select);
	}

	public void setSelectHelpAbout(boolean select) throws IllegalAccessException,
			InvocationTargetException {
		invoke("setSelectHelpAbout", select);
	}

	public void buildCollection() throws IllegalAccessException, InvocationTargetException {
		invoke("buildCollection");
	}
}
