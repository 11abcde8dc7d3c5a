package hiro.yoshioka.sql;

/**
 * Told of the statements a back end runs and of its transactions.
 */
public interface SqlTransactionListener {

	/**
	 * @param onBackgroundConnection whether the statement ran on the connection for meta data
	 * @param params for AFTER_EXECUTE the result and the milliseconds taken; for EXCEPTION the
	 *            message
	 */
	void executionStatus(SQLExecutionStatus status, boolean onBackgroundConnection,
			String... params);

	void commited();

	void rollbacked();

	void transactionStarted();

	void transactionEnded();
}
