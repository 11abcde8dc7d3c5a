/*
 * Shared tests run against each JDBC back end once a subclass's BeforeClass has called
 * assumeServer and then connect with its driver, URL and setup statements. connect fills the
 * static props that every test and helper reads. Each operation is a request object passed with
 * props to Requests.run. The update test puts the original value back and commits it, so the other
 * tests still read "one" for id 1.
 */
package hiro.yoshioka.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.Requests;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBTable;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * What every JDBC back end does, through SQLServerThread, on a table M_CODE (CODE_ID, CODE_NAME)
 * holding 1 'one' and 2 'two', and a view V_CODE over it. The server tests are skipped where no
 * server runs, unless WOLF_TEST_SERVERS is "required", as in CI.
 */
public abstract class AbsDialectTest {

	/**
	 * Set once by connect and read everywhere, so connect must run before any test.
	 */
	protected static ConnectionProperties props;

	/**
	 * Returns what the request produces, such as a ResultSetDataHolder2 for a query or a Long for
	 * COUNT.
	 */
	protected static Object run(Request request) throws Exception {
		return Requests.run(request);
	}

	/**
	 * Connects as a user does, naming the driver's jar and class, runs the setup statements and
	 * captures the database.
	 */
	protected static void connect(String driver, String url, String user, String pass,
			String... setup) throws Exception {
		// The server is initialised with a fresh temporary configuration directory, and setup
		// stops here if init reports failure.
		assertTrue(SQLServerThread.getSQLServer().init(Files.createTempDirectory("config").toFile()));
		props = new ConnectionProperties();
		props.setDriverName(driver);
		// The jar path comes from the code source of the driver class on the test classpath, so
		// Class.forName must find the driver there.
		props.setDriverFilePath(new File(Class.forName(driver).getProtectionDomain()
				.getCodeSource().getLocation().toURI()).getPath());
		props.setURLString(url);
		props.setAuthenticate(null, user, pass);
		// Columns, views and DDL text are captured because the column, view and getText assertions
		// need them.
		props.setCaptureWithColumnInfo(true);
		props.setCaptureWithViewInfo(true);
		props.setCaptureWithDDL(true);
		run(new Request(SQLOperationType.CONNECT, props));
		assertTrue("connected", props.isConnected());
		// Order matters: the setup batch runs and is committed before the capture, so the capture
		// sees the tables and view it created.
		run(new TransactionRequest(SQLOperationType.EXECUTE_BAT, props, setup));
		run(new TransactionRequest(SQLOperationType.COMMIT, props, (String) null));
		run(new ResourceCaptionRequest(props));
	}

	protected static void assumeServer(int port) {
		boolean up;
		// Only a TCP connection to localhost on the port is tried, and any failure counts as no
		// server.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			up = true;
		} catch (Exception e) {
			up = false;
		}
		// With the variable set to "required" the assumption holds even with no server, so connect
		// runs and fails instead of the tests being skipped.
		assumeTrue("no server on " + port, up || "required".equals(System.getenv("WOLF_TEST_SERVERS")));
	}

	protected static IDBTable table(String name) {
		// Reads the captured resource tree of the current schema, not the live database.
		return props.getDBRoot().getCurrentSchema().getTable(name);
	}

	@Test
	public void theCaptureHoldsTablesViewsColumnsAndKeys() {
		IDBTable table = table("M_CODE");
		assertTrue(table.isTable());
		assertEquals("CODE_ID", table.getColumns()[0].getName().toUpperCase());
		assertEquals(2, table.getColumns().length);
		assertTrue(table.getColumns()[0].isPkey());
		// Some back ends capture a view as a table, so either kind is accepted.
		assertTrue(table("V_CODE").isView() || table("V_CODE").isTable());
	}

	@Test
	public void aQueryRunsWithItsBinds() throws Exception {
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props,
				"SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = ?", new Object[] { "2" }, null));
		assertEquals("two", rdh.getStringData(0, "CODE_NAME"));
	}

	@Test
	public void anUpdateIsRolledBackOrCommitted() throws Exception {
		String update = "UPDATE M_CODE SET CODE_NAME = ? WHERE CODE_ID = ?";
		run(new TransactionRequest(SQLOperationType.PREPARED_EXECUTE, props, update, new Object[] {
				"uno", "1" }, null));
		// The rollback restores "one" for the uncommitted update, which shows the connection is
		// not auto-committing.
		run(new TransactionRequest(SQLOperationType.ROLLBACK, props, (String) null));
		assertEquals("one", name(1));
		run(new TransactionRequest(SQLOperationType.PREPARED_EXECUTE, props, update, new Object[] {
				"uno", "1" }, null));
		run(new TransactionRequest(SQLOperationType.COMMIT, props, (String) null));
		// A rollback after the commit changes nothing, so the committed "uno" is read.
		run(new TransactionRequest(SQLOperationType.ROLLBACK, props, (String) null));
		assertEquals("uno", name(1));
		// The name is set back to "one" and committed, so the setup data is left as the other
		// tests expect.
		run(new TransactionRequest(SQLOperationType.PREPARED_EXECUTE, props, update, new Object[] {
				"one", "1" }, null));
		run(new TransactionRequest(SQLOperationType.COMMIT, props, (String) null));
	}

	private static String name(int id) throws Exception {
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props,
				"SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = ?", new Object[] { "" + id }, null));
		return rdh.getStringData(0, "CODE_NAME");
	}

	@Test
	public void theRowsOfATableAreCounted() throws Exception {
		// COUNT on a captured table returns the row count as a Long: 2 for the setup rows.
		assertEquals(2L, run(new TransactionRequest(SQLOperationType.COUNT, props, table("M_CODE"))));
		// COUNTS runs each statement and puts its result in a CNT column, one row per statement.
		// The statement on the missing table gives -1 rather than stopping the batch.
		ResultSetDataHolder2 counts = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.COUNTS, props, new String[] { "SELECT COUNT(*) FROM M_CODE",
						"SELECT COUNT(*) FROM NO_SUCH_TABLE" }));
		run(new TransactionRequest(SQLOperationType.ROLLBACK, props, (String) null));
		assertEquals("2", counts.getStringData(0, "CNT"));
		assertEquals("-1", counts.getStringData(1, "CNT"));
	}

	@Test
	public void allTheRowsOfATableAreReadAndTheirStatementClosed() throws Exception {
		ResultSetDataHolder2 all = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.SELECT_ALL, props, table("M_CODE")));
		assertEquals(2, all.getRowCount());
		// fActiveStatement is the statement the back end last used for this connection, and
		// SELECT_ALL must leave it closed.
		assertTrue(((AbsTransactionSQL) SQLServerThread.getSQLServer().getTransactionSQL(props))
				.fActiveStatement.isClosed());
	}

	@Test
	public void aCapturedTableIsAltered() throws Exception {
		// Capture again so the ALTER works on a freshly captured table. The outcome is read from
		// the request's getException rather than from run.
		run(new ResourceCaptionRequest(props));
		TransactionRequest alter = new TransactionRequest(SQLOperationType.EXECUTE, props,
				"ALTER TABLE M_CODE ADD COLUMN NOTE_TEXT VARCHAR(10)");
		run(alter);
		assertEquals(null, alter.getException());
	}
}
