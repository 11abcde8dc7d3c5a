/*
 * Shows a check list of a table's columns, all checked at first, with a read-only preview of the
 * SELECT that is rebuilt on each check change. On OK the statement is built once more and stored.
 * When a listener was given, a request is also queued on SQLServerThread: SELECT_ALL when every
 * column is checked, a request made by the driver's parser for MONGO connections, and otherwise a
 * prepared query of the built text. The stored statement stays readable through
 * getSqlStatementString after the dialog has closed.
 */
package hiro.yoshioka.sql.util;

import hiro.yoshioka.ast.sql.DatabaseType;
import hiro.yoshioka.ast.sql.util.ParserFactory;
import hiro.yoshioka.sql.IRequestListener;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBTable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Chooses the columns of a table to select. On OK it keeps the SELECT and, with a listener,
 * submits it.
 */
public class SelectTableDialog extends Dialog {

	private final ConnectionProperties fProperties;

	private final IDBTable fTable;

	/**
	 * May be null; then OK only keeps the statement and queues nothing.
	 */
	private final IRequestListener fListener;

	private Table fColumns;

	private Text fPreview;

	/**
	 * Null until OK is pressed, so a cancelled dialog leaves it null.
	 */
	private String fSqlStatement;

	public SelectTableDialog(ConnectionProperties properties, Shell parent, IDBTable table,
			IRequestListener listener) {
		super(parent);
		fProperties = properties;
		fTable = table;
		fListener = listener;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(getTableName());
	}

	/**
	 * @return [schema.]table, the schema only when it has a name
	 */
	private String getTableName() {
		// A table with no parent, or with a parent of empty name, gives the bare name; schema
		// PUBLIC and table M_CODE give PUBLIC.M_CODE.
		String schema = fTable.getParent() == null ? "" : fTable.getParent().getName();
		return schema.length() > 0 ? schema + "." + fTable.getName() : fTable.getName();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText(getTableName());
		fColumns = new Table(area, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		fColumns.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (IDBColumn column : fTable.getColumns()) {
			TableItem item = new TableItem(fColumns, SWT.NONE);
			// The item shows the column's toString but carries its bare name as data, and only
			// that name goes into the SELECT.
			item.setText(column.toString());
			item.setData(column.getName());
			item.setChecked(true);
		}
		fPreview = new Text(area, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP);
		fPreview.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Clicking a check box in an SWT.CHECK table fires SWT.Selection, so the preview follows
		// every check change.
		fColumns.addListener(SWT.Selection, e -> fPreview.setText(buildStatement()));
		// The initial checks fire no event, so the first preview is set here by hand.
		fPreview.setText(buildStatement());
		return area;
	}

	private boolean isAllChecked() {
		for (TableItem item : fColumns.getItems()) {
			if (!item.getChecked()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return SELECT * when every column is chosen, else SELECT of the chosen columns
	 */
	private String buildStatement() {
		List<String> names = new ArrayList<String>();
		for (TableItem item : fColumns.getItems()) {
			if (item.getChecked()) {
				names.add((String) item.getData());
			}
		}
		// None checked also gives "*": unchecking all four T_ORDER columns still yields SELECT *
		// FROM PUBLIC.T_ORDER, while checking ORDER_ID and AMOUNT yields SELECT ORDER_ID, AMOUNT
		// FROM PUBLIC.T_ORDER.
		String columns = isAllChecked() || names.isEmpty() ? "*" : String.join(", ", names);
		return "SELECT " + columns + " FROM " + getTableName();
	}

	@Override
	protected void okPressed() {
		// Built before super.okPressed, because the statement is read from the table items, which
		// go away when the dialog closes.
		fSqlStatement = buildStatement();
		if (fListener != null) {
			TransactionRequest request;
			// With no column checked this is false, so the request runs the SELECT * text instead
			// of SELECT_ALL.
			if (isAllChecked()) {
				request = new TransactionRequest(SQLOperationType.SELECT_ALL, fProperties, fTable);
			} else if (fProperties.getDatabaseType() == DatabaseType.MONGO) {
				request = ParserFactory.createFactory(fProperties.getDriverName()).createParserUtil(
						fSqlStatement).createTransactionRequest(fProperties);
			} else {
				request = new TransactionRequest(SQLOperationType.PREPARED_EXECUTE_QUERY,
						fProperties, fSqlStatement, null, fTable);
			}
			// Every branch gets the same row limit and listener before the request is queued.
			request.setMaxRownum(fProperties.getMaxRowNum());
			request.addListener(fListener);
			SQLServerThread.putRequest(request);
		}
		super.okPressed();
	}

	/**
	 * @return the SELECT chosen, kept after the dialog closed
	 */
	public String getSqlStatementString() {
		return fSqlStatement;
	}
}
