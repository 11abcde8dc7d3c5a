/*
 * Builds a desktop database client window with a connection and resource tree beside a SQL editor,
 * above a result table and a row of action buttons. Connect, disconnect, query and resource
 * capture are wrapped in Request objects and queued with SQLServerThread.putRequest. Their
 * outcomes come back through RequestAdaptor.called_done, which posts widget updates to the UI
 * thread with display.asyncExec. The tree viewer is added as a listener on those requests so it
 * sees the same outcome. Column refresh instead runs synchronously on the caller's thread. The
 * static server is assigned in createContents and disposed in close, so close needs the contents
 * to have been built first.
 */
package hiro.yoshioka.application.chihuahua;

import hiro.yoshioka.ast.sql.util.BindInfo;
import hiro.yoshioka.ast.sql.util.IProposalableParserUtil;
import hiro.yoshioka.ast.sql.util.ProposalParserFactory;
import hiro.yoshioka.ast.sql.util.WolfMongoProposalParserUtil;
import hiro.yoshioka.sdh.CDHTableViewer;
import hiro.yoshioka.sdh.CSVRecordDataHolder;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sql.ITransactionSQL;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.RequestAdaptor;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.resource.notes.NotesDBTable;
import hiro.yoshioka.sql.util.SelectTableDialog;
import hiro.yoshioka.sql.view.DBResourceCompositeMaker;
import hiro.yoshioka.sql.view.DBResourceTreeViewer;
import hiro.yoshioka.sql.view.IDBResourceTreeViewerListener;
import hiro.yoshioka.util.CSVUtil;
import hiro.yoshioka.util.FileUtil;
import hiro.yoshioka.util.ImageUtil;

import java.io.File;

import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChihuahuaDBClient extends ApplicationWindow

{

	/**
	 * Returned by createStatusLineManager, so the text passed to setStatus lands in this manager.
	 */
	StatusLineManager slm = new StatusLineManager();

	Display display;

	/**
	 * Shared by all instances: createContents assigns and initialises it, and close disposes it.
	 */
	static SQLServerThread server;

	public DBResourceTreeViewer treeViewer;

	Text treeSearchText;

	Text sqlText;

	/**
	 * Shows every outcome in this window: query rows, connect and close results, exception traces
	 * and captured resources.
	 */
	public CDHTableViewer v;

	ProgressMonitorDialog progressDialog;

	Button btConnect;

	Button btDisConnect;

	Button btExecuteQuery;

	/**
	 * addStatusLine is called here so that a status line exists when the window later creates its
	 * contents.
	 */
	public ChihuahuaDBClient(Shell shell)

	{

		super(shell);

		addStatusLine();

	}

	@Override

	public boolean close()

	{

		// server is null until createContents has run.
		server.dispose();

		return super.close();

	}

	protected StatusLineManager createStatusLineManager()

	{

		return slm;

	}

	/**
	 * With setBlockOnOpen(true), open() runs the event loop until the window closes, so the
	 * display is disposed only afterwards.
	 */
	public static void main(String[] args)

	{

		Shell shell = new Shell();

		ChihuahuaDBClient app = new ChihuahuaDBClient(shell);

		app.setBlockOnOpen(true);

		app.open();

		Display.getCurrent().dispose();

	}

	/**
	 * Called from the tree listener and posted through asyncExec. For a connection node it enables
	 * exactly one of Connect and DisConnect from isConnected: a connected node gives Connect off
	 * and DisConnect on. Any other selection, such as a table, schema or null, disables both.
	 */
	public void resetButtonStatus(final ConnectionProperties connectionProperties, final Object selection)

	{

		display.asyncExec(new Runnable()

		{

			public void run()

			{

				if (selection instanceof ConnectionProperties)

				{

					btConnect.setEnabled(!connectionProperties.isConnected());

					btDisConnect.setEnabled(connectionProperties.isConnected());

				}

				else

				{

					btConnect.setEnabled(false);

					btDisConnect.setEnabled(false);

				}

			}

		});

	}

	/**
	 * Builds num columns of unequal width with zero margins, except a 1-pixel horizontal spacing
	 * and margin width, so nested panels sit flush.
	 */
	private GridLayout createGridLayout(int num)

	{

		GridLayout layout = new GridLayout(num, false);

		layout.horizontalSpacing = 1;

		layout.verticalSpacing = 0;

		layout.marginBottom = 0;

		layout.marginHeight = 0;

		layout.marginLeft = 0;

		layout.marginRight = 0;

		layout.marginTop = 0;

		layout.marginWidth = 1;

		return layout;

	}

	protected Control createContents(Composite parent)

	{

		// The server must be initialised from the relative config directory before the tree input
		// is read from server.getConnectionSet below.
		server = SQLServerThread.getSQLServer();

		File configDir = new File("config");

		server.init(configDir);

		display = parent.getDisplay();

		getShell().setText("Chihuahua DB Client");

		// Layout: a vertical sash holds a horizontal sash on top (tree, SQL text) and the bottom
		// composite (result table plus buttons).
		SashForm sashMain = new SashForm(parent, SWT.BORDER | SWT.VERTICAL);

		SashForm sashTop = new SashForm(sashMain, SWT.BORDER | SWT.HORIZONTAL);

		final Composite treeComposite = new Composite(sashTop, SWT.NONE);

		treeComposite.setLayout(createGridLayout(1));

		final DBResourceCompositeMaker maker = DBResourceCompositeMaker.getInstance(false);

		maker.createControl(treeComposite);

		maker.getMainComposite().setLayoutData(new GridData(GridData.FILL_BOTH));

		sqlText = new Text(sashTop, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);

		sqlText.addKeyListener(new KeyAdapter()

		{

			public void keyPressed(KeyEvent e)

			{

				// The mask must equal exactly Ctrl or Command, so combinations such as
				// Ctrl+Shift+A don't select all.
				if ((e.stateMask == SWT.COMMAND || e.stateMask == SWT.CTRL) && (e.keyCode == 'a' || e.keyCode == 'A'))

				{

					sqlText.selectAll();

				}

			}

		});

		treeViewer = maker.getTreeViewer();

		treeViewer.setInput(server.getConnectionSet());

		treeSearchText = maker.getSearchText();

		Composite bottomComposite = new Composite(sashMain, SWT.NONE);

		bottomComposite.setLayout(createGridLayout(1));

		v = new CDHTableViewer(bottomComposite);

		v.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		// Selection changes drive the button state. A double-click connects a disconnected
		// connection node or opens the table selection dialog for a table node.
		treeViewer.addDBResourceTreeViewerListener(new IDBResourceTreeViewerListener()

		{

			public void fireSelectionChanged(ConnectionProperties connectionProperties, Object selection)

			{

				resetButtonStatus(connectionProperties, selection);

			}

			public void fireDoubleClick(final ConnectionProperties prop, Object selection)

			{

				// A double-click on a connection that is already connected does nothing.
				if (selection instanceof ConnectionProperties)

				{

					if (!prop.isConnected())

					{

						connect(prop);

					}

				}

				else if (selection instanceof IDBTable)

				{

					// A table under a disconnected connection only shows an error, and no dialog
					// opens.
					if (!prop.isConnected())

					{

						MessageDialog.openError(getShell(), "Connection Error", "Now disconnected...");

						return;

					}

					IDBTable tbl = (IDBTable) selection;

					if (tbl.isTable() || tbl.isView())

					{

						// Tables and views whose columns are not loaded yet (length 0) are
						// refreshed synchronously so the dialog has columns. The returned table
						// replaces tbl because the lookup after the refresh may give a different
						// object.
						if (tbl.getColumns().length == 0)

						{

							tbl = refreshTableColumns(tbl);

						}

					}

					// The adaptor runs when the dialog's query completes. The rows go to the
					// result table and the tree's recently used resources are refreshed.
					final SelectTableDialog dialog = new SelectTableDialog(prop, display.getActiveShell(), tbl, new RequestAdaptor()

					{

						public void called_done(final Request request, SQLOperationType operation, ConnectionProperties properteis, Object o)

						{

							System.out.println("done called !!!!!!!!!!  " + request.hasException());

							ResultSetDataHolder rd = (ResultSetDataHolder) o;

							// Only non-empty results are checked. For a NotesDBTable the rows from
							// index 0 are rendered as HTML and written to a fixed file path in
							// UTF-8.
							if (rd.getRowCount() > 0)

							{

								IDBTable tbl = ((TransactionRequest) request).getIDBTable();

								if (tbl instanceof NotesDBTable)

								{

									NotesDBTable nod = (NotesDBTable) tbl;

									String html = nod.toHtmlString(rd, 0);

									FileUtil.writeFile(new File("C:/hogehoge.html"), html, "UTF-8");

								}

							}

							// The same result object is handed to the table on the UI thread.
							display.asyncExec(new Runnable()

							{

								public void run()

								{

									System.out.println("async done called !!!!!!!!!!");

									v.setInputAdjustDatum((CSVRecordDataHolder) o);

								}

							});

							// This refresh is called directly on the callback's thread, outside
							// the asyncExec block.
							treeViewer.refreshResourceLazy(properteis.getDBRoot().getRecentryUsedResource());

						}

					});

					// Blocking open makes dialogResult available only after the dialog closes.
					dialog.setBlockOnOpen(true);

					int dialogResult = dialog.open();

					// The generated statement is copied into the editor only when the dialog is
					// confirmed.
					if (dialogResult == Window.OK)

					{

						sqlText.setText(dialog.getSqlStatementString());

					}

				}

			}

		});

		// Connect and DisConnect sit below the tree and start disabled until resetButtonStatus
		// sees a connection node selected.
		Composite tree_btnPanel = new Composite(treeComposite, SWT.BOTTOM);

		tree_btnPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		FillLayout fl = new FillLayout(SWT.HORIZONTAL);

		fl.marginHeight = 0;

		fl.spacing = 0;

		tree_btnPanel.setLayout(fl);

		btConnect = new Button(tree_btnPanel, SWT.BORDER);

		btConnect.setText("Connect");

		btConnect.setEnabled(false);

		btConnect.addSelectionListener(new SelectionAdapter()

		{

			public void widgetSelected(SelectionEvent e)

			{

				// Acts on the connection the tree last reported as selected.
				ConnectionProperties prop = treeViewer.getLatestSelectedConnectionProperties();

				connect(prop);

			}

		});

		btDisConnect = new Button(tree_btnPanel, SWT.BORDER);

		btDisConnect.setText("DisConnect");

		btDisConnect.setEnabled(false);

		btDisConnect.addSelectionListener(new SelectionAdapter()

		{

			public void widgetSelected(SelectionEvent e)

			{

				ConnectionProperties prop = treeViewer.getLatestSelectedConnectionProperties();

				disConnect(prop);

			}

		});

		// *************************

		// Table Btn

		// *************************

		Composite btnPanel = new Composite(bottomComposite, SWT.BOTTOM);

		btnPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		btnPanel.setLayout(new FillLayout(SWT.HORIZONTAL));

		Button refreshColumnsBtn = new Button(btnPanel, SWT.BORDER);

		refreshColumnsBtn.setText("2. show colletions");

		// Only a table selection triggers a column refresh. Any other selection is ignored.
		refreshColumnsBtn.addSelectionListener(new SelectionAdapter()

		{

			public void widgetSelected(SelectionEvent e)

			{

				Object o = treeViewer.getFirstSelection();

				if (o instanceof IDBTable)

				{

					IDBTable tbl = (IDBTable) o;

					refreshTableColumns(tbl);

				}

			}

		});

		btExecuteQuery = new Button(btnPanel, SWT.BORDER);

		btExecuteQuery.setText("Execute Query");

		btExecuteQuery.addSelectionListener(new SelectionAdapter()

		{

			public void widgetSelected(SelectionEvent e)

			{

				// Runs the SQL text against the last selected connection.
				ConnectionProperties prop = treeViewer.getLatestSelectedConnectionProperties();

				executeQuery(prop);

			}

		});

		Button saveBtn = new Button(btnPanel, SWT.BORDER);

		saveBtn.setText("save");

		saveBtn.addSelectionListener(new SelectionAdapter()

		{

			public void widgetSelected(SelectionEvent e)

			{

				// Writes the table's current data to hoge.csv in the working directory, using
				// UTF-8 and the CSVUtil.QUOTE_DOUBLE_QUOTE_SEPARATE_TAB format.
				CSVRecordDataHolder rdh = v.getCDH();

				rdh.saveCSV(new File("hoge.csv"), "Utf-8", CSVUtil.QUOTE_DOUBLE_QUOTE_SEPARATE_TAB, false);

			}

		});

		Button adjustDatum = new Button(btnPanel, SWT.BORDER);

		adjustDatum.setText("adjustDatum");

		adjustDatum.addSelectionListener(new SelectionAdapter()

		{

			public void widgetSelected(SelectionEvent e)

			{

				// Re-displays the table's current data through setInputAdjustDatum.
				CSVRecordDataHolder rdh = v.getCDH();

				v.setInputAdjustDatum(rdh);

			}

		});

		Button adjustArea = new Button(btnPanel, SWT.BORDER);

		adjustArea.setText("adjustArea");

		adjustArea.addSelectionListener(new SelectionAdapter()

		{

			public void widgetSelected(SelectionEvent e)

			{

				// Re-displays the table's current data through setInputAdjustArea.
				CSVRecordDataHolder rdh = v.getCDH();

				v.setInputAdjustArea(rdh);

			}

		});

		adjustDatum.setImage(ImageUtil.getImage("action/82error.gif"));

		adjustArea.setImage(ImageUtil.getImage("action/43go.gif"));

		// Sets the initial size of the contents to 800 by 480 pixels.
		parent.setSize(800, 480);

		return parent;

	}

	/**
	 * Runs a RESOURCE_CAPTION operation for this one table directly on the calling thread. It then
	 * saves the connection properties and looks the table up again by parent name and table name
	 * in the refreshed root. On an exception the stack trace is printed and tbl is returned as it
	 * stands: the argument if the failure came before the lookup.
	 */
	private IDBTable refreshTableColumns(IDBTable tbl)

	{

		// Uses the last selected connection, not one derived from tbl.
		ConnectionProperties prop = treeViewer.getLatestSelectedConnectionProperties();

		ResourceCaptionRequest req = new ResourceCaptionRequest(prop);

		req.grabOnlyTableResource = true;

		req.selectionResource = tbl;

		try

		{

			ITransactionSQL sql = SQLServerThread.getSQLServer().getTransactionSQL(prop);

			sql.doOperation(SQLOperationType.RESOURCE_CAPTION, req);

			SQLServerThread.getSQLServer().saveConnectionProperties();

			tbl = sql.getRoot().getTable(tbl.getParent().getName(), tbl.getName());

			treeViewer.refreshResourceLazy(tbl);

		}

		catch (Exception ee)

		{

			ee.printStackTrace();

		}

		return tbl;

	}

	/**
	 * The factory is chosen by the connection's driver name, and the parser is built over the
	 * statement and the connection's DBRoot.
	 */
	private IProposalableParserUtil getParserUtil(ConnectionProperties connectionProperties, String sql_statement)

	{

		ProposalParserFactory factory = ProposalParserFactory.createFactory(connectionProperties.getDriverName());

		return factory.createParserUtil(sql_statement, connectionProperties.getDBRoot());

	}

	/**
	 * Parses the editor text and queues a query request. If doQuery reports false, only a warning
	 * is shown and nothing is queued. The result table and status line are updated when the
	 * request completes.
	 */
	private void executeQuery(ConnectionProperties connectionProperties)

	{

		IProposalableParserUtil util = getParserUtil(connectionProperties, sqlText.getText());

		util.parse();

		if (!util.doQuery())

		{

			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), null, "Chihuahua can't accept Transactional Request..., only DML.");

			return;

		}

		TransactionRequest tran_request = null;

		BindInfo[] binds = util.binds();

		// Without binds, Mongo connections build their request through the Mongo parser util and
		// name it after the first table. Other types get a prepared query of the statement.
		if (binds.length <= 0)

		{

			switch (connectionProperties.getDatabaseType())

			{

			case MONGO:

				// The cast depends on the factory returning a WolfMongoProposalParserUtil for a
				// Mongo connection's driver name.
				WolfMongoProposalParserUtil mUtil = (WolfMongoProposalParserUtil) util;

				tran_request = mUtil.createTransactionRequest(connectionProperties);

				tran_request.setPartName(util.getFirstTable().getName());

				break;

			default:

				tran_request = new TransactionRequest(SQLOperationType.PREPARED_EXECUTE_QUERY, connectionProperties, util.getSQLStatement());

			}

		}

		else

		{

			// Each bind is given the value it holds, which is empty when none was set.
			tran_request = new TransactionRequest(SQLOperationType.PREPARED_EXECUTE_QUERY, connectionProperties, util.getSQLStatement(), binds, null);

		}

		// The tree viewer is notified of the same completion as the adaptor below.
		tran_request.addListener(treeViewer);

		tran_request.addListener(new RequestAdaptor()

		{

			public void called_done(final Request request, SQLOperationType operation, ConnectionProperties properteis, final Object o)

			{

				System.out.println("done caleed executeQuery");

				display.asyncExec(new Runnable()

				{

					public void run()

					{

						ResultSetDataHolder rdh = null;

						// On failure a one-column table lists the message, each stack frame, and
						// then the message and frames of the cause's own cause indented by four
						// spaces. The direct cause is not listed. Example: for A caused by B
						// caused by C, the rows are A's message, A's frames, then C's message and
						// frames.
						if (request.hasException())

						{

							rdh = new ResultSetDataHolder(new String[] { "exceptins" });

							Throwable ex = request.getException();

							rdh.addRow(new String[] { ex.getMessage() });

							for (StackTraceElement line : ex.getStackTrace())

							{

								rdh.addRow(new String[] { line.toString() });

							}

							Throwable cause = ex.getCause();

							if (cause != null)

							{

								Throwable rootCause = cause.getCause();

								if (rootCause != null)

								{

									rdh.addRow(new String[] { "    " + rootCause.getMessage() });

									for (StackTraceElement line : rootCause.getStackTrace())

									{

										rdh.addRow(new String[] { "    " + line.toString() });

									}

								}

							}

						}

						else

						{

							rdh = (ResultSetDataHolder) o;

						}

						v.setInputAdjustDatum(rdh);

						setStatus("done...");

					}

				});

			}

		});

		// Queues the request and returns at once, so the results arrive only through the
		// listeners.
		SQLServerThread.putRequest(tran_request);

	}

	/**
	 * Queues a CONNECT request. The callback builds a two-column result table (result, exceptins)
	 * off the UI thread, then shows it and updates the buttons on the UI thread.
	 */
	private void connect(final ConnectionProperties connectionProperties)

	{

		Request request = new Request(SQLOperationType.CONNECT, connectionProperties);

		request.addListener(treeViewer);

		request.addListener(new RequestAdaptor()

		{

			public void called_done(final Request request, SQLOperationType operation, final ConnectionProperties properteis, Object o)

			{

				final ResultSetDataHolder rdh = new ResultSetDataHolder(new String[] { "result", "exceptins" });

				Throwable ex = request.getException();

				if (ex != null)

				{

					// The first row pairs request.result with the message, and frame rows leave
					// the result column empty. With no exception a single row holds the result and
					// an empty string.
					rdh.addRow(new String[] { String.valueOf(request.result), ex.getMessage() });

					for (StackTraceElement line : ex.getStackTrace())

					{

						rdh.addRow(new String[] { "", line.toString() });

					}

					Throwable cause = ex.getCause();

					if (cause != null)

					{

						Throwable rootCause = cause.getCause();

						if (rootCause != null)

						{

							rdh.addRow(new String[] { "", "    " + rootCause.getMessage() });

							for (StackTraceElement line : rootCause.getStackTrace())

							{

								rdh.addRow(new String[] { "", "    " + line.toString() });

							}

						}

					}

				}

				else

				{

					rdh.addRow(new String[] { String.valueOf(request.result), "" });

				}

				display.asyncExec(new Runnable()

				{

					public void run()

					{

						v.setInputAdjustDatum(rdh);

						// A resource capture starts only when the connection succeeded and its
						// properties ask for capture after connecting.
						if (properteis.isConnected() && properteis.isCaptureResourceAfterTheConnectProcess())

						{

							captureResource(properteis);

						}

						// The buttons are reset from the final connection state, so a failed
						// connect leaves Connect enabled.
						btConnect.setEnabled(!properteis.isConnected());

						btDisConnect.setEnabled(properteis.isConnected());

						setStatus(properteis.isConnected() ? "Connected..." : "DisConnected...");

					}

				});

			}

		});

		SQLServerThread.putRequest(request);

	}

	/**
	 * Queues a CLOSE request and builds the same result table layout as connect. The callback also
	 * refreshes the whole tree. The status always reads DisConnected..., whatever the outcome,
	 * while the buttons follow isConnected.
	 */
	private void disConnect(final ConnectionProperties connectionProperties)

	{

		Request request = new Request(SQLOperationType.CLOSE, connectionProperties);

		request.addListener(treeViewer);

		request.addListener(new RequestAdaptor()

		{

			public void called_done(final Request request, SQLOperationType operation, final ConnectionProperties properteis, Object o)

			{

				final ResultSetDataHolder rdh = new ResultSetDataHolder(new String[] { "result", "exceptins" });

				Throwable ex = request.getException();

				if (ex != null)

				{

					rdh.addRow(new String[] { String.valueOf(request.result), ex.getMessage() });

					for (StackTraceElement line : ex.getStackTrace())

					{

						rdh.addRow(new String[] { "", line.toString() });

					}

					Throwable cause = ex.getCause();

					if (cause != null)

					{

						Throwable rootCause = cause.getCause();

						if (rootCause != null)

						{

							rdh.addRow(new String[] { "", "    " + rootCause.getMessage() });

							for (StackTraceElement line : rootCause.getStackTrace())

							{

								rdh.addRow(new String[] { "", "    " + line.toString() });

							}

						}

					}

				}

				else

				{

					rdh.addRow(new String[] { String.valueOf(request.result), "" });

				}

				display.asyncExec(new Runnable()

				{

					public void run()

					{

						v.setInputAdjustDatum(rdh);

						treeViewer.refresh();

						btConnect.setEnabled(!properteis.isConnected());

						btDisConnect.setEnabled(properteis.isConnected());

						setStatus("DisConnected...");

					}

				});

			}

		});

		SQLServerThread.putRequest(request);

	}

	/**
	 * Queues a full capture: grabOnlyTableResource is false, unlike the table-only refresh. It is
	 * reached from the connect callback's asyncExec block, so this first setStatus runs on the UI
	 * thread.
	 */
	private void captureResource(final ConnectionProperties connectionProperties)

	{

		final ResourceCaptionRequest request = new ResourceCaptionRequest(connectionProperties);

		setStatus("CaptureResoruce...");

		request.grabOnlyTableResource = false;

		request.addListener(treeViewer);

		request.addListener(new RequestAdaptor()

		{

			public void begtinTask(String taskName, int row)

			{

				// The start of a task is only printed to standard output.
				System.out.println("begin[" + taskName + "] row=" + row);

			}

			public void subTask(final String subTaskName)

			{

				// Each subtask name is shown in the status line through the UI thread.
				display.asyncExec(new Runnable()

				{

					public void run()

					{

						setStatus("CaptureResoruce... [" + subTaskName + "]");

					}

				});

			}

			public void called_done(final Request request, SQLOperationType operation, final ConnectionProperties properteis, Object o)

			{

				System.out.println("done");

				// The root is taken from the connection of this request, whichever is selected now.
				ITransactionSQL sql = SQLServerThread.getSQLServer().getTransactionSQL(properteis);

				DBRoot root = sql.getRoot();

				System.out.println("root=" + root);

				final ResultSetDataHolder rdh = new ResultSetDataHolder(new String[] { "DB", "Collection" });

				// Example: schema a with tables t1 and t2, plus an empty schema b, gives the rows
				// (a, t1), (a, t2) and (b, empty).
				for (IDBSchema schema : root.getSchemas())

				{

					// When the schema has tables, each gets one row. Otherwise the schema gets a
					// single row with an empty collection column.
					if (schema.getTables().length > 0)

					{

						for (IDBTable table : schema.getTables())

						{

							rdh.addRow(new String[] { schema.getName(), table.getName() });

						}

					}

					else

					{

						rdh.addRow(new String[] { schema.getName(), "" });

					}

				}

				display.asyncExec(new Runnable()

				{

					public void run()

					{

						setStatus("CaptureResoruce... [DONE]");

						// The status line and table change together on the UI thread once the rows
						// are built.
						v.setInputAdjustDatum(rdh);

					}

				});

			}

		});

		SQLServerThread.putRequest(request);

	}

}
