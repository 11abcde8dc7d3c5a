/*
 * Wraps a Notes session as the entry point to the other wrappers: it reports the platform, version
 * and user, and creates the database directory, the databases and the DXL exporters, all with the
 * same ClassManager.
 */
package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;

import java.lang.reflect.InvocationTargetException;

/**
 * A Notes session.
 */
public class WolfSession extends WolfObject {

	public WolfSession(ClassManager classManager, Object session) {
		super(classManager, session);
	}

	public String getPlatform() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getPlatform");
	}

	public String getNotesVersion() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getNotesVersion");
	}

	public String getUserName() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getUserName");
	}

	public WolfDBDirectory getDbDirectory(String server) throws IllegalAccessException,
			InvocationTargetException {
		// A null server can still be passed, because WolfObject.accepts lets a null argument match
		// a parameter of any type.
		return new WolfDBDirectory(fClassManager, invoke("getDbDirectory", server));
	}

	public WolfDatabase getDatabase(String server, String filePath)
			throws IllegalAccessException, InvocationTargetException {
		// Passing two arguments selects the two-parameter getDatabase, and WolfDatabase.wrap turns
		// a null result into null.
		return WolfDatabase.wrap(fClassManager, invoke("getDatabase", server, filePath));
	}

	public WolfDxlExporter createDxlExporter() throws IllegalAccessException,
			InvocationTargetException {
		// The new exporter shares this ClassManager, so its reflective calls resolve through the
		// same loaded Notes classes.
		return new WolfDxlExporter(fClassManager, invoke("createDxlExporter"));
	}
}
