package hiro.yoshioka.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The DBMS_OUTPUT of an Oracle session: enabled on the connection, and drained line by line.
 */
public class DBMSOutput {

	private static final Log fLogger = LogFactory.getLog(DBMSOutput.class);

	private final Connection fConnection;

	public DBMSOutput(Connection connection) throws SQLException {
		fConnection = connection;
		CallableStatement enable = connection.prepareCall("{call DBMS_OUTPUT.ENABLE(1000000)}");
		try {
			enable.execute();
		} finally {
			enable.close();
		}
	}

	/**
	 * @return the lines put since the last call, none when reading fails
	 */
	public String[] getLines() {
		List<String> lines = new ArrayList<String>();
		try {
			CallableStatement get = fConnection.prepareCall("{call DBMS_OUTPUT.GET_LINE(?, ?)}");
			try {
				get.registerOutParameter(1, Types.VARCHAR);
				get.registerOutParameter(2, Types.INTEGER);
				while (true) {
					get.execute();
					if (get.getInt(2) != 0) {
						break;
					}
					lines.add(get.getString(1) == null ? "" : get.getString(1));
				}
			} finally {
				get.close();
			}
		} catch (SQLException e) {
			fLogger.warn("DBMS_OUTPUT", e);
		}
		return lines.toArray(new String[lines.size()]);
	}
}
