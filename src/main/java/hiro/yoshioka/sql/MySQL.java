/*
 * Adapts AbsTransactionSQL to MySQL by overriding its catalog, session and comment hooks. Schemas,
 * table lists and table definitions come from INFORMATION_SCHEMA queries on _extra_con, and
 * primary keys come from JDBC DatabaseMetaData on _con. Table comments come from parsing SHOW
 * CREATE TABLE output, and session info from SHOW FULL PROCESSLIST. Lock info returns null, and
 * the table text, sequence and trigger hooks do nothing.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySQL extends AbsTransactionSQL implements IMYSQLDBConst {
	
	/**
	 * Greedy group without DOTALL: find() stops at the first line holding COMMENT=' and captures
	 * up to that line's last quote, so ENGINE=InnoDB COMMENT='orders' yields orders.
	 */
	Pattern COMMENT_PATTERN = Pattern.compile("COMMENT='(.*)'");

	public static String getSuggestURL(){
		return "jdbc:mysql://192.168.0.1/user_db?zeroDateTimeBehavior=convertToNull";
	}
	
	
	/**
	 * @param ds
	 */
	protected MySQL(
			Driver ds) {
		super(ds);
	}
	

	@Override
	protected String getSupportToken() {
		StringBuffer buf = new StringBuffer();
		// matches() needs the whole token image to be a quoted word, so an image like "\"SELECT\""
		// contributes SELECT while "<EOF>" is skipped.
		Pattern pattern = Pattern.compile("\"(\\w+)\"");
		String[] tokens = WolfSQLParserConstants.tokenImage;
		for(int i = 0 ; i < tokens.length ; i++){
			Matcher m = pattern.matcher(tokens[i]);
			if(m.matches()){
				buf.append(m.group(1)).append(",");
			}
		}
		// Drops the trailing comma; the check avoids setLength(-1) when no token matched.
		if(buf.length() > 0 ){
			buf.setLength(buf.length() - 1);
		}
		return buf.toString();
	}

	
	/**
	 * @param f
	 */
	@Override
	public boolean load(File f) {
		boolean ret = super.load(f);
		// Runs after super.load so the lookup sees the loaded resources; load's own result is
		// returned unchanged.
		_root.setDefaultSchema( (IDBSchema) _root.getResource(""));
		return ret;
	};
	
	@Override
	public boolean doOperation(SQLOperationType sot, Request request ) throws SQLException {
		boolean retCode = true;
		// SELECT_SESSION is answered here by casting the request to TransactionRequest, so callers
		// must pass one; every other type goes to the superclass.
		switch (sot) {
		case SELECT_SESSION:
			((TransactionRequest)request).setRDH(getSessionInfo());
			break;
		default:
			retCode = super.doOperation(sot , request );
			break;
		}
		return retCode;
	}

	@Override
	public boolean canDoOperation(SQLOperationType sot ) {
		// SELECT_LOCK is refused outright, consistent with getLockInfo returning null.
		switch (sot) {
		case SELECT_SESSION:
			return connected();
		case SELECT_LOCK:
			return false;
		default:
			return super.canDoOperation(sot);
		}
	}
	
	@Override
	protected void setComments(ResourceCaptionRequest request) throws SQLException {
		
		ResultSetDataHolder rsC = null;
		// Progress total is fixed at 1000 whatever the table count; one unit is consumed per real
		// table.
		int row = 1000;
		request.begtinTask("Grab Remarks", row);
		
		IDBSchema schema = _root.getCurrentSchema();

		IDBTable[] tables = schema.getTables();
		for(int i = 0 ; i < tables.length ; i++){
			
			// Views are skipped, so only tables get a SHOW CREATE TABLE query.
			if(tables[i].isTable()){
				rsC = executePrepareQuery("SHOW CREATE TABLE " + tables[i].getName() , new String[]{});
				String comment = rsC.getStringData()[0][2];
				// If no COMMENT=' clause is present, the table's comment is set to the empty
				// string.
				Matcher m = COMMENT_PATTERN.matcher(comment);
				if(m.find()){
					comment = m.group(1);
				} else {
					comment = "";
				}
				
				tables[i].setComment(comment);
				
				request.subTask(comment);
				request.worked(1);
			}

		}
		
	}
	
	@Override
	public ResultSetDataHolder2 getSessionInfo() throws SQLException {
		return executePrepareQuery(_extra_con, "SHOW FULL PROCESSLIST  ", (String[])null);
	}
	
	@Override
	public ResultSetDataHolder2 getLockInfo() throws SQLException {
		return null;
	}

	@Override
	public ResultSetDataHolder getSchemas() {
		try {
			// Aliasing to TABLE_SCHEM gives the JDBC metadata column name; only schemas with a row
			// in TABLES appear. On failure the error is logged and null returned.
			return  executePrepareQuery( _extra_con,
					"SELECT DISTINCT TABLE_SCHEMA AS TABLE_SCHEM FROM INFORMATION_SCHEMA.TABLES",
					new String[] {});
		} catch (Exception e) {
			fLogger.error(e);
		}
		return null;
	}
	
	protected ArrayList<String> getTablePrimaryKeys(String schema, String table)
			throws SQLException {
		ArrayList<String> items = new ArrayList<String>();
		ResultSetDataHolder rdh;

		try {
			DatabaseMetaData dbMetaData = _con.getMetaData();
			// Any failure is printed and whatever keys were collected so far are returned.
			rdh = RS2RDH(dbMetaData.getPrimaryKeys("", schema, table), true, null, null);
			for (int i = 0 ; i < rdh.getRowCount() ; ) {
				String field = rdh.getStringData(i, "COLUMN_NAME");
				items.add(field);
				i++;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return items;
	}
	
	@Override
	protected ResultSetDataHolder createDBTableDef(
			ResourceCaptionRequest request) throws SQLException {
		try {
			IDBSchema mschema;

			ResultSetDataHolder rdh = null;
			// One progress unit per schema, reported after all its tables are built.
			request.begtinTask("Grab table defenitions", _root.getSchemas().length);
			for (IDBSchema schema : _root.getSchemas()) {
				mschema = schema;

				// The CASE maps BASE TABLE to TABLE and VIEW and SYSTEM VIEW to VIEW; anything
				// else becomes TABLE.
				rdh = executePrepareQuery(_extra_con,
						"SELECT TABLE_NAME, CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE'  WHEN 'VIEW' THEN 'VIEW'  WHEN 'SYSTEM VIEW' THEN 'VIEW'  ELSE 'TABLE' END  AS TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?   ",
						new String[] { mschema.getName() });

				for (int i = 0; i < rdh.getRowCount(); i++) {

					String tableName = rdh.getStringData(i, "TABLE_NAME");
					String type = rdh.getStringData(i, "TABLE_TYPE").toUpperCase();
					
					DBTable dbTable = new DBTable(mschema);

					dbTable.setName(tableName);
					dbTable.setTableType(type);

					// Column details are fetched per table only when the capture option asks for
					// them.
					if (_info.isCaptureWithColumnInfo()) {
						setTableColumns(mschema.getName(), dbTable);
					}

					mschema.putTable(dbTable);
					
					request.subTask(dbTable.toString());
					setResourceProperties(dbTable, i, rdh);
					// Cancelling returns null, but tables already put into the schema stay there.
					if(request.canceld()){
						return null;
					}
				}
				request.worked(1);
			}
			
			// Only the last schema's result is returned, and null if there are no schemas.
			return rdh;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public ResultSetDataHolder getTables(String schemaName_ ) {
		try {
			
			// Unlike createDBTableDef, TABLE_TYPE is returned raw, e.g. BASE TABLE rather than
			// TABLE.
			return executePrepareQuery( _extra_con,
			 		  "SELECT TABLE_NAME,TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?"
					, new String[] { schemaName_});

		} catch (Exception e) {
			fLogger.error(e);
		}
		return null;
	}


	@Override
	protected void setTableText(ResourceCaptionRequest request)
			throws SQLException {
	}

	@Override
	protected void getSequence() throws SQLException {
	}
	
	@Override
	protected void getTrigger() throws SQLException {
	}
	
	/**
	 * Offset 0, row count 30: the first 30 rows.
	 */
	public static String getLimitString(){
		return "LIMIT 0, 30";
	}
}
