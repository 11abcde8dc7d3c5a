package hiro.yoshioka.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static hiro.yoshioka.sql.engine.Requests.run;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBTable;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL Server, Sybase and ODBC on the stand-ins of stubs/jdbc, and a driver that DatabaseType does
 * not know, through SQLServerThread: connect, capture, a query.
 */
public class StandinDialectsTest {

	/**
	 * Path of the jar built from stubs/jdbc, shared by the SQL Server and Sybase tests; the ODBC
	 * test gives an empty driver file and the H2 test gives H2's own location.
	 */
	private static String jar;

	@BeforeClass
	public static void start() throws Exception {
		// A fresh temporary config folder, so connections saved by other test classes are not read
		// back; init must succeed before any request is queued.
		assertTrue(SQLServerThread.getSQLServer().init(Files.createTempDirectory("config").toFile()));
		jar = StandinJars.build("jdbc").getPath();
	}

	/** Connects, makes M_CODE and V_CODE, and captures. */
	private static ConnectionProperties connect(String driver, String jarFile, String url,
			Class<?> back) throws Exception {
		ConnectionProperties props = new ConnectionProperties();
		props.setDriverName(driver);
		props.setDriverFilePath(jarFile);
		props.setURLString(url);
		props.setAuthenticate(null, "sa", "");
		props.setCaptureWithColumnInfo(true);
		run(new Request(SQLOperationType.CONNECT, props));
		assertTrue(props.isConnected());
		// The class of the transaction object is how the test sees which dialect the driver name
		// was mapped to; back is the expected class.
		assertEquals(back, SQLServerThread.getSQLServer().getTransactionSQL(props).getClass());
		run(new TransactionRequest(SQLOperationType.EXECUTE_BAT, props, new String[] {
				"CREATE TABLE M_CODE (CODE_ID INT PRIMARY KEY, CODE_NAME VARCHAR(20))",
				"INSERT INTO M_CODE VALUES (1, 'one')", "INSERT INTO M_CODE VALUES (2, 'two')",
				"CREATE VIEW V_CODE AS SELECT CODE_NAME FROM M_CODE" }));
		// The batch is committed before ResourceCaptionRequest reads the catalog.
		run(new TransactionRequest(SQLOperationType.COMMIT, props, (String) null));
		run(new ResourceCaptionRequest(props));
		IDBTable table = props.getDBRoot().getTable("PUBLIC", "M_CODE");
		assertEquals(2, table.getColumns().length);
		assertTrue(props.getDBRoot().getTable("PUBLIC", "V_CODE").isView());
		return props;
	}

	private static void assertQuery(ConnectionProperties props, String sql, Object[] binds)
			throws Exception {
		// Requests.run returns what the request handed its listeners, here a ResultSetDataHolder2;
		// the trailing null gives no table. With the bind "2", row 0 must be CODE_ID 2, whose name
		// is "two".
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props, sql, binds, null));
		assertEquals("two", rdh.getStringData(0, "CODE_NAME"));
	}

	@Test
	public void sqlServerShowsItsSessionsAndLocks() throws Exception {
		ConnectionProperties props = connect("standin.sqlserver.SQLServerDriver", jar,
				"jdbc:sqlserver://127.0.0.1:1433;databaseName=wolfdb", SQLServerSQL.class);
		// CODE_ID, the first column, carries the PRIMARY KEY from the batch.
		assertTrue(props.getDBRoot().getTable("PUBLIC", "M_CODE").getColumns()[0].isPkey());
		assertQuery(props, "SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = ?", new Object[] { "2" });
		TransactionRequest sessions = new TransactionRequest(SQLOperationType.SELECT_SESSION, props,
				(String) null);
		run(sessions);
		assertTrue(sessions.getRdh().getRowCount() >= 2);
		// The UPDATE is left uncommitted so that it still holds locks when SELECT_LOCK runs.
		run(new TransactionRequest(SQLOperationType.PREPARED_EXECUTE, props,
				"UPDATE M_CODE SET CODE_NAME = 'x'", null, null));
		TransactionRequest locks = new TransactionRequest(SQLOperationType.SELECT_LOCK, props,
				(String) null);
		run(locks);
		// The lock rows are already stored on the locks request, so the rollback can undo the
		// UPDATE before they are checked.
		run(new TransactionRequest(SQLOperationType.ROLLBACK, props, (String) null));
		assertTrue(locks.getRdh().getRowCount() > 0);
	}

	@Test
	public void sybase() throws Exception {
		ConnectionProperties props = connect("standin.sybase.SybDriver", jar,
				"jdbc:sybase:Tds:127.0.0.1:5000/wolfdb", SybaseSQL.class);
		assertQuery(props, "SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = ?", new Object[] { "2" });
	}

	@Test
	public void odbcWithoutAUser() throws Exception {
		// An empty driver file path is passed, and the query inlines its literal with null binds
		// instead of a bind value.
		ConnectionProperties props = connect("sun.jdbc.odbc.JdbcOdbcDriver", "",
				"jdbc:odbc:wolfdsn", ODBCSQL.class);
		assertQuery(props, "SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = 2", null);
	}

	@Test
	public void aDriverThatIsNotKnownIsGeneral() throws Exception {
		// The jar or folder holding org.h2.Driver on the test class path, passed as the driver
		// file.
		String h2 = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI()).getPath();
		// H2 is a driver DatabaseType does not know, so GeneralSQL is the class expected.
		ConnectionProperties props = connect("org.h2.Driver", h2, "jdbc:h2:mem:general", GeneralSQL.class);
		assertQuery(props, "SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = ?", new Object[] { "2" });
	}
}
