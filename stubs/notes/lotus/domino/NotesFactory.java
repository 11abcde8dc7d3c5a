/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves: just the
 * types and members that the client reaches by reflection, over a small directory of databases
 * read from directory.txt beside this class. Built into a jar that a connection names as its
 * driver file (driver name lotus.domino.database). See the README.
 */
package lotus.domino;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NotesFactory {

	public static Session createSession() throws NotesException {
		return createSession(null, null, null);
	}

	/**
	 * Reads the directory; the host and the user are not checked.
	 */
	public static Session createSession(String host, String user, String password)
			throws NotesException {
		List<String[]> records = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				NotesFactory.class.getResourceAsStream("directory.txt"), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (!line.startsWith("#") && line.length() > 0) {
					records.add(line.split("\\|", -1));
				}
			}
		} catch (Exception e) {
			throw new NotesException(e.toString());
		}
		Session session = null;
		Database database = null;
		for (String[] r : records) {
			switch (r[0]) {
			case "session":
				session = new Session(r[1], r[2], r[3]);
				break;
			case "database":
				database = new Database(r);
				session.databases.add(database);
				break;
			case "acl":
				database.acl.add(new ACLEntry(r[1], Integer.parseInt(r[2]), Integer.parseInt(r[3]), r[4]));
				break;
			case "form":
				database.forms.add(new Form(r[1], r[2], r[3], r[4]));
				break;
			case "view":
				database.views.add(new View(database, r[1], r[2]));
				break;
			default:
				database.documents.add(new Document(r[1], r[2], r[3]));
			}
		}
		return session;
	}
}
