package hiro.yoshioka.util;

/**
 * The CSV formats that CSVRecordDataHolder.saveCSV writes.
 */
public class CSVUtil {

	/** Every field in double quotes, separated by tabs. */
	public static final int QUOTE_DOUBLE_QUOTE_SEPARATE_TAB = 1;
}
