/*
 * Connects the shared transaction and metadata engine to PostgreSQL by supplying queries against
 * the system catalogs (pg_stat_user_tables, pg_description, pg_sequences, information_schema) and
 * DDL for schema migration. Work started through doOperation and execute is wrapped in a savepoint
 * kept in fSavePoint, so a failing statement rolls back only to that point before the exception is
 * rethrown. Metadata capture fills the resource tree under _root in stages: table definitions,
 * comments, view text and sequences. Migration methods first count matching objects in
 * information_schema, optionally drop them, create them from the captured definitions, copy table
 * rows from the other ITransactionSQL, and then commit.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh2.ReflectionPreparedStatement;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.resource.DBCrossRefference;
import hiro.yoshioka.sql.resource.DBSequence;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBResource;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBSequence;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POSTGRE用。
 *
 */
public class PostgresSQL extends AbsTransactionSQL implements
		IPostgresDBConst, IDoExplainPlan {

	private HashMap _tablesComments;

	/**
	 * 接続URLの例を返す。
	 */
	public static String getSuggestURL() {
		return "jdbc:postgresql://localhost/database";
	}

	/**
	 * コンストラクタ。
	 */
	protected PostgresSQL(Driver ds) {
		super(ds);
	}

	/*
	 * EXPLAINを使いexecute planをdisplayさせる。
	 */
	@Override
	public ResultSetDataHolder2 explainPlan(String sql_statement)
			throws SQLException {
		Statement statement = null;
		ResultSetDataHolder2 sdh = null;
		try {
			// The created statement is only closed in finally; the plan itself comes from
			// executePrepareQuery on the same _extra_con, so the rollback below and the session
			// query share that connection and not _con.
			statement = _extra_con.createStatement();
			// EXPLAIN ANALYZE runs the statement for real to measure timings. The rollback in
			// finally undoes what it changed, on both success and failure.
			sdh = executePrepareQuery(_extra_con, "EXPLAIN ANALYZE "
					+ sql_statement, StringUtil.EMPTY_STRING_ARRAY);
			return sdh;
		} finally {
			_extra_con.rollback();
			if (statement != null) {
				statement.close();
			}
		}
	}

	@Override
	protected String getSupportToken() {
		// Builds a comma-separated keyword list from the parser's token images, keeping only those
		// that are a single quoted word. For example, an image "\"SELECT\"" contributes SELECT,
		// while images with spaces, symbols or no quotes are skipped.
		StringBuffer buf = new StringBuffer();
		Pattern pattern = Pattern.compile("\"(\\w+)\"");
		String[] tokens = WolfSQLParserConstants.tokenImage;
		for (int i = 0; i < tokens.length; i++) {
			Matcher m = pattern.matcher(tokens[i]);
			if (m.matches()) {
				buf.append(m.group(1)).append(",");
			}
		}
		// Drops the trailing comma left by the loop; the length check keeps an empty result as ""
		// instead of throwing.
		if (buf.length() > 0) {
			buf.setLength(buf.length() - 1);
		}

		return buf.toString();
	}

	@Override
	public boolean load(File f)
	{
		// After the base class restores the resource tree from the file, the schema registered as
		// "public" becomes the default schema that noSchema migrations write into.
		boolean ret = super.load(f);
		_root.setDefaultSchema((IDBSchema)_root.getResource("public"));
		return ret;
		
	}
	/**
	 * Holds the savepoint set by setSavePoint on _con. If setting a new one fails, the field keeps
	 * whatever savepoint was stored before.
	 */
	Savepoint fSavePoint;
	
	private void setSavePoint() {
		if (_con != null) {
			try {
				fSavePoint = _con.setSavepoint("mySavePoint");
			} catch (Exception e) {
				// A failure here is only logged, so the operation still runs without a fresh
				// savepoint.
				fLogger.info("you must execute rollback ,after every sqlstatement executed.",e);
			}
		}
	}

	private void releaseSavePoint() throws SQLException {
		if (fSavePoint != null) {
			// Rolls the transaction back to the savepoint, undoing only what ran after it. Earlier
			// work in the transaction is kept, and nothing happens if no savepoint was ever set.
			_con.rollback(fSavePoint);
		}
	}

	@Override
	public boolean doOperation(SQLOperationType operation, Request request)
			throws SQLException {
		boolean retCode = true;
		// CLOSE, ROLLBACK and CANSEL get no new savepoint. These operations end or abandon the
		// transaction, so a savepoint taken just before them would serve no purpose.
		if (operation != SQLOperationType.CLOSE &&
				operation != SQLOperationType.ROLLBACK &&
				operation != SQLOperationType.CANSEL) {
			setSavePoint();
		}
		try {
			switch (operation) {
			case SELECT_SESSION:
				((TransactionRequest) request).setRDH(getSessionInfo());
				break;
			default:
				retCode = super.doOperation(operation, request);
			}
		} catch (SQLException e) {
			fLogger.warn("MES:" + e.getMessage());
			fLogger.warn("MES:" + e.getLocalizedMessage());
			fLogger.warn("MES:" + e.getSQLState());
			releaseSavePoint();
			throw e;
		}
		return retCode;
	}

	@Override
	public boolean execute(ReflectionPreparedStatement ref)
			throws SQLException {
		// Same savepoint protocol as doOperation, applied to a single reflected prepared
		// statement.
		setSavePoint();
		try {
			return super.execute(ref);
		} catch (SQLException e) {
			fLogger.warn("MES:" + e.getMessage());
			fLogger.warn("MES:" + e.getLocalizedMessage());
			fLogger.warn("MES:" + e.getSQLState());
			releaseSavePoint();
			throw e;
		}
	}

	@Override
	public boolean canDoOperation(SQLOperationType operation) {
		switch (operation) {
		case SELECT_SESSION:
			// Session listing needs a live connection. Lock listing is always refused, which
			// matches getLockInfo returning null.
			return connected();
		case SELECT_LOCK:
			return false;
		default:
			return super.canDoOperation(operation);
		}
	}

	@Override
	protected void setComments(ResourceCaptionRequest request)
			throws SQLException {
		// The total of three units per schema matches the three worked(1) calls in each loop pass:
		// table comments, column query, and applying column comments.
		request.begtinTask("Grab comment（POSTGRE　NATIVE）",
				3 * _root.getSchemas().length);

		for (IDBSchema mschema : _root.getSchemas()) {
			// Table-level comments are loaded first, through a separate query whose rows have
			// objsubid 0.
			setTableComments(mschema);
			request.worked(1);
			String[] params = { mschema.getName() };
			// Rows pair each user-table column (attnum > 0 excludes system columns) with its
			// pg_description entry, whose objsubid equals the column number. Columns without a
			// comment produce no row.
			ResultSetDataHolder rdh = executePrepareQuery(
					"SELECT \tsut.schemaname AS OWNER, sut.relname AS TABLE_NAME, "
							+ "    att.attname AS COLUMN_NAME,     com.description AS COMMENTS "
							+ " FROM pg_attribute att "
							+ " INNER JOIN pg_stat_user_tables sut ON (att.attrelid = sut.relid) "
							+ " INNER JOIN pg_description com ON ( att.attrelid = com.objoid AND att.attnum = com.objsubid) "
							+ " WHERE att.attnum > 0 AND sut.schemaname=?  " + " ORDER BY att.attnum", params);
			request.worked(1);
			IDBTable t;
			String str_table;
			String str_column;
			String str_column_com;
			IDBColumn icolumn = null;
			for (int row = 0; row < rdh.getRowCount(); row++) {
				str_table = rdh.getStringData(row, "TABLE_NAME");
				str_column = rdh.getStringData(row, "COLUMN_NAME");
				str_column_com = rdh.getStringData(row, "COMMENTS");
				t = mschema.getTable(str_table);
				if (t != null) {
					// The table is looked up by the name as returned, but the column by its
					// upper-cased name. Columns must therefore be registered under upper-case keys
					// to receive comments.
					icolumn = (IDBColumn) t.getResource(str_column
							.toUpperCase());
					if (icolumn != null) {
						icolumn.setComment(str_column_com);
						request.subTask(str_table + "." + str_column + "["
								+ str_column_com + "]");
					}
				}
			}
			request.worked(1);
		}
	}


	private void setTableComments(IDBSchema schema) throws SQLException {
		ResultSet rsC = null;
		PreparedStatement pre = null;

		try {
			// Reset for every schema, so it never holds entries from a previous schema.
			_tablesComments = new HashMap();
			pre = _con
					.prepareStatement(
							"SELECT sut.schemaname AS OWNER, sut.relname AS TABLE_NAME, des.description AS COMMENTS"
									+ " FROM pg_stat_user_tables sut, pg_description des "
									+ " WHERE sut.relid = des.objoid AND schemaname = ? AND des.objsubid = 0",
							ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY);
			pre.setString(1, schema.getName());
			rsC = pre.executeQuery();
			while (rsC.next()) {
				String name = rsC.getString("TABLE_NAME");
				// Comments for tables missing from the captured schema are silently dropped.
				IDBResource res =  schema.getTable(name);
				if ( res != null )
				{
					res.setComment(rsC.getString("COMMENTS"));
				}
			}
		} finally {
			if (rsC != null) {
				rsC.close();
			}
			if (pre != null) {
				pre.close();
			}
		}
	}

	@Override
	public ResultSetDataHolder2 getSessionInfo() throws SQLException {
		return executePrepareQuery(_extra_con,
				"select * from pg_stat_activity ", new String[0]);
	}

	@Override
	public ResultSetDataHolder2 getLockInfo() throws SQLException {
		return null;
	}

	@Override
	protected ResultSetDataHolder createDBTableDef(
			ResourceCaptionRequest request) throws SQLException {
		try {
			fLogger.debug("start");
			ResultSetDataHolder rdh = null;
			// One progress unit per schema, reported before that schema's tables are read.
			request.begtinTask("Grab Table Definitions ]", _root
					.getSchemas().length);
			for (IDBSchema mschema : _root
					.getSchemas()) {
				request.worked(1);
				// JDBC metadata lists every object type in the schema; the filter below keeps
				// those whose type name does not end in INDEX or SEQUENCE, such as tables and
				// views.
				rdh = RS2RDH(_meta.getTables(null, mschema.getName(), "%", null), true, null, null);

				for (int i = 0; i < rdh.getRowCount(); i++) {
					String tableName = rdh.getStringData(i, "TABLE_NAME");
					String type = rdh.getStringData(i, "TABLE_TYPE")
							.toUpperCase();
						if (type != null && type.endsWith("INDEX") == false && type.endsWith("SEQUENCE") == false) {
						DBTable dbTable = new DBTable(mschema);
						dbTable.setName(tableName);
						System.out.println(tableName+"/"+dbTable.getName());
						dbTable.setTableType(type);
						// Column details are fetched per table only when the connection info asks
						// for them. Otherwise tables are registered without columns.
						if (_info.isCaptureWithColumnInfo())
						{
							setTableColumns(mschema.getName(),dbTable);
						}
						mschema
								.putTable(dbTable);
						request.subTask(dbTable.toString());
						// Row i of rdh is the metadata row for this table, so its remaining
						// columns become properties of dbTable.
						setResourceProperties(dbTable, i, rdh);
					}
				}
				// Cancellation is checked once per schema, after that schema's tables have all
				// been stored, so a cancel leaves earlier schemas filled.
				if (request.canceld()) {
					return null;
				}
			}
			fLogger.trace("end rdh is null ?" + (rdh == null));
			// Returns only the metadata of the last schema processed; the tree under _root holds
			// the results for all schemas. A RuntimeException is logged and turns into null.
			return rdh;
		} catch (RuntimeException e) {
			fLogger.trace(e);
			return null;
		}
		
	}


	@Override
	protected void setTableText(ResourceCaptionRequest request)
			throws SQLException {
		IDBSchema[] schemas = _root
				.getSchemas();
		for (int i = 0; i < schemas.length; i++) {
			schemas[i]
					.getProcedures();
			IDBTable[] tbl = schemas[i].getTables();
			for (int j = 0; j < tbl.length; j++) {
				if (tbl[j].isView()) {
					setViewText(tbl[j]);
				}
			}
			// Cancellation is polled only on every third schema (i = 0, 3, 6, ...), which limits
			// how often the request is asked.
			if (i % 3 == 0) {
				if (request.canceld()) {
					return;
				}
			}
		}
	}

	protected void setViewText(IDBTable table) throws SQLException {
		// ILIKE with the upper-cased names matches the lower-case names PostgreSQL stores. If
		// several rows match, the last one read sets the text.
		ResultSetDataHolder rdh = executePrepareQuery(
				"SELECT view_definition AS \"TEXT\" FROM information_schema.views WHERE table_schema ILIKE ? AND table_name ILIKE ? ",
				new String[] {  table.getParent().getUName(),table.getUName() });
		for (int i = 0; i < rdh.getRowCount(); i++) {
			String tn = rdh.getStringData(i, "TEXT");
			table.setText(tn);
		}
	}

	@Override
	protected void getTrigger() throws SQLException {
		
	}

	static public String getLimitString() {
		// A fixed clause that returns at most the first 30 rows.
		return "LIMIT 30 OFFSET 0";

	}

	@Override
	protected void getSequence() throws SQLException {

		ResultSetDataHolder rdh = null;
		ResultSetDataHolder rdh2 = null;
		IDBSchema[] schemas = _root
				.getSchemas();
		for (int i = 0; i < schemas.length; i++) {
			// Schemas with an empty name are skipped because their name would be the filter of the
			// sequence query.
			if (schemas[i].getName().length() != 0) {
				rdh = executePrepareQuery(
						"SELECT SEQUENCE_NAME AS \"NAME\" FROM information_schema.sequences WHERE sequence_schema ILIKE ?",
						new String[] { schemas[i].getName() });
				DBSequence seq = null;
				for (int j = 0; j < rdh.getRowCount(); j++) {
					rdh2 = null;
					seq = new DBSequence(schemas[i]);
					String name = rdh.getStringData(j, "NAME");
					seq.setName(name);
					// The aliases are the property names that setResourceProperties reads. Since
					// PostgreSQL 10 the values are in pg_sequences.
					String text = ("SELECT sequencename AS \"SEQUENCE_NAME\", "
							+ "last_value AS \"LAST_NUMBER\", max_value AS \"MAX_VALUE\", min_value AS \"MIN_VALUE\", increment_by AS \"INCREMENT_BY\", "
							+ "cache_size AS \"CASHE_SIZE\", cycle AS \"CYCLE_FLAG\"  FROM pg_sequences"
							+ " WHERE schemaname = ? AND sequencename = ?");
					rdh2 = executePrepareQuery(text, new String[] { schemas[i].getName(), name });
					// Properties are copied only when pg_sequences has a row. The sequence is
					// stored under its schema even when no row is found.
					if (rdh2.getRowCount() > 0) {
						setResourceProperties(seq, 0, rdh2);
					}
					schemas[i].putSequence(seq);
				}
			}
		}
	}


	// ******************************************************************
	// START MIGRATION SECTION
	// ******************************************************************
	/** {@inheritDoc} */
	@Override
	public boolean migration(ITransactionSQL osql, DBCrossRefference cross,
			boolean drop, boolean cascade) throws SQLException {
		fLogger.info("migration DBCrossRefference " + cross);
		// The constraint's table and schema come from the first primary-key column's parent and
		// grandparent, so pkList must hold at least one column.
		IDBColumn[] columns = cross.pkList.toArray(new IDBColumn[0]);
		String tn = columns[0].getParent().getName();
		String sn = columns[0].getParent().getParent().getName();
		ResultSetDataHolder rdh = executePrepareQuery(
				"SELECT COUNT(*) AS \"CNT\" FROM information_schema.referential_constraints "
						+ " WHERE constraint_schema ILIKE ? AND constraint_name ILIKE ? ",
				new String[] { sn, cross.getName() });

		// A constraint counts as present when a referential constraint with the same name,
		// case-insensitively, exists in that schema.
		if (rdh.getIntData(0, "CNT") == 0) {
			StringBuilder buf = new StringBuilder();
			buf.append("ALTER TABLE ");
			buf.append(sn).append(".").append(tn).append(StringUtil.LINE_SEPARATOR);
			buf.append("  add constraint ").append(cross.getName()).append(StringUtil.LINE_SEPARATOR);
			buf.append("  foreign key(");
			executePrepare(buf.toString(), EMPTY);
		}

		// The commit runs whether or not anything was executed.
		commit();
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean migration(ITransactionSQL osql, IDBSchema schema,
			boolean drop, boolean cascade) throws SQLException {
		fLogger.info("migration DBSchema " + schema);
		String sn = schema.getName();
		ResultSetDataHolder rdh = executePrepareQuery(
				_con,
				"SELECT COUNT(*) AS \"CNT\" FROM information_schema.schemata WHERE schema_name ILIKE ?",
				new String[] { sn });
		// Outcomes: existing schema with drop is dropped and recreated (with CASCADE if asked); a
		// missing schema is created; an existing schema without drop is left alone.
		boolean existsSchema = rdh.getIntData(0, "CNT") > 0;
		if (existsSchema && drop) {
			String st = String.format("DROP SCHEMA %s", sn);
			if (cascade)
				st += " CASCADE";
			executePrepare(st, EMPTY);
		}
		if (!existsSchema || drop) {
			String st = String.format("CREATE SCHEMA %s", sn);
			executePrepare(st, EMPTY);
		}
		commit();
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean migration(ITransactionSQL osql, IDBSequence sequence,
			boolean drop, boolean cascade, boolean noSchema) throws SQLException {
		fLogger.info("migration DBSequence " + sequence);
		ResultSetDataHolder rdh = null;
		String sn = sequence.getParent().getName();
		// With noSchema the sequence goes into the default schema, under its upper-cased name,
		// instead of the schema it came from.
		if (noSchema)
			sn = _root.getDefaultSchema().getUName();
		rdh = executePrepareQuery(
				_con,
				"SELECT COUNT(*) AS \"CNT\" FROM information_schema.sequences WHERE sequence_schema ILIKE ? AND sequence_name ILIKE ?",
				new String[] { sn, sequence.getName() });
		boolean existsSequence = rdh.getIntData(0, "CNT") > 0;
		if (existsSequence && drop) {
			String st = String.format("DROP SEQUENCE %s.%s", sn, sequence
					.getName());
			executePrepare(st, EMPTY);
		}
		// A missing sequence is created, and an existing one is recreated only when drop was
		// requested and it was dropped above.
		if (!existsSequence || drop) {
			if (!createSequenceBody(sn, sequence))
			{
				return false;
			}
		}
		commit();
		return true;
	}

	private boolean createSequenceBody(String schemaName, IDBSequence sequence)
			throws SQLException {
		StringBuilder buf = new StringBuilder();
		// Options are literal values, so each sequence created here gets increment 1, range 1 to
		// 10000, start 200 and cache 1, whatever the captured sequence had.
		buf.append("CREATE SEQUENCE ");
		buf.append(schemaName).append(".");
		buf.append(sequence.getName()).append(" ").append(StringUtil.LINE_SEPARATOR);
		buf.append("  INCREMENT ").append("1").append(StringUtil.LINE_SEPARATOR);
		buf.append("  MINVALUE ").append("1").append(StringUtil.LINE_SEPARATOR);
		buf.append("  MAXVALUE ").append("10000").append(StringUtil.LINE_SEPARATOR);
		buf.append("  START ").append("200").append(StringUtil.LINE_SEPARATOR);
		buf.append("  CACHE ").append("1").append(StringUtil.LINE_SEPARATOR);
		executePrepare(buf.toString(), EMPTY);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean migration(ITransactionSQL osql, IDBTable table,
			boolean drop, boolean cascade, boolean noSchema) throws SQLException {
		fLogger.info("migration DBTable " + table);
		ResultSetDataHolder rdh = null;
		String sn = table.getParent().getName();
		if (noSchema)
			sn = _root.getDefaultSchema().getUName();
		// Tables and views are checked in different information_schema views because
		// information_schema.views lists only views.
		if (table.isTable()) {
			rdh = executePrepareQuery(
					"SELECT COUNT(*) AS \"CNT\" FROM information_schema.tables WHERE table_schema ILIKE ? AND table_name ILIKE ?",
					new String[] { sn, table.getName() });
		} else {
			rdh = executePrepareQuery(
					"SELECT COUNT(*) AS \"CNT\" FROM information_schema.views "
							+ " WHERE table_schema ILIKE ? AND table_name ILIKE ? ",
					new String[] { sn, table.getName() });

		}
		boolean existsTable = rdh.getIntData(0, "CNT") > 0;

		if (existsTable && drop) {
			String st = null;
			if (table.isTable()) {
				st = String.format("DROP TABLE %s.%s", sn, table.getName());
				if (cascade)
					st += " CASCADE";
			} else {
				st = String.format("DROP VIEW %s.%s", sn, table.getName());
			}
			executePrepare(st, EMPTY);
		}

		// Comments are written only for objects created here; an existing table kept without drop
		// keeps its current comments.
		if (!existsTable || drop) {
			if (!createTableBody(sn, table)) {
				return false;
			}
			createTableComment(sn, table);

		}
		// Rows are copied in every case, including into a table that already existed and was not
		// dropped.
		if (!migrateTableValue(osql, table, noSchema)) {
			return false;
		}
		commit();
		return true;
	}

	private boolean migrateTableValue(ITransactionSQL osql, IDBTable table,
			boolean noSchema) {
		StringBuilder buf = new StringBuilder();
		PreparedStatement st = null;
		ResultSet rs = null;
		fLogger.info("." + table);
		try {
			// The source query uses the bare table name, so it resolves through the source
			// connection's search path rather than a schema prefix.
			buf.append("SELECT * FROM ");
			buf.append(table.getName());
			// osql must be an AbsTransactionSQL, because its package-visible _con is the source
			// connection; rows read there are inserted into this database by doInsertFromRs.
			AbsTransactionSQL asql = (AbsTransactionSQL) osql;
			st = asql.getPrepareStatement(asql._con,buf.toString());
			rs = st.executeQuery();

			doInsertFromRs(rs, table.getColumns(), noSchema);
		} catch (SQLException e) {
			fLogger.warn(e);
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
				fLogger.warn(e);
				return false;
			}
		}
		return true;
	}

	private boolean createTableBody(String schemaName, IDBTable table)
			throws SQLException {
		StringBuilder buf = new StringBuilder();
		if (table.isTable()) {
			buf.append("CREATE TABLE ");
			buf.append(schemaName).append(".").append(table.getName());
			buf.append(" ( ").append(StringUtil.LINE_SEPARATOR);
			IDBColumn[] columns = table.getColumns();
			for (int j = 0; j < columns.length; j++) {
				StringBuilder buf2 = new StringBuilder();
				buf2.append("  ").append(getTypeString(columns[j]));
				buf2.append(",").append(StringUtil.LINE_SEPARATOR);
				buf.append(buf2);
			}
			if (columns.length > 0) {
				// Removes the trailing comma and line separator of the last column. For example,
				// with "\n" "  id INTEGER,\n" ends as "  id INTEGER"; this is why the key clause
				// below starts with its own comma.
				buf.setLength(buf.length() - 1 - StringUtil.LINE_SEPARATOR.length());
			}
			buf.append(StringUtil.LINE_SEPARATOR);
			if (table.hasPk()) {
				buf.append("  ,PRIMARY KEY (");
				// Key columns are named through their positions in getColumns(), so the positions
				// must be valid indexes into that array.
				int[] pk = table.getPkPositions();
				for (int j = 0; j < pk.length; j++) {
					if (j > 0) {
						buf.append(",");
					}
					buf.append(table.getColumns()[pk[j]].getName());
				}
				buf.append(")").append(StringUtil.LINE_SEPARATOR);
			}
			buf.append(")");
		} else {
			// A view with no captured text is skipped, and the method still reports success.
			if (StringUtil.nvl(table.getText()).length() == 0) {
				return true;
			}
			buf.append("CREATE VIEW ");
			buf.append(schemaName).append(".").append(table.getName());
			buf.append(" AS ").append(StringUtil.LINE_SEPARATOR);
			buf.append(table.getText());
			buf.append(StringUtil.LINE_SEPARATOR);
		}
		executePrepare(buf.toString(), EMPTY);
		return true;
	}

	/**
	 * 格好はこれで当っている。<br>
	 * COMMENT ON TABLE "SCHEMA"."T_MANUFACT" IS 'コメント'<br>
	 * COMMENT ON "SCHEMA"."T_MANUFACT"."コード" IS 'コメント'<br>
	 */
	private boolean createTableComment(String schemaName, IDBTable table)
			throws SQLException {
		StringBuilder buf = new StringBuilder();
		// getComment() must not return null here, since its length is read. Empty comments on the
		// table or any column produce no statement.
		if (table.getComment().length() > 0) {
			buf = new StringBuilder();
			buf.append("COMMENT ON ");
			if (table.isTable()) {
				buf.append("TABLE ");
			} else {
				buf.append("VIEW ");
			}
			buf.append(schemaName).append(".").append(table.getName());
			// 単一引用符はSQLリテラル用にエスケープする
			buf.append(" IS '").append(table.getComment().replace("'", "''")).append("'");
			executePrepare(buf.toString(), EMPTY);
		}
		IDBColumn[] columns = table.getColumns();
		for (int j = 0; j < columns.length; j++) {
			if (columns[j].getComment().length() > 0) {
				buf = new StringBuilder();
				buf.append("COMMENT ON COLUMN ");

				buf.append(schemaName).append(".");
				buf.append(table.getName()).append(".");
				buf.append(columns[j].getName()).append(" IS '");
				buf.append(columns[j].getComment().replace("'", "''")).append("'");
				executePrepare(buf.toString(), EMPTY);

			}
		}
		return true;
	}

	private String getTypeString(IDBColumn column) {
		StringBuilder buf = new StringBuilder();
		buf.append(column.getName()).append(" ");
		// Example: a DECIMAL column "price" with size 10 and 2 decimal digits becomes "price
		// NUMERIC(10,2)". A type not listed in the switch leaves only the name, without a type.
		switch (column.getDataType()) {
		case Types.NCHAR:
		case Types.CHAR:
			buf.append(String.format("CHAR(%d)", column.getSize()));
			break;
		case Types.NVARCHAR:
		case Types.VARCHAR:
			buf.append(String.format("VARCHAR(%d)", column.getSize()));
			break;
		case Types.BINARY:
			buf.append("BYTEA");
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			buf.append(String.format("NUMERIC(%d,%d)", column.getSize(), column.getDecimalDigits()));
			break;
		case Types.INTEGER:
			buf.append("INTEGER");
			break;
		case Types.BIGINT:
			buf.append("BIGINT");
			break;
		case Types.SMALLINT:
			buf.append("SMALLINT");
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			buf.append("BOOLEAN");
			break;
		case Types.DOUBLE:
			buf.append("DOUBLE PRECISION");
			break;
		case Types.CLOB:
			buf.append("TEXT");
			break;
		case Types.FLOAT:
			buf.append(String.format("FLOAT(%d)", column.getSize()));
			break;
		case Types.DATE:
			buf.append("DATE");
			break;
		case Types.TIMESTAMP:
			buf.append("TIMESTAMP");
			break;
		case Types.BLOB:
			buf.append("BYTEA");
			break;
		}
		// Primary-key columns get no NOT NULL here because PostgreSQL makes PRIMARY KEY columns
		// non-null anyway.
		if (column.isNotNull() && column.isPkey() == false)
			buf.append(" NOT NULL");
		return buf.toString();
	}

	// ******************************************************************
	// END MIGRATION SECTION
	// ******************************************************************
}
