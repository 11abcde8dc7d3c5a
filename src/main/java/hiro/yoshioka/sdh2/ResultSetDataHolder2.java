package hiro.yoshioka.sdh2;

import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh.ResultSetMetaCopy;
import hiro.yoshioka.sdh.StringRecordData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The result of a statement: its rows, with a copy of the metadata, the statement, its binds and
 * the time it took.
 */
public class ResultSetDataHolder2 extends ResultSetDataHolder {

	private ResultSetMetaCopy fMeta;

	private String fSqlStatement;

	private Object[] fBinds;

	private long fWrapTime;

	/**
	 * @param meta copied at once, since its ResultSet is closed next; may be null
	 */
	public ResultSetDataHolder2(String[] keys, ResultSetMetaData meta) {
		super(keys);
		if (meta != null) {
			try {
				fMeta = new ResultSetMetaCopy(meta);
			} catch (SQLException e) {
				fLogger.warn("meta data not copied", e);
			}
		}
	}

	/**
	 * A cell whose value is null stays null: the document has no such field.
	 */
	public void addRow(StringRecordData[] row) {
		String[] cells = new String[row.length];
		for (int i = 0; i < row.length; i++) {
			cells[i] = row[i].getString();
		}
		addRow(cells);
	}

	public ResultSetMetaData getMetaData() {
		return fMeta;
	}

	public String getSqlStatement() {
		return fSqlStatement;
	}

	public void setSqlStatement(String sqlStatement) {
		fSqlStatement = sqlStatement;
	}

	public Object[] getBinds() {
		return fBinds;
	}

	public void setBinds(Object[] binds) {
		fBinds = binds;
	}

	/**
	 * @return the execution time in milliseconds
	 */
	public long getWrapTime() {
		return fWrapTime;
	}

	public void setWrapTime(long wrapTime) {
		fWrapTime = wrapTime;
	}
}
