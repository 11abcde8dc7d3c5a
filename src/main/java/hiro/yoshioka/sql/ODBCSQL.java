/*
 * Gives the SQL engine access to ODBC data sources through the JDBC-ODBC bridge, using one
 * manual-commit connection for work and a second connection opened from the same URL. connect must
 * run before the catalog and query methods, since they read the shared connection fields.
 * createDBTableDef walks the driver's table list, builds schemas and tables in the shared root
 * tree, and calls setTableColumns to probe each table's columns. Triggers, sequences, comments,
 * session and lock info are not supported here and return nothing.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.DBSchema;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBSchema;

import java.io.File;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ODBCSQL extends AbsTransactionSQL {

	public static String getSuggestURL() {
		return "jdbc:odbc:";
	}

	protected ODBCSQL(Driver ds) {
		super(ds);
	}

	@Override
	public boolean close() throws SQLException {
		// The result is always true; failures surface only as a thrown SQLException.
		boolean status = true;
		if (_con != null) {
			try {
				if (_con.isClosed() == false) {
					// Uncommitted work on the manual-commit connection is rolled back rather than
					// left to the driver at close.
					_con.rollback();
					_con.close();
				}
			}finally {
				// Clearing the field in finally means a failed rollback or close still leaves this
				// object disconnected.
				_con = null;
			}
		}
		if (_extra_con != null) {
			try {
				if (_extra_con.isClosed() == false) {
					_extra_con.close();
				}
			}finally {
				_extra_con = null;
			}
		}
		for ( int i=0;i < fConnectionListenerList.size();i++) {
			fConnectionListenerList.get( i).disconnected();
		}
		_info.setConnected(false);
		return status;
	}

	@Override
	protected String getSupportToken() {
		StringBuffer buf = new StringBuffer();
		// Keeps only token images that are one quoted word, e.g. tokens <EOF>, "SELECT" and "FROM"
		// give "SELECT,FROM"; other images are skipped.
		Pattern pattern = Pattern.compile("\"(\\w+)\"");
		String[] tokens = WolfSQLParserConstants.tokenImage;
		for (int i=0;i < tokens.length;i++) {
			Matcher m = pattern.matcher(tokens[i]);
			if (m.matches()) buf.append(m.group(1)).append(",");
		}
		// Drops the trailing comma; an empty list stays an empty string.
		if (buf.length() > 0) buf.setLength(buf.length()-1);
		return buf.toString();
	}

	@Override
	protected ResultSetDataHolder createDBProcedureDef(
			ResourceCaptionRequest request) throws SQLException {
		return null;
	}

	@Override
	protected ResultSetDataHolder createDBTableDef(
			ResourceCaptionRequest request) throws SQLException {
		ResultSetDataHolder rdh = RS2RDH( _meta.getTables(null, null, null, null), true, null, null);
		for (int i=0;i < rdh.getRowCount();i++) {
			String tableSchem = rdh.getStringData(i, "TABLE_SCHEM");
			String tableName = rdh.getStringData(i, "TABLE_NAME").toUpperCase();
			String type = rdh.getStringData(i, "TABLE_TYPE").toUpperCase();
			// Names containing a slash are removed from the result, and i is stepped back so the
			// row shifted into this index is not skipped.
			if (tableName.indexOf("/") > -1) {
				rdh.deleteRow(i);
				--i;
				fLogger.warn("Ignore Schema/Table/TYPE [" + tableSchem + "/" +  tableName + "/" + type + "] ");
				continue;
			}
			// A null schema stays null and is used as the lookup key as is.
			if (tableSchem != null) tableSchem = tableSchem.toUpperCase();
			IDBSchema mschema = (IDBSchema) _root.getResource( tableSchem );
			if (mschema == null) {
				mschema = new DBSchema( _root );
				mschema.setName( tableSchem );
				_root.putResource( mschema.getName(), mschema );
			}
			DBTable dbTable = new DBTable(mschema);
			dbTable.setName(tableName);
			dbTable.setTableType(type);
			//Column情報を設定
			if (dbTable.isTable()) {
				// Only entries the table type marks as tables get their columns probed; others are
				// stored without columns.
				setTableColumns(mschema.getName(), dbTable);
			}
			mschema.putTable( dbTable);
			// Uses the index after any deletions, so it still points at this table's row in rdh.
			setResourceProperties(dbTable, i, rdh);
		}
		return rdh;
	}
	@Override
	public boolean load(File file) {
		boolean ret = super.load(file);
		// After loading, the schema stored under the empty name becomes the default.
		_root.setDefaultSchema((IDBSchema) _root.getResource( "" ));
		return ret;
	}


	@Override
	public boolean doOperation(SQLOperationType operation, Request request)
			throws SQLException {
		boolean retCode = true;
		switch(operation) {
		case PREPARED_EXECUTE_QUERY:
			TransactionRequest treq = (TransactionRequest)request;
			// Runs the text through a plain Statement, with no bind parameters.
			treq.setRDH(executeQuery(treq.getSQLStatement()));
			break;
		case SELECT_SESSION:
			((TransactionRequest)request).setRDH(getSessionInfo());
			break;
		default:
			retCode = super.doOperation(operation, request);
		}
		return retCode;
	}

	public ResultSetDataHolder2 executeQuery(String sql_statement) throws SQLException {
		Statement statement = null;
		ResultSet rs = null;
		// Not being connected returns null instead of throwing.
		if (_con == null)
			return null;

		try {
			statement = _con.createStatement();
			fLogger.trace(sql_statement);
			long time = System.currentTimeMillis();
			rs = statement.executeQuery(sql_statement);
			// The time covers only executing the query, not converting rows into the holder.
			time = System.currentTimeMillis() - time;

			ResultSetDataHolder2 rdh = RS2RDH(rs, true, sql_statement, null);

			rdh.setWrapTime( time );
			return rdh;
		} finally {
			// Closing the statement also closes its result set under JDBC rules; RS2RDH has
			// already read the rows by then.
			if (statement != null ) statement.close();
		}
	}

	@Override
	public boolean canDoOperation(SQLOperationType operation) {
		switch (operation) {
		case SELECT_SESSION:
			return false;
		case SELECT_LOCK:
			return false;
		default:
		}
		return super.canDoOperation(operation);
	}

	@Override
	public boolean connect(ConnectionProperties properties) throws SQLException {
		try {
			_info = properties;
			_url = properties.getProperty("url");
			// Loads the bridge driver class so DriverManager can resolve the jdbc:odbc: URL.
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			// The flag is set for the length of the attempt and cleared in finally whether it
			// succeeds or fails.
			connectiong = true;
			_con = DriverManager.getConnection( properties.getProperty( "url"));
			_con.setAutoCommit(false);
			// The second connection keeps the driver's default commit mode.
			_extra_con = DriverManager.getConnection( properties.getProperty( "url"));
			for ( int i=0;i < fConnectionListenerList.size();i++) {
				fConnectionListenerList.get( i).connected();
			}
			properties.setConnected(true);
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			connectiong = false;
		}
	}
	protected void setTableColumns(String schema, DBTable table) throws SQLException {
		ResultSet rs = null;
		Statement st = null;
		//Table情報からColumnを作成
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ");
			// An empty or blank schema leaves the table name unqualified.
			if (schema.trim().length() > 0) {
				sql.append(schema + ".");
			}
			sql.append(table);
			st = _con.createStatement();
			// Only the metadata is needed, so at most one row is fetched.
			st.setMaxRows( 1 );
			rs = st.executeQuery( sql.toString());
			ResultSetMetaData md = rs.getMetaData();
			// JDBC column indexes start at 1.
			for ( int i=1;i <= md.getColumnCount();i++) {
				//columnの作成
				DBColumn col = new DBColumn(table);
				col.setName(md.getColumnName(i));
				col.setDataType((short)md.getColumnType(i));
				col.setSize(md.getPrecision(i));
				col.setDecimalDigits(md.getScale(i));
				col.setNullable((short) md.isNullable( i));
				table.putResource(col.getUName(), col);
			}
		}catch(Exception e) {
			// The table stays without columns; the cause is logged.
			fLogger.warn("no columns of " + table, e);
		}finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
	}

	@Override
	protected void setTableText(ResourceCaptionRequest request)
			throws SQLException {
	}

	@Override
	protected void getTrigger() throws SQLException {
		return;

	}
	@Override
	protected void getSequence() throws SQLException {
		return;
	}

	@Override
	public ResultSetDataHolder2 getSessionInfo() throws SQLException {
		return null;
	}

	@Override
	public ResultSetDataHolder2 getLockInfo() throws SQLException {
		return null;
	}

	@Override
	protected void setComments(ResourceCaptionRequest request)
			throws SQLException {
		return;

	}
}
