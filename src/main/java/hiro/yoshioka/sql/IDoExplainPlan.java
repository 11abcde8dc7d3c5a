package hiro.yoshioka.sql;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;

import java.sql.SQLException;

/**
 * A back end that can show the plan of a statement.
 */
public interface IDoExplainPlan {

	ResultSetDataHolder2 explainPlan(String sql) throws SQLException;
}
