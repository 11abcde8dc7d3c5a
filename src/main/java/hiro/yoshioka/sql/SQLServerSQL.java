/*
 * Adds session and lock listings to GeneralSQL. doOperation answers SELECT_SESSION and SELECT_LOCK
 * by querying SQL Server's dynamic management views and storing the holder on the request.
 * canDoOperation allows these two only while connected, and every other operation goes to the
 * superclass.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;

import java.sql.Driver;
import java.sql.SQLException;

/**
 * The SQL Server back end: the one general back end that shows sessions and locks.
 */
public class SQLServerSQL extends GeneralSQL {

	protected SQLServerSQL(Driver driver) {
		super(driver);
	}

	public static String getSuggestURL() {
		return "jdbc:sqlserver://localhost:1433;databaseName=master";
	}

	@Override
	public boolean doOperation(SQLOperationType operation, Request request) throws SQLException {
		switch (operation) {
		// Both cases cast the request, so anything other than a TransactionRequest fails here with
		// a ClassCastException.
		case SELECT_SESSION:
			((TransactionRequest) request).setRDH(getSessionInfo());
			return true;
		case SELECT_LOCK:
			((TransactionRequest) request).setRDH(getLockInfo());
			return true;
		default:
			return super.doOperation(operation, request);
		}
	}

	@Override
	public boolean canDoOperation(SQLOperationType operation) {
		switch (operation) {
		case SELECT_SESSION:
		case SELECT_LOCK:
			return connected();
		default:
			return super.canDoOperation(operation);
		}
	}

	@Override
	public ResultSetDataHolder2 getSessionInfo() throws SQLException {
		// Both queries run on _extra_con with a null bind array, since their text takes no
		// parameters.
		return executePrepareQuery(_extra_con, "SELECT SESSION_ID, LOGIN_NAME, HOST_NAME, "
				+ "PROGRAM_NAME, STATUS, LOGIN_TIME FROM SYS.DM_EXEC_SESSIONS", (String[]) null);
	}

	@Override
	public ResultSetDataHolder2 getLockInfo() throws SQLException {
		return executePrepareQuery(_extra_con, "SELECT REQUEST_SESSION_ID, RESOURCE_TYPE, "
				+ "RESOURCE_DATABASE_ID, REQUEST_MODE, REQUEST_STATUS FROM SYS.DM_TRAN_LOCKS",
				(String[]) null);
	}
}
