package hiro.yoshioka.sdh;

import hiro.yoshioka.util.StringUtil;

import java.math.BigDecimal;

/**
 * The rows of a result, read by column name. Names match without regard to case, the first match
 * winning; a NULL cell reads as "".
 */
public class ResultSetDataHolder extends CSVRecordDataHolder {

	public ResultSetDataHolder(String[] keys) {
		super(keys);
	}

	/**
	 * @return the cell, "" for NULL, or null for an unknown column
	 */
	public String getStringData(int row, String column) {
		String[] keys = getKey();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equalsIgnoreCase(column)) {
				return StringUtil.nvl(fRows.get(row)[i]);
			}
		}
		fLogger.warn("unknown column[" + column + "]");
		return null;
	}

	/**
	 * @return the cell as an int, 0 when it is NULL or no number
	 */
	public int getIntData(int row, String column) {
		try {
			return new BigDecimal(getStringData(row, column).trim()).intValue();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Later rows move up by one.
	 */
	public void deleteRow(int row) {
		fRows.remove(row);
	}
}
