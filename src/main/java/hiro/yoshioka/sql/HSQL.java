/*
 * Provides HSQLDB-specific behaviour on top of GeneralSQL. It checks for and creates schemas and
 * tables through INFORMATION_SCHEMA count queries, and reads column definitions, primary keys and
 * sequences into the resource tree held in _root. It also migrates schemas and tables from another
 * connection. For a table, migration decides whether to drop and recreate it, builds DDL through
 * createTableBody and getTypeString, copies rows with migrateTableValue and then commits. So a
 * table is only migrated safely after its schema exists, which the schema-level migration ensures.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.DBSequence;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBResource;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HypersonicDBクラス
 */
public class HSQL extends GeneralSQL {


	/**
	 * Compares the upper-cased catalog name with the bound value, so callers must pass an
	 * upper-cased name, as existsSchema does; the single COUNT row is read back under the alias
	 * CNT.
	 */
	static final String SQL_EXISTS_SCHEMA
		= "SELECT COUNT(*) CNT FROM INFORMATION_SCHEMA.SYSTEM_SCHEMAS"
		+ " WHERE UPPER(TABLE_SCHEM) = ?";

	/**
	 * The schema name is concatenated between these two parts unquoted, so it follows the
	 * database's normal identifier case rules.
	 */
	static final String SQL_CREATE_SCHEMA_PRE = "CREATE SCHEMA ";
	static final String SQL_CREATE_SCHEMA_POST = " AUTHORIZATION DBA";

	/**
	 * Both parameters are expected upper-cased (existsTable does this); the schema and table name
	 * comparisons are each wrapped in UPPER/upper.
	 */
	static final String SQL_EXISTS_TABLE
		= "SELECT COUNT(*) CNT FROM INFORMATION_SCHEMA.SYSTEM_TABLES"
		+ " WHERE upper(TABLE_SCHEM) = ? AND UPPER(TABLE_NAME) =?";

	static final String SQL_DROP_TABLE = "DROP TABLE ";

	/**
	 * Unlike the existence queries, this matches schema and table names exactly, so they must be
	 * passed in the case stored in the catalog; ORDINAL_POSITION ordering keeps columns in
	 * declaration order.
	 */
	static final String _SQL_COLUMN_DEF
		= "SELECT "
		+ "   TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME "
		+ " ,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE "
		+ " ,REMARKS,SQL_DATA_TYPE,CHAR_OCTET_LENGTH "
		+ " ,ORDINAL_POSITION,IS_NULLABLE "
		+ " FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS  "
		+ " WHERE TABLE_SCHEM = ? AND TABLE_NAME=?"
		+ " ORDER BY TABLE_SCHEM,TABLE_NAME,ORDINAL_POSITION";

	/**
	 * Returns only key column names; setTableColumns matches them against columns already stored
	 * on the table.
	 */
	static final String _SQL_COLUMN_PK
	= "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS  "
	+ " WHERE TABLE_SCHEM = ? AND TABLE_NAME=?";


	/**
	 * Matches the schema name exactly; each returned row becomes one DBSequence in getSequence.
	 */
	static final String _SELECT_ALL_SEQUENCE
		= "SELECT "
		+ "   SEQUENCE_SCHEMA,"
		+ "   SEQUENCE_NAME,"
		+ "   DTD_IDENTIFIER,"
		+ "   MAXIMUM_VALUE \"MAX\","
		+ "   MINIMUM_VALUE \"MIN\","
		+ "   INCREMENT,"
		+ "   CYCLE_OPTION CYCLE,"
		+ "   START_WITH "
		+ " FROM INFORMATION_SCHEMA.SYSTEM_SEQUENCES  "
		+ " WHERE SEQUENCE_SCHEMA = ? ";


	/**
	 * Both names are upper-cased on the database side, so the comparison ignores case on both
	 * sides without any client-side conversion.
	 */
	static final String _SELECT_SEQUENCE_CNT
		= "SELECT COUNT(*) AS \"CNT\" FROM INFORMATION_SCHEMA.SYSTEM_SEQUENCES"
		+ " WHERE UPPER(SEQUENCE_SCHEMA) = UPPER(?) AND UPPER(SEQUENCE_NAME) =UPPER(?)";

	/**
	 * デフォルトのデータソースURLを返す。
	 * @return デフォルトURL
	 */
	static public String getSuggestURL() {
		return "jdbc:hsqldb:hsql://127.0.0.1:9003/hsql_db_yon";
	}

	/**
	 * コンストラクタ
	 * @param ds 接続のために使用するJDBCドライバ
	 */
	protected HSQL(Driver ds) {
		super(ds);
	}

	/**
	 * Recreates the table from its column definitions. A missing schema is created first, and an
	 * existing table of the same name is dropped, so its data is lost. For ID (INTEGER, size 10,
	 * key) and NAME (VARCHAR, size 20, not null) the DDL is "CREATE TABLE S.T ( \n  ID NUMERIC(10)
	 * PRIMARY KEY\n,  NAME VARCHAR(20) NOT NULL\n) ".
	 */
	public void createTable(IDBTable table) throws SQLException {
		IDBResource schema = table.getParent();
		if(!existsSchema(schema.getName())) {
			execute(SQL_CREATE_SCHEMA_PRE + schema.getName() + SQL_CREATE_SCHEMA_POST);
		}
		if(existsTable(schema.getName(), table.getName())) {
			execute(SQL_DROP_TABLE + schema.getName() + "." + table.getName());
		}

		IDBColumn[] columns = table.getColumns();
		StringBuilder buff = new StringBuilder();
		buff.append("CREATE TABLE ");
		buff.append(table.getParent().getName()).append(".");
		buff.append(table.getName()).append(" ( \n");
		for (int i=0;i<columns.length;i++) {
			// The separator goes before every column except the first, so no trailing comma has to
			// be removed.
			if(i>0) {
				buff.append(",");
			}
			buff.append("  ");
			buff.append(columns[i].getName()).append(" ");
			buff.append(dataType(columns[i]));
			if(columns[i].isNotNull()) {
				buff.append(" NOT NULL");
			}
			// Each key column carries its own inline PRIMARY KEY clause, unlike createTableBody,
			// which emits one table-level key list.
			if(columns[i].isPkey()) {
				buff.append(" PRIMARY KEY");
			}
			buff.append("\n");
		}
		buff.append(") ");

		execute(buff.toString());

	}

	/**
	 * Maps a JDBC type code to DDL text for createTable. Sizes are used as stored, with no
	 * replacement of zero or negative values. Every integer and decimal type becomes NUMERIC(size)
	 * with no scale. Any type without a mapping yields the literal UNDEFINED, which goes into the
	 * DDL as is.
	 */
	private String dataType(IDBColumn column) {
		switch(column.getDataType()) {
		case (Types.CHAR):
		case (Types.NCHAR):
			return "CHAR(" + column.getSize() + ")";
		case (Types.VARCHAR):
		case (Types.NVARCHAR):
		case (Types.LONGVARCHAR):
		case (Types.LONGNVARCHAR):
			return "VARCHAR(" + column.getSize() + ")";
		case (Types.CLOB):
			return "CLOB";
		case (Types.BIT):
			return "BIT";
		case (Types.BOOLEAN):
			return "BOOLEAN";
		case (Types.BIGINT):
			return "NUMERIC("+column.getSize()+")";
		case (Types.DECIMAL):
			return "NUMERIC("+column.getSize()+")";
		case (Types.NUMERIC):
			return "NUMERIC("+column.getSize()+")";
		case (Types.TINYINT):
			return "NUMERIC("+column.getSize()+")";
		case (Types.SMALLINT):
			return "NUMERIC("+column.getSize()+")";
		case (Types.INTEGER):
			return "NUMERIC("+column.getSize()+")";
		case (Types.DOUBLE):
		case (Types.FLOAT):
		case (Types.REAL):
			return "REAL";
		case (Types.BLOB):
			return "BLOB";
		case (Types.LONGVARBINARY):
			return "LONGVARBINARY";
		case (Types.VARBINARY):
			return "VARBINARY";
		case (Types.BINARY):
			return "BINARY";
		case (Types.DATE):
			return "DATE";
		case (Types.TIME):
			return "TIME";
		case (Types.TIMESTAMP):
			return "TIMESTAMP";
		case (Types.DISTINCT):
		case (Types.STRUCT):
		case (Types.ARRAY):
		case (Types.OTHER):
		case (Types.JAVA_OBJECT):
		case (Types.DATALINK):
		case (Types.NULL):
		case (Types.ROWID):
		case (Types.SQLXML):
		case (Types.REF):
		case (Types.NCLOB):
		default:
			return "UNDEFINED";
		}
	}

	public boolean existsSchema(String name) throws SQLException {
		// COUNT(*) always yields exactly one row, so row 0 is always present; a null name throws
		// NullPointerException at toUpperCase.
		ResultSetDataHolder rdh = executePrepareQuery(SQL_EXISTS_SCHEMA, new String[]{name.toUpperCase()});
		if(rdh.getIntData(0, "CNT")>0)
			return true;
		return false;
	}

	public boolean existsTable(String schemaName, String tableName) throws SQLException {
		// Both names are upper-cased here because SQL_EXISTS_TABLE compares against upper-cased
		// catalog values.
		ResultSetDataHolder rdh = executePrepareQuery(SQL_EXISTS_TABLE, new String[]{schemaName.toUpperCase(), tableName.toUpperCase()});
		if(rdh.getIntData(0, "CNT")>0)
			return true;
		return false;
	}

	@Override
	protected void setTableColumns(String schema,IDBTable table) throws SQLException {
		// Loads the table's columns and then flags its key columns. The block runs once for each
		// schema in _root with a non-empty name, but the queries bind the schema argument, not the
		// loop's schema.
		ResultSetDataHolder rdh = null;
		IDBSchema[] schemas = _root.getSchemas();
		for(int i=0;i<schemas.length;i++) {
			if(schemas[i].getName().length() == 0)
				continue;


			// Each row becomes a DBColumn stored on the table under its getUName key.
			rdh = executePrepareQuery(_SQL_COLUMN_DEF, new String[]{schema,table.getName()});
			for(int j=0;j<rdh.getRowCount();j++) {

				DBColumn col = new DBColumn(table);
				col.setName(rdh.getStringData(j, "COLUMN_NAME"));
				col.setDataType((short)rdh.getIntData(j, "DATA_TYPE"));
				col.setSize(rdh.getIntData(j, "COLUMN_SIZE"));
				col.setDecimalDigits(rdh.getIntData(j, "DECIMAL_DIGITS"));
				// Only an IS_NULLABLE of "NO", in any case, makes the column NOT NULL; "YES", any
				// other value or null leaves it nullable.
				col.setNotNull("NO".equalsIgnoreCase(rdh.getStringData(j, "IS_NULLABLE")));
				col.setDataTypeString(rdh.getStringData(j, "TYPE_NAME"));
				col.setMaxColumnNameLength(_con.getMetaData().getMaxColumnNameLength());

				table.putResource(col.getUName(),col);
			}
			rdh = executePrepareQuery(_SQL_COLUMN_PK, new String[]{schema,table.getName()});
			for(int j=0;j<rdh.getRowCount();j++) {
				// Key names are looked up as returned by the catalog; a name that resolves to no
				// stored resource is skipped by the null check instead of failing.
				IDBResource res = table.getResource(rdh.getStringData(j, "COLUMN_NAME"));
				if(res!=null) {
					((IDBColumn)res).setPKey(true);
				}
			}

		}
	}

	/**
	 * @see hiro.yoshioka.sql.GeneralSQL#getSequence()
	 */
	@Override
	protected void getSequence() throws SQLException {
		// Builds the sequence list of every named schema; schemas with an empty name are skipped
		// because their name would match nothing in the exact-match query.
		ResultSetDataHolder rdh = null;
		IDBSchema[] schemas = _root.getSchemas();
		for (int i = 0; i < schemas.length; i++) {
			if(schemas[i].getName().length() == 0)
				continue;
			rdh = executePrepareQuery(_SELECT_ALL_SEQUENCE, new String[]{schemas[i].getName()});
			DBSequence sequence = null;
			for(int j=0;j<rdh.getRowCount();j++) {
				sequence = new DBSequence(schemas[i]);
				String name = rdh.getStringData(j, "SEQUENCE_NAME");
				sequence.setName(name);
				if (rdh.getRowCount() > 0) {
					// Remaining sequence attributes are copied from row j of the same result
					// holder.
					setResourceProperties(sequence, j, rdh);
				}
				schemas[i].putSequence(sequence);
			}
		}
	}

	/**
	 * @see hiro.yoshioka.sql.GeneralSQL#getSupportToken()
	 */
	@Override
	protected String getSupportToken() {
		// Collects every parser token image that is a double-quoted word and joins the words with
		// commas. For images "<EOF>", "\"SELECT\"", "\"FROM\"" and "\";\"" the result is
		// "SELECT,FROM". <EOF> has no quotes, and ";" is not a word character, so both fail the
		// whole-string match.
		StringBuffer buf = new StringBuffer();
		Pattern p = Pattern.compile("\"(\\w+)\"");
		String[] str = WolfSQLParserConstants.tokenImage;
		for (int i = 0; i < str.length; i++) {
			Matcher m = p.matcher(str[i]);
			if(m.matches()) {
				buf.append(m.group(1)).append(",");
			}
		}
		// Drops the trailing comma; with no matching token the empty string is returned.
		if(buf.length()>0)
			buf.setLength(buf.length()-1);
		return buf.toString();
	}

	@Override
	public boolean load(File f) {
		boolean ret =  super.load(f);
		// PUBLIC becomes the default schema whether or not loading succeeded; if no PUBLIC
		// resource exists, the cast passes null through.
		_root.setDefaultSchema((IDBSchema) _root.getResource("PUBLIC"));
		return ret;
	}

	/**
	 * @param st
	 * @param idx
	 * @param all_rs
	 * @param column
	 * @throws SQLException
	 */
	private void setBindString(PreparedStatement st
			, int idx
			, ResultSet all_rs
			, IDBColumn column) throws SQLException {
		// Copies the value at position idx of all_rs into parameter idx of st, so statement
		// parameters must line up with result-set columns by position. Numeric and floating values
		// travel as strings, leaving conversion to the driver. CLOB and binary types are copied as
		// bytes. Types without a case leave the parameter unbound.
		switch(column.getDataType()) {
		case(Types.CHAR):
		case(Types.NCHAR):
		case(Types.VARCHAR):
		case(Types.NVARCHAR):
		case(Types.LONGVARCHAR):
		case(Types.LONGNVARCHAR):
				st.setString(idx, all_rs.getString(idx));
			break;
		case(Types.BIT):
		case(Types.BOOLEAN):
			st.setBoolean(idx, all_rs.getBoolean(idx));
			break;
		case(Types.BIGINT):
			st.setString(idx, all_rs.getString(idx));
			break;
		case(Types.DECIMAL):
		case(Types.NUMERIC):
		case(Types.TINYINT):
		case(Types.SMALLINT):
		case(Types.INTEGER):
			st.setString(idx, all_rs.getString(idx));
			break;
		case(Types.DOUBLE):
		case(Types.FLOAT):
		case(Types.REAL):
			st.setString(idx, all_rs.getString(idx));
			break;
		case(Types.BLOB):
		case(Types.CLOB):
		case(Types.LONGVARBINARY):
		case(Types.VARBINARY):
		case(Types.BINARY):
			st.setBytes(idx, all_rs.getBytes(idx));
			break;
		case(Types.DATE):
			st.setDate(idx, all_rs.getDate(idx));
			break;
		case(Types.TIME):
			st.setTime(idx, all_rs.getTime(idx));
			break;
		case(Types.TIMESTAMP):
			st.setTimestamp(idx, all_rs.getTimestamp(idx));
			break;
		case(Types.DATALINK):
		case(Types.DISTINCT):
		case(Types.STRUCT):
		case(Types.ARRAY):
		case(Types.OTHER):
		case(Types.JAVA_OBJECT):
		case(Types.NULL):
		case(Types.ROWID):
		case(Types.SQLXML):
		case(Types.REF):
		case(Types.NCLOB):
		default:
			break;
		}
	}


	@Override
	public ResultSetDataHolder2 executeBatUpdate(String[] statements) throws SQLException {
		Statement statement = null;
		ResultSetDataHolder2 sdh = null;
		// With no connection, null is returned instead of a result holder.
		if(_con == null)
			return sdh;
		try {
			boolean[] ret = new boolean[statements.length];
			long time = System.currentTimeMillis();
			// Statements run one by one through execute, not as a JDBC batch; a failure throws out
			// of the loop with earlier statements already executed and no result built.
			for (int i = 0; i < ret.length; i++) {
				ret[i] = execute(statements[i]);
			}
			time = System.currentTimeMillis() - time;
			// The result holder has one row per statement, showing execute's boolean as text next
			// to the statement; the measured time covers only the execution loop.
			sdh = new ResultSetDataHolder2(new String[]{"Returns","Statement"},null);
			for (int i = 0; i < ret.length; i++) {
				sdh.addRow(new String[]{String.valueOf(ret[i]),statements[i]});
			}
			sdh.setWrapTime(time);
			return sdh;
		} finally {
			// Runs even when a statement throws, so the transaction time is recorded on both
			// paths.
			setTransactionTime(true);
			if(statement!=null)
				statement.close();
		}
	}

	public boolean executePrepareStatement(
			  String sql_statement
			, ResultSet all_rs
			, IDBColumn[] columns
			) throws SQLException {

		PreparedStatement st = null;
		try {
			st = this.getPrepareStatement(_con, sql_statement);

			// JDBC indexes are 1-based, so column i binds parameter i+1 from result-set column
			// i+1.
			for(int i=0;i<columns.length;i++) {
				setBindString(st, i+1, all_rs, columns[i]);
			}
			// st.execute returns true only when the first result is a ResultSet; the statement is
			// closed in finally either way.
			return st.execute();
		} finally {
			if(st!=null) {
				st.close();
			}
		}
	}

	/**
	 * @see hiro.yoshioka.sql.ISQLOpetaionTarget#migration(hiro.yoshioka.sql.ITransactionSQL, hiro.yoshioka.sql.resource.IDBSchema, boolean, boolean)
	 */
	@Override
	public boolean migration(ITransactionSQL osql, IDBSchema schema
			, boolean drop
			, boolean cascade) throws SQLException {
		fLogger.info("migration DBSchema "+ schema);
		String sn = schema.getName();
		// An existing schema is dropped and recreated only when drop is set; a missing schema is
		// always created. CASCADE matters only when dropping. The method returns true, and
		// failures surface as SQLException.
		boolean existsSchema = existsSchema(sn);
		if(existsSchema && drop) {
			String st = String.format("DROP SCHEMA %s",sn);
			if(cascade) {
				st += " CASCADE";
			}
			this.executePrepare(st, EMPTY);
		}
		if(!existsSchema || drop) {
			String st = String.format("CREATE SCHEMA %s AUTHORIZATION DBA",sn);
			this.executePrepare(st, EMPTY);
		}
		this.commit();
		return true;
	}

	/**
	 * @see hiro.yoshioka.sql.ISQLOpetaionTarget#migration(hiro.yoshioka.sql.ITransactionSQL, hiro.yoshioka.sql.resource.IDBTable, boolean, boolean, boolean)
	 */
	@Override
	public boolean migration(ITransactionSQL osql, IDBTable table
			, boolean drop, boolean cascade, boolean noSchema) throws SQLException {
		fLogger.info("migration DBTable "+ table);

		String sn = table.getParent().getName();
		String tableName = sn + "." + table.getName();
		// With noSchema set, table names in the DDL and inserts are unqualified, so the table is
		// looked for in PUBLIC, where they land. The source read in migrateTableValue always uses
		// the schema-qualified name.
		if(noSchema) {
			sn = "";
			tableName = table.getName();
		}
		// Either way, the table name is compared without regard to case by existsTable.
		boolean  existsTable = this.existsTable(noSchema ? "PUBLIC" : sn, table.getName());
		if (existsTable && drop) {
			String st = null;
			// Views are dropped with DROP VIEW, and cascade is applied only to tables.
			if (table.isTable()) {
				st = String.format("DROP TABLE %s", tableName );
				if(cascade)
					st += " CASCADE";
			} else {
				st = String.format("DROP VIEW %s", tableName );
			}
			this.executePrepare(st, EMPTY);
		}
		// The table is created when it was missing or has just been dropped. An existing table
		// kept because drop is false receives the copied rows on top of its current data.
		if ((!existsTable || drop) && (!createTableBody(sn, table))) {
			return false;
		}
		// Commit happens only when both creation and row copy succeed; a false return leaves the
		// work uncommitted here.
		if (!migrateTableValue(osql, table, noSchema)) {
			return false;
		}
		this.commit();
		return true;
	}


	/**
	 * テーブルを作成する。
	 * @param schemaName
	 * @param table
	 * @return
	 * @throws SQLException
	 */
	private boolean createTableBody(String schemaName, IDBTable table) throws SQLException {
		// Tables get DDL built from their columns. Views reuse their stored definition text and
		// are never schema-qualified.
		IDBColumn[] columns;
		int j;
		StringBuilder buf = new StringBuilder();
		if(table.isTable()) {
			buf.append("CREATE TABLE ");
			if(schemaName.length()>0)
				buf.append(schemaName).append(".");
			buf.append(table.getName());
			buf.append(" ( ").append(StringUtil.LINE_SEPARATOR);
			columns = table.getColumns();
			for (j=0;j<columns.length;j++) {
				// Every column line ends with a comma and %n; the line after the loop trims the
				// last one.
				buf.append(String.format("  %s,%n",getTypeString(columns[j])));
			}
			// Removes the final comma plus one line separator, so it relies on %n producing a
			// separator of the same length as StringUtil.LINE_SEPARATOR. "  A INTEGER,\n  B
			// DATE,\n" becomes "  A INTEGER,\n  B DATE".
			if(columns.length>0)
				buf.setLength(buf.length()-1-StringUtil.LINE_SEPARATOR.length());
			buf.append(StringUtil.LINE_SEPARATOR);
			if(table.hasPk()) {
				buf.append("  ,PRIMARY KEY (");
				// Key positions index into getColumns, so they must match that array's order.
				int[]  pk = table.getPkPositions();
				for (int k = 0; k < pk.length; k++) {
					if (k > 0) {
						buf.append(",");
					}
					buf.append(table.getColumns()[pk[k]].getName());
				}
				buf.append(")").append(StringUtil.LINE_SEPARATOR);
			}
			buf.append(")");
		} else {
			// A view with no text is treated as success without creating anything.
			if(StringUtil.nvl(table.getText()).length()==0)
				return true;
			// Strips the qualifier and quotes from the first name followed by "(". For "CREATE
			// VIEW S.V (A) AS ..." the match "S.V (" becomes "V (". Names containing digits do not
			// match the character classes and are left as they are.
			String vt = table.getText().replaceFirst("([\"a-zA-Z_]+[.])?\"?([a-zA-Z_]+)\"? *[(]","$2 (");
			buf.append(vt);
			buf.append(StringUtil.LINE_SEPARATOR);
		}
		fLogger.info("=== CREATE TABLE ===");
		fLogger.info(buf.toString());
		this.executePrepare(buf.toString(), EMPTY);
		return true;
	}

	/**
	 * 読み込み元のテーブルの値を読み出し、このSQLへ挿入する。
	 * @param osql 読み込み元のSQL
	 * @param table 対象のテーブル
	 * @param noSchema スキーマ名を付けずに挿入するかどうか
	 * @return
	 */
	private boolean migrateTableValue(ITransactionSQL osql, IDBTable table, boolean noSchema) {

		// The source is always read with the schema-qualified name. noSchema only affects how
		// doInsertFromRs targets this database.
		StringBuilder buf = new StringBuilder();
		PreparedStatement st = null;
		ResultSet rs = null;
		fLogger.info(table+"");
		try {
			buf.append("SELECT * FROM ");
			buf.append(table.getParent().getName()).append(".");
			buf.append(table.getName());
			// osql must be an AbsTransactionSQL; any other type throws ClassCastException, which
			// the SQLException handler does not catch.
			AbsTransactionSQL asql = (AbsTransactionSQL)osql;
			st = asql.getPrepareStatement(asql._con, buf.toString());
			rs = st.executeQuery();
			doInsertFromRs(rs, table.getColumns(), noSchema);
		} catch (SQLException e) {
			fLogger.warn(e);
			return false;
		} finally {
			try {
				if(rs!=null)
					rs.close();
				if(st!=null)
					st.close();
			} catch (SQLException e) {
				fLogger.warn(e);
				// A failure while closing also returns false, overriding the true that would
				// follow after a successful copy.
				return false;
			}
		}
		return true;
	}

	/**
	 * Renders one column definition for createTableBody. A non-positive size is replaced by
	 * Integer.MAX_VALUE, so VARCHAR of size 0 becomes VARCHAR(2147483647). DECIMAL and NUMERIC use
	 * the size as precision and the decimal digits as scale, as in DECIMAL(10,2). Types without a
	 * case leave only the name and a space.
	 */
	private String getTypeString(IDBColumn column) {
		StringBuilder buf = new StringBuilder();
		buf.append(column.getName()).append(" ");
		int size = column.getSize();
		if(size<=0)
			size = Integer.MAX_VALUE;
		switch(column.getDataType()) {
		case(Types.CHAR):
		case(Types.NCHAR):
			buf.append(String.format("CHAR(%d)", size));
			break;
		case(Types.VARCHAR):
		case(Types.NVARCHAR):
			buf.append(String.format("VARCHAR(%d)", size));
			break;
		case(Types.STRUCT):
			buf.append(String.format("VARCHAR(%d)", Integer.MAX_VALUE));
			break;
		case(Types.CLOB):
			buf.append("LONGVARCHAR");
			break;
		case(Types.BIGINT):
			buf.append("BIGINT");
			break;
		case(Types.DECIMAL):
			buf.append(String.format("DECIMAL(%d,%d)", size, column.getDecimalDigits()));
			break;
		case(Types.NUMERIC):
			buf.append(String.format("NUMERIC(%d,%d)", size, column.getDecimalDigits()));
			break;
		case(Types.INTEGER):
			buf.append("INTEGER");
			break;
		case(Types.FLOAT):
			buf.append("FLOAT");
			break;
		case(Types.DOUBLE):
			buf.append("DOUBLE");
			break;
		case(Types.BLOB):
			buf.append("BLOB");
			break;
		case(Types.LONGVARBINARY):
			buf.append("LONGVARBINARY");
			break;
		case(Types.VARBINARY):
			buf.append("VARBINARY");
			break;
		case(Types.BINARY):
			buf.append("BINARY");
			break;
		case(Types.DATE):
			buf.append("DATE");
			break;
		case(Types.TIME):
			buf.append("TIME");
			break;
		case(Types.TIMESTAMP):
			buf.append("TIMESTAMP");
			break;
		case(Types.DATALINK):
		case(Types.DISTINCT):
		case(Types.ARRAY):
		case(Types.OTHER):
		case(Types.JAVA_OBJECT):
		case(Types.NULL):
		case(Types.ROWID):
		case(Types.SQLXML):
		case(Types.REF):
		case(Types.NCLOB):
		default:
			break;
		}
		// Key columns get no explicit NOT NULL here; the table-level PRIMARY KEY from
		// createTableBody covers them.
		if(column.isNotNull() && !column.isPkey())
			buf.append(" NOT NULL");
		return buf.toString();
	}

}
