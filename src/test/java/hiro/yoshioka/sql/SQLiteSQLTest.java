/*
 * Runs the shared dialect tests against a SQLite file in a fresh temp directory, so no server is
 * needed. It checks that objects are captured in a schema with an empty name, that internal
 * auto-index tables are not listed, and that truncate is reported as unsupported.
 */
package hiro.yoshioka.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import hiro.yoshioka.sql.resource.IDBTable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SQLiteSQLTest extends AbsDialectTest {

	@BeforeClass
	public static void start() throws Exception {
		File db = new File(Files.createTempDirectory("sqlite").toFile(), "wolf.db");
		// SQLite has no login, so user and password are empty. M_LINK's composite primary key
		// makes SQLite create an internal sqlite_autoindex table.
		connect("org.sqlite.JDBC", "jdbc:sqlite:" + db + "?journal_mode=WAL", "", "",
				"CREATE TABLE M_CODE (CODE_ID INTEGER PRIMARY KEY, CODE_NAME VARCHAR(20))",
				"INSERT INTO M_CODE VALUES (1, 'one')", "INSERT INTO M_CODE VALUES (2, 'two')",
				"CREATE VIEW V_CODE AS SELECT CODE_NAME FROM M_CODE",
				"CREATE TABLE M_LINK (CODE_ID INTEGER, USER_ID INTEGER, PRIMARY KEY (CODE_ID, USER_ID))",
				"CREATE INDEX IX_CODE_NAME ON M_CODE (CODE_NAME)");
	}

	@Test
	public void itsTablesAreInTheSchemaWithoutNameAndItCannotTruncate() {
		List<String> names = new ArrayList<String>();
		for (IDBTable table : props.getDBRoot().getResource("") == null ? new IDBTable[0]
				: props.getDBRoot().getCurrentSchema().getTables()) {
			names.add(table.getName());
		}
		assertEquals("", props.getDBRoot().getCurrentSchema().getName());
		assertEquals(true, names.contains("M_CODE"));
		assertEquals(true, names.contains("M_LINK"));
		// The collected names serve as the message, so the whole list shows if the auto-index
		// appears.
		assertFalse(names.toString(), names.contains("sqlite_autoindex_M_LINK_1"));
		// DataBaseFactory decides by driver class name, and for org.sqlite.JDBC it must report no
		// truncate support.
		assertFalse(DataBaseFactory.supportTtuncate("org.sqlite.JDBC"));
	}
}
