package hiro.yoshioka.sdh2;

import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh.StringRecordData;

import java.sql.ResultSetMetaData;

/**
 * The result of a statement: its rows, with the statement, its binds and the time it took.
 */
public class ResultSetDataHolder2 extends ResultSetDataHolder {

	private String fSqlStatement;

	private Object[] fBinds;

	private long fWrapTime;

	/**
	 * @param meta the metadata of the rows; may be null
	 */
	public ResultSetDataHolder2(String[] keys, ResultSetMetaData meta) {
		super(keys);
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

	public void setSqlStatement(String sqlStatement) {
		fSqlStatement = sqlStatement;
	}

	public void setBinds(Object[] binds) {
		fBinds = binds;
	}

	/**
	 * @param wrapTime the execution time in milliseconds
	 */
	public void setWrapTime(long wrapTime) {
		fWrapTime = wrapTime;
	}
}
