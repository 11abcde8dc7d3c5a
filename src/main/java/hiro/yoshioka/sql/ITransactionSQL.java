/*
 * Declares the operations a transactional SQL connection adds to IAbsBasicSQL. These cover reading
 * a table's rows, counting, and running SQL as plain text, with String or Object arguments, or
 * through a ReflectionPreparedStatement. They also cover passing results to a LineListener or a
 * CsvWriter, migrating schemas, tables, sequences or cross references into another
 * ITransactionSQL, and ending work with commit or rollback.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.sdh.ResultSetMetaCopy;
import hiro.yoshioka.sdh2.ReflectionPreparedStatement;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.resource.DBCrossRefference;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBSequence;
import hiro.yoshioka.sql.resource.IDBTable;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.orangesignal.csv.CsvWriter;
import com.orangesignal.csv.handlers.ResultSetHandler;

public interface ITransactionSQL extends IAbsBasicSQL {
	
	/**
	 * テーブルの全データを取得します。
	 * 
	 * @param table
	 * @throws SQLException 
	 */
	public ResultSet getAllData(IDBTable table) throws SQLException ;
	
	/**
	 * カウント結果を返します。
	 * @param sql
	 * @throws SQLException
	 */
	public int count(String sql) throws SQLException ;
	
	/**
	 * カウント結果を返します。
	 * @param sql
	 * @throws SQLException
	 */
	public ResultSetDataHolder2 counts(String[] sql) throws SQLException ;
	
	/** ReflectionPreparedStatement を実行します。
	 * @param stmt
	 * @throws SQLException
	 */
	public boolean execute(ReflectionPreparedStatement stmt)
			throws SQLException ;
	
	/**
	 * SQLを実行します　結果は返しません。
	 * @param exeSql
	 * @throws SQLException
	 */
	public boolean execute(String exeSql) throws SQLException ;


	/**
	 * Returns nothing; results are handed to the given LineListener instead.
	 */
	public void executePrepareQueryByLine(String exeSql, LineListener listener) throws SQLException;

	/**
	 * @param exeSql
	 * @param args 
	 * @throws SQLException
	 */
	public boolean execute(String exeSql, String[] args) throws SQLException ;

	/**
	 * Takes its arguments as Object[], unlike executePrepareQuery and execute, which take
	 * String[].
	 */
	public ResultSetDataHolder2 executePrepare(String sql, Object[] colsData) throws SQLException;
	
	public ResultSetDataHolder2 executePrepareQuery(String exeSql, String[] args) throws SQLException;
	
	/**
	 * 実行時に取得する最大件数を定義します。
	 * 
	 * @param max
	 */
	public void setMaxRowNum(int max);
	
	/**
	 * Both the ResultSetHandler and the CsvWriter are supplied by the caller.
	 */
	public boolean saveCsv(String sql, ResultSetHandler rsHandler, CsvWriter writer) throws SQLException;
	/**
	 * 指定したスキーマ情報を、ターゲットに移行します。
	 * @param target
	 * @param schema
	 * @param ddl
	 * @param data
	 */
	public boolean migration(ITransactionSQL target, IDBSchema schema, boolean ddl, boolean data) throws SQLException ;
	
	/**
	 * Same target and ddl/data flags as the schema overload, applied to a DBCrossRefference.
	 */
	public boolean migration(ITransactionSQL target, DBCrossRefference ref, boolean ddl, boolean data) throws SQLException ;
	
	/**
	 * Only this table overload takes a constraints flag.
	 */
	public boolean migration(ITransactionSQL target, IDBTable table,  boolean ddl, boolean data, boolean constraints) throws SQLException ;
	
	/**
	 * The sequence overload takes a fregment flag in place of constraints.
	 */
	public boolean migration(ITransactionSQL target, IDBSequence seq, boolean ddl, boolean data, boolean fregment) throws SQLException ;
	
	
	/**
	 * Unlike commit and rollback below, this may throw SQLException.
	 */
	public boolean cansel() throws SQLException ;
	
	/**
	 * Reports the outcome as a boolean rather than throwing SQLException.
	 */
	public boolean commit() ;
	public boolean rollback() ;
	
	
	public boolean trunsactionTime();
	
	public ResultSetMetaCopy getTableMetaCopy(String table);
	
	/**
	 * Same as the one-argument form but also takes an array of column names.
	 */
	public ResultSetMetaCopy getTableMetaCopy(String table, String[] columnNames);
	
}
