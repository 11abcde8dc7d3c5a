/*
 * Stand-in for lotus.domino.Session: the directory read by NotesFactory.
 */
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

public class Session {

	final List<Database> databases = new ArrayList<Database>();

	private final String platform;

	private final String version;

	private final String user;

	Session(String platform, String version, String user) {
		this.platform = platform;
		this.version = version;
		this.user = user;
	}

	public String getPlatform() {
		return platform;
	}

	public String getNotesVersion() {
		return version;
	}

	public String getUserName() {
		return user;
	}

	/**
	 * The server is ignored here; Domino reads that server's directory.
	 */
	public DbDirectory getDbDirectory(String server) {
		return new DbDirectory(databases);
	}

	/**
	 * @return the database of that file path, or null
	 */
	public Database getDatabase(String server, String filePath) {
		for (Database database : databases) {
			if (database.getFilePath().equals(filePath)) {
				return database;
			}
		}
		return null;
	}

	public DxlExporter createDxlExporter() {
		return new DxlExporter();
	}

	public void recycle() {
	}
}
