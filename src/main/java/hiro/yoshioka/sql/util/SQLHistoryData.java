package hiro.yoshioka.sql.util;

import java.util.Date;

/**
 * One statement of the SQL history. A bean, so that XMLEncoder saves it and XMLDecoder reads it
 * back: every value has a setter or is a public field.
 */
public class SQLHistoryData {

	/** The bind values joined by commas. */
	public String fBindData = "";

	public boolean updatable;

	private String fDisplayString;

	private String fSQLStatement;

	private String fTableName;

	private Date fDate = new Date();

	private int fCount = 1;

	private long fReturnedRows;

	public SQLHistoryData() {
	}

	public SQLHistoryData(String displayString, String sqlStatement, String bindData,
			String tableName) {
		fDisplayString = displayString;
		fSQLStatement = sqlStatement;
		fBindData = bindData;
		fTableName = tableName;
	}

	/**
	 * The statement was used again now.
	 */
	public void resetDate() {
		fDate = new Date();
	}

	public void countUp() {
		fCount++;
	}

	public String getDisplayString() {
		return fDisplayString;
	}

	public void setDisplayString(String displayString) {
		fDisplayString = displayString;
	}

	public String getSQLStatement() {
		return fSQLStatement;
	}

	public void setSQLStatement(String sqlStatement) {
		fSQLStatement = sqlStatement;
	}

	public String getTableName() {
		return fTableName;
	}

	public void setTableName(String tableName) {
		fTableName = tableName;
	}

	public Date getDate() {
		return fDate;
	}

	public void setDate(Date date) {
		fDate = date;
	}

	public int getCount() {
		return fCount;
	}

	public void setCount(int count) {
		fCount = count;
	}

	public long getReturnedRows() {
		return fReturnedRows;
	}

	public void setReturnedRows(long returnedRows) {
		fReturnedRows = returnedRows;
	}
}
