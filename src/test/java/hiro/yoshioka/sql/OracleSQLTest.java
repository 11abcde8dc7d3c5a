/*
 * Tests the Oracle back end through requests: capture of tables, comments, views, synonyms,
 * routines, triggers and sequences. It also covers queries and updates with binds, a callable
 * statement, migration to and from in-memory HSQLDB, session, lock and worst-SQL listings,
 * validation, DBMS_OUTPUT reading and explain plans. The BeforeClass creates every object once and
 * captures the SCOTT schema, and all tests share that connection through the static props. Some
 * tests change shared rows: id 1 is committed as "uno" and left that way.
 */
package hiro.yoshioka.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static hiro.yoshioka.sql.engine.Requests.connectHsql;
import static hiro.yoshioka.sql.engine.Requests.run;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.CallRequest;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.DBResourceCapturingFilter;
import hiro.yoshioka.sql.params.OutPutParameter;
import hiro.yoshioka.sql.params.Parameter;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.util.BindObject;

import java.nio.file.Files;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the Oracle back end does on the stand-in of stubs/jdbc, through SQLServerThread.
 */
public class OracleSQLTest {

	/**
	 * Set once in capture and read by every test.
	 */
	private static ConnectionProperties props;

	private static OracleSQL sql() {
		// The transaction object the server holds for props, cast to OracleSQL to reach its
		// Oracle-only calls such as getDBMSLines and explainPlan.
		return (OracleSQL) SQLServerThread.getSQLServer().getTransactionSQL(props);
	}

	private static IDBSchema scott() {
		return props.getDBRoot().getCurrentSchema();
	}

	@BeforeClass
	public static void capture() throws Exception {
		assertTrue(SQLServerThread.getSQLServer().init(Files.createTempDirectory("config").toFile()));
		props = new ConnectionProperties();
		props.setDriverName("standin.oracle.OracleDriver");
		props.setDriverFilePath(StandinJars.build("jdbc").getPath());
		props.setURLString("jdbc:oracle:thin:@127.0.0.1:1521:ORCL");
		props.setAuthenticate(null, "scott", "tiger");
		// With the MATCHES filter, only catalogs matching the pattern given to addCalalogRegrex,
		// here SCOTT, are captured.
		props.setCapturingFilter(DBResourceCapturingFilter.MATCHES);
		props.addCalalogRegrex("SCOTT");
		props.setCaptureWithColumnInfo(true);
		props.setCaptureWithDDL(true);
		run(new Request(SQLOperationType.CONNECT, props));
		assertTrue(props.isConnected());
		// ADD_ONE and TRIPLE return an int and LOG_IT returns void, which the capture sorts into
		// functions and procedures. T_NOTE holds a CLOB and a NUMBER(8,2) for the migration test.
		run(new TransactionRequest(SQLOperationType.EXECUTE_BAT, props, new String[] {
				"CREATE TABLE M_CODE (CODE_ID NUMBER(10) PRIMARY KEY, CODE_NAME VARCHAR2(20))",
				"COMMENT ON TABLE M_CODE IS 'codes'", "COMMENT ON COLUMN M_CODE.CODE_NAME IS 'name'",
				"INSERT INTO M_CODE VALUES (1, 'one')", "INSERT INTO M_CODE VALUES (2, 'two')",
				"CREATE VIEW V_CODE AS SELECT CODE_NAME FROM M_CODE", "CREATE SYNONYM S_CODE FOR M_CODE",
				"CREATE SEQUENCE SEQ_CODE START WITH 5",
				"CREATE TABLE T_NOTE (NOTE_ID NUMBER(10) PRIMARY KEY, BODY CLOB, PRICE NUMBER(8,2))",
				"INSERT INTO T_NOTE VALUES (1, 'a long note', 12.25)",
				"CREATE ALIAS ADD_ONE AS 'int addOne(int x) { return x + 1; }'",
				"CREATE ALIAS LOG_IT AS 'void logIt(String s) { }'",
				"CREATE ALIAS TRIPLE AS 'int triple(int n) { return n * 3; }'",
				"CREATE TRIGGER TRG_CODE BEFORE INSERT ON M_CODE FOR EACH ROW AS 'org.h2.api.Trigger create()"
						+ " { return new org.h2.api.Trigger() { public void fire(java.sql.Connection c,"
						+ " Object[] o, Object[] n) { } }; }'" }));
		run(new TransactionRequest(SQLOperationType.COMMIT, props, (String) null));
		// The capture runs after the commit, so it lists every object created above.
		run(new ResourceCaptionRequest(props));
	}

	@Test
	public void theCaptureReadsTheDictionary() {
		IDBTable table = scott().getTable("M_CODE");
		assertEquals("codes", table.getComment());
		assertTrue(table.getColumns()[0].isPkey());
		// NUMBER(10) is reported as Types.NUMERIC with size 10, while the second column keeps
		// VARCHAR2 as its type name.
		assertEquals(Types.NUMERIC, table.getColumns()[0].getDataType());
		assertEquals(10, table.getColumns()[0].getSize());
		assertEquals("VARCHAR2", table.getColumns()[1].getDataTypeString());
		assertEquals("name", table.getColumns()[1].getComment());
		assertTrue(scott().getTable("V_CODE").isView());
		IDBTable synonym = scott().getTable("S_CODE");
		assertTrue(synonym.isSynonym());
		// A synonym's comment holds its target as SCHEMA.TABLE, and the synonym carries the
		// target's two columns.
		assertEquals("SCOTT.M_CODE", synonym.getComment());
		assertEquals(2, synonym.getColumns().length);
	}

	@Test
	public void routinesTriggersSequencesAndTheirDdl() {
		// The first-element checks rely on the order the capture returns: ADD_ONE before TRIPLE
		// among functions, and LOG_IT among procedures.
		IDBTable function = scott().getFunctions()[0];
		assertEquals("ADD_ONE", function.getName());
		assertTrue(function.getColumns().length > 0);
		assertTrue(function.getText().contains("return x + 1"));
		assertEquals("LOG_IT", scott().getProcedures()[0].getName());
		assertEquals("INSERT", scott().getTrigger("TRG_CODE").getPropertyValue("TRIGGERING_EVENT"));
		// START keeps the START WITH value 5 as text.
		assertEquals("5", scott().getSequences()[0].getPropertyValue("START"));
		assertTrue(scott().getTable("V_CODE").getText().contains("CODE_NAME"));
		assertTrue(scott().getTable("M_CODE").isValid());
	}

	@Test
	public void aQueryWithBindsAndAnUpdate() throws Exception {
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props,
				"SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = ?", new Object[] { "2" }, null));
		assertEquals("two", rdh.getStringData(0, "CODE_NAME"));
		run(new TransactionRequest(SQLOperationType.PREPARED_EXECUTE, props,
				"UPDATE M_CODE SET CODE_NAME = ? WHERE CODE_ID = ?", new Object[] { "uno", "1" }, null));
		run(new TransactionRequest(SQLOperationType.COMMIT, props, (String) null));
		// Once the update is committed, id 1 reads "uno" and id 2 "two", so both rows differ from
		// "one" and COUNT returns 2L.
		assertEquals(2L, run(new TransactionRequest(SQLOperationType.COUNT, props,
				"SELECT COUNT(*) FROM M_CODE WHERE CODE_NAME <> 'one'")));
	}

	@Test
	public void aCallHandsItsOutputToTheCaller() throws Exception {
		// Index 2 binds 14 as INTEGER to the argument and index 1 is registered as the INTEGER
		// return slot. TRIPLE gives 14 * 3 = 42, which getResult returns as text.
		Object outputs = run(new CallRequest(props, "{ ? = call TRIPLE(?) }",
				new Parameter[] { new Parameter(2, new BindObject(14, Types.INTEGER)) },
				new OutPutParameter[] { new OutPutParameter(1, Types.INTEGER) }));
		assertEquals("42", ((OutPutParameter[]) outputs)[0].getResult());
	}

	@Test
	public void aTableMigratesToHsqldbAndBack() throws Exception {
		// A named in-memory HSQLDB database, separate from the one the PostgreSQL test opens under
		// another name.
		ConnectionProperties hsql = connectHsql("jdbc:hsqldb:mem:oracle");
		ITransactionSQL target = SQLServerThread.getSQLServer().getTransactionSQL(hsql);
		// The HSQLDB side pulls T_NOTE from the Oracle side, bringing the CLOB text and the value
		// 12.25 across.
		assertTrue(target.migration(sql(), scott().getTable("T_NOTE"), false, false, true));
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, hsql, "SELECT BODY, PRICE FROM T_NOTE"));
		assertEquals("a long note", rdh.getStringData(0, "BODY"));
		assertEquals("12.25", rdh.getStringData(0, "PRICE"));

		// Back under another name, twice: the second time the table is there to be dropped.
		run(new TransactionRequest(SQLOperationType.EXECUTE, hsql,
				"ALTER TABLE T_NOTE RENAME TO T_NOTE_COPY"));
		// Recapture so T_NOTE_COPY exists in hsql's resource tree before getTable looks it up.
		run(new ResourceCaptionRequest(hsql));
		for (int i = 0; i < 2; i++) {
			// The single row read afterwards shows the second pass did not append a second copy of
			// the data.
			assertTrue(sql().migration(target, hsql.getDBRoot().getTable("PUBLIC", "T_NOTE_COPY"),
					true, true, true));
		}
		rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props, "SELECT BODY, PRICE FROM T_NOTE_COPY"));
		assertEquals(1, rdh.getRowCount());
		assertEquals("a long note", rdh.getStringData(0, "BODY"));
		assertEquals("12.25", rdh.getStringData(0, "PRICE"));
	}

	@Test
	public void sessionsLocksAndWorstSql() throws Exception {
		TransactionRequest sessions = new TransactionRequest(SQLOperationType.SELECT_SESSION, props,
				(String) null);
		run(sessions);
		assertTrue(sessions.getRdh().getRowCount() >= 2);
		assertTrue(sql().canDoOperation(SQLOperationType.SELECT_LOCK));
		run(new TransactionRequest(SQLOperationType.PREPARED_EXECUTE, props,
				"UPDATE M_CODE SET CODE_NAME = 'x' WHERE CODE_ID = 2", null, null));
		TransactionRequest locks = new TransactionRequest(SQLOperationType.SELECT_LOCK, props,
				(String) null);
		run(locks);
		// Rolled back right after the listing, before the assertion, so id 2 keeps "two" for the
		// other tests even if the assertion fails.
		run(new TransactionRequest(SQLOperationType.ROLLBACK, props, (String) null));
		assertEquals("M_CODE", locks.getRdh().getStringData(0, "OBJECT"));
		TransactionRequest worst = new TransactionRequest(SQLOperationType.WORST_SQL, props,
				(String) null);
		run(worst);
		assertTrue(worst.getRdh().getRowCount() > 0);
	}

	@Test
	public void theValidationCheckMarksTheObjects() throws Exception {
		// The table is marked invalid by hand, and CHECK_VALIDATION must set it back from the
		// database's own status.
		scott().getTable("M_CODE").setValid(false);
		ResourceCaptionRequest request = new ResourceCaptionRequest(props);
		sql().doOperation(SQLOperationType.CHECK_VALIDATION, request);
		assertTrue(scott().getTable("M_CODE").isValid());
	}

	@Test
	public void dbmsOutputLinesAreRead() throws Exception {
		// Two PUT_LINE calls around a NULL statement; the || concatenation makes the first line
		// "hello 1".
		sql().execute("BEGIN DBMS_OUTPUT.PUT_LINE('hello ' || 1); NULL; DBMS_OUTPUT.PUT_LINE('bye'); END;");
		String n = System.lineSeparator();
		// Each buffered line comes back preceded by a line separator. The second call returns a
		// lone separator, so the first read emptied the buffer.
		assertEquals(n + "hello 1" + n + "bye", sql().getDBMSLines());
		assertEquals(n, sql().getDBMSLines());
	}

	@Test
	public void thePlanOfAStatementIsExplained() throws Exception {
		// Plan rows come back in order, each child indented two spaces under its parent. A lookup
		// by key uses an index, while the unfiltered query gets FULL access.
		ResultSetDataHolder2 plan = sql().explainPlan("SELECT * FROM M_CODE WHERE CODE_ID = 1");
		assertEquals("SELECT STATEMENT", plan.getStringData(0, "OPERATION"));
		assertEquals("  TABLE ACCESS", plan.getStringData(1, "OPERATION"));
		assertEquals("M_CODE", plan.getStringData(1, "OBJECT_NAME"));
		assertTrue(plan.getStringData(1, "OPTIONS").startsWith("BY INDEX"));
		ResultSetDataHolder2 full = sql().explainPlan("SELECT * FROM M_CODE");
		assertEquals("FULL", full.getStringData(1, "OPTIONS"));
	}
}
