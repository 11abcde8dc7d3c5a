package hiro.yoshioka.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.resource.IDBSequence;

import org.junit.BeforeClass;
import org.junit.Test;

public class PostgresSQLTest extends AbsDialectTest {

	@BeforeClass
	public static void start() throws Exception {
		assumeServer(5432);
		connect("org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/wolfdb?stringtype=unspecified",
				"wolf", "wolf", "DROP SCHEMA IF EXISTS wolf CASCADE", "CREATE SCHEMA wolf",
				"CREATE TABLE M_CODE (CODE_ID SERIAL PRIMARY KEY, CODE_NAME VARCHAR(20))",
				"COMMENT ON TABLE M_CODE IS 'codes'", "COMMENT ON COLUMN M_CODE.CODE_NAME IS 'name'",
				"INSERT INTO M_CODE (CODE_NAME) VALUES ('one'), ('two')",
				"CREATE VIEW V_CODE AS SELECT CODE_NAME FROM M_CODE");
	}

	@Test
	public void commentsViewTextAndSequencesAreCaptured() {
		assertEquals("codes", table("M_CODE").getComment());
		assertEquals("name", table("M_CODE").getColumns()[1].getComment());
		assertTrue(table("V_CODE").isView());
		assertTrue(table("V_CODE").getText().toUpperCase().contains("SELECT"));
		IDBSequence[] sequences = props.getDBRoot().getCurrentSchema().getSequences();
		assertEquals("m_code_code_id_seq", sequences[0].getName());
		assertEquals("1", sequences[0].getPropertyValue("INCREMENT_BY"));
	}

	@Test
	public void sessionsAndPlansAreShown() throws Exception {
		TransactionRequest sessions = new TransactionRequest(SQLOperationType.SELECT_SESSION, props,
				(String) null);
		run(sessions);
		assertTrue(sessions.getRdh().getRowCount() > 0);
		ResultSetDataHolder2 plan = ((IDoExplainPlan) SQLServerThread.getSQLServer()
				.getTransactionSQL(props)).explainPlan("SELECT * FROM M_CODE");
		assertTrue(plan.getStringData(0, "QUERY PLAN").contains("Scan"));
	}
}
