package hiro.yoshioka.sdh;

import hiro.yoshioka.util.CSVUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.orangesignal.csv.CsvConfig;
import com.orangesignal.csv.CsvWriter;
import com.orangesignal.csv.QuotePolicy;

/**
 * Records of string cells under their column names, which can be saved as CSV.
 */
public class CSVRecordDataHolder {

	protected Log fLogger = LogFactory.getLog(getClass());

	private final String[] fKey;

	protected final List<String[]> fRows = new ArrayList<String[]>();

	public CSVRecordDataHolder(String[] keys) {
		fKey = keys;
	}

	public String[] getKey() {
		return fKey;
	}

	public int getRowCount() {
		return fRows.size();
	}

	/**
	 * Cells past the column count are dropped, and missing ones are null.
	 */
	public void addRow(String[] row) {
		fRows.add(Arrays.copyOf(row, fKey.length));
	}

	/**
	 * @return every row, each led by its row number from 1
	 */
	public String[][] getStringData() {
		String[][] data = new String[fRows.size()][];
		for (int i = 0; i < data.length; i++) {
			data[i] = new String[fKey.length + 1];
			data[i][0] = String.valueOf(i + 1);
			System.arraycopy(fRows.get(i), 0, data[i], 1, fKey.length);
		}
		return data;
	}

	/**
	 * Writes the column names, then the rows. A failure is logged.
	 *
	 * @param format CSVUtil.QUOTE_DOUBLE_QUOTE_SEPARATE_TAB quotes every field and separates
	 *            them by tabs; any other value writes commas, quoting where needed
	 * @param bom whether a byte order mark starts the file
	 * @return whether the file was written
	 */
	public boolean saveCSV(File file, String encoding, int format, boolean bom) {
		CsvConfig config = new CsvConfig(',', '"', '"');
		if (format == CSVUtil.QUOTE_DOUBLE_QUOTE_SEPARATE_TAB) {
			config.setSeparator('\t');
			config.setQuotePolicy(QuotePolicy.ALL);
		}
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), encoding);
				CsvWriter writer = new CsvWriter(out, config)) {
			if (bom) {
				out.write('\uFEFF');
			}
			writer.writeValues(Arrays.asList(fKey));
			for (String[] row : fRows) {
				writer.writeValues(Arrays.asList(row));
			}
			return true;
		} catch (Exception e) {
			fLogger.error("saveCSV[" + file + "]", e);
			return false;
		}
	}
}
