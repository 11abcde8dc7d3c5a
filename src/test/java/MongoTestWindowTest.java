/*
 * Checks MongoTest's window against an in-memory Mongo server started on a free local port. open()
 * seeds two databases, writes a connection file and runs the window's private doWork on its own
 * thread. Every widget read or action then goes through that window's Display, by syncExec in
 * until() and onWindow(). The tests run in name order and build on each other: a connects, b lists
 * the collections, c saves and resizes the table that b filled. close() shuts the window's shell,
 * waits for its thread and stops the server.
 */
import static hiro.yoshioka.application.chihuahua.WindowDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.ConnectionSettingBean;
import hiro.yoshioka.util.FileUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mongodb.BasicDBObject;
import com.mongodb.Mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * MongoTest's window against a local Mongo server. MongoTest runs its own event loop, so it gets
 * a thread of its own, and the test acts on that thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MongoTestWindowTest {

	/**
	 * In-memory server shared by all tests; stopped in close().
	 */
	private static MongoServer server;

	/**
	 * The window under test; its display, tree and table are read only on its own UI thread.
	 */
	private static MongoTest window;

	/**
	 * Runs doWork, so it owns the window's event loop; close() joins it.
	 */
	private static Thread ui;

	@BeforeClass
	public static void open() throws Exception {
		// Skips the whole class, server included, when there is no display to open a window on.
		assumeDisplay();
		server = new MongoServer(new MemoryBackend());
		// Port 0 lets the system choose a free port, so the real port is read back from the bound
		// address below.
		server.bind("127.0.0.1", 0);
		InetSocketAddress address = server.getLocalAddress();
		Mongo client = new Mongo("127.0.0.1:" + address.getPort());
		// Seeds databases "shop" (users, items) and "zoo" (animals), one document each; test b
		// expects exactly these DB|collection pairs.
		client.getDB("shop").getCollection("users").insert(new BasicDBObject("name", "ann"));
		client.getDB("shop").getCollection("items").insert(new BasicDBObject("name", "pen"));
		client.getDB("zoo").getCollection("animals").insert(new BasicDBObject("name", "cat"));
		client.close();
		ConnectionProperties mongo = new ConnectionProperties();
		mongo.setDisplayString("LocalMongo");
		mongo.setDriverName("com.mongodb.Mongo");
		mongo.setHost("127.0.0.1:" + address.getPort());
		mongo.setCaptureWithColumnInfo(true);
		ConnectionSettingBean settings = new ConnectionSettingBean();
		settings.changeConnectionProperties(Arrays.asList(mongo));
		// The connection file is written before MongoTest is created; the wait below expects
		// exactly one top item in the tree.
		FileUtil.save(new File("config/connections.def"), settings);
		// Removed so that test c's check for a non-empty hoge.csv can only pass if save wrote it.
		new File("hoge.csv").delete();

		window = new MongoTest();
		ui = new Thread(() -> {
			try {
				// doWork is not public, so it is reached by reflection; an exception is printed
				// and ends the thread, and then the wait below fails on its 30-second limit.
				Method doWork = MongoTest.class.getDeclaredMethod("doWork");
				doWork.setAccessible(true);
				doWork.invoke(window);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		ui.start();
		// Until the window has made its display, until() finds none and just sleeps and retries.
		until(() -> window.v != null && window.treeViewer.getTree().getItemCount() == 1);
	}

	@AfterClass
	public static void close() throws Exception {
		// Without a live display there is no thread to close the shell on, so only the server is
		// stopped.
		if (window != null && window.display != null && !window.display.isDisposed()) {
			// The shell must be closed on the window's own thread; doWork's loop can then end, and
			// join gives it up to 20 s.
			window.display.syncExec(() -> window.treeViewer.getTree().getShell().close());
			ui.join(20000);
		}
		if (server != null) {
			server.shutdownNow();
		}
	}

	/** Waits until the condition, read on the window's thread, holds. */
	private static void until(Callable<Boolean> condition) throws Exception {
		// 30 s from now; each round either returns or checks this deadline and sleeps 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			Display display = window.display;
			if (display != null && !display.isDisposed()) {
				final boolean[] done = new boolean[1];
				display.syncExec(() -> {
					try {
						// v is checked first because the condition usually reads table(); an
						// exception (a widget not made yet) counts as not done rather than
						// failing.
						done[0] = window.v != null && condition.call();
					} catch (Exception e) {
						done[0] = false;
					}
				});
				if (done[0]) {
					return;
				}
			}
			assertTrue("in time", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Acts on the window's thread, and gives back what it read there. */
	private static <T> T onWindow(Callable<T> action) {
		// One-element arrays carry the value out of the lambda run by syncExec.
		Object[] result = new Object[1];
		window.display.syncExec(() -> {
			try {
				result[0] = action.call();
			} catch (Exception e) {
				// An exception from the action is handed back as the result instead of being
				// thrown.
				result[0] = e;
			}
		});
		// The cast is unchecked, so a wrong T shows up only where the caller uses the value.
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	private static Button button(String text) {
		return find(window.treeViewer.getTree().getShell(), Button.class, text);
	}

	private static Table table() {
		return window.v.getTable();
	}

	@Test
	public void aDoubleClickingTheConnectionConnects() throws Exception {
		onWindow(() -> {
			doubleClick(top(window.treeViewer.getTree(), "LocalMongo"));
			return null;
		});
		// Connecting leaves a one-row table headed "result"; row() joins every column with '|', so
		// "true|" means "true" and an empty second cell.
		until(() -> table().getItemCount() == 1 && table().getColumn(0).getText().equals("result"));
		assertEquals("true|", onWindow(() -> row(table(), 0)));
	}

	@Test
	public void bShowCollectionsListsTheDatabases() throws Exception {
		onWindow(() -> {
			press(button("2. show colletions"));
			return null;
		});
		// Rows come as "database|collection"; containsAll allows other rows besides the seeded
		// three.
		until(() -> table().getColumnCount() == 2 && table().getColumn(0).getText().equals("DB"));
		List<String> rows = onWindow(() -> {
			List<String> all = new ArrayList<>();
			for (int i = 0; i < table().getItemCount(); i++) {
				all.add(row(table(), i));
			}
			return all;
		});
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("shop|users", "shop|items",
				"zoo|animals")));
		until(() -> {
			Tree tree = window.treeViewer.getTree();
			// child() expands each level first, so this waits until the tree also holds shop →
			// users.
			return child(child(top(tree, "LocalMongo"), "shop"), "users") != null;
		});
	}

	@Test
	public void cSaveAndTheAdjustButtons() throws Exception {
		// All presses and reads run in one syncExec, so no other events come between them.
		int[] widths = onWindow(() -> {
			press(button("save"));
			press(button("adjustArea"));
			int width = 0;
			for (TableColumn column : table().getColumns()) {
				width += column.getWidth();
			}
			int area = table().getClientArea().width;
			press(button("adjustDatum"));
			int datum = table().getColumn(0).getWidth();
			table().getColumn(0).pack();
			return new int[] { area, width, datum, table().getColumn(0).getWidth() };
		});
		// After adjustArea the column widths add up to the client width, within 1 pixel.
		assertTrue(Math.abs(widths[0] - widths[1]) < 2);
		// After adjustDatum column 0 already has its packed width, so packing it again changes
		// nothing.
		assertEquals(widths[3], widths[2]);
		assertTrue(new File("hoge.csv").length() > 0);
	}
}
