package hiro.yoshioka.sql.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.ast.sql.util.IProposalableParserUtil;
import hiro.yoshioka.ast.sql.util.ProposalParserFactory;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.DataBaseFactory;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.PropetiesChangeType;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBTable;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class SQLServerThreadHsqlTest {

	private static ConnectionProperties props;

	/** Puts the request with a listener first, and waits for its end. */
	private static Object run(Request request) throws Exception {
		final Object[] result = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		request.addListener(new RequestAdaptor() {
			@Override
			public void called_done(Request r, SQLOperationType operation,
					ConnectionProperties p, Object value) {
				result[0] = value;
				done.countDown();
			}
		});
		SQLServerThread.putRequest(request);
		assertTrue("request done", done.await(20, TimeUnit.SECONDS));
		return result[0];
	}

	@BeforeClass
	public static void connect() throws Exception {
		File config = Files.createTempDirectory("config").toFile();
		assertTrue(SQLServerThread.getSQLServer().init(config));
		props = DataBaseFactory.createHSQLInistialItem();
		props.setURLString("jdbc:hsqldb:mem:engine");
		props.setCaptureWithColumnInfo(true);
		SQLServerThread.getSQLServer().changeConnectionProperties(PropetiesChangeType.ADD,
				Arrays.asList(props));
		run(new Request(SQLOperationType.CONNECT, props));
		run(new TransactionRequest(SQLOperationType.EXECUTE_BAT, props, new String[] {
				"CREATE TABLE M_CODE (CODE_ID INTEGER PRIMARY KEY, CODE_NAME VARCHAR(20))",
				"INSERT INTO M_CODE VALUES (1, 'one')", "INSERT INTO M_CODE VALUES (2, 'two')" }));
		run(new TransactionRequest(SQLOperationType.COMMIT, props, (String) null));
	}

	@Test
	public void theCapturedRootReachesTheConnection() throws Exception {
		DBRoot root = (DBRoot) run(new ResourceCaptionRequest(props));
		assertNotNull(root);
		IDBTable table = props.getDBRoot().getTable("PUBLIC", "M_CODE");
		assertEquals(2, table.getColumns().length);
		assertTrue(table.getColumns()[0].isPkey());
	}

	@Test
	public void aParsedQueryRunsWithItsBinds() throws Exception {
		IProposalableParserUtil util = ProposalParserFactory.createFactory(props.getDriverName())
				.createParserUtil("SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = ?", null);
		util.parse();
		assertTrue(util.doQuery());
		assertEquals(1, util.binds().length);
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props, util.getSQLStatement(),
				new Object[] { "2" }, null));
		assertEquals("two", rdh.getStringData(0, "CODE_NAME"));
	}
}
