/*
 * Exercises the engine against in-memory HSQLDB through SQLServerThread and Requests.run. The
 * connect method sets up shared state once: it runs init on a temporary config folder, connects
 * the "engine" database and registers it with changeConnectionProperties. It then creates
 * PUBLIC.M_CODE, V_CODE and an APP schema holding ITEM and PART, and commits and captures them.
 * All tests share props and its data, and run in name order. The names starting with y and z put
 * the root save and load, and the re-init that replaces the engine thread, last. Tests that add
 * rows roll them back or write to a database of their own.
 */
package hiro.yoshioka.sql.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static hiro.yoshioka.sql.engine.Requests.connectHsql;
import static hiro.yoshioka.sql.engine.Requests.run;

import hiro.yoshioka.ast.sql.util.IProposalableParserUtil;
import hiro.yoshioka.ast.sql.util.ProposalParserFactory;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.DataBaseFactory;
import hiro.yoshioka.sql.IConnectSQL;
import hiro.yoshioka.sql.ITransactionSQL;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.PropetiesChangeType;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.util.SQLHistoryData;
import hiro.yoshioka.sql.util.SQLHistroyManager;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.orangesignal.csv.CsvConfig;
import com.orangesignal.csv.CsvWriter;
import com.orangesignal.csv.handlers.ResultSetHandler;

/**
 * What the engine does against in-process HSQLDB, through SQLServerThread as the programs use it. The
 * settings are read back last, since init restarts the engine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SQLServerThreadHsqlTest {

	/**
	 * Kept so that zTheSettingsAreReadBackByInit can run init on the same folder and read back the
	 * saved connection.
	 */
	private static File config;

	/**
	 * The single "engine" connection every test reads, captured once in connect.
	 */
	private static ConnectionProperties props;

	@BeforeClass
	public static void connect() throws Exception {
		config = Files.createTempDirectory("config").toFile();
		assertTrue(SQLServerThread.getSQLServer().init(config));
		props = connectHsql("jdbc:hsqldb:mem:engine");
		props.setDisplayString("engine");
		// Registering the connection is what puts it in the connection set that
		// zTheSettingsAreReadBackByInit reads after the re-init; the display string set just above
		// is also what the history records.
		SQLServerThread.getSQLServer().changeConnectionProperties(PropetiesChangeType.ADD,
				Arrays.asList(props));
		// PART gets DECIMAL, TIME and VARBINARY columns so that the migration test can check how
		// those values come across.
		run(new TransactionRequest(SQLOperationType.EXECUTE_BAT, props, new String[] {
				"CREATE TABLE M_CODE (CODE_ID INTEGER PRIMARY KEY, CODE_NAME VARCHAR(20))",
				"INSERT INTO M_CODE VALUES (1, 'one')", "INSERT INTO M_CODE VALUES (2, 'two')",
				"CREATE VIEW V_CODE AS SELECT CODE_NAME FROM M_CODE",
				"CREATE SCHEMA APP AUTHORIZATION DBA",
				"CREATE TABLE APP.ITEM (ITEM_ID INTEGER PRIMARY KEY, NAME VARCHAR(10))",
				"INSERT INTO APP.ITEM VALUES (7, 'seven')",
				"CREATE TABLE APP.PART (PART_ID INTEGER PRIMARY KEY, PRICE DECIMAL(8,2), MADE TIME,"
						+ " PHOTO VARBINARY)", "INSERT INTO APP.PART VALUES (1, 12.25, '10:30:00', '0102')" }));
		// The batch is committed before the capture.
		run(new TransactionRequest(SQLOperationType.COMMIT, props, (String) null));
		run(new ResourceCaptionRequest(props));
	}

	/**
	 * The transaction object SQLServerThread keeps for a connection; the tests call it directly
	 * for work that does not go through the request queue.
	 */
	private static ITransactionSQL sql(ConnectionProperties p) {
		return SQLServerThread.getSQLServer().getTransactionSQL(p);
	}

	@Test
	public void aConnectionClosesAndAWrongUrlCarriesItsException() throws Exception {
		ConnectionProperties closing = connectHsql("jdbc:hsqldb:mem:closing");
		assertTrue(((IConnectSQL) sql(closing)).connected());
		// CLOSE is tried on a separate database, so the shared props stay connected.
		run(new Request(SQLOperationType.CLOSE, closing));
		assertFalse(((IConnectSQL) sql(closing)).connected());

		ConnectionProperties bad = DataBaseFactory.createHSQLInistialItem();
		// No loaded driver accepts this URL. The connect still ends with called_done, so run
		// returns, and the failure is kept on the request: hasException is true and result is
		// false.
		bad.setURLString("jdbc:none:nowhere");
		Request request = new Request(SQLOperationType.CONNECT, bad);
		run(request);
		assertTrue(request.hasException());
		assertFalse(request.result);
	}

	@Test
	public void aCaptureGivesSchemasTablesViewsColumnsAndKeys() throws Exception {
		DBRoot root = props.getDBRoot();
		// The root is reachable both ways: from the properties and the transaction object, and
		// from the root back to the same transaction object.
		assertSame(root, sql(props).getRoot());
		assertSame(sql(props), SQLServerThread.getSQLServer().getTransactionSQL(root));
		IDBTable table = root.getTable("PUBLIC", "M_CODE");
		assertTrue(table.isTable());
		assertEquals("CODE_ID", table.getColumns()[0].getName());
		assertTrue(table.getColumns()[0].isPkey());
		assertTrue(root.getTable("PUBLIC", "V_CODE").isView());
		assertEquals(2, root.getTable("APP", "ITEM").getColumns().length);
	}

	@Test
	public void aTableIsRefreshedAlone() throws Exception {
		run(new TransactionRequest(SQLOperationType.EXECUTE, props,
				"ALTER TABLE M_CODE ADD COLUMN CODE_NOTE VARCHAR(5)"));
		IDBTable table = props.getDBRoot().getTable("PUBLIC", "M_CODE");
		ResourceCaptionRequest request = new ResourceCaptionRequest(props);
		// With grabOnlyTableResource and a selectionResource, only that table is read again.
		// assertSame shows the existing table object is updated in place, gaining CODE_NOTE as its
		// third column at index 2.
		request.grabOnlyTableResource = true;
		request.selectionResource = table;
		run(request);
		assertSame(table, props.getDBRoot().getTable("PUBLIC", "M_CODE"));
		assertEquals("CODE_NOTE", table.getColumns()[2].getName());
	}

	@Test
	public void statementsRunWithTheirBindsAndCount() throws Exception {
		// The statement passes through the proposal parser for the HSQLDB driver, and
		// getSQLStatement gives the text that is sent.
		IProposalableParserUtil util = ProposalParserFactory.createFactory(props.getDriverName())
				.createParserUtil("SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = ?", null);
		util.parse();
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props, util.getSQLStatement(),
				new Object[] { "2" }, null));
		assertEquals("two", rdh.getStringData(0, "CODE_NAME"));

		// This insert is not committed; the rollback at the end removes it.
		run(new TransactionRequest(SQLOperationType.PREPARED_EXECUTE, props,
				"INSERT INTO M_CODE (CODE_ID, CODE_NAME) VALUES (?, ?)", new Object[] { "3",
						"three" }, null));
		IDBTable table = props.getDBRoot().getTable("PUBLIC", "M_CODE");
		// COUNT hands back a Long, hence 3L: rows 1 and 2 plus the inserted 3.
		assertEquals(3L, run(new TransactionRequest(SQLOperationType.COUNT, props, table)));
		ResultSetDataHolder2 all = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.SELECT_ALL, props, table));
		assertEquals("three", all.getStringData(2, "CODE_NAME"));
		// COUNTS gives one row per statement, with the count in a CNT column. The statement on a
		// missing table yields "-1" instead of failing the request, giving 3, -1 and 1, the last
		// being ITEM 7.
		ResultSetDataHolder2 counts = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.COUNTS, props, new String[] { "SELECT COUNT(*) FROM M_CODE",
						"SELECT COUNT(*) FROM NO_SUCH_TABLE", "SELECT COUNT(*) FROM APP.ITEM" }));
		assertEquals(3, counts.getRowCount());
		assertEquals("3", counts.getStringData(0, "CNT"));
		assertEquals("-1", counts.getStringData(1, "CNT"));
		assertEquals("1", counts.getStringData(2, "CNT"));

		// The rollback brings the count back to 2, which shows PREPARED_EXECUTE did not commit the
		// insert.
		run(new TransactionRequest(SQLOperationType.ROLLBACK, props, (String) null));
		assertEquals(2L, run(new TransactionRequest(SQLOperationType.COUNT, props, table)));
	}

	@Test
	public void anInterceptorNamedInACommentRunsAroundTheStatement() throws Exception {
		File scripts = Files.createTempDirectory("scripts").toFile();
		// The script hooks write system properties that the test reads afterwards. The before hook
		// stores the first statement, and the after hook stores the result's row count.
		Files.writeString(new File(scripts, "mark.js").toPath(),
				"function before(statements, binds) {"
						+ " Java.type('java.lang.System').setProperty('before', statements[0]); }"
						+ "function after(rdh, table) {"
						+ " Java.type('java.lang.System').setProperty('after', '' + rdh.getRowCount()); }");
		TransactionRequest request = new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props,
				"/* @interceptor mark.js, none.js */ SELECT * FROM M_CODE", null, null);
		// The scripts folder is where the names in the comment are found.
		request.setScription(null, scripts);
		run(request);
		// The before hook sees the statement with its interceptor comment still in it.
		assertEquals("/* @interceptor mark.js, none.js */ SELECT * FROM M_CODE",
				System.getProperty("before"));
		// M_CODE still holds 2 rows here, because this test sorts before the one that inserts and
		// rolls back.
		assertEquals("2", System.getProperty("after"));
	}

	@Test
	public void aResultIsSavedAsCsv() throws Exception {
		StringWriter out = new StringWriter();
		CsvConfig config = new CsvConfig();
		// A fixed "\n" separator makes the expected text the same on every platform.
		config.setLineSeparator("\n");
		// saveCsv runs on the transaction object directly, writing the header row and then each
		// row through the handler and writer.
		assertTrue(sql(props).saveCsv("SELECT CODE_ID, CODE_NAME FROM M_CODE ORDER BY CODE_ID",
				new ResultSetHandler(), new CsvWriter(out, config)));
		assertEquals("CODE_ID,CODE_NAME\n1,one\n2,two\n", out.toString());
	}

	@Test
	public void aSchemaAndATableMigrateToAnotherDatabase() throws Exception {
		ConnectionProperties target = connectHsql("jdbc:hsqldb:mem:target");
		IDBSchema app = (IDBSchema) props.getDBRoot().getResource("APP");
		// The APP schema goes across first, then ITEM on its own, copying the row 7 'seven'.
		assertTrue(sql(target).migration(sql(props), app, false, false));
		assertTrue(sql(target).migration(sql(props), app.getTable("ITEM"), false, false, false));
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, target, "SELECT * FROM APP.ITEM"));
		assertEquals("seven", rdh.getStringData(0, "NAME"));

		// Without its schema, twice: the second time the table is there, to be dropped and made again.
		for (int i = 0; i < 2; i++) {
			assertTrue(sql(target).migration(sql(props), app.getTable("PART"), true, false, true));
		}
		rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, target, "SELECT * FROM PART"));
		assertEquals(1, rdh.getRowCount());
		// The DECIMAL and TIME values come back as their string forms, "12.25" and "10:30:00".
		assertEquals("12.25", rdh.getStringData(0, "PRICE"));
		assertEquals("10:30:00", rdh.getStringData(0, "MADE"));
	}

	@Test
	public void yARootIsSavedAndLoaded() throws Exception {
		File file = Files.createTempFile("root", ".ser").toFile();
		file.deleteOnExit();
		DBRoot root = sql(props).getRoot();
		// The captured root is written to the file and then read back, which replaces it.
		assertTrue(sql(props).save(file));
		assertTrue(sql(props).load(file));
		// After load the root is a new object, yet it still holds APP.ITEM.
		assertNotSame(root, sql(props).getRoot());
		assertNotNull(sql(props).getRoot().getTable("APP", "ITEM"));
	}

	@Test
	public void theHistoryKeepsTheStatementsOnTheirTables() throws Exception {
		IDBTable table = props.getDBRoot().getTable("PUBLIC", "M_CODE");
		// The table is given, so the history records M_CODE as the statement's table, "engine" as
		// its connection, and the bind "1".
		run(new TransactionRequest(SQLOperationType.PREPARED_EXECUTE_QUERY, props,
				"SELECT CODE_ID, CODE_NAME FROM M_CODE WHERE CODE_ID = ?", new Object[] { "1" }, table));
		for (String operator : new String[] { ">", "<" }) {
			// Two more statements on the same table: ">" is run with the bind "2" and "<" with the
			// bind "3".
			run(new TransactionRequest(SQLOperationType.PREPARED_EXECUTE_QUERY, props,
					"SELECT CODE_ID, CODE_NAME FROM M_CODE WHERE CODE_ID " + operator + " ?",
					new Object[] { operator.equals(">") ? "2" : "3" }, table));
		}
		SQLHistroyManager history = SQLHistroyManager.getInstance();
		// The history is saved and then cleared. go and back give null on the empty history, and
		// load restores it from the file.
		assertTrue(history.save());
		history.clear();
		assertNull(history.go());
		assertNull(history.back());
		assertTrue(history.load());
		// getHistory matches by prefix, and the first match is the "= ?" statement run first,
		// whose bind is "1". The longer prefix below matches all three statements.
		SQLHistoryData data = history.getHistory("SELECT CODE_ID, CODE_NAME FROM M_CODE WHERE").get(0);
		assertEquals("engine", data.getDisplayString());
		assertEquals("M_CODE", data.getTableName());
		assertEquals("1", history.getBindValue(data.getSQLStatement())[0]);
		assertEquals(3, history.getHistory("SELECT CODE_ID, CODE_NAME FROM M_CODE WHERE CODE_ID").size());
		assertEquals("2", history.getBindValue("SELECT CODE_ID, CODE_NAME FROM M_CODE WHERE CODE_ID > ?")[0]);
		assertEquals("3", history.getBindValue("SELECT CODE_ID, CODE_NAME FROM M_CODE WHERE CODE_ID < ?")[0]);

		// A history file that is not XML makes load return false and leaves the history empty;
		// save still returns true afterwards.
		Files.writeString(history.getHistoryFile().toPath(), "not xml");
		assertFalse(history.load());
		assertTrue(history.getHistory().isEmpty());
		assertTrue(history.save());
	}

	@Test
	public void zTheSettingsAreReadBackByInit() throws Exception {
		// The current engine thread is kept, so the test can check it ends once init replaces it.
		Thread loop = SQLServerThread.getSQLServer().fThread;
		assertTrue(SQLServerThread.getSQLServer().init(config));
		loop.join(5000);
		assertFalse("the old loop ends", loop.isAlive());
		// The only connection added to the set is props, so the first entry read back must equal
		// it.
		ConnectionProperties read = SQLServerThread.getSQLServer().getConnectionSet().iterator()
				.next();
		assertEquals(props, read);
		assertEquals("engine", read.getDisplayString());
		assertEquals("jdbc:hsqldb:mem:engine", read.getURLString());
	}
}
