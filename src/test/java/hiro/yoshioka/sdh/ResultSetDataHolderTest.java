/*
 * Exercises a ResultSetDataHolder2 built on three column names. The tests cover reading cells by
 * name, deleting rows, the whole-table string view and saving as CSV. Rows shorter or longer than
 * the header are accepted. JUnit makes a new test instance per method, so each test starts from an
 * empty holder.
 */
package hiro.yoshioka.sdh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.util.CSVUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ResultSetDataHolderTest {

	/**
	 * The three header names are used as given for the CSV header, while lookups by name ignore
	 * case.
	 */
	private ResultSetDataHolder2 rdh = new ResultSetDataHolder2(
			new String[] { "table_name", "CNT", "REMARKS" }, null);

	@Test
	public void cellsAreReadByColumnNameWithNullsAsEmptyAndZero() {
		rdh.addRow(new String[] { "M_CODE", "-12", null });
		rdh.addRow(new String[] { "M_USER", null, "users", "extra" });
		// Column names match regardless of case: table_name is found as TABLE_NAME and CNT as cnt.
		assertEquals("M_CODE", rdh.getStringData(0, "TABLE_NAME"));
		assertEquals(-12, rdh.getIntData(0, "cnt"));
		// A null cell reads as an empty string. A null or non-numeric cell such as "users" reads
		// as 0 through getIntData, and an unknown column name gives null.
		assertEquals("", rdh.getStringData(0, "REMARKS"));
		assertEquals(0, rdh.getIntData(1, "CNT"));
		assertEquals(0, rdh.getIntData(1, "REMARKS"));
		assertNull(rdh.getStringData(0, "NONE"));
	}

	@Test
	public void deletingARowMovesTheLaterRowsUp() {
		rdh.addRow(new String[] { "A/B", "1", "x" });
		rdh.addRow(new String[] { "M_CODE", "2", "y" });
		// Deleting index 0 shifts M_CODE from index 1 to index 0 and lowers the count from 2 to 1.
		rdh.deleteRow(0);
		assertEquals(1, rdh.getRowCount());
		assertEquals("M_CODE", rdh.getStringData(0, "TABLE_NAME"));
	}

	@Test
	public void allRowsAreLedByTheirRowNumber() {
		rdh.addRow(new String[] { "T", "CREATE TABLE T" });
		rdh.addRow(new StringRecordData[] { new StringRecordData("U"), new StringRecordData(null),
				new StringRecordData("") });
		String[][] data = rdh.getStringData();
		// Each row of the two-dimensional view starts with its 1-based row number as text and is
		// padded with null up to the column count. A StringRecordData holding null or "" keeps
		// that value.
		assertArrayEquals(new String[] { "1", "T", "CREATE TABLE T", null }, data[0]);
		assertArrayEquals(new String[] { "2", "U", null, "" }, data[1]);
	}

	@Test
	public void savesEveryFieldQuotedAndTabSeparated() throws Exception {
		rdh.addRow(new String[] { "a\"b", "1", null });
		rdh.addRow(new String[] { "c\td", "2", "x" });
		File file = Files.createTempFile("hoge", ".csv").toFile();
		file.deleteOnExit();
		rdh.saveCSV(file, "Utf-8", CSVUtil.QUOTE_DOUBLE_QUOTE_SEPARATE_TAB, false);
		String n = System.lineSeparator();
		// Every field, header included, is wrapped in double quotes, with an inner quote doubled.
		// A null cell is written as nothing, and a tab inside quotes is kept as it is.
		assertEquals("\"table_name\"\t\"CNT\"\t\"REMARKS\"" + n + "\"a\"\"b\"\t\"1\"\t" + n
				+ "\"c\td\"\t\"2\"\t\"x\"" + n,
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
