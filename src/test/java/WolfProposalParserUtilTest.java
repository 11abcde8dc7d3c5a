import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.ast.sql.IToken;
import hiro.yoshioka.ast.sql.util.ASTFormatingInfo;
import hiro.yoshioka.ast.sql.util.BindInfo;
import hiro.yoshioka.ast.sql.util.DBResourceUtil;
import hiro.yoshioka.ast.sql.util.IProposalableParserUtil;
import hiro.yoshioka.ast.sql.util.ParserFactory;
import hiro.yoshioka.ast.sql.util.ParserUtil;
import hiro.yoshioka.ast.sql.util.ProposalParserFactory;
import hiro.yoshioka.ast.sql.util.WolfProposalParserUtil;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.util.FileUtil;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The parser jobs, through ProposalParserFactory as ChihuahuaDBClient uses it.
 */
public class WolfProposalParserUtilTest {

	private final DBRoot root = MockGenerator.generateDBRoot();

	private WolfProposalParserUtil parse(String sql) {
		IProposalableParserUtil util = ProposalParserFactory.createFactory("org.hsqldb.jdbcDriver")
				.createParserUtil(sql, root);
		util.parse();
		return (WolfProposalParserUtil) util;
	}

	private static String names(BindInfo[] binds) {
		StringBuilder buf = new StringBuilder();
		for (BindInfo bind : binds) {
			buf.append(buf.length() > 0 ? "," : "").append(bind.getName());
		}
		return buf.toString();
	}

	@Test
	public void aQueryAndAnUpdateAreToldApartWithTheirFirstTable() {
		WolfProposalParserUtil select = parse("-- @interceptor a.js\nSELECT * FROM PUBLIC.M_USER u WHERE u.USER_ID = ?;");
		assertTrue(select.doQuery());
		assertEquals("-- @interceptor a.js\nSELECT * FROM PUBLIC.M_USER u WHERE u.USER_ID = ?",
				select.getSQLStatement());
		assertSame(root.getTable("PUBLIC", "M_USER"), select.getFirstTable());

		WolfProposalParserUtil update = parse("update m_code set CODE_NAME = ? where CODE_ID = ?");
		assertFalse(update.doQuery());
		assertSame(root.getTable("PUBLIC", "M_CODE"), update.getFirstTable());
		assertNull(parse("SELECT * FROM NONE").getFirstTable());
	}

	@Test
	public void bindsAreNamedAfterTheColumnsOfTheFirstTable() {
		assertEquals("CODE_ID,CODE_NAME",
				names(parse("INSERT INTO M_CODE (CODE_ID, CODE_NAME) VALUES (?, ?)").binds()));
		assertEquals("CODE_NAME,CODE_ID",
				names(parse("UPDATE M_CODE SET CODE_NAME = ? WHERE CODE_ID = ?").binds()));
		BindInfo[] binds = parse("SELECT * FROM M_CODE WHERE CODE_VALUE LIKE ?").binds();
		assertEquals("CODE_VALUE", names(binds));
		assertFalse(binds[0].isNumeric());
		assertEquals(0, parse("SELECT * FROM M_CODE").binds().length);
	}

	@Test
	public void severalStatementsMakeABatch() {
		WolfProposalParserUtil util = parse("INSERT INTO T VALUES ('a;b'); /* ; */ DELETE FROM T;\n"
				+ "UPDATE T SET A = 1\n/\n");
		assertTrue(util.canDoBatchExecute());
		assertArrayEquals(new String[] { "INSERT INTO T VALUES ('a;b')", "/* ; */ DELETE FROM T",
				"UPDATE T SET A = 1" }, util.getSQLStatements());
		assertFalse(parse("SELECT 1 FROM T;\n-- done").canDoBatchExecute());
	}

	@Test
	public void triggersFunctionsAndProceduresAreBlocks() {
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
		ConnectionProperties p = new ConnectionProperties();
		assertEquals(SQLOperationType.CREATE_TRIG_FNC_PROC,
				parse("CREATE PROCEDURE P AS BEGIN NULL; END;").createTransactionRequest(p).operation);
		assertEquals(SQLOperationType.EXECUTE_BAT,
				parse("DELETE FROM T; DELETE FROM U").createTransactionRequest(p).operation);
		assertEquals(SQLOperationType.PREPARED_EXECUTE_QUERY,
				parse("SELECT * FROM M_CODE WHERE CODE_ID = ?").createTransactionRequest(p).operation);
		assertEquals(SQLOperationType.PREPARED_EXECUTE,
				parse("DELETE FROM M_CODE").createTransactionRequest(p).operation);
		assertSame(root.getTable("PUBLIC", "M_CODE"),
				parse("DELETE FROM M_CODE").createTransactionRequest(p).getIDBTable());
	}

	@Test
	public void formattingFoldingErrorsAndComments() {
		String n = System.lineSeparator();
		assertEquals("SELECT a" + n + "FROM t", parse("select a from t").getFormattedString(
				new ASTFormatingInfo()));
		assertEquals("select" + n + "  a from" + n + "  (", parse("select a from (")
				.getFormattedString(new ASTFormatingInfo()));
		assertEquals(1, parse("SELECT a\nFROM t").getFoldingNodes().length);
		IToken[] errors = parse("SELECT a FROM t WHERE a = NULL AND b = = 1").getAllErrorTokens();
		assertEquals(2, errors.length);
		assertEquals("-- note" + n, parse("SELECT 1 FROM t -- note").getSpecialTokenString());
	}

	@Test
	public void aFileIsParsedToo() throws Exception {
		File file = Files.createTempFile("query", ".sql").toFile();
		file.deleteOnExit();
		FileUtil.writeFile(file, "SELECT * FROM M_CODE", "UTF-8");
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
		assertEquals(3, DBResourceUtil.loadDBRoot(file).getSchemas()[0].getTables().length);
		assertNull(DBResourceUtil.loadDBRoot(new File(file.getPath() + ".none")));
	}
}
