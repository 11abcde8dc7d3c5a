/*
 * Passes the driver on to GeneralSQL and suggests a URL prefix for SQLite.
 */
package hiro.yoshioka.sql;

import java.sql.Driver;

/**
 * The SQLite back end.
 */
public class SQLiteSQL extends GeneralSQL {

	protected SQLiteSQL(Driver driver) {
		super(driver);
	}

	public static String getSuggestURL() {
		return "jdbc:sqlite:";
	}
}
