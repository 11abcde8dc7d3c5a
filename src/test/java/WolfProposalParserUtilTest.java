/*
 * Checks what WolfProposalParserUtil gives for SQL over the mock root: query or update, first
 * table, bind names, statement splitting, blocks, error tokens and the operation type of a
 * transaction request. Each test builds parsers through the factory chosen by the HSQLDB driver
 * class name, as parse() does, and compares the results with tables from the same root. The last
 * two tests also parse from a file and write the root out as Java code and as a serialized file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.ast.sql.util.BindInfo;
import hiro.yoshioka.ast.sql.util.DBResourceUtil;
import hiro.yoshioka.ast.sql.util.IProposalableParserUtil;
import hiro.yoshioka.ast.sql.util.ParserFactory;
import hiro.yoshioka.ast.sql.util.ParserUtil;
import hiro.yoshioka.ast.sql.util.ProposalParserFactory;
import hiro.yoshioka.ast.sql.util.WolfProposalParserUtil;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.util.FileUtil;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Types;

import org.junit.Test;

/**
 * What the parser gives, through ProposalParserFactory as ChihuahuaDBClient uses it.
 */
public class WolfProposalParserUtilTest {

	/**
	 * Built again for each test instance JUnit creates;
	 * bindsOfPrefixedColumnsAreNamedAfterTheColumn changes a column type on it.
	 */
	private final DBRoot root = MockGenerator.generateDBRoot();

	/**
	 * Runs parse() before returning and ignores its boolean; tests that need that result call the
	 * factory themselves.
	 */
	private WolfProposalParserUtil parse(String sql) {
		IProposalableParserUtil util = ProposalParserFactory.createFactory("org.hsqldb.jdbcDriver")
				.createParserUtil(sql, root);
		util.parse();
		return (WolfProposalParserUtil) util;
	}

	/**
	 * Joins bind names with commas and marks numeric ones, e.g. "CODE_ID,CODE_NAME" or
	 * "AMOUNT:NUM".
	 */
	private static String names(BindInfo[] binds) {
		StringBuilder buf = new StringBuilder();
		for (BindInfo bind : binds) {
			buf.append(buf.length() > 0 ? "," : "").append(bind.getName())
					.append(bind.isNumeric() ? ":NUM" : "");
		}
		return buf.toString();
	}

	@Test
	public void aQueryAndAnUpdateAreToldApartWithTheirFirstTable() {
		// The leading comment line stays in the statement, while the trailing semicolon is
		// dropped.
		WolfProposalParserUtil select = parse("-- @interceptor a.js\nSELECT * FROM PUBLIC.M_USER u WHERE u.USER_ID = ?;");
		assertTrue(select.doQuery());
		assertEquals("-- @interceptor a.js\nSELECT * FROM PUBLIC.M_USER u WHERE u.USER_ID = ?",
				select.getSQLStatement());
		assertSame(root.getTable("PUBLIC", "M_USER"), select.getFirstTable());

		WolfProposalParserUtil update = parse("update m_code set CODE_NAME = ? where CODE_ID = ?");
		assertFalse(update.doQuery());
		assertSame(root.getTable("PUBLIC", "M_CODE"), update.getFirstTable());
		// A table the root does not hold gives no first table.
		assertNull(parse("SELECT * FROM NONE").getFirstTable());
	}

	@Test
	public void bindsAreNamedAfterTheColumnsOfTheFirstTable() {
		// Binds take the name of the column they stand for, in the order they appear in the
		// statement.
		assertEquals("CODE_ID,CODE_NAME",
				names(parse("INSERT INTO M_CODE (CODE_ID, CODE_NAME) VALUES (?, ?)").binds()));
		assertEquals("CODE_NAME,CODE_ID",
				names(parse("UPDATE M_CODE SET CODE_NAME = ? WHERE CODE_ID = ?").binds()));
		assertEquals("CODE_VALUE", names(parse("SELECT * FROM M_CODE WHERE CODE_VALUE LIKE ?").binds()));
		assertEquals(0, parse("SELECT * FROM M_CODE").binds().length);
		// A bind in the select list keeps the name "?", one on the left of "= CODE_ID" still gets
		// CODE_ID, and the two BETWEEN binds are named STRING plus their index, 2 and 3.
		assertEquals("?,CODE_ID,STRING2,STRING3", names(parse(
				"SELECT CODE_NAME, ? FROM M_CODE WHERE ? = CODE_ID AND CODE_VALUE BETWEEN ? AND ?")
				.binds()));
		// Without a column list there is no column to name the bind after, so it becomes STRING0.
		assertEquals("STRING0", names(parse("INSERT INTO M_CODE VALUES (?)").binds()));
	}

	@Test
	public void bindsOfPrefixedColumnsAreNamedAfterTheColumn() {
		((DBColumn) root.getTable("PUBLIC", "T_ORDER").getResource("AMOUNT"))
				.setDataType(Types.NUMERIC);
		assertEquals("CODE_ID,USER_ID", names(parse(
				"SELECT * FROM M_USER u WHERE u.CODE_ID = ? AND u.USER_ID = :uid").binds()));
		assertEquals("AMOUNT:NUM", names(parse("SELECT * FROM T_ORDER o WHERE o.AMOUNT > ?").binds()));
		assertEquals("AMOUNT:NUM", names(parse("SELECT * FROM T_ORDER WHERE AMOUNT > ?").binds()));
		assertEquals("CODE_ID", names(parse("UPDATE M_USER u SET u.CODE_ID = ?").binds()));
	}

	@Test
	public void ordinaryOracleSqlParsesAndAnUnknownFirstWordIsAnError() {
		String[] good = { "SELECT * FROM M_USER u, T_ORDER o WHERE u.USER_ID = o.USER_ID(+)",
				"SELECT USER_ID, LEVEL FROM M_USER START WITH USER_ID = 1 CONNECT BY PRIOR USER_ID = CODE_ID",
				"SELECT * FROM M_USER WHERE USER_ID = :1", "SELECT * FROM M_USER u FOR UPDATE",
				"SELECT ROW_NUMBER() OVER (PARTITION BY CODE_ID ORDER BY USER_ID) RN FROM M_USER",
				"SELECT * FROM T_ORDER WHERE AMOUNT > ALL (SELECT AMOUNT FROM T_ORDER)",
				"SELECT * FROM T_ORDER WHERE USER_ID = ANY (SELECT USER_ID FROM M_USER)",
				"SELECT * FROM T_ORDER WHERE AMOUNT < SOME (1, 2)",
				"SELECT * FROM T_ORDER WHERE ORDER_DATE > DATE '2020-01-01'"
						+ " AND ORDER_DATE < TIMESTAMP '2021-01-01 00:00:00'",
				"BEGIN\n  UPDATE M_USER SET USER_NAME = 'a';\n  COMMIT;\nEND;",
				"DECLARE\n  n NUMBER;\nBEGIN\n  SELECT COUNT(*) INTO n FROM M_USER;\nEND;\n/\nSELECT 1 FROM DUAL",
				"CREATE OR REPLACE TRIGGER T BEFORE INSERT ON M_USER FOR EACH ROW\nBEGIN\n"
						+ "  :new.USER_ID := 1 / 2;\nEND;\n/\n",
				"CREATE FUNCTION F RETURN NUMBER IS BEGIN RETURN 1; END;",
				"CREATE OR REPLACE PACKAGE PK AS\n  PROCEDURE P;\nEND PK;\n/",
				"CREATE TABLE T (A INT); COMMIT; SET ROLE ALL; LOCK TABLE T IN EXCLUSIVE MODE" };
		// Each statement gets its own parser; it must parse and leave no error tokens.
		for (String sql : good) {
			WolfProposalParserUtil util = (WolfProposalParserUtil) ProposalParserFactory
					.createFactory("org.hsqldb.jdbcDriver").createParserUtil(sql, root);
			assertTrue(sql, util.parse());
			assertEquals(sql, 0, util.getAllErrorTokens().length);
		}
		for (String sql : new String[] { "SELEC * FROM M_USER", "UPDTE M_USER SET USER_NAME = 'a'" }) {
			WolfProposalParserUtil util = (WolfProposalParserUtil) ProposalParserFactory
					.createFactory("org.hsqldb.jdbcDriver").createParserUtil(sql, root);
			assertFalse(sql, util.parse());
			// The first error token is the misspelled first word, which is five characters in both
			// cases.
			assertEquals(sql.substring(0, 5), util.getAllErrorTokens()[0].getImage());
		}
	}

	@Test
	public void severalStatementsMakeABatch() {
		// The semicolons inside the string literal and the block comment do not split; a "/" line
		// also ends a statement, and the comment stays with DELETE.
		WolfProposalParserUtil util = parse("INSERT INTO T VALUES ('a;b'); /* ; */ DELETE FROM T;\n"
				+ "UPDATE T SET A = 1\n/\n");
		assertTrue(util.canDoBatchExecute());
		assertArrayEquals(new String[] { "INSERT INTO T VALUES ('a;b')", "/* ; */ DELETE FROM T",
				"UPDATE T SET A = 1" }, util.getSQLStatements());
		// One statement followed only by a comment is not a batch.
		assertFalse(parse("SELECT 1 FROM T;\n-- done").canDoBatchExecute());
	}

	@Test
	public void triggersFunctionsAndProceduresAreBlocks() {
		// The blocks are split at the "/" lines, their inner semicolons are kept and only the
		// final one is dropped.
		WolfProposalParserUtil util = parse("create or replace procedure P is\nbegin\n  null;\nend;\n/\n"
				+ "CREATE TRIGGER T BEFORE INSERT ON X BEGIN null; END;\n/");
		assertTrue(util.startsWithTrigFncProc());
		assertArrayEquals(new String[] { "create or replace procedure P is\nbegin\n  null;\nend",
				"CREATE TRIGGER T BEFORE INSERT ON X BEGIN null; END" }, util.getSQLStatements());
		assertTrue(parse("CREATE FUNCTION F RETURN NUMBER IS BEGIN RETURN 1; END;")
				.startsWithTrigFncProc());
		assertFalse(parse("CREATE TABLE T (A INT)").startsWithTrigFncProc());
	}

	@Test
	public void eachCaseGetsItsOperation() {
		// An empty ConnectionProperties is enough to build the requests checked here.
		ConnectionProperties p = new ConnectionProperties();
		assertEquals(SQLOperationType.CREATE_TRIG_FNC_PROC,
				parse("CREATE PROCEDURE P AS BEGIN NULL; END;").createTransactionRequest(p).operation);
		assertEquals(SQLOperationType.EXECUTE_BAT,
				parse("DELETE FROM T; DELETE FROM U").createTransactionRequest(p).operation);
		// A query with a bind becomes a prepared query, while a DELETE without binds becomes a
		// prepared execute.
		assertEquals(SQLOperationType.PREPARED_EXECUTE_QUERY,
				parse("SELECT * FROM M_CODE WHERE CODE_ID = ?").createTransactionRequest(p).operation);
		assertEquals(SQLOperationType.PREPARED_EXECUTE,
				parse("DELETE FROM M_CODE").createTransactionRequest(p).operation);
		assertSame(root.getTable("PUBLIC", "M_CODE"),
				parse("DELETE FROM M_CODE").createTransactionRequest(p).getIDBTable());
	}

	@Test
	public void aFileIsParsedToo() throws Exception {
		File file = Files.createTempFile("query", ".sql").toFile();
		file.deleteOnExit();
		FileUtil.writeFile(file, "SELECT * FROM M_CODE", "UTF-8");
		// ParserFactory, not the proposal factory, builds a parser straight from the file.
		ParserUtil util = ParserFactory.createFactory("org.hsqldb.jdbcDriver").createParserUtil(file);
		assertTrue(util.parse());
		assertTrue(util.doQuery());
	}

	@Test
	public void aRootIsGivenAsJavaAndLoadedFromItsFile() throws Exception {
		String code = DBResourceUtil.generateJavaCodeForTest(root);
		assertTrue(code.startsWith("DBRoot root = new DBRoot();"));
		assertTrue(code.contains("table.setName(\"T_ORDER\");"));
		assertTrue(code.contains("columns = new String[]{\"ORDER_ID\",\"USER_ID\",\"ORDER_DATE\",\"AMOUNT\"};"));
		File file = Files.createTempFile("root", ".ser").toFile();
		file.deleteOnExit();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(root);
		}
		// The mock root's first schema has three tables; a missing file loads as null instead of
		// throwing.
		assertEquals(3, DBResourceUtil.loadDBRoot(file).getSchemas()[0].getTables().length);
		assertNull(DBResourceUtil.loadDBRoot(new File(file.getPath() + ".none")));
	}
}
