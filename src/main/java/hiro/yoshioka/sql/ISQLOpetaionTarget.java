package hiro.yoshioka.sql;

import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.SQLOperationType;

import java.sql.SQLException;

/**
 * What runs the operations of the requests.
 */
public interface ISQLOpetaionTarget {

	/**
	 * @return whether the operation was done
	 */
	boolean doOperation(SQLOperationType type, Request request) throws SQLException;
}
