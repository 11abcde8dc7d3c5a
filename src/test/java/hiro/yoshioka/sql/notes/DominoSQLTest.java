package hiro.yoshioka.sql.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static hiro.yoshioka.sql.engine.Requests.run;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.StandinJars;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.resource.notes.ItemType;
import hiro.yoshioka.sql.resource.notes.NotesDBColumn;
import hiro.yoshioka.sql.resource.notes.NotesDBTable;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the Notes back end does on the stand-in of stubs/notes, through SQLServerThread as the
 * programs use it.
 */
public class DominoSQLTest {

	/**
	 * The connection shared by all tests, connected and captured once.
	 */
	private static ConnectionProperties props;

	@BeforeClass
	public static void capture() throws Exception {
		assertTrue(SQLServerThread.getSQLServer().init(Files.createTempDirectory("config").toFile()));
		props = new ConnectionProperties();
		props.setDriverName("lotus.domino.database");
		props.setDriverFilePath(StandinJars.build("notes").getPath());
		props.setAuthenticate(null, "ann", "secret");
		props.setCaptureWithColumnInfo(true);
		props.setCaptureWithViewInfo(true);
		props.setCaptureWithDDL(true);
		run(new Request(SQLOperationType.CONNECT, props));
		assertTrue(props.isConnected());
		run(new ResourceCaptionRequest(props));
	}

	/**
	 * The mail database, reached by its title.
	 */
	private static IDBSchema mail() {
		return (IDBSchema) props.getDBRoot().getResource("Ann's Mail");
	}

	/**
	 * The statement text is empty: the Memo form given as the table decides what is read, and max
	 * caps the rows.
	 */
	private static TransactionRequest select(SQLOperationType operation, int max) {
		TransactionRequest request = new TransactionRequest(operation, props, "", null, mail()
				.getTable("Memo"));
		request.setMaxRownum(max);
		return request;
	}

	@Test
	public void databasesAreSchemasAndFormsTablesWithTheirFieldsAndAliases() {
		// The root name carries the user's name in square brackets; the pattern keeps only what is
		// inside them.
		assertEquals("CN=Ann Wolf/O=Wolf", props.getDBRoot().getName().replaceAll(".*\\[(.*)\\]", "$1"));
		assertEquals("mail/ann.nsf", mail().getPropertyValue("filePath"));
		NotesDBTable memo = (NotesDBTable) mail().getTable("Memo");
		assertEquals("Mail", memo.getAlias());
		assertEquals("Subject", memo.getColumns()[0].getName());
		// The data type string of a column is the name of its Notes item type.
		assertEquals(ItemType.NUMBERS.name(), ((NotesDBColumn) memo.getResource("Size")).getDataTypeString());
		assertTrue(mail().getTable("Reply").isTable());
	}

	@Test
	public void viewsTakeTheirColumnsFromTheirDocuments() {
		IDBTable inbox = mail().getTable("($Inbox)");
		assertTrue(inbox.isView());
		// The view's columns come from its documents, three of them.
		assertEquals(3, inbox.getColumns().length);
	}

	@Test
	public void aDatabaseThatWillNotOpenIsMarkedOut() {
		IDBSchema locked = (IDBSchema) props.getDBRoot().getResource("Locked");
		// A database that fails to open gets "Out:" and the error text as its comment, and no
		// tables.
		assertEquals("Out:You are not authorized to access the database", locked.getComment());
		assertEquals(0, locked.getTables().length);
	}

	@Test
	public void aFormsColumnsAreRefreshed() throws Exception {
		IDBTable memo = mail().getTable("Memo");
		// The columns are emptied first, so the count of three can only come from the refresh.
		memo.removeAllColumns();
		ResourceCaptionRequest request = new ResourceCaptionRequest(props);
		request.grabOnlyTableResource = true;
		request.selectionResource = memo;
		run(request);
		assertEquals(3, memo.getColumns().length);
	}

	@Test
	public void theDocumentsOfAFormAreSelectedUpToTheLimit() throws Exception {
		ResultSetDataHolder2 one = (ResultSetDataHolder2) run(select(
				SQLOperationType.PREPARED_EXECUTE_QUERY, 1));
		assertEquals(1, one.getRowCount());
		assertEquals("Hello", one.getStringData(0, "Subject"));
		// With limit 0, SELECT_ALL yields both documents, and row 1 carries the UNID column.
		ResultSetDataHolder2 all = (ResultSetDataHolder2) run(select(SQLOperationType.SELECT_ALL, 0));
		assertEquals(2, all.getRowCount());
		assertEquals("1A1B2C3D4E5F60718293A4B5C6D7E8F9", all.getStringData(1, "UNID"));
	}

	@Test
	public void documentsAreSelectedByUnidAndShownInTheirForm() throws Exception {
		TransactionRequest request = new TransactionRequest(SQLOperationType.UNID_EXECUTE_QUERY,
				props, new String[] { " ", "1A1B2C3D4E5F60718293A4B5C6D7E8F9", "NONE" });
		// The form is set on the request so the row can be rendered in that form's layout.
		request.setTable(mail().getTable("Memo"));
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(request);
		assertEquals(1, rdh.getRowCount());
		// Rendered with the form, each item appears as a label followed by a span titled with the
		// item name.
		String html = ((NotesDBTable) mail().getTable("Memo")).toHtmlString(rdh, 0);
		assertTrue(html, html.contains("Subject: <span title=\"Subject\">Lunch</span><br/>"));
		assertTrue(html.contains("<span title=\"Size\">80</span>"));
	}

	@Test
	public void withoutItsFormARowIsShownAsATable() {
		ResultSetDataHolder2 rdh = new ResultSetDataHolder2(new String[] { "Subject" }, null);
		rdh.addRow(new String[] { "a<b" });
		// A table built with null has no form, so the row is rendered as a plain header and cell
		// table, with "<" escaped as "&lt;".
		NotesDBTable table = new NotesDBTable(null);
		assertEquals("<html><body><table><tr><th>Subject</th><td>a&lt;b</td></tr></table></body></html>",
				table.toHtmlString(rdh, 0));
	}
}
