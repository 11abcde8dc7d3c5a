/*
 * Drives ChihuahuaDBClient on the test thread against a local HSQLDB file database that open()
 * rebuilds with known rows. The window is opened without blocking, so each step sends events
 * through WindowDriver and then runs the event loop with waitUntil until the widgets show the
 * result. Tests run in name order and depend on one another: a connection is chosen, connected,
 * disconnected and connected again with capture, which fills the tree later tests walk; a later
 * query's rows are saved to hoge.csv, and closing writes the settings and history. dispose() ends
 * the shared Display.
 */
package hiro.yoshioka.application.chihuahua;

import static hiro.yoshioka.application.chihuahua.WindowDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.sql.params.ConnectionProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the window does on the local HSQLDB connection that a new setup starts with, in the order a
 * user goes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChihuahuaDBClientTest {

	/**
	 * Shared by all tests; everything runs on this one thread, which owns the display.
	 */
	private static Display display;

	private static ChihuahuaDBClient app;

	private static Tree tree;

	private static Table table;

	@BeforeClass
	public static void open() throws Exception {
		assumeDisplay();
		// Deleted so the window starts as a new setup, and so the last test proves that closing
		// writes these files again.
		for (String name : new String[] { "config/connections.def", "history.xml", "hoge.csv" }) {
			new File(name).delete();
		}
		Class.forName("org.hsqldb.jdbcDriver");
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:file:config/localdb", "sa", "");
				Statement st = con.createStatement()) {
			// Dropped and recreated so the data is known: M_CODE holds (1, one) and (2, two), and
			// M_USER is empty.
			st.execute("DROP TABLE M_CODE IF EXISTS");
			st.execute("DROP TABLE M_USER IF EXISTS");
			st.execute("CREATE TABLE M_CODE (CODE_ID INTEGER PRIMARY KEY, CODE_NAME VARCHAR(20))");
			st.execute("CREATE TABLE M_USER (USER_ID INTEGER PRIMARY KEY)");
			st.execute("INSERT INTO M_CODE VALUES (1, 'one')");
			st.execute("INSERT INTO M_CODE VALUES (2, 'two')");
			// ARCHIVE is created only when the count is 0, so a second run on the same database
			// file does not try to create it again; it stays empty, which test bc sees as
			// "ARCHIVE|".
			ResultSet archive = st.executeQuery(
					"SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SCHEMAS WHERE TABLE_SCHEM = 'ARCHIVE'");
			archive.next();
			if (archive.getInt(1) == 0) {
				st.execute("CREATE SCHEMA ARCHIVE AUTHORIZATION DBA");
			}
		}

		display = Display.getDefault();
		app = new ChihuahuaDBClient(new Shell(display));
		// open() then returns at once instead of running its own loop; waitUntil runs the loop
		// from the tests.
		app.setBlockOnOpen(false);
		app.open();
		tree = app.treeViewer.getTree();
		table = app.v.getTable();
	}

	@AfterClass
	public static void dispose() {
		if (display != null) {
			display.dispose();
		}
	}

	private static Button button(String text) {
		return find(app.getShell(), Button.class, text);
	}

	/**
	 * Walks LocalHsqlDB → PUBLIC → the named table, expanding each level on the way.
	 */
	private static TreeItem table(String name) {
		return child(child(top(tree, "LocalHsqlDB"), "PUBLIC"), name);
	}

	@Test
	public void aChoosingAConnectionEnablesConnect() {
		choose(top(tree, "LocalHsqlDB"));
		waitUntil(display, () -> app.btConnect.isEnabled());
		assertFalse(app.btDisConnect.isEnabled());
	}

	@Test
	public void bConnectShowsTheResult() {
		press(app.btConnect);
		waitUntil(display, () -> table.getColumnCount() == 2
				&& table.getColumn(0).getText().equals("result") && table.getItemCount() == 1);
		assertEquals("true|", row(table, 0));
		choose(top(tree, "LocalHsqlDB"));
		waitUntil(display, () -> app.btDisConnect.isEnabled());
		assertTrue(top(tree, "LocalHsqlDB").getText().endsWith("[connected]"));
	}

	@Test
	public void bbDisConnect() {
		press(app.btDisConnect);
		waitUntil(display, () -> !top(tree, "LocalHsqlDB").getText().endsWith("[connected]"));
		choose(top(tree, "LocalHsqlDB"));
		waitUntil(display, () -> app.btConnect.isEnabled());
	}

	@Test
	public void bcConnectWithCaptureShowsTheDatabaseAndTheTree() {
		((ConnectionProperties) top(tree, "LocalHsqlDB").getData())
				.setCaptureResourceAfterTheConnectProcess(true);
		press(app.btConnect);
		waitUntil(display, () -> table.getColumnCount() == 2
				&& table.getColumn(0).getText().equals("DB") && table.getItemCount() > 0);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table.getItemCount(); i++) {
			rows.add(row(table, i));
		}
		assertTrue(rows.toString(), rows.contains("PUBLIC|M_CODE") && rows.contains("PUBLIC|M_USER")
				&& rows.contains("ARCHIVE|"));
		waitUntil(display, () -> table("M_CODE") != null);
	}

	@Test
	public void cShowCollectionsRefreshesTheColumnsOfTheChosenTable() {
		// Before "2. show colletions" the table item has no column children; afterwards CODE_ID is
		// listed first.
		assertEquals(0, table("M_CODE").getItemCount());
		choose(table("M_CODE"));
		press(button("2. show colletions"));
		waitUntil(display, () -> child(table("M_CODE"), "CODE_NAME") != null);
		assertTrue(table("M_CODE").getItem(0).getText().startsWith("CODE_ID"));
	}

	@Test
	public void dDoubleClickingATableShowsItsRowsAndItsSql() {
		// Queued before the double-click: 500 ms later, from inside the event loop, it presses OK
		// on the shell whose label holds PUBLIC.M_CODE.
		display.timerExec(500, () -> press(find(shellWith(display, "PUBLIC.M_CODE"), Button.class,
				"OK")));
		doubleClick(table("M_CODE"));
		waitUntil(display, () -> table.getColumnCount() == 2
				&& table.getColumn(0).getText().equals("CODE_ID") && table.getItemCount() == 2);
		assertEquals("2|two", row(table, 1));
		assertEquals("SELECT * FROM PUBLIC.M_CODE", app.sqlText.getText());
	}

	@Test
	public void eAQueryShowsRowsAndAnUpdateAWarning() {
		choose(top(tree, "LocalHsqlDB"));
		app.sqlText.setText("SELECT CODE_ID, CODE_NAME FROM M_CODE WHERE CODE_NAME = ?");
		press(button("Execute Query"));
		// With the bind left without a value, the query shows its two headers but no rows.
		waitUntil(display, () -> table.getColumnCount() == 2 && table.getItemCount() == 0
				&& table.getColumn(1).getText().equals("CODE_NAME"));

		app.sqlText.setText("SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = 2");
		press(button("Execute Query"));
		waitUntil(display, () -> table.getColumnCount() == 1 && table.getItemCount() == 1);
		assertEquals("two", row(table, 0));

		final boolean[] warned = new boolean[1];
		// warned is checked right after press with no wait, so this timer must fire while the
		// press is still running its own event loop.
		display.timerExec(500, () -> {
			Shell warning = shellWith(display, "can't accept");
			warned[0] = warning != null;
			warning.close();
		});
		app.sqlText.setText("UPDATE M_CODE SET CODE_NAME = 'x'");
		press(button("Execute Query"));
		assertTrue(warned[0]);
	}

	@Test
	public void fSaveWritesTheShownRows() throws Exception {
		press(button("save"));
		String n = System.lineSeparator();
		// The file holds the last query's result, CODE_NAME and "two", each quoted and ended by
		// the system line separator.
		assertEquals("\"CODE_NAME\"" + n + "\"two\"" + n, new String(Files.readAllBytes(new File(
				"hoge.csv").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void gTheColumnsFitTheDataOrTheArea() {
		app.sqlText.setText("SELECT * FROM M_CODE");
		press(button("Execute Query"));
		waitUntil(display, () -> table.getColumnCount() == 2 && table.getItemCount() == 2);
		press(button("adjustArea"));
		int width = 0;
		for (TableColumn column : table.getColumns()) {
			width += column.getWidth();
		}
		assertTrue(Math.abs(table.getClientArea().width - width) < 2);
		press(button("adjustDatum"));
		int packed = table.getColumn(1).getWidth();
		table.getColumn(1).pack();
		assertEquals(table.getColumn(1).getWidth(), packed);
	}

	@Test
	public void hTypingInTheSearchTextFiltersTheTree() {
		// The first Text beside the tree; a null text matches a control of any text.
		Text search = find(app.treeViewer.getTree().getParent(), Text.class, null);
		search.setText("M_US");
		TreeItem schema = child(top(tree, "LocalHsqlDB"), "PUBLIC");
		// "M_US" leaves only M_USER under PUBLIC; clearing it restores both tables.
		assertEquals(1, schema.getItemCount());
		assertEquals("M_USER", schema.getItem(0).getText());
		search.setText("");
		assertTrue(child(top(tree, "LocalHsqlDB"), "PUBLIC").getItemCount() >= 2);
	}

	@Test
	public void zClosingSavesTheSettingsAndTheHistory() throws Exception {
		new File("history.xml").delete();
		// readAndDispatch returns false once nothing is queued, so all pending events are handled
		// before the window closes.
		while (display.readAndDispatch()) {
			// the window's pending work first
		}
		app.close();
		assertTrue(new File("config/connections.def").exists());
		// The history must hold the query run in test e.
		assertTrue(new String(Files.readAllBytes(new File("history.xml").toPath()),
				StandardCharsets.UTF_8).contains("SELECT CODE_NAME FROM M_CODE WHERE CODE_ID = 2"));
	}
}
