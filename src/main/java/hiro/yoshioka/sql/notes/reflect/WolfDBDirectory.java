package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;

import java.lang.reflect.InvocationTargetException;

/**
 * The databases of a Notes server.
 */
public class WolfDBDirectory extends WolfObject {

	public WolfDBDirectory(ClassManager classManager, Object directory) {
		super(classManager, directory);
	}

	/**
	 * @param type DbDirectory.DATABASE (1247) and the like
	 * @return the first database, or null
	 */
	public WolfDatabase getFirstDatabase(int type) throws IllegalAccessException,
			InvocationTargetException {
		return WolfDatabase.wrap(fClassManager, invoke("getFirstDatabase", type));
	}

	/**
	 * @return the next database, or null at the end
	 */
	public WolfDatabase getNextDatabase() throws IllegalAccessException,
			InvocationTargetException {
		return WolfDatabase.wrap(fClassManager, invoke("getNextDatabase"));
	}
}
