/*
 * Stands for a connection that cannot be made: connect returns false, canDoOperation refuses every
 * operation, the session and lock queries return null, and the catalog hooks do nothing.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.params.ConnectionProperties;

import java.sql.Driver;
import java.sql.SQLException;

public class PootaroTransactionSQL extends AbsTransactionSQL{
	/**
	 * A single shared instance, created without a driver.
	 */
	public static PootaroTransactionSQL single = new PootaroTransactionSQL(null);

	protected PootaroTransactionSQL(Driver ds) {
		super(ds);
	}

	@Override
	public boolean connect(ConnectionProperties connectionProperties) {
		return false;
	}

	@Override
	public boolean canDoOperation(SQLOperationType operation) {
		return false;
	}

	@Override
	public ResultSetDataHolder2 getSessionInfo() throws SQLException {
		return null;
	}

	@Override
	public ResultSetDataHolder2 getLockInfo() throws SQLException {
		return null;
	}

	@Override
	protected void setComments(ResourceCaptionRequest request)
			throws SQLException {
	}

	@Override
	protected void setTableText(ResourceCaptionRequest request)
			throws SQLException {
	}

	@Override
	protected void getTrigger() throws SQLException {
	}

	@Override
	protected void getSequence() throws SQLException {
	}

}
