package hiro.yoshioka.sql;

import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;

import java.sql.SQLException;

/**
 * A JDBC back end: its connection, its listeners and the resources it captured.
 */
public interface IConnectSQL extends ISQLOpetaionTarget {

	boolean connect(ConnectionProperties properties) throws SQLException;

	boolean close() throws SQLException;

	/**
	 * @return whether a connection is open
	 */
	boolean connected();

	void addConnectionListner(SqlBasicListener listener);

	void removeConnetionListener(SqlBasicListener listener);

	void addTracsactionListner(SqlTransactionListener listener);

	void removeTracsactionListner(SqlTransactionListener listener);

	DBRoot getRoot();

	void setRoot(DBRoot root);

	DBRoot getCopyRoot();

	ResultSetDataHolder getSchemas();

	ResultSetDataHolder getTables(String schema);

	ResultSetDataHolder getProcedures(String schema);
}
