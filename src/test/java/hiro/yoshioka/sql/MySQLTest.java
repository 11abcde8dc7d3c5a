/*
 * Runs the shared dialect tests against a MySQL server on the local default port, skipping them
 * when none answers. It adds checks for table comments, view detection and session listing. The
 * setup drops the table and view first, so repeated runs start from the same two rows.
 */
package hiro.yoshioka.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class MySQLTest extends AbsDialectTest {

	@BeforeClass
	public static void start() throws Exception {
		assumeServer(3306);
		connect("com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/wolfdb?databaseTerm=SCHEMA",
				"wolf", "wolf", "DROP TABLE IF EXISTS M_CODE", "DROP VIEW IF EXISTS V_CODE",
				"CREATE TABLE M_CODE (CODE_ID INT PRIMARY KEY, CODE_NAME VARCHAR(20)) COMMENT='codes'",
				"INSERT INTO M_CODE VALUES (1, 'one'), (2, 'two')",
				"CREATE VIEW V_CODE AS SELECT CODE_NAME FROM M_CODE");
	}

	@Test
	public void tableCommentsViewsAndSessionsAreShown() throws Exception {
		// The table COMMENT given at creation is captured as the table's comment.
		assertEquals("codes", table("M_CODE").getComment());
		assertTrue(table("V_CODE").isView());
		// The session rows are read from the request's getRdh after it has run.
		TransactionRequest sessions = new TransactionRequest(SQLOperationType.SELECT_SESSION, props,
				(String) null);
		run(sessions);
		assertTrue(sessions.getRdh().getRowCount() > 0);
	}
}
