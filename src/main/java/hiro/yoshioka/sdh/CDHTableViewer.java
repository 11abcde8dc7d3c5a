package hiro.yoshioka.sdh;

import hiro.yoshioka.util.StringUtil;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Shows a CSVRecordDataHolder: a column a key, a row a record.
 */
public class CDHTableViewer extends TableViewer {

	private CSVRecordDataHolder fCDH = new CSVRecordDataHolder(new String[0]);

	public CDHTableViewer(Composite parent) {
		super(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		getTable().setHeaderVisible(true);
		getTable().setLinesVisible(true);
		setContentProvider(ArrayContentProvider.getInstance());
		setLabelProvider(new CellLabelProvider());
	}

	/**
	 * @return the holder shown, an empty one before any
	 */
	public CSVRecordDataHolder getCDH() {
		return fCDH;
	}

	/**
	 * Shows the holder with each column as wide as its data.
	 */
	public void setInputAdjustDatum(CSVRecordDataHolder cdh) {
		show(cdh);
		for (TableColumn column : getTable().getColumns()) {
			column.pack();
		}
	}

	/**
	 * Shows the holder with the columns sharing the table's width.
	 */
	public void setInputAdjustArea(CSVRecordDataHolder cdh) {
		show(cdh);
		TableColumn[] columns = getTable().getColumns();
		int width = getTable().getClientArea().width;
		for (TableColumn column : columns) {
			if (width > 0) {
				column.setWidth(width / columns.length);
			} else {
				column.pack();
			}
		}
	}

	private void show(CSVRecordDataHolder cdh) {
		fCDH = cdh == null ? new CSVRecordDataHolder(new String[0]) : cdh;
		getTable().setRedraw(false);
		try {
			for (TableColumn column : getTable().getColumns()) {
				column.dispose();
			}
			for (String key : fCDH.getKey()) {
				new TableColumn(getTable(), SWT.LEFT).setText(key);
			}
			setInput(fCDH.getStringData());
		} finally {
			getTable().setRedraw(true);
		}
	}

	/**
	 * A cell of a row of getStringData(), which leads with the row number.
	 */
	private static class CellLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			return StringUtil.nvl(((String[]) element)[columnIndex + 1]);
		}
	}
}
