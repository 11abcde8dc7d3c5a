/*
 * Opens an SWT window for trying out the SQL server thread against configured connections: it
 * starts the server with a local config directory, then lays out a connection/resource tree and a
 * table viewer next to a column of buttons. Work is queued on the server with
 * SQLServerThread.putRequest, and each request's listener builds a ResultSetDataHolder from the
 * outcome. That holder is handed back to the display thread with asyncExec and shown in the
 * viewer. Double-clicking a connection connects to it, and double-clicking a table opens a
 * selection dialog. When the shell is closed, the event loop ends and the server and the display
 * are disposed.
 */
import hiro.yoshioka.sdh.CDHTableViewer;
import hiro.yoshioka.sdh.CSVRecordDataHolder;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.RequestAdaptor;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.util.SelectTableDialog;
import hiro.yoshioka.sql.view.DBResourceCompositeMaker;
import hiro.yoshioka.sql.view.DBResourceTreeViewer;
import hiro.yoshioka.sql.view.IDBResourceTreeViewerListener;
import hiro.yoshioka.util.CSVUtil;
import hiro.yoshioka.util.ImageUtil;
import hiro.yoshioka.util.StringUtil;

import java.io.File;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MongoTest{

    Display display;
    /**
     * Static, but only assigned in doWork; it must be set before any listener below reads it.
     */
    static SQLServerThread server;
    DBResourceTreeViewer treeViewer;
    Text treeSearchText;
    CDHTableViewer v;
	
	
	
    public static void main(String[] args){
        MongoTest instance = new MongoTest();
        instance.doWork();
    }
    
    private void doWork(){
        server =SQLServerThread.getSQLServer();
        File configDir = new File("config");
        // mkdir returns true only when it actually creates the directory, so later runs print
        // false once "config" exists.
        System.out.println("dir="+configDir.mkdir());

        
        server.init(configDir);
        
        // The thread that creates the Display becomes the UI thread; widgets may only be touched
        // from here or through asyncExec.
        display = new Display();
        Shell shell = new Shell(display);

        Composite top=new Composite(shell,SWT.NONE);
        top.setLayout(new FillLayout(SWT.HORIZONTAL));
        // The shell grid has two columns: top, which fills the first column and holds the tree and
        // viewer side by side, and btnPanel in the second.
        shell.setLayout(new GridLayout(2,false));
        top.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // ●UI表示(Connection設定)
        DBResourceCompositeMaker maker = DBResourceCompositeMaker.getInstance(false);
        maker.createControl(top);
        treeViewer = maker.getTreeViewer();
        treeSearchText = maker.getSearchText();
        // ●SELECT操作・・・TableViewer表示
        v = new CDHTableViewer(top);

        // ●接続（クリック）・・・接続確認
        treeViewer.addDBResourceTreeViewerListener(new IDBResourceTreeViewerListener(){
        	
        	@Override
        	public void fireSelectionChanged(ConnectionProperties connectionProperties, Object selection) {
        	}
        	
        	@Override
        	public void fireDoubleClick(ConnectionProperties connectionProperties, Object selection){
        		// A connection node starts a connect request, a table node opens the selection
        		// dialog, and any other selection is ignored.
        		if(selection instanceof ConnectionProperties){
        			connect(connectionProperties);
        		}
        		
        		else if(selection instanceof IDBTable){
        				IDBTable t = (IDBTable) selection;
        				
        				
        		    	SelectTableDialog dialog = new SelectTableDialog(connectionProperties, display.getActiveShell(),t,null);
        		    	int result = dialog.open();

        		    	// Only an OK result is reported; cancelling the dialog does nothing
        		    	// further.
        		    	if(result == Window.OK){
        					System.out.println("return o.k.");
        		    	}


        		}
        	}
        });

        Composite btnPanel = new Composite(shell,SWT.BOTTOM);
        btnPanel.setLayout(new FillLayout(SWT.VERTICAL));        
        Button connectBtn=new Button(btnPanel,SWT.BORDER);
        connectBtn.setText("1. connect");
		// The tree's input is the server's connection set, read after server.init.
		treeViewer.setInput(server.getConnectionSet());
        //　２．●コレクション表示
        Button showCollectionsBtn=new Button(btnPanel,SWT.BORDER);
        showCollectionsBtn.setText("2. show colletions");
        showCollectionsBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// The request targets whichever connection the tree last had selected.
				ResourceCaptionRequest request = new ResourceCaptionRequest(treeViewer.getLatestSelectedConnectionProperties());
				
				// The tree viewer is registered as a listener too, so it gets the same
				// notifications as the adaptor below.
				request.addListener(treeViewer);
				request.addListener(new RequestAdaptor(){
					
					@Override
					public void begtinTask(String taskName, int row) {
						System.out.println("begin["+taskName+"] row="+row);
					}
					
					@Override
					public void called_done(Request request,SQLOperationType operation, ConnectionProperties properteis, final Object result_val){
						System.out.println("done");
						// The root is read from the transaction of this request's connection, not
						// from the request result.
						DBRoot root = SQLServerThread.getSQLServer().getTransactionSQL(properteis).getRoot();
						
						System.out.println("root="+root);
				    	
						final ResultSetDataHolder rdh = new ResultSetDataHolder(new String[]{"DB","Collection"});
				    	
				    	// Each table becomes one row when the schema has tables; otherwise the
				    	// schema becomes a single row with an empty collection.
				    	for(IDBSchema schema : root.getSchemas()){
				    		// For example, schema A with tables t1 and t2 plus an empty schema B
				    		// gives the rows (A,t1), (A,t2) and (B,"").
				    		if(schema.getTables().length > 0){
					    		for(IDBTable table:  schema.getTables()){
					    			rdh.addRow(new String[]{schema.getName(),table.getName()});
					    		}
				    		}
				    		else{
				    			rdh.addRow(new String[]{schema.getName(),""});
				    		}
				    	}

						// The callback may run off the UI thread, so the viewer update is posted
						// to the display; rdh is final so the runnable can capture it.
						display.asyncExec(new Runnable(){
							@Override
							public void run() {
						        v.setInputAdjustArea(rdh);									
							}
						});
				    	
					}
				});

				// Queuing returns at once; results arrive only through the listeners added above.
				SQLServerThread.putRequest(request);
			}
        });
        
        //　３．●SaveAs＋オプション指定
        Button saveBtn=new Button(btnPanel,SWT.BORDER);
        saveBtn.setText("save");
        saveBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				CSVRecordDataHolder rdh = v.getCDH();
				// Writes the viewer's current data to hoge.csv in the working directory, as UTF-8,
				// using the CSVUtil quoting and separator mode named by the constant.
				rdh.saveCSV(new File("hoge.csv"), "Utf-8", CSVUtil.QUOTE_DOUBLE_QUOTE_SEPARATE_TAB, false);
			}
        });
   
        // テーブルサイズを合わせる
        Button adjustDatum=new Button(btnPanel,SWT.BORDER);
        adjustDatum.setText("adjustDatum");
        adjustDatum.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				CSVRecordDataHolder rdh = v.getCDH();
				// Reloads the viewer's own current holder; this button and adjustArea differ only
				// in which set-input method they call.
				v.setInputAdjustDatum(rdh);
			}
        });
        Button adjustArea = new Button(btnPanel,SWT.BORDER);
        adjustArea.setText("adjustArea");
        adjustArea.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				CSVRecordDataHolder rdh = v.getCDH();
				v.setInputAdjustArea(rdh);
			}
        });

        adjustDatum. setImage(ImageUtil.getImage("action/82error.gif"));
        adjustArea.setImage(ImageUtil.getImage("action/43go.gif"));
        
        shell.setSize(800,480);
        shell.open();

        // Standard SWT loop: dispatch pending events and sleep when there are none, until the
        // shell is closed.
        while(!shell.isDisposed()) {
          if ( !display.readAndDispatch() )
            display.sleep();
        }
 
        // The server is disposed after the loop ends, before the display itself.
        server.dispose();
        display.dispose();
    }
    
    
    
    
    /**
     * Queues a CONNECT request for the given connection and shows its outcome as one row with a
     * result column and an exception column.
     */
    private void connect(ConnectionProperties connectionProperties) {
		Request request = new Request(SQLOperationType.CONNECT,connectionProperties);
		request.addListener(treeViewer);
		request.addListener(new RequestAdaptor(){
			@Override
			public void called_done(Request request,SQLOperationType operation, ConnectionProperties properteis, final Object result_val){
				ResultSetDataHolder rdh = new ResultSetDataHolder(new String[]{"result","exceptins"});
				// With no exception, the second column is empty; otherwise it holds the full stack
				// trace text.
				if(request.getException() == null) {
					rdh.addRow(new String[]{String.valueOf(request.result),""});
				}
				else {
					rdh.addRow(new String[]{String.valueOf(request.result),StringUtil.getStackTraceString(request.getException())});
				}

				// Handed to the display thread for the same reason as the collection listing.
				display.asyncExec(new Runnable(){
					@Override
					public void run() {
				        v.setInputAdjustArea(rdh);									
					}
				});
		    	
			}
		});

		SQLServerThread.putRequest(request);
}
}
