package hiro.yoshioka.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a query's result a row at a time.
 */
public interface LineListener {

	/**
	 * Called once, before the rows, with a result set for its meta data.
	 */
	void first(ResultSet rs) throws SQLException;

	/**
	 * Called for each row, the cursor on it.
	 */
	void next(ResultSet rs) throws SQLException;
}
