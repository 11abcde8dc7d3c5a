/*
 * Runs the shared dialect tests against a PostgreSQL server on the local default port. It adds
 * checks for captured comments, view text and sequences, migration of an HSQLDB table with numeric
 * and boolean columns, session listing and explain plans. The setup drops and recreates the wolf
 * schema before creating the objects, and the ids of the two rows come from the SERIAL column.
 */
package hiro.yoshioka.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Requests;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBSequence;

import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class PostgresSQLTest extends AbsDialectTest {

	@BeforeClass
	public static void start() throws Exception {
		assumeServer(5432);
		// stringtype=unspecified lets the server infer the type of string binds, so the text ids
		// that the shared tests bind compare with the integer CODE_ID.
		connect("org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/wolfdb?stringtype=unspecified",
				"wolf", "wolf", "DROP SCHEMA IF EXISTS wolf CASCADE", "CREATE SCHEMA wolf",
				"CREATE TABLE M_CODE (CODE_ID SERIAL PRIMARY KEY, CODE_NAME VARCHAR(20))",
				"COMMENT ON TABLE M_CODE IS 'codes'", "COMMENT ON COLUMN M_CODE.CODE_NAME IS 'name'",
				"INSERT INTO M_CODE (CODE_NAME) VALUES ('one'), ('two')",
				"CREATE VIEW V_CODE AS SELECT CODE_NAME FROM M_CODE",
				"CREATE SEQUENCE sax INCREMENT BY 7", "CREATE SEQUENCE s_x INCREMENT BY 5");
	}

	@Test
	public void commentsViewTextAndSequencesAreCaptured() {
		assertEquals("codes", table("M_CODE").getComment());
		assertEquals("name", table("M_CODE").getColumns()[1].getComment());
		assertTrue(table("V_CODE").isView());
		assertTrue(table("V_CODE").getText().toUpperCase().contains("SELECT"));
		Map<String, String> increments = new TreeMap<String, String>();
		// Keys are name/SEQUENCE_NAME and values are INCREMENT_BY. The TreeMap fixes the order:
		// m_code_code_id_seq, made by SERIAL with increment 1, then s_x and sax, since "_" sorts
		// before "a". The names are lower case because the server folds unquoted names.
		for (IDBSequence sequence : props.getDBRoot().getCurrentSchema().getSequences()) {
			increments.put(sequence.getName() + "/" + sequence.getPropertyValue("SEQUENCE_NAME"),
					sequence.getPropertyValue("INCREMENT_BY"));
		}
		assertEquals("{m_code_code_id_seq/m_code_code_id_seq=1, s_x/s_x=5, sax/sax=7}",
				increments.toString());
	}

	@Test
	public void anHsqldbTableMigratesWithItsRows() throws Exception {
		ConnectionProperties hsql = Requests.connectHsql("jdbc:hsqldb:mem:migration");
		run(new TransactionRequest(SQLOperationType.EXECUTE_BAT, hsql, new String[] {
				"CREATE TABLE M_ITEM (ITEM_ID INTEGER PRIMARY KEY, QTY INTEGER, STOCK BIGINT,"
						+ " SOLD BOOLEAN, RANK SMALLINT, RATE DOUBLE, PRICE NUMERIC(8,2))",
				"INSERT INTO M_ITEM VALUES (1, 10, 10000000000, TRUE, 1, 0.5, 12.25)",
				"INSERT INTO M_ITEM VALUES (2, 20, 1, FALSE, 2, 1.25, 7.5)" }));
		run(new TransactionRequest(SQLOperationType.COMMIT, hsql, (String) null));
		run(new ResourceCaptionRequest(hsql));
		ITransactionSQL from = SQLServerThread.getSQLServer().getTransactionSQL(hsql);
		// migration is called on the PostgreSQL transaction with the HSQLDB one as its source.
		assertTrue(SQLServerThread.getSQLServer().getTransactionSQL(props).migration(from,
				hsql.getDBRoot().getTable("PUBLIC", "M_ITEM"), true, true, true));
		// Expected from the two source rows: QTY 10+20=30, STOCK 10000000000+1=10000000001, which
		// needs BIGINT, RANK 1+2=3, RATE 0.5+1.25=1.75, PRICE 12.25+7.5=19.75, and one TRUE in
		// SOLD.
		ResultSetDataHolder2 rdh = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props,
				"SELECT COUNT(*) AS N, SUM(QTY) AS TOTAL, SUM(STOCK) AS STOCK, SUM(RANK) AS RANK,"
						+ " SUM(RATE) AS RATE, SUM(PRICE) AS PRICE, COUNT(*) FILTER (WHERE SOLD) AS SOLD"
						+ " FROM M_ITEM " + PostgresSQL.getLimitString(), new Object[0], null));
		assertEquals("2", rdh.getStringData(0, "N"));
		assertEquals("30", rdh.getStringData(0, "TOTAL"));
		assertEquals("10000000001", rdh.getStringData(0, "STOCK"));
		assertEquals("3", rdh.getStringData(0, "RANK"));
		assertEquals("1.75", rdh.getStringData(0, "RATE"));
		assertEquals("19.75", rdh.getStringData(0, "PRICE"));
		assertEquals("1", rdh.getStringData(0, "SOLD"));
	}

	@Test
	public void sessionsAndPlansAreShown() throws Exception {
		TransactionRequest sessions = new TransactionRequest(SQLOperationType.SELECT_SESSION, props,
				(String) null);
		run(sessions);
		assertTrue(sessions.getRdh().getRowCount() > 0);
		// The plan comes back in a single QUERY PLAN column, and its first row names the scan on
		// M_CODE.
		ResultSetDataHolder2 plan = ((IDoExplainPlan) SQLServerThread.getSQLServer()
				.getTransactionSQL(props)).explainPlan("SELECT * FROM M_CODE");
		assertTrue(plan.getStringData(0, "QUERY PLAN").contains("Scan"));
		((IDoExplainPlan) SQLServerThread.getSQLServer().getTransactionSQL(props))
				.explainPlan("UPDATE M_CODE SET CODE_NAME = 'x'");
		// No row holds "x" after the UPDATE is explained, so explaining does not execute the
		// statement.
		ResultSetDataHolder2 changed = (ResultSetDataHolder2) run(new TransactionRequest(
				SQLOperationType.PREPARED_EXECUTE_QUERY, props,
				"SELECT COUNT(*) AS N FROM M_CODE WHERE CODE_NAME = 'x'", new Object[0], null));
		assertEquals("0", changed.getStringData(0, "N"));
	}
}
