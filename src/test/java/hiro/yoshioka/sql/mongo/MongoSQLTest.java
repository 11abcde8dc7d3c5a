/*
 * Runs the Mongo back end against an in-memory MongoServer on a free loopback port. The start
 * method seeds shop.users with three documents, one of them with a nested address, and shop.items
 * with one. It then inits the engine, connects with the driver name com.mongodb.Mongo, and
 * captures with search depth 1. The statement helper turns SQL-like text into a
 * MongoTransactionRequest through the driver's proposal parser, and the request is run through
 * SQLServerThread. Tests run in name order: reads first, then b writes and leaves three users, c
 * counts, and d renames fields.
 */
package hiro.yoshioka.sql.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static hiro.yoshioka.sql.engine.Requests.run;

import hiro.yoshioka.ast.sql.util.IProposalableParserUtil;
import hiro.yoshioka.ast.sql.util.ProposalParserFactory;
import hiro.yoshioka.ast.sql.util.WolfMongoProposalParserUtil;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.MongoTransactionRequest;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBTable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * What the Mongo back end does against a local in-memory server, through SQLServerThread and the
 * statement parser as ChihuahuaDBClient uses them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MongoSQLTest {

	/**
	 * The in-memory server, shut down in stop.
	 */
	private static MongoServer server;

	/**
	 * A driver client used to seed and inspect documents outside the engine.
	 */
	private static Mongo client;

	/**
	 * The engine's connection to the server, captured once in start.
	 */
	private static ConnectionProperties props;

	/** The statement as the editor's text goes to the server. */
	private static MongoTransactionRequest statement(String sql) {
		// The parser gets the captured root so names such as shop.users resolve against it.
		IProposalableParserUtil util = ProposalParserFactory.createFactory(props.getDriverName())
				.createParserUtil(sql, props.getDBRoot());
		assertTrue(util.parse());
		// Every statement here inlines its literals, so the parser must find no binds.
		assertEquals(0, util.binds().length);
		return (MongoTransactionRequest) ((WolfMongoProposalParserUtil) util)
				.createTransactionRequest(props);
	}

	private static ResultSetDataHolder2 query(String sql) throws Exception {
		return (ResultSetDataHolder2) run(statement(sql));
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new MongoServer(new MemoryBackend());
		// Port 0 lets the server take a free port, which is read back for both the client and the
		// connection.
		server.bind("127.0.0.1", 0);
		InetSocketAddress address = server.getLocalAddress();
		client = new Mongo("127.0.0.1:" + address.getPort());
		DBCollection users = client.getDB("shop").getCollection("users");
		// The nested address, and geo within it, give nested fields to capture; with search depth
		// 1 the capture keeps address.city and address.geo but not geo.lat.
		users.insert(new BasicDBObject("name", "ann").append("age", 31).append("address",
				new BasicDBObject("city", "Kobe").append("geo", new BasicDBObject("lat", 34))));
		users.insert(new BasicDBObject("name", "bob").append("age", 25));
		users.insert(new BasicDBObject("name", "cid").append("age", 40));
		client.getDB("shop").getCollection("items").insert(new BasicDBObject("sku", "A1"));

		assertTrue(SQLServerThread.getSQLServer().init(Files.createTempDirectory("config").toFile()));
		props = new ConnectionProperties();
		props.setDriverName("com.mongodb.Mongo");
		props.setHost("127.0.0.1:" + address.getPort());
		props.setCaptureWithColumnInfo(true);
		props.setRecursiveSearchDepth(1);
		run(new Request(SQLOperationType.CONNECT, props));
		run(new ResourceCaptionRequest(props));
	}

	@AfterClass
	public static void stop() {
		client.close();
		server.shutdownNow();
	}

	@Test
	public void aCaptureGivesDatabasesCollectionsAndSampledFields() {
		IDBTable users = props.getDBRoot().getTable("shop", "users");
		assertNotNull(users);
		assertNotNull(props.getDBRoot().getTable("shop", "items"));
		// _id is marked as the primary key of each collection.
		assertTrue(((IDBColumn) users.getResource("_id")).isPkey());
		assertNotNull(users.getResource("age"));
		IDBColumn address = (IDBColumn) users.getResource("address");
		assertNotNull(address.getResource("city"));
		assertNull(((IDBColumn) address.getResource("geo")).getResource("lat"));
	}

	@Test
	public void aConnectWhereNoServerRunsFails() throws Exception {
		int port;
		// The socket is opened on a free port and closed at once, leaving a port where nothing
		// listens.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		ConnectionProperties none = new ConnectionProperties();
		none.setDriverName("com.mongodb.Mongo");
		none.setHost("127.0.0.1:" + port);
		Request connect = new Request(SQLOperationType.CONNECT, none);
		run(connect);
		// The failed connect is reported as an SQLException on the request, and the properties
		// stay unconnected.
		assertTrue(connect.getException() instanceof SQLException);
		assertFalse(none.isConnected());
	}

	@Test
	public void aQueryIsReadWithItsConditionOrderAndFields() throws Exception {
		// Ages above 26 are ann 31 and cid 40; descending order puts cid first.
		ResultSetDataHolder2 rdh = query("SELECT name, age FROM shop.users WHERE age > 26 ORDER BY age DESC");
		assertEquals(2, rdh.getRowCount());
		assertEquals("cid", rdh.getStringData(0, "name"));
		assertEquals("ann", rdh.getStringData(1, "name"));
		// Only bob matches 'b%', and no one is 99, so one row.
		assertEquals(1, query("SELECT * FROM shop.users WHERE name LIKE 'b%' OR age = 99").getRowCount());
		// Ages 25 and 40 are bob and cid, and no name is 'x', so two rows.
		assertEquals(2, query("SELECT * FROM shop.users WHERE age IN (25, 40) AND NOT name = 'x'").getRowCount());
		// Under 30 or over 35 gives bob and cid, and excluding cid leaves bob.
		assertEquals("bob", query("SELECT name FROM shop.users WHERE (age < 30 OR age > 35) AND name <> 'cid'")
				.getStringData(0, "name"));
		MongoTransactionRequest firstTwo = statement("SELECT name FROM shop.users ORDER BY age");
		// Ordered by age, the first two are bob 25 and ann 31, so row 1 is ann.
		firstTwo.setMaxRownum(2);
		ResultSetDataHolder2 two = (ResultSetDataHolder2) run(firstTwo);
		assertEquals(2, two.getRowCount());
		assertEquals("ann", two.getStringData(1, "name"));
	}

	@Test
	public void aStatementThatIsNoQueryIsRefused() {
		IProposalableParserUtil util = ProposalParserFactory.createFactory(props.getDriverName())
				.createParserUtil("DELETE FROM shop.users", null);
		util.parse();
		// A DELETE parses, but doQuery is false; its first table is still users.
		assertFalse(util.doQuery());
		assertEquals("users", util.getFirstTable().getName());
	}

	@Test
	public void bInsertUpdateUpsertAndDelete() throws Exception {
		run(statement("INSERT INTO shop.users (name, age) VALUES ('dan', 50)"));
		assertEquals(1, query("SELECT * FROM shop.users WHERE name = 'dan'").getRowCount());

		run(statement("UPDATE shop.users SET vip = 1 WHERE age > 30"));
		ResultSetDataHolder2 vip = query("SELECT name FROM shop.users WHERE vip = 1 ORDER BY age");
		// Ages above 30 are ann, cid and dan, and dan at 50 sorts last.
		assertEquals(3, vip.getRowCount());
		assertEquals("dan", vip.getStringData(2, "name"));

		MongoTransactionRequest upsert = statement("UPDATE shop.users SET age = 9 WHERE name = 'eve'");
		// No 'eve' exists, so only the upsert flag makes this update insert a document.
		upsert.setUpsert(true);
		run(upsert);
		assertEquals(1, query("SELECT * FROM shop.users WHERE name = 'eve'").getRowCount());

		// This removes dan and eve, leaving ann, bob and cid.
		run(statement("DELETE FROM shop.users WHERE age >= 50 OR name = 'eve'"));
		assertEquals(3, query("SELECT * FROM shop.users").getRowCount());
	}

	@Test
	public void cCountsAndSelectAll() throws Exception {
		IDBTable users = props.getDBRoot().getTable("shop", "users");
		IDBTable items = props.getDBRoot().getTable("shop", "items");
		// COUNT hands back a Long.
		assertEquals(3L, run(new TransactionRequest(SQLOperationType.COUNT, props, users)));
		// Given tables, COUNTS gives one row per table; row 1 is items with its single document.
		ResultSetDataHolder2 counts = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.COUNTS, props, new IDBTable[] { users, items }));
		assertEquals("1", counts.getStringData(1, "CNT"));
		ResultSetDataHolder2 all = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.SELECT_ALL, props, items));
		assertEquals("A1", all.getStringData(0, "sku"));
	}

	@Test
	public void dACollectionIsRefreshedAndAFieldRenamed() throws Exception {
		IDBTable items = props.getDBRoot().getTable("shop", "items");
		// Written through the client, so the engine has not yet seen the qty field.
		client.getDB("shop").getCollection("items").insert(new BasicDBObject("sku", "B2").append("qty", 3));
		ResourceCaptionRequest request = new ResourceCaptionRequest(props);
		request.grabOnlyTableResource = true;
		request.selectionResource = items;
		// Only items is read again, and the existing table object gains qty.
		run(request);
		IDBColumn qty = (IDBColumn) items.getResource("qty");
		assertNotNull(qty);
		// renameField renames the field in the stored documents, so a query on quantity finds the
		// 3.
		SQLServerThread.getSQLServer().getTransactionSQL(props).renameField(qty, "quantity");
		assertEquals("3", query("SELECT quantity FROM shop.items WHERE sku = 'B2'").getStringData(0, "quantity"));

		IDBColumn city = (IDBColumn) props.getDBRoot().getTable("shop", "users").getResource("address")
				.getResource("city");
		// A nested field is renamed by a dotted path: ann's address loses city and gets town with
		// the same value.
		SQLServerThread.getSQLServer().getTransactionSQL(props).renameField(city, "address.town");
		BasicDBObject ann = (BasicDBObject) client.getDB("shop").getCollection("users")
				.findOne(new BasicDBObject("name", "ann"));
		BasicDBObject address = (BasicDBObject) ann.get("address");
		assertEquals("Kobe", address.get("town"));
		assertFalse(address.containsField("city"));
	}
}
