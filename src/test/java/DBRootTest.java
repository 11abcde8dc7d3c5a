/*
 * Tests DBRoot and its resources over MockGenerator's fixture. The cases are case-insensitive
 * lookups, column order and primary key positions, table types, procedures and functions, the
 * recently used list, cross references, comments cut by bytes, and a serialization round trip
 * through FileUtil.save and SQLUtil.readObject. JUnit makes a new instance for each test method,
 * so each test changes its own root.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.ConnectionSettingBean;
import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.DBCrossRefference;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.DBSchema;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.util.SQLUtil;
import hiro.yoshioka.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DatabaseMetaData;
import java.util.Arrays;

import org.junit.Test;

public class DBRootTest {

	/**
	 * Built per test instance, so changes made by one test never reach another.
	 */
	private DBRoot root = MockGenerator.generateDBRoot();

	@Test
	public void looksUpSchemasTablesAndColumnsIgnoringCase() {
		IDBSchema schema = root.getSchemas()[0];
		// The lower-case "public" finds the schema named PUBLIC.
		assertSame(schema, root.getResource("public"));
		IDBTable table = root.getTable("PUBLIC", "m_code");
		assertSame(schema.getTable("M_CODE"), table);
		assertEquals("M_CODE", table.toString());
		assertEquals("CODE_NAME", root.getColumn("public", "M_CODE", "code_name").getName());
		assertNull(root.getTable("NONE", "M_CODE"));
		assertNull(root.getColumn("PUBLIC", "NONE", "CODE_ID"));
		assertNull(root.getColumn("PUBLIC", "M_CODE", "NONE"));
		// A null name gives null rather than an exception.
		assertNull(root.getResource(null));
		assertSame(root, table.getRoot());
	}

	@Test
	public void columnsKeepTheirOrderAndPrimaryKeysTheirPositions() {
		DBTable table = (DBTable) root.getTable("PUBLIC", "T_ORDER");
		IDBColumn[] columns = table.getColumns();
		assertEquals("ORDER_ID", columns[0].getName());
		assertEquals("AMOUNT", columns[3].getName());
		((DBColumn) columns[2]).setPKey(true);
		// Marking the third column gives {0, 2}, so ORDER_ID at position 0 is already a key in the
		// fixture.
		assertArrayEquals(new int[] { 0, 2 }, table.getPkPositions());
		table.removeAllColumns();
		assertEquals(0, table.getColumns().length);
		// Removing the columns also removes the primary key.
		assertFalse(table.hasPk());
	}

	@Test
	public void tableTypesAndProceduresAreToldApart() {
		DBSchema schema = (DBSchema) root.getSchemas()[0];
		DBTable view = new DBTable(schema);
		view.setName("V_ORDER");
		view.setTableType("VIEW");
		DBTable synonym = new DBTable(schema);
		synonym.setName("S_ORDER");
		synonym.setTableType("SYNONYM");
		synonym.setComment("SCOTT.T_ORDER");
		schema.putTable(view);
		schema.putTable(synonym);
		DBTable function = new DBTable(schema);
		function.setName("M_CODE");
		function.setProcedureType((short) DatabaseMetaData.procedureReturnsResult);
		schema.putProcedure(function);

		assertTrue(!view.isTable() && view.isView());
		// The function named M_CODE, added through putProcedure, leaves the table of that name a
		// table.
		assertTrue(root.getTable("PUBLIC", "M_CODE").isTable());
		assertEquals(Arrays.asList(synonym), Arrays.asList(schema.getSynonyms()));
		// The synonym is found by its lower-case name and keeps its target text as its comment.
		assertEquals("SCOTT.T_ORDER", schema.getTable("s_order").getComment());
		assertSame(function, schema.getProcedure("m_code"));
		// A procedure that returns a result is counted as a function, not a procedure.
		assertEquals(1, schema.getFunctions().length);
		assertEquals(0, schema.getProcedures().length);
		// The view and the synonym count among the schema's tables, making five in all.
		assertEquals(5, schema.getTables().length);
	}

	@Test
	public void recentlyUsedTablesComeMostRecentFirstWithoutRepeats() {
		IDBTable a = root.getTable("PUBLIC", "M_CODE");
		IDBTable b = root.getTable("PUBLIC", "M_USER");
		root.addRecentryUsedTable(a);
		root.addRecentryUsedTable(b);
		root.addRecentryUsedTable(a);
		// Adding a again moves it to the front without a repeat: adding a, b, a gives [a, b].
		assertEquals(Arrays.asList(a, b), root.getRecentryUsedResource());
	}

	@Test
	public void crossReferencesKeepColumnsOfTablesWithTheSameColumnNames() {
		DBCrossRefference ref = new DBCrossRefference(root.getDBIndexRoot());
		ref.setName("FK_USER_CODE");
		root.getDBIndexRoot().putIndex(ref);
		ref.putPkColumn(root.getColumn("PUBLIC", "M_CODE", "CODE_ID"));
		ref.putPkColumn(root.getColumn("PUBLIC", "M_USER", "CODE_ID"));
		// Both key columns are named CODE_ID but belong to different tables, and both are kept.
		assertEquals(2, ref.pkList.size());
		// The index is found by its name in lower case.
		assertSame(ref, root.getDBIndexRoot().getIndex("fk_user_code"));
	}

	@Test
	public void commentsAreCutByBytesWithoutSplittingACharacter() {
		DBColumn column = (DBColumn) root.getColumn("PUBLIC", "M_CODE", "CODE_ID");
		column.setComment("コード値");
		column.setMaxColumnNameLength(7);
		// Each of these characters takes two bytes in UTF-16BE; the comment is cut to three of its
		// four characters, and no character is split.
		assertEquals("CODE_ID As \"コード\"",
				column.getNameWithAsComment(StandardCharsets.UTF_16BE));
	}

	@Test
	public void aRootAndTheConnectionSettingsSurviveSerialization() throws Exception {
		root.addRecentryUsedTable(root.getTable("PUBLIC", "M_USER"));
		ConnectionProperties props = new ConnectionProperties();
		props.setDisplayString("local");
		props.setAuthenticate(null, "sa", "secret");
		// With this set, the root is written together with the properties, so it can be checked
		// after reading.
		props.setSerializableDBRoot(true);
		props.setDBRoot(root);
		ConnectionSettingBean bean = new ConnectionSettingBean();
		bean.changeConnectionProperties(Arrays.asList(props));

		File file = Files.createTempFile("connections", ".def").toFile();
		file.deleteOnExit();
		FileUtil.save(file, bean);
		ConnectionSettingBean read = (ConnectionSettingBean) SQLUtil.readObject(file);

		ConnectionProperties p = read.getConnectionSet().iterator().next();
		// The properties read back are a new object that is equal to the original.
		assertEquals(props, p);
		assertEquals("local", p.getDisplayString());
		assertEquals("secret", p.getAuthenticate().pass);
		DBRoot r = p.getDBRoot();
		// After reading, the root is still its own root, so links between the resources survive.
		assertSame(r, r.getRoot());
		assertEquals("CODE_NAME", r.getColumn("PUBLIC", "M_CODE", "CODE_NAME").getName());
		assertEquals("PUBLIC", r.getDefaultSchema().getName());
		// The recently used entry is the same object that a lookup in the read root returns, not a
		// separate copy.
		assertSame(r.getTable("PUBLIC", "M_USER"), r.getRecentryUsedResource().get(0));
	}
}
