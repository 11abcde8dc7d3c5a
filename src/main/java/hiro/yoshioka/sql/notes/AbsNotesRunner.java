package hiro.yoshioka.sql.notes;

import hiro.yoshioka.classmanager.ClassManager;
import hiro.yoshioka.sql.notes.reflect.WolfDatabase;
import hiro.yoshioka.sql.notes.reflect.WolfSession;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.DBUserPass;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.util.StringUtil;

/**
 * Runs on a thread of its own against a Notes session, which it opens through the lotus.domino
 * classes that the ClassManager loads.
 */
public abstract class AbsNotesRunner {

	protected final ClassManager classManager;

	protected final ConnectionProperties cp;

	/** The user of the session. */
	protected String userid;

	protected WolfSession wolf_session;

	public AbsNotesRunner(ClassManager classManager, ConnectionProperties cp) {
		this.classManager = classManager;
		this.cp = cp;
	}

	/**
	 * Makes the thread a Notes thread.
	 */
	protected void initClass() throws Exception {
		classManager.getClassForName("lotus.domino.NotesThread").getMethod("sinitThread")
				.invoke(null);
	}

	/**
	 * Opens the session: a local one when no host is set, else one on the host with the
	 * connection's user.
	 */
	protected void createSession() throws Exception {
		Class<?> factory = classManager.getClassForName("lotus.domino.NotesFactory");
		Object session;
		DBUserPass auth = cp.getAuthenticate();
		if (StringUtil.isEmpty(cp.getHost())) {
			session = factory.getMethod("createSession").invoke(null);
		} else {
			session = factory.getMethod("createSession", String.class, String.class, String.class)
					.invoke(null, cp.getHost(), auth == null ? null : auth.user,
							auth == null ? null : auth.pass);
		}
		wolf_session = new WolfSession(classManager, session);
		userid = wolf_session.getUserName();
	}

	/**
	 * @return the database of the table's schema, by the server and file path captured on it
	 */
	protected WolfDatabase getDatabaseByTable(IDBTable table) throws Exception {
		return wolf_session.getDatabase(table.getParent().getPropertyValue("server"), table
				.getParent().getPropertyValue("filePath"));
	}
}
