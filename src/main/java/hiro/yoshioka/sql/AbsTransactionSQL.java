/*
 * Runs SQL against the inherited connection `_con` and tracks whether work exists that has not
 * been committed or rolled back, telling transaction listeners when that state flips. doOperation
 * sends each SQLOperationType to an execute, count, query or transaction method. It first copies
 * the request's timeout and row limit into fields that the statement factories (getStatement and
 * both getPrepareStatement forms) apply to every statement they make, and it resets those fields
 * to zero when it finishes. The factories also record each new statement in fActiveStatement so
 * that cansel can stop it. Query results are copied into ResultSetDataHolder2 before their
 * statements are closed. The batch, prepared-update, call and reflection paths mark the
 * transaction as started, and commit and rollback mark it ended.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.ast.sql.util.BindInfo;
import hiro.yoshioka.sdh.ResultSetMetaCopy;
import hiro.yoshioka.sdh2.ReflectionPreparedStatement;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.CallRequest;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.OutPutParameter;
import hiro.yoshioka.sql.params.Parameter;
import hiro.yoshioka.sql.resource.DBCrossRefference;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBResource;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBSequence;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.util.SQLUtil;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import com.orangesignal.csv.CsvWriter;
import com.orangesignal.csv.handlers.ResultSetHandler;

/**
 * トランザクションの扱いをするための親クラス<br>
 * トランザクションの状態を管理し、TransactionListenerへ伝えます<br>
 *
 */
public abstract class AbsTransactionSQL extends AbsBasicSQL implements ITransactionSQL {
	/**
	 * savepointで使用するsavepoint名を固定とします<br>
	 */
	static final String savepointName = "mySavePoint";

	/**
	 * 上記名と重複しない別のsavepoint名<br>
	 */
	static final String savepointNameExtra = "myExtraSavePoint";
	/**
	 * True while this connection holds work that has not been committed or rolled back. Only
	 * setTransactionTime writes it, so listeners hear about every transition;
	 * canDoOperation(COMMIT) and trunsactionTime read it.
	 */
	private boolean fTrunsactionTime;
	protected static final int DEFAULT_ROW_NUM = 1000;
	/**
	 * The last statement made by getStatement or getPrepareStatement. Statements that are created
	 * directly on `_con` (the call, CSV, by-line, metadata and type lookups) are never recorded
	 * here, so cansel cannot reach them.
	 */
	protected Statement fActiveStatement;
	/**
	 * A query timeout in seconds, as JDBC setQueryTimeout expects; zero means no limit.
	 */
	private int queryTimeOut;
	/**
	 * A row cap that the factories pass to setMaxRows; zero means no cap.
	 */
	protected long maxRow;
	
	/**
	 * コンストラクタ<br>
	 * @param ds 利用するドライバ
	 */
	protected AbsTransactionSQL(java.sql.Driver ds) {
		super(ds);
	}

	/**
	 * 現在確立されているセッションの情報を取得します<br>
	 * @return セッションの情報
	 * @throws SQLException
	 */
	public abstract ResultSetDataHolder2 getSessionInfo() throws SQLException;

	/**
	 * ロックの状態を情報を取得します<br>
	 * @return ロック状態
	 * @throws SQLException
	 */
	public abstract ResultSetDataHolder2 getLockInfo() throws SQLException;

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#doOperation(hiro.yoshioka.sql.engine.SQLOperationType, hiro.yoshioka.sql.engine.Request)
	 */
	@Override
	public boolean doOperation(SQLOperationType Operation, Request request) throws SQLException {
		// Only the CANSEL, COMMIT, ROLLBACK and delegated cases set retCode. The other cases
		// return false even when they succeed and hand their results back through treq.
		boolean retCode = false;
		fLogger.info(new StringBuilder("doOperation:").append(Operation).toString());
		TransactionRequest treq = null;
		// Only a TransactionRequest carries a timeout and a row limit. The values stay in the
		// fields for the whole call so that every statement made along the way picks them up.
		if (request instanceof TransactionRequest) {
			treq = (TransactionRequest)request;
			queryTimeOut = treq.getTimeOut();
			maxRow = treq.getMaxRownum();
		}
		try {
			switch (Operation) {
			case EXECUTE:
				treq.setResult(execute(treq.getSQLStatement()));
				break;
			case PREPARED_EXECUTE:
			// Trigger, function and procedure bodies share the prepared-update path, so they run
			// through executeUpdate with the request's bind objects.
			case CREATE_TRIG_FNC_PROC:
				treq.setRDH(executePrepare(treq.getSQLStatement(), treq.getBindObjects()));
				break;
			case PREPARED_EXECUTE_QUERY:
				treq.setRDH(executePrepareQuery(treq.getSQLStatement(), treq.getBindStrings()));
				break;
			case EXECUTE_BAT:
				treq.setRDH(executeBatUpdate(treq.getSQLStatements()));
				break;
			case PREPARED_CALL:
				// The original request is cast here, so a PREPARED_CALL request must be a
				// CallRequest. Its output values come back through its OutPutParameters, not
				// through treq.
				executePrepareCall((CallRequest)request);
				break;
			case CANSEL:
				retCode = cansel();
				break;
			case COMMIT:
				retCode = commit();
				break;
			case ROLLBACK:
				retCode = rollback();
				break;
			case COUNT:
				// When the request has no SQL, a count query is built from the table. For example,
				// schema "APP" and table "EMP" give "SELECT COUNT(*) CNT FROM APP.EMP", and an
				// empty schema name gives "SELECT COUNT(*) CNT FROM EMP".
				if (StringUtil.isEmpty(treq.getSQLStatement())) {
					IDBTable table = treq.getIDBTable();
					IDBResource schema =  table.getParent();
					if (schema.getName().length() > 0) {
						treq.setSQLStatement(new StringBuilder().append("SELECT COUNT(*) CNT FROM ").append(schema.getName()).append(".").append(table.getName()).toString());
					}
					else {
						treq.setSQLStatement(new StringBuilder().append("SELECT COUNT(*) CNT FROM ").append(table.getName()).toString());
					}
				}
				treq.setResultCount(count(treq.getSQLStatement()));
				break;
			case COUNTS:
				treq.setRDH(counts(treq.getSQLStatements()));
				break;
			case SELECT_ALL:
				treq.setRDH(getAllData2(treq.getIDBTable()));
				break;
			default:
				// Operations that are not handled here go to AbsBasicSQL.
				retCode = super.doOperation(Operation, request);
				break;
			}
		}
		catch (SQLException e) {
			// Listeners are told of the failure with the EXCEPTION status, and the exception is
			// then rethrown so that the caller still sees it.
			notifyExecute(_con, SQLExecutionStatus.EXCEPTION, e.getMessage());
			throw e;
		}
		finally {
			// The reset in finally stops one request's timeout or row cap from leaking into
			// statements made later. It also discards any value set earlier through setMaxRowNum.
			queryTimeOut = 0;
			maxRow = 0;
		}
		return retCode;
	}
	
	/**
	 * テーブルの内容をすべて取得します<br>
	 * @param table テーブル情報
	 * @return テーブルの内容
	 * @throws SQLException
	 */
	@Override
	public ResultSet getAllData(IDBTable table) throws SQLException {
		IDBResource schema =  table.getParent();
		// The statement is reached only through fActiveStatement. The returned result set stays
		// open and belongs to that statement, so closeActiveStatement must not run before the
		// caller has read the rows.
		getStatement(_con, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// The table name is qualified with the schema only when the schema name is not empty.
		if (schema.getName().length() > 0) {
			return fActiveStatement.executeQuery(new StringBuilder().append("SELECT * FROM ").append(schema.getName()).append(".").append(table.getName()).toString());
		}
		else {
			return fActiveStatement.executeQuery(new StringBuilder().append("SELECT * FROM ").append(table.getName()).toString());
		}
	}

	/**
	 * テーブルの内容をすべて取得します<br>
	 * @param table テーブル情報
	 * @return テーブルの内容
	 * @throws SQLException
	 */
	public ResultSetDataHolder2 getAllData2(IDBTable table) throws SQLException {
		IDBResource schema =  table.getParent();
		String sql_statement = null;
		Statement statement = getStatement(_con, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (schema.getName().length() > 0) {
			sql_statement = new StringBuilder().append("SELECT * FROM ").append(schema.getName()).append(".").append(table.getName()).toString();
		}
		else {
			sql_statement = new StringBuilder().append("SELECT * FROM ").append(table.getName()).toString();
		}
		try {
			// RS2RDH copies the rows, along with the SQL text and no bind values, before the
			// statement is closed in finally.
			return RS2RDH(statement.executeQuery(sql_statement), true, sql_statement, null);
		} finally {
			// Closing the statement also closes its result set, once the rows are held.
			statement.close();
		}
	}

	/**
	 * プリペアドステートメントを利用してストアドプロシージャなど実行する<br>
	 * @param request 実行するリクエスト
	 * @return 必要があれば戻り値を返します
	 * @throws SQLException
	 */
	public boolean executePrepareCall(CallRequest request) throws SQLException {
		CallableStatement statement = null;
		boolean ret = false;
		// With no connection the call does nothing and returns false.
		if (_con == null) {
			return ret;
		}
		try {
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder().append("sql=").append(request.getSQLStatement()).toString());
			}
			statement = _con.prepareCall(request.getSQLStatement());
			Parameter[] inputs = request.getInputParameters();
			// Each input is bound at its own index, not at its position in the array, so inputs
			// may be listed in any order.
			for (int i = 0; i < inputs.length; i++) {
				if (fLogger.isWarnEnabled()) {
					fLogger.warn(new StringBuilder().append("in[").append(inputs[i].index).append("]=").append(inputs[i].value).toString());
				}
				SQLUtil.setBinds(statement, inputs[i].index, inputs[i].value);
			}
			OutPutParameter[] outputs = request.getOutPutParameters();
			// JDBC needs output parameters registered before execute.
			for (int i = 0; i < outputs.length; i++) {
				if (fLogger.isTraceEnabled()) {
					fLogger.trace(new StringBuilder().append("registerOutParameter[").append(outputs[i].index).append("]=").append(outputs[i].datatype).toString());
				}
				statement.registerOutParameter(outputs[i].index, outputs[i].datatype);
			}
			// Following JDBC, execute returns true when the first result is a result set.
			ret = statement.execute();
			// Outputs are read only after execute, and SQLUtil turns each one into a string
			// according to its registered type.
			for (int i = 0; i < outputs.length; i++) {
				outputs[i].setResult(SQLUtil.getStringUsingType(statement, outputs[i].index, outputs[i].datatype));
			}
		}
		finally {
			if (statement != null) {
				statement.close();
			}
			// The transaction is marked started in finally, so this happens even when the call
			// throws.
			setTransactionTime(true);
		}
		return ret;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#canDoOperation(hiro.yoshioka.sql.engine.SQLOperationType)
	 */
	@Override
	public boolean canDoOperation(SQLOperationType operation) {
		switch (operation) {
		// Cancelling is allowed whenever a connection exists, even if no statement is active; in
		// that case cansel does nothing.
		case CANSEL:
			if (_con != null) {
				return true;
			}
			else {
				return false;
			}
		case COMMIT:
			// Commit is offered only while uncommitted work is recorded.
			return fTrunsactionTime;
		case ROLLBACK:
			// Rollback is allowed whenever closing would be allowed, whatever the transaction flag
			// says.
			return super.canDoOperation(SQLOperationType.CLOSE);
		default:
			return super.canDoOperation(operation);
		}
	}

	/**
	 * PreparedStatementを取得します<br>
	 * クエリタイムアウトなどをセットするようにする<br>
	 * @param connection SQL接続情報
	 * @param sql_statement 実行するストリング
	 * @return PreparedStatement<br>
	 * @throws SQLException
	 */
	protected java.sql.PreparedStatement getPrepareStatement(java.sql.Connection connection, String sql_statement) throws SQLException {
		// The new statement becomes the active one and gets the current timeout and row cap. When
		// both are zero, JDBC applies no limits.
		java.sql.PreparedStatement statement = connection.prepareStatement(sql_statement);
		fActiveStatement = statement;
		statement.setQueryTimeout(getQueryTimeout());
		statement.setMaxRows((int)maxRow);
		return statement;
	}

	/**
	 * PreparedStatementを取得します<br>
	 * クエリタイムアウトなどをセットするようにする<br>
	 * @param connection SQL接続情報<br>
	 * @param sql_statement 実行ステートメント
	 * @param scroll スクロール種別
	 * @param read 読み込み専用
	 * @return PreparedStatement<br>
	 * @throws SQLException
	 */
	protected java.sql.PreparedStatement getPrepareStatement(java.sql.Connection connection, String sql_statement, 
																	int scroll,
																	int read) throws SQLException {
		// This works like the two-argument form, but it also passes the result-set type and
		// concurrency through to the driver.
		java.sql.PreparedStatement statement = connection.prepareStatement(sql_statement, scroll, read);
		fActiveStatement = statement;
		statement.setQueryTimeout(getQueryTimeout());
		statement.setMaxRows((int)maxRow);
		return statement;
	}

	/**
	 * 実行に必要なステートメントを取得します<br>
	 * @param connection SQLコネクション<br>
	 * @param scroll スクロール結果タイプ<br>
	 * @param read 読み込み専用指定
	 * @return　Statement
	 * @throws SQLException
	 */
	protected Statement getStatement(Connection connection, 
																	int scroll,
																	int read) throws SQLException {
		// Plain statements get the same recording and limits as the prepared ones.
		Statement statement = connection.createStatement(scroll, read);
		fActiveStatement = statement;
		statement.setQueryTimeout(getQueryTimeout());
		statement.setMaxRows((int)maxRow);
		return statement;
	}

	/**
	 * 連続して複数のSQLを実行するものです<br>
	 * 戻り値は実行結果ごとの終了ステータスと実行した結果の一覧を取得します<br>
	 * @param statements 実行するstatement
	 * @return 結果の一覧
	 * @throws SQLException
	 */
	public ResultSetDataHolder2 executeBatUpdate(String[] statements) throws SQLException {
		Statement statement = null;
		ResultSetDataHolder2 sdh = null;
		// With no connection the method returns null without running anything.
		if (_con == null) {
			return sdh;
		}
		try {
			statement = getStatement(_con, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			// All statements are queued into one batch and sent with a single executeBatch; the
			// measured time covers only that send.
			for (int i = 0; i < statements.length; i++) {
				fLogger.trace(statements[i]);
				statement.addBatch(statements[i]);
			}
			long time = System.currentTimeMillis();
			notifyExecute(_con, SQLExecutionStatus.BEFORE_EXECUTE);
			int[] ret = statement.executeBatch();
			time = System.currentTimeMillis() - time;
			notifyExecute(_con, SQLExecutionStatus.AFTER_EXECUTE, String.valueOf(time));
			// Each update count is paired with the SQL that produced it. For example, counts {3,
			// 0} for an UPDATE and a DELETE give the rows ("3", UPDATE…) and ("0", DELETE…). JDBC
			// may return -2 (SUCCESS_NO_INFO) for a statement.
			sdh = new ResultSetDataHolder2(new String[]{"Returns", "Statement"}, null);
			for (int i = 0; i < ret.length; i++) {
				sdh.addRow(new String[]{String.valueOf(ret[i]), statements[i]});
			}
			sdh.setWrapTime(time);
		}
		finally {
			// The transaction is marked started even when the batch throws.
			setTransactionTime(true);
			if (statement != null) {
				statement.close();
			}
		}
		return sdh;
	}

	/**
	 * 内部利用的な実行メソッドです<br>
	 * パラメタライズされたステートメントを実行します<br>
	 * @param connection SQL接続<br>
	 * @param sql_statement 実行ステートメント
	 * @param args バインド情報<br>
	 * @return boolean 戻り値<br>
	 * @throws SQLException
	 */
	public boolean execute(Connection connection, String sql_statement, String[] args) throws SQLException {
		PreparedStatement statement = null;
		boolean ret = false;
		if (connection == null) {
			return false;
		}
		try {
			statement = getPrepareStatement(connection, sql_statement);
			fLogger.trace(sql_statement);
			// Arguments are bound as strings by position, starting at 1. A null array means
			// nothing is bound.
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					statement.setString(i + 1, args[i]);
				}
			}
			notifyExecute(connection, SQLExecutionStatus.BEFORE_EXECUTE);
			long time = System.currentTimeMillis();
			// This path leaves the transaction flag unchanged.
			ret = statement.execute();
			time = System.currentTimeMillis() - time;
			notifyExecute(connection, SQLExecutionStatus.AFTER_EXECUTE, Boolean.toString(ret), String.valueOf(time));
		}
		finally {
			if (statement != null) {
				statement.close();
			}
		}
		return ret;
	}

	private int getQueryTimeout() {
		return queryTimeOut;
	}

	/**
	 * カウント文を実行します<br>
	 * @param sql_statement ステートメント
	 * @return カウント数
	 * @throws SQLException
	 */
	@Override
	public int count(String sql_statement) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			// The value -1 is returned when the query fails. The exception is logged and not
			// rethrown, and -1 is the value reported to listeners.
			int ret = -1;
			statement = getPrepareStatement(_con, sql_statement);
			fLogger.trace(sql_statement);
			notifyExecute(_con, SQLExecutionStatus.BEFORE_EXECUTE);
			try {
				rs = statement.executeQuery();
				// Only the first column of the first row is read. With no row, getInt throws, and
				// the inner catch turns that into -1.
				rs.next();
				ret = rs.getInt(1);
			}
			catch (SQLException e) {
				fLogger.warn(e);
			}
			// The elapsed time is not measured here, so "0" is reported.
			notifyExecute(_con, SQLExecutionStatus.AFTER_EXECUTE, new StringBuilder().append(ret).toString(), "0");
			return ret;
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
	}

	@Override
	public ResultSetDataHolder2 counts(String[] sql_statements) throws SQLException {
		// Each statement adds exactly one CNT row, in order, and a failure adds "-1". Row i
		// therefore always matches statement i, which lets getStringData(i, "CNT") read back the
		// value just added.
		ResultSetDataHolder2 ret = new ResultSetDataHolder2(new String[]{"CNT"}, null);
		for (int i = 0; i < sql_statements.length; i++) {
			PreparedStatement statement = null;
			ResultSet rs = null;
			try {
				fLogger.trace(sql_statements[i]);
				notifyExecute(_con, SQLExecutionStatus.BEFORE_EXECUTE);
				try {
					// A fresh statement is prepared for each SQL string and closed in finally
					// before the next one runs.
					statement = getPrepareStatement(_con, sql_statements[i]);
					rs = statement.executeQuery();
					rs.next();
					ret.addRow(new String[]{String.valueOf(rs.getInt(1))});
				}
				catch (SQLException e) {
					fLogger.warn(e);
					ret.addRow(new String[]{"-1"});
				}
				notifyExecute(_con, SQLExecutionStatus.AFTER_EXECUTE, ret.getStringData(i, "CNT"), "0");
			}
			finally {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
			}
		}
		return ret;
	}
	public int count(Connection con, String sql_statement, String[] args) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			// The query is wrapped as a subquery. For example, "SELECT * FROM EMP WHERE D = ?"
			// becomes "SELECT COUNT(*) CNT FROM (SELECT * FROM EMP WHERE D = ?)". Unlike
			// count(String), this form needs a non-null args array and lets exceptions propagate.
			sql_statement = new StringBuilder().append("SELECT COUNT(*) CNT FROM (").append(sql_statement).append(")").toString();
			statement = getPrepareStatement(con, sql_statement);
			fLogger.trace(sql_statement);
			for (int i = 0; i < args.length; i++) {
				statement.setString(i + 1, args[i]);
			}
			notifyExecute(con, SQLExecutionStatus.BEFORE_EXECUTE);
			rs = statement.executeQuery();
			rs.next();
			int ret = rs.getInt(1);
			notifyExecute(con, SQLExecutionStatus.AFTER_EXECUTE, new StringBuilder().append(ret).toString(), "0");
			return ret;
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * 内部利用的な実行メソッドです<br>
	 * 再構築されたステートメントを実行します<br>
	 * 外部からでも利用する可能性があります<br>
	 * @param ref ReflectionPreparedStatement
	 * @return 実行結果
	 * @throws SQLException 
	 */
	@Override
	public boolean execute(ReflectionPreparedStatement ref) throws SQLException {
		PreparedStatement statement = null;
		boolean ret = false;
		try {
			String st = ref.getStatement();
			statement = getPrepareStatement(_con, st);
			fLogger.trace(new StringBuilder().append("STATEMENT[").append(st).append("]").toString());
			// The ReflectionPreparedStatement applies its own bind values to the prepared
			// statement.
			ref.setBinds(statement);
			notifyExecute(_con, SQLExecutionStatus.BEFORE_EXECUTE);
			long time = System.currentTimeMillis();
			ret = statement.execute();
			time = System.currentTimeMillis() - time;
			notifyExecute(_con, SQLExecutionStatus.AFTER_EXECUTE, Boolean.toString(ret), String.valueOf(time));
			// The transaction is marked started only after execute succeeds.
			setTransactionTime(true);
		}
		finally {
			if (statement != null) {
				statement.close();
			}
		}
		return ret;
	}

	/**
	 * 内部利用的な選択文のメソッドです<br>
	 * @param ref 再構築した文章<br>
	 * @return 選択結果
	 * @throws SQLException
	 */
	public ResultSetDataHolder2 executeQueryForBlob(ReflectionPreparedStatement ref) throws SQLException {
		PreparedStatement statement = null;
		ResultSetDataHolder2 rdh = null;
		try {
			String st = ref.getStatement();
			statement = getPrepareStatement(_con, st);
			fLogger.trace(new StringBuilder().append("STATEMENT[").append(st).append("]").toString());
			ref.setBinds(statement);
			notifyExecute(_con, SQLExecutionStatus.BEFORE_EXECUTE);
			long time = System.currentTimeMillis();
			ResultSet rs = statement.executeQuery();
			time = System.currentTimeMillis() - time;
			// The rows are copied before finally closes the statement. The measured time covers
			// executeQuery but not the copying.
			rdh = RS2RDH(rs, true, st, null);
			notifyExecute(_con, SQLExecutionStatus.AFTER_EXECUTE, String.valueOf(rdh.getRowCount()), String.valueOf(time));
		}
		finally {
			if (statement != null) {
				statement.close();
			}
		}
		return rdh;
	}

	/**
	 * クエリを実行します<br>
	 * @param sql_statement ステートメント
	 * @return 結果
	 * @throws SQLException
	 */
	@Override
	public boolean execute(String sql_statement) throws SQLException {
		// Passing null arguments means no placeholders are bound.
		return execute(_con, sql_statement, null);
	}

	/**
	 * パラメトライズしてクエリを実行します<br>
	 * @param sql_statement ステートメント
	 * @param args バインド情報
	 * @return 結果<br>
	 * @throws SQLException
	 */
	@Override
	public boolean execute(String sql_statement, String[] args) throws SQLException {
		return execute(_con, sql_statement, args);
	}

	public ResultSetDataHolder2 executePrepareQuery(Connection connection,
			String sql_statement, String arg) throws SQLException {
		// The single argument becomes a one-element array and binds to the first placeholder.
		return executePrepareQuery(connection, sql_statement, new String[] {arg});
	}

	/**
	 * 選択文のstatementを実行結果を得ます.<br>
	 * @see hiro.yoshioka.sql.AbsBasicSQL#executePrepareQuery(String, String[])
	 */
	@Override
	public ResultSetDataHolder2 executePrepareQuery(String sql_statement, String[] args) throws SQLException {
		return executePrepareQuery(_con, sql_statement, args);
	}

	/**
	 * 更新系の文章を実行します.<br>
	 * パラメータは、来る可能性のあるオブジェクトをBindInfo情報で包含しておき、それを使って処理します.<br>
	 * @see hiro.yoshioka.sql.AbsBasicSQL#executePrepare(String, Object[])
	 */
	@Override
	public ResultSetDataHolder2 executePrepare(String sql_statement, Object[] args) throws SQLException {
		return executePrepare(_con, sql_statement, args);
	}

	public ResultSetDataHolder2 executePrepare(Connection connection,
			String sql_statement, Object[] args) throws SQLException {
		PreparedStatement statement = null;
		int rs = 0;
		// With no connection the method logs and returns null instead of throwing.
		if (connection == null) {
			fLogger.info("connection is null...");
			return null;
		}
		try {
			statement = getPrepareStatement(connection, sql_statement);
			fLogger.trace(sql_statement);
			// Each element of args fills the placeholder at the same position, starting at 1, and
			// must be either a BindInfo or a String.
			for (int i = 0; i < args.length; i++) {
				// The type flags are checked in a fixed order: blob, binary, timestamp, date,
				// time, numeric, and then plain string. For any typed bind, a null value or an
				// empty string form binds SQL NULL with the matching Types code.
				if (args[i] instanceof BindInfo) {
					BindInfo bind = (BindInfo)args[i];
					try {
						if (bind.isBlob()) {
							if (bind.getValue() != null && bind.getStringValue().length() != 0) {
								// For blob and binary binds the value is a File. A byte array
								// sized to the file length receives its content, which is then
								// bound as bytes.
								File file = (File)bind.getValue();
								FileInputStream in = new FileInputStream(file);
								byte[] bytes = new byte[(int)file.length()];
								in.read(bytes, 0, (int)file.length());
								in.close();
								System.out.println(new StringBuilder().append("[").append(i + 1).append("] len[").append(bytes.length).append("]").toString());
								statement.setBytes(i + 1, bytes);
							}
							else {
								statement.setNull(i + 1, Types.BLOB);
							}
						}
						else if (bind.isBinary()) {
							if (bind.getValue() != null && bind.getStringValue().length() != 0) {
								File file = (File)bind.getValue();
								FileInputStream in = new FileInputStream(file);
								byte[] bytes = new byte[(int)file.length()];
								in.read(bytes, 0, (int)file.length());
								in.close();
								statement.setBytes(i + 1, bytes);
							}
							else {
								statement.setNull(i + 1, Types.BINARY);
							}
						}
						else if (bind.isTimeStamp()) {
							if (bind.getValue() != null && bind.getStringValue().length() != 0) {
								statement.setTimestamp(i + 1, SQLUtil.getTimeStamp(bind.getStringValue()));
							}
							else {
								statement.setNull(i + 1, Types.TIMESTAMP);
							}
						}
						else if (bind.isDate()) {
							if (bind.getValue() != null && bind.getStringValue().length() != 0) {
								statement.setDate(i + 1, SQLUtil.getDate(bind.getStringValue()));
							}
							else {
								statement.setNull(i + 1, Types.DATE);
							}
						}
						else if (bind.isTime()) {
							if (bind.getValue() != null && bind.getStringValue().length() != 0) {
								statement.setTime(i + 1, SQLUtil.getTime(bind.getStringValue()));
							}
							else {
								statement.setNull(i + 1, Types.TIME);
							}
						}
						else if (bind.isNumeric()) {
							if (bind.getValue() != null && bind.getStringValue().length() != 0) {
								// The string form is parsed as a BigDecimal, so "12.50" binds
								// exactly 12.50. Text that is not a number throws, and the catch
								// below turns that into an SQLException.
								statement.setBigDecimal(i + 1, new BigDecimal(bind.getStringValue()));
							}
							else {
								statement.setNull(i + 1, Types.NUMERIC);
							}
						}
						else {
							statement.setString(i + 1, bind.getStringValue());
						}
					}
					catch (Throwable e) {
						// Any failure while binding, whether I/O, parsing or a cast, is logged and
						// rethrown as an SQLException carrying the cause, so callers only have to
						// handle one exception type.
						fLogger.warn(e);
						throw new SQLException(e.getMessage(), e);
					}
				}
				else {
					statement.setString(i + 1, (String)args[i]);
				}
			}
			notifyExecute(connection, SQLExecutionStatus.BEFORE_EXECUTE);
			long time = System.currentTimeMillis();
			rs = statement.executeUpdate();
			time = System.currentTimeMillis() - time;
			notifyExecute(connection, SQLExecutionStatus.AFTER_EXECUTE, String.valueOf(rs), String.valueOf(time));
			// The result is a one-row UpdateCount table; for example, three updated rows give "3".
			ResultSetDataHolder2 rdh = new ResultSetDataHolder2(new String[]{"UpdateCount"}, null);
			rdh.addRow(new String[]{String.valueOf(rs)});
			rdh.setWrapTime(time);
			// The transaction is marked started only after a successful update.
			setTransactionTime(true);
			return rdh;
		}
		finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#setMaxRowNum(int)
	 */
	@Override
	public void setMaxRowNum(int max) {
		// The value lasts only until the next doOperation finishes, because that method resets
		// maxRow to zero in finally.
		maxRow = max;
	}

	public ResultSetDataHolder2 executePrepareQuery(Connection connection, String sql_statement, String[] args) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		if (connection == null) {
			return null;
		}
		try {
			statement = getPrepareStatement(connection, sql_statement);
			fLogger.trace(sql_statement);
			// Null arguments are allowed and mean that nothing is bound.
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					statement.setString(i + 1, args[i]);
				}
			}
			notifyExecute(connection, SQLExecutionStatus.BEFORE_EXECUTE);
			long time = System.currentTimeMillis();
			rs = statement.executeQuery();
			time = System.currentTimeMillis() - time;
			// RS2RDH receives the SQL text and the arguments along with the rows, and the holder
			// then records the time taken by executeQuery.
			ResultSetDataHolder2 rdh = RS2RDH(rs, true, sql_statement, args);
			notifyExecute(connection, SQLExecutionStatus.AFTER_EXECUTE, String.valueOf(rdh.getRowCount()), String.valueOf(time));
			rdh.setWrapTime(time);
			return rdh;
		}
		finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	@Override
	public boolean saveCsv(String sql_statement, ResultSetHandler handler, CsvWriter writer) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		if (_con == null) {
			return false;
		}
		try {
			notifyExecute(_con, SQLExecutionStatus.BEFORE_EXECUTE);
			// The statement is created directly, so no timeout or row cap applies and it is not
			// recorded for cansel.
			statement = _con.prepareStatement(sql_statement, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			fLogger.trace(sql_statement);
			long time = System.currentTimeMillis();
			rs = statement.executeQuery();
			time = System.currentTimeMillis() - time;
			// The row count is not known at this point, so "0" is reported.
			notifyExecute(_con, SQLExecutionStatus.AFTER_EXECUTE, "0", String.valueOf(time));
			try {
				// The handler writes every row, and the writer is flushed and closed here, so the
				// caller cannot reuse it. An IOException gives false, while an SQLException
				// propagates.
				handler.save(rs, writer);
				writer.flush();
				writer.close();
			}
			catch (IOException e) {
				fLogger.error(e);
				return false;
			}
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
		return true;
	}

	@Override
	public void executePrepareQueryByLine(String sql_statement, LineListener listner) throws SQLException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		if (_con == null) {
			return;
		}
		try {
			notifyExecute(_con, SQLExecutionStatus.BEFORE_EXECUTE);
			statement = _con.prepareStatement(sql_statement, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			fLogger.trace(sql_statement);
			long time = System.currentTimeMillis();
			// The query runs twice. The first result set is passed only to listner.first and then
			// closed, and the query is run again so that next sees every row from the start.
			rs = statement.executeQuery();
			listner.first(rs);
			rs.close();
			rs = statement.executeQuery();
			// The measured time covers both executions but not the row loop.
			time = System.currentTimeMillis() - time;
			while (rs.next()) {
				listner.next(rs);
			}
			notifyExecute(_con, SQLExecutionStatus.AFTER_EXECUTE, "0", String.valueOf(time));
		}
		finally {
			if (rs != null) {
				rs.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#cansel()
	 */
	@Override
	public boolean cansel() throws SQLException {
		// Only the last recorded statement is cancelled. The field is cleared afterwards, and the
		// method returns true whether or not anything was cancelled.
		if (fActiveStatement != null) {
			fActiveStatement.cancel();
			fActiveStatement = null;
		}
		return true;
	}

	/**
	 * アクティブステートメントを閉じます.<br>
	 * @return 実行結果
	 * @throws java.sql.SQLException
	 */
	public boolean closeActiveStatement() throws java.sql.SQLException {
		// The active statement is closed and forgotten. Any result set it returned, such as one
		// from getAllData, becomes unusable.
		if (fActiveStatement != null) {
			fActiveStatement.close();
			fActiveStatement = null;
		}
		return true;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#commit()
	 */
	@Override
	public boolean commit() {
		try {
			// The transaction state is cleared only after commit succeeds, which fires
			// transactionEnded, and each listener's commited is called after that. A listener that
			// throws a RuntimeException is logged and does not stop the others. An SQLException
			// returns false and leaves the flag set.
			_con.commit();
			setTransactionTime(false);
			for (int i = 0; i < fTransactionListenerList.size(); i++) {
				try {
					fTransactionListenerList.get(i).commited();
				}
				catch (RuntimeException e) {
					fLogger.error(e);
				}
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#rollback()
	 */
	@Override
	public boolean rollback() {
		try {
			// If the rollback fails, the method returns false, and neither the listeners nor the
			// flag are touched.
			_con.rollback();
		}
		catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		// Listeners hear rollbacked first, and only then does clearing the flag fire
		// transactionEnded. This is the opposite order from commit.
		for (int i = 0; i < fTransactionListenerList.size(); i++) {
			try {
				fTransactionListenerList.get(i).rollbacked();
			}
			catch (RuntimeException e) {
				fLogger.error(e);
			}
		}
		setTransactionTime(false);
		return true;
	}

	/**
	 * 現在のトランザクションの状態を設定します<br>
	 * @param f 現在のトランザクション状態<br>
	 */
	protected void setTransactionTime(boolean f) {
		// Listeners are told only when the value actually changes. For example, two calls with
		// true fire transactionStarted once.
		boolean bf = fTrunsactionTime;
		fTrunsactionTime = f;
		if (bf != fTrunsactionTime) { // 状態が変化したときに通知
			for (int i = 0; i < fTransactionListenerList.size(); i++) {
				try {
					if (fTrunsactionTime)
						fTransactionListenerList.get(i).transactionStarted();
					else
						fTransactionListenerList.get(i).transactionEnded();
				}
				catch (RuntimeException e) {
					fLogger.error(e);
				}
			}
		}
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#trunsactionTime()
	 */
	@Override
	public boolean trunsactionTime() {
		return fTrunsactionTime;
	}

	@Override
	public ResultSetMetaCopy getTableMetaCopy(String name) {
		// An empty column list selects every column.
		return getTableMetaCopy(name, StringUtil.EMPTY_STRING_ARRAY);
	}
	
	@Override
	public ResultSetMetaCopy getTableMetaCopy(String name, String[] columnNames) {
		Statement st = null;
		try {
			st = _con.createStatement();
			StringBuffer selection = new StringBuffer("SELECT ");
			// The column names are joined with commas and the trailing comma is dropped. For
			// example, {"ID", "NAME"} on "EMP" gives "SELECT ID,NAME FROM EMP WHERE 1 = 2".
			if (columnNames.length > 0) {
				for (int i = 0; i < columnNames.length; i++) {
					selection.append(columnNames[i]).append(",");
				}
				selection.setLength(selection.length() - 1);
			}
			else {
				selection.append("*");
			}
			// The always-false condition returns no rows, but it still yields the column metadata
			// that the copy needs.
			selection.append(" FROM ").append(name).append(" WHERE 1 = 2");
			ResultSet rs = st.executeQuery(selection.toString());
			ResultSetMetaData meta = rs.getMetaData();
			ResultSetMetaCopy copy = new ResultSetMetaCopy(meta);
			rs.close();
			return copy;
		}
		catch (SQLException e) {
			// Errors are printed and null is returned instead of throwing.
			e.printStackTrace();
			return null;
		}
		finally {
			if (st != null) {
				try {
					st.close();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public int[] getSQLTypes(String select_statement) {
		Statement st = null;
		try {
			st = _con.createStatement();
			// Only the metadata is needed, so a single-row cap keeps the query cheap.
			st.setMaxRows(1);
			ResultSet rs = st.executeQuery(select_statement);
			ResultSetMetaData meta = rs.getMetaData();
			int[] ret = new int[meta.getColumnCount()];
			// JDBC columns start at 1 and the array starts at 0. For example, INTEGER, VARCHAR and
			// DATE columns give {4, 12, 91}.
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				ret[i - 1] = meta.getColumnType(i);
			}
			rs.close();
			return ret;
		}
		catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (st != null) {
				try {
					st.close();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean migration(ITransactionSQL osql, IDBSchema original, boolean drop, boolean cascade) throws SQLException {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#migration(hiro.yoshioka.sql.ITransactionSQL, hiro.yoshioka.sql.resource.DBCrossRefference, boolean, boolean)
	 */
	@Override
	public boolean migration(ITransactionSQL osql, DBCrossRefference original, boolean drop, boolean cascade) throws SQLException {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#migration(hiro.yoshioka.sql.ITransactionSQL, hiro.yoshioka.sql.resource.IDBTable, boolean, boolean, boolean)
	 */
	@Override
	public boolean migration(ITransactionSQL osql, IDBTable original, boolean drop, boolean cascade, boolean noSchema) throws SQLException {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#migration(hiro.yoshioka.sql.ITransactionSQL, hiro.yoshioka.sql.resource.IDBSequence, boolean, boolean, boolean)
	 */
	@Override
	public boolean migration(ITransactionSQL osql, IDBSequence original, boolean drop, boolean cascade, boolean noSchema) throws SQLException {
		return false;
	}

	/**
	 * The value in column idx of the current source row goes to placeholder idx, so the source
	 * result set's columns must be in the same order as the columns array. The setter is chosen
	 * from the column's declared java.sql.Types code.
	 */
	private void setBindString(PreparedStatement st, int idx, ResultSet all_rs, IDBColumn column) throws SQLException {
		switch (column.getDataType()) {
		case Types.LONGNVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.CLOB:
			st.setString(idx, all_rs.getString(idx));
			break;
		case Types.ROWID:
		case Types.NULL:
		case Types.DATALINK:
		case Types.OTHER:
		case Types.JAVA_OBJECT:
		case Types.DISTINCT:
		case Types.STRUCT:
		case Types.ARRAY:
		case Types.REF:
		case Types.SQLXML:
		case Types.NCLOB:
			// Types with no dedicated setter here are passed through setObject together with their
			// type code.
			st.setObject(idx, all_rs.getObject(idx), column.getDataType());
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			st.setBoolean(idx, all_rs.getBoolean(idx));
			break;
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
			st.setObject(idx, all_rs.getObject(idx), column.getDataType());
			break;
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.BLOB:
			st.setBytes(idx, all_rs.getBytes(idx));
			break;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			st.setObject(idx, all_rs.getObject(idx), column.getDataType());
			break;
		case Types.DATE:
			st.setDate(idx, all_rs.getDate(idx));
			break;
		case Types.TIME:
			st.setTime(idx, all_rs.getTime(idx));
			break;
		case Types.TIMESTAMP:
			st.setTimestamp(idx, all_rs.getTimestamp(idx));
			break;
		// For a type not listed above, the placeholder is left unbound.
		default:
			break;
		}
	}
	
	public boolean doInsertFromRs(ResultSet all_rs, IDBColumn[] columns, boolean noSchema) throws SQLException {
		// An empty column list returns false without reading the result set.
		if (columns.length == 0) {
			return false;
		}
		PreparedStatement st = null;
		StringBuilder buf = new StringBuilder();
		
		buf.append("INSERT INTO ");
		// The table is taken from the first column's parent and the schema from the table's
		// parent. The schema prefix is left out when noSchema is set or when the schema is null or
		// has an empty name.
		IDBResource it = columns[0].getParent();
		IDBResource is = it.getParent();
		if (is != null && !noSchema && is.getName().length() > 0) {
			buf.append(is.getName()).append(".");
		}
		buf.append(it.getName()).append(" ");
		buf.append("(");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				buf.append(",");
			}
			buf.append(columns[i].getName());
		}
		// For example, schema "APP", table "EMP" and columns ID and NAME give "INSERT INTO APP.EMP
		// (ID,NAME)", a line break, and "VALUES (?,?)".
		buf.append(")").append(StringUtil.LINE_SEPARATOR);
		buf.append("VALUES (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				buf.append(",");
			}
			buf.append("?");
		}
		buf.append(")");
		
		// For each source row, a statement is prepared from the same text, executed once and
		// closed. The method returns true once the source is exhausted, including when it had no
		// rows, and it does not change the transaction flag.
		while (all_rs.next()) {
			try {
				st = getPrepareStatement(_con, buf.toString());
				for (int i = 0; i < columns.length; i++) {
					setBindString(st, i + 1, all_rs, columns[i]);
				}
				st.execute();
			}
			finally {
				if (st != null)
					st.close();
			}
		}
		return true;
	}

}
