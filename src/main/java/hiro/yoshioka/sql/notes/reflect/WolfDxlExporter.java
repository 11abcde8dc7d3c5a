/*
 * Sets the output options of a Notes DXL exporter and exports a WolfNoteCollection, returning the
 * DXL text as a string.
 */
package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;

import java.lang.reflect.InvocationTargetException;

/**
 * Exports notes as DXL.
 */
public class WolfDxlExporter extends WolfObject {

	public WolfDxlExporter(ClassManager classManager, Object exporter) {
		super(classManager, exporter);
	}

	public void setOutputDOCTYPE(boolean output) throws IllegalAccessException,
			InvocationTargetException {
		invoke("setOutputDOCTYPE", output);
	}

	public void setConvertNotesBitmapsToGIF(boolean convert) throws IllegalAccessException,
			InvocationTargetException {
		invoke("setConvertNotesBitmapsToGIF", convert);
	}

	public String exportDxl(WolfNoteCollection collection) throws IllegalAccessException,
			InvocationTargetException {
		// The raw Notes collection in fTarget is passed, not its wrapper, because
		// WolfObject.accepts checks each argument with isInstance against the Notes parameter
		// type.
		return invokeString("exportDxl", collection.fTarget);
	}
}
