package hiro.yoshioka.sql.engine;

import hiro.yoshioka.sql.ITransactionSQL;
import hiro.yoshioka.sql.resource.IDBResource;

import hiro.yoshioka.sql.params.ConnectionProperties;

/**
 * Captures the resources of a connection into its DBRoot: the whole database, or the columns of
 * one table only. The root captured becomes the connection's.
 */
public class ResourceCaptionRequest extends Request {

	/** Whether only the columns of selectionResource are captured again. */
	public boolean grabOnlyTableResource;

	/** The table whose columns are captured again. */
	public IDBResource selectionResource;

	/** Whether the foreign keys are captured; not every driver can. */
	public boolean fCaptionForignKey;

	private volatile boolean fCanceled;

	public ResourceCaptionRequest(ConnectionProperties properties) {
		super(SQLOperationType.RESOURCE_CAPTION, properties);
	}

	public void cancel() {
		fCanceled = true;
	}

	public boolean canceld() {
		return fCanceled;
	}

	/**
	 * @return whether indexes are captured: they are not
	 */
	public boolean doGetIndex() {
		return false;
	}

	/**
	 * @return whether the comments of tables and columns are captured
	 */
	public boolean doGetComment() {
		return true;
	}

	/**
	 * A capture that succeeded gives its root to the connection.
	 */
	@Override
	protected void endOperation(boolean operationResult) {
		ITransactionSQL sql = SQLServerThread.getSQLServer().getTransactionSQL(properties);
		if (operationResult && sql != null) {
			properties.setDBRoot(sql.getRoot());
		}
	}

	@Override
	protected Object getDoneArgObject() {
		return properties.getDBRoot();
	}
}
