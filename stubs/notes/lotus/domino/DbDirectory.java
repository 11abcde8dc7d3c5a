/*
 * Stand-in for lotus.domino.DbDirectory.
 */
package lotus.domino;

import java.util.List;

public class DbDirectory {

	private final List<Database> databases;

	private int next;

	DbDirectory(List<Database> databases) {
		this.databases = databases;
	}

	/**
	 * The type is ignored; Domino filters by it.
	 */
	public Database getFirstDatabase(int type) {
		next = 0;
		return getNextDatabase();
	}

	public Database getNextDatabase() {
		return next < databases.size() ? databases.get(next++) : null;
	}
}
