/*
 * Holds one database request: a single SQL string or an array of statements, optional bind values,
 * a target table or tables, and the result filled in after execution. Constructors that receive
 * SQL parse it, or the first statement of an array, with CommentAnalyzer into commentInfo.
 * setScription loads the interceptor script files that commentInfo lists, and before/after call
 * each loaded engine's "before" and "after" functions. After execution the result is stored
 * through setRDH, setResult or setResultCount. getDoneArgObject and getReturnedRowCount choose
 * which of those to report by operation type, and done records the target table in the
 * connection's DBRoot.
 */
package hiro.yoshioka.sql.engine;

import hiro.yoshioka.ast.sql.util.BindInfo;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.util.CommentAnalyzer;
import hiro.yoshioka.sql.util.CommentInfo;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;

/**
 * Requestをデータベース処理用にカスタマイズしたもの
 */
public class TransactionRequest extends Request{


	//Pre/Post処理用
	private CommentInfo commentInfo;
	/**
	 * commentInfo stays null for the table-array constructor and for an empty statement array, so
	 * callers and setScription must allow for null.
	 */
	public CommentInfo getCommentInfo(){
		return commentInfo;
	}

	//単一のSQL文
	protected String fSQLStatement;
	//複数のSQL文
	protected String[] fSQLStatements;

	//SQL処理タイムアウト
	int timeOut;

	public boolean requestForUpdatable;

	//バインド値、任意
	Object[] fBindObjects;

	//処理結果
	ResultSetDataHolder2 fRdh;

	//画面表示用
	String fTitle;

	//結果出力先最大行
	int maxRownum;
	public int getMaxRownum() {
		return maxRownum;
	}
	public void setMaxRownum(int maxRownum) {
		this.maxRownum = maxRownum;
	}

	//結果件数
	long resultCount;

	//対象となるテーブル
	IDBTable table;

	//複数テーブルが対象のもの
	protected IDBTable[] tables;

	public TransactionRequest(
			SQLOperationType operation,
			ConnectionProperties properties,
			IDBTable table)
	{
		// Delegates with no SQL and no binds, so commentInfo comes from parsing a null statement.
		this(operation,properties,null,null,table);
	}

	public TransactionRequest(
			SQLOperationType operation,
			ConnectionProperties properties,
			String sql_statement,
			Object[] binds,
			IDBTable table
			)
	{
		super(operation,properties);
		this.fSQLStatement = sql_statement;
		this.fBindObjects = binds;
		this.table = table;
		this.commentInfo = CommentAnalyzer.parse(sql_statement);
	}

	public TransactionRequest(SQLOperationType operation,ConnectionProperties properties,String sql_statement)
	{
		super(operation,properties);
		this.fSQLStatement = sql_statement;
		this.commentInfo = CommentAnalyzer.parse(sql_statement);
	}

	public TransactionRequest(SQLOperationType operation,ConnectionProperties properties,String[] sql_statements){
		super(operation,properties);
		this.fSQLStatements = sql_statements;
		// Only the first statement is scanned for comments, so directives written in later
		// statements are not picked up.
		if(sql_statements.length > 0)this.commentInfo = CommentAnalyzer.parse(sql_statements[0]);
	}

	public TransactionRequest(
			SQLOperationType operation,
			ConnectionProperties properties,
			IDBTable[] tables)
	{
		super(operation,properties);
		this.tables = tables;
	}

	public String getTitle(){
		return this.fTitle;
	}

	public int getTimeOut(){
		return timeOut;
	}
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setRDH(ResultSetDataHolder2 rdh){
		if(rdh!=null)log.debug("rdh size="+rdh.getRowCount());
		this.fRdh = rdh;
	}

	public ResultSetDataHolder2 getRdh(){
		return fRdh;
	}

	public void setSQLStatement(String sqlStatement){
		this.fSQLStatement = sqlStatement;
	}

	public String getSQLStatement(){
		// The single statement wins when set; otherwise the array is joined with ";" and the
		// platform line separator after each, e.g. {"A","B"} gives "A;\nB;\n" on Unix; with
		// neither set it logs and returns "".
		if(fSQLStatement==null){
			if(fSQLStatements==null){
				log.fatal("empty sqlStatement!!!!!!!!!!");
				return "";
			}
			StringBuffer buf = new StringBuffer();
			for(int i=0;i<fSQLStatements.length;i++){
				buf.append(String.format("%s;%n", fSQLStatements[i]));
			}
			return buf.toString();
		}else{
			return fSQLStatement;
		}
	}

	public void setTable(IDBTable table) {
		this.table = table;
	}
	public IDBTable getIDBTable(){
		return this.table;
	}

	public String[] getSQLStatements(){
		if(fSQLStatements==null){
			// With only the single statement set this is a one-element array, which holds null
			// when no statement was given at all.
			return new String[]{this.fSQLStatement};
		}else{
			return fSQLStatements;
		}
	}

	public void setPartName(String title){
		this.fTitle = title;
	}

	public Object[] getBindObjects(){
		if(fBindObjects != null)return fBindObjects;
		// A fresh empty array instead of null lets callers loop without a null check.
		return new  Object[0];
	}
	public void setResult(boolean b){
		// Replaces any previous result with a one-column table named "Result" holding "true" or
		// "false" in a single row.
		this.fRdh = new ResultSetDataHolder2(new String[]{"Result"},null);
		this.fRdh.addRow(new String[]{String.valueOf(b)});
	}

	public boolean hasBlob() {
		if(fBindObjects==null)return false;
		// True as soon as one bind value is a BindInfo flagged as blob; plain objects never count.
		for(int i=0;i<fBindObjects.length;i++){
			if(
					fBindObjects[i] instanceof BindInfo
					&& ((BindInfo) fBindObjects[i]).isBlob()
			)return true;
		}

		return false;
	}

	@Override
	protected void before(){
		for(ScriptEngine engine:engines){
			try {
				Invocable inv = (Invocable) engine;

				// getSQLStatements returns fSQLStatements itself when set, so the copy keeps a
				// script that reassigns array elements from changing the request's statements.
				String[] strs = getSQLStatements();
				String[] immutableStatements = new String[strs.length];
				for(int i=0;i<immutableStatements.length;i++){
					immutableStatements[i] = strs[i];
				}
				// The comment info is exposed to the script as the global "CI", set again before
				// each engine's call.
				engine.put("CI", this.getCommentInfo());

				// fBindObjects is passed as stored and may be null. A script without "before" is
				// ignored; any other error is logged and the next engine still runs.
				inv.invokeFunction("before", immutableStatements, fBindObjects);


			} catch (NoSuchMethodException nsme) {
				// スクリプトに before が無い場合は何もしない
			} catch (Exception e) {
				log.fatal(e);
			}
		}
	}

	@Override
	protected void after(){
		for(ScriptEngine engine:engines){
			try {
				Invocable inv = (Invocable) engine;
				engine.put("CI", this.getCommentInfo());

				// The script receives the result holder and the single target table; either may be
				// null.
				inv.invokeFunction("after",fRdh,table);
			} catch (NoSuchMethodException nsme) {
				// スクリプトに after が無い場合は何もしない
			} catch (Exception e) {
				log.fatal(e);
			}
		}
	}

	@Override
	public void done() {
		super.done();
		// Only the single table is registered; a request built from a tables array registers
		// nothing unless setTable was called.
		if(table != null){
			DBRoot r = properties.getDBRoot();
			if(r != null)r.addRecentryUsedTable(table);
		}
	}

	public String[] getBindStrings() {
		if(fBindObjects == null)return new String[0];
		String[] ret = new String[fBindObjects.length];
		for(int i=0;i<fBindObjects.length;i++){
			// BindInfo values contribute their string value through StringUtil.nvl; other objects
			// use string concatenation, so a null plain bind becomes the text "null".
			if(fBindObjects[i] instanceof BindInfo){
				ret[i] = StringUtil.nvl(((BindInfo)fBindObjects[i]).getStringValue());
			}else{
				ret[i] = ""+fBindObjects[i];
			}
		}
		return ret;
	}

	public long getResultCount() {
		return resultCount;
	}
	public void setResultCount(long resultCount) {
		this.resultCount = resultCount;
	}

	/**
	 * Scripting関連をコンフィグ
	 */
	public void setScription(String[] externalJars,File scriptFolder){

		if(externalJars != null && externalJars.length > 0){
			for(String jar:externalJars){
				addExternalJar(new File(jar));
			}
		}

		// Jars are added even without comment info, but no interceptor scripts are loaded then.
		if(commentInfo==null)return;

		List<String> list = commentInfo.interceptorsList;

		for(String fileName :list){
			File file = new File(scriptFolder,fileName);
			// Listed names that are not an existing regular file under scriptFolder are skipped
			// silently.
			if(!file.exists()||!file.isFile())continue;
			addInterceptor(file);
		}
	}

	@Override
	protected Object getDoneArgObject(){

		// Result-set operations hand over the holder, which may be null; COUNT hands over the
		// boxed count; everything else defers to Request.
		switch(operation){

		case PREPARED_EXECUTE:
		case PREPARED_EXECUTE_QUERY:
		case EXECUTE_BAT:
		case CREATE_TRIG_FNC_PROC:
		case COUNTS:
		case SELECT_ALL:
		case UNID_EXECUTE_QUERY:
			if(getRdh() == null){
				log.info("rdh  is null");
			}else{
				log.info("rdh#count="+getRdh().getRowCount());
			}
			return getRdh();
		case COUNT:
			return resultCount;
		default : return super.getDoneArgObject();
		}
	}

	public IDBTable[] getIDBTables() {
		// With no tables array the single table is wrapped, giving {null} when none was set
		// either.
		if(tables == null)return new IDBTable[]{table};
		return tables;
	}

	public long getReturnedRowCount(){
		// Same grouping as getDoneArgObject except that UNID_EXECUTE_QUERY falls to the default;
		// -1 means no count is available.
		switch(operation){
		case PREPARED_EXECUTE:
		case PREPARED_EXECUTE_QUERY:
		case EXECUTE_BAT:
		case CREATE_TRIG_FNC_PROC:
		case COUNTS:
		case SELECT_ALL:
			if(getRdh() == null){
				log.info("rdh  is null");
				return -1;
			}else{
				log.info("rdh#count="+getRdh().getRowCount());
			}
			return getRdh().getRowCount();
		case COUNT:
			return resultCount;
		default : return -1;
		}
	}
}
