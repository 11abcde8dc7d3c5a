/*
 * Stand-in for the JDBC-ODBC bridge that Java 8 removed: it registers with DriverManager, as the
 * bridge did, and takes jdbc:odbc:<dsn> without a user onto an H2 database named after the DSN.
 * Like the bridge, which came with the JRE, it must be on the application's classpath.
 */
package sun.jdbc.odbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import standin.H2Standin;

public class JdbcOdbcDriver extends H2Standin {

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	protected String prefix() {
		return "jdbc:odbc:";
	}

	@Override
	protected String mode() {
		return "Regular";
	}

	@Override
	protected String database(String url) {
		return url.substring(prefix().length());
	}
}
