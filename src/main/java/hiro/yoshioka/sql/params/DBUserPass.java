package hiro.yoshioka.sql.params;

import java.io.Serializable;

/**
 * The credentials of a connection: the database they are for ("admin" for the administrator's),
 * the user and the password.
 */
public class DBUserPass implements Serializable {

	private static final long serialVersionUID = -2389114750262211548L;

	public String db;

	public String user;

	public String pass;

	public DBUserPass(String db, String user, String pass) {
		this.db = db;
		this.user = user;
		this.pass = pass;
	}

	/**
	 * Leaves the password out.
	 */
	@Override
	public String toString() {
		return "DBUserPass[" + db + "/" + user + "]";
	}
}
