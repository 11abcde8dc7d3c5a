package hiro.yoshioka.sdh2;

import hiro.yoshioka.sql.params.Parameter;
import hiro.yoshioka.sql.util.SQLUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A statement rebuilt with its bind values, to be prepared again.
 */
public class ReflectionPreparedStatement {

	private final String fStatement;

	private final Parameter[] fParameters;

	public ReflectionPreparedStatement(String statement, Parameter[] parameters) {
		fStatement = statement;
		fParameters = parameters;
	}

	public String getStatement() {
		return fStatement;
	}

	/**
	 * Binds every parameter by its SQL type.
	 */
	public void setBinds(PreparedStatement statement) throws SQLException {
		for (Parameter parameter : fParameters) {
			SQLUtil.setBinds(statement, parameter.index, parameter.value);
		}
	}
}
