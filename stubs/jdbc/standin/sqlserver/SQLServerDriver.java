/*
 * Stand-in for the Microsoft SQL Server JDBC driver: jdbc:sqlserver://host;databaseName=db on H2
 * in MSSQLServer mode, with the SYS.DM_EXEC_SESSIONS and SYS.DM_TRAN_LOCKS views that the client
 * reads for sessions and locks, over H2's own.
 */
package standin.sqlserver;

import standin.H2Standin;

public class SQLServerDriver extends H2Standin {

	@Override
	protected String prefix() {
		return "jdbc:sqlserver:";
	}

	@Override
	protected String mode() {
		return "MSSQLServer";
	}

	@Override
	protected String database(String url) {
		return url.replaceAll("(?i).*databaseName=([^;]*).*", "$1");
	}

	@Override
	protected String[] setup() {
		return new String[] {
				"CREATE SCHEMA IF NOT EXISTS SYS",
				"CREATE VIEW SYS.DM_EXEC_SESSIONS AS SELECT SESSION_ID, USER_NAME LOGIN_NAME,"
						+ " CLIENT_ADDR HOST_NAME, CAST('JDBC' AS VARCHAR) PROGRAM_NAME, SESSION_STATE STATUS,"
						+ " SESSION_START LOGIN_TIME FROM INFORMATION_SCHEMA.SESSIONS",
				"CREATE VIEW SYS.DM_TRAN_LOCKS AS SELECT SESSION_ID REQUEST_SESSION_ID,"
						+ " CAST('OBJECT' AS VARCHAR) RESOURCE_TYPE, 1 RESOURCE_DATABASE_ID,"
						+ " LOCK_TYPE REQUEST_MODE, CAST('GRANT' AS VARCHAR) REQUEST_STATUS"
						+ " FROM INFORMATION_SCHEMA.LOCKS" };
	}
}
