/*
 * Keeps the process-wide queue of SQL requests and the map from connection properties to the
 * ITransactionSQL that serves them. init loads saved connection settings from the config directory
 * and starts a daemon thread running this object's loop, which the static putRequest feeds. The
 * loop joins each request's listeners. For a CONNECT it creates and stores an ITransactionSQL and
 * then runs the request inline; it starts any other request on that request's own thread.
 * Error-free TransactionRequests reach the SQL history via called_done, and dispose saves state,
 * sends the sentinel and closes connections.
 */
package hiro.yoshioka.sql.engine;

import hiro.yoshioka.sql.DataBaseFactory;
import hiro.yoshioka.sql.IConnectSQL;
import hiro.yoshioka.sql.IRequestListener;
import hiro.yoshioka.sql.ITransactionSQL;
import hiro.yoshioka.sql.SqlBasicListener;
import hiro.yoshioka.sql.SqlTransactionListener;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.ConnectionSettingBean;
import hiro.yoshioka.sql.params.IConnectionPropertiesChangeListener;
import hiro.yoshioka.sql.params.PropetiesChangeType;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.util.SQLHistroyManager;
import hiro.yoshioka.sql.util.SQLUtil;
import hiro.yoshioka.util.FileUtil;
import hiro.yoshioka.util.ref.ReferenceTracker;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLServerThread extends Thread implements IRequestListener {
    protected Log fLogger = LogFactory.getLog(getClass());

    /**
     * Eager singleton created when the class loads; the private constructor calls
     * SQLHistroyManager.getInstance first.
     */
    private static final SQLServerThread fSingle = new SQLServerThread(
            "SQLServer");
    /**
     * Created anew by each init and null before the first one, so putRequest needs init to have
     * run.
     */
    private RequestQueue requestQueue;
    /**
     * Set by dispose and cleared by init. While it is set, the loop drops the first request it
     * takes and stops.
     */
    private boolean fExit;
    private boolean fInitialized;
    private File configFileDir;
    private File connectionSetFile;
    private ConnectionSettingBean fConnectionSettingBean;
    /**
     * Daemon thread that init starts with this object as its Runnable. A non-null value makes the
     * next init dispose first.
     */
    Thread fThread;
    /**
     * Insertion-ordered, and lookups depend on ConnectionProperties equals and hashCode. A key may
     * map to null when DataBaseFactory returned null for a CONNECT.
     */
    private Map<ConnectionProperties, ITransactionSQL> sqlMap = new LinkedHashMap<ConnectionProperties, ITransactionSQL>();

    private List<IConnectionPropertiesChangeListener> fConPropeteisUpdateList;

    public static SQLServerThread getSQLServer() {
        return fSingle;
    }

    /**
     * Kept so that the remove methods can find these listeners; adding one reaches only the
     * ITransactionSQLs already in sqlMap.
     */
    private List<SqlBasicListener> fConnectionList = new ArrayList<SqlBasicListener>();
    private List<SqlTransactionListener> fTransactionList = new ArrayList<SqlTransactionListener>();

    /**
     * Sentinel whose type, not its operation, ends the run loop; the loop never executes it.
     */
    class NoMoreRequest extends Request {
        public NoMoreRequest(SQLOperationType operation) {
            super(operation);
        }
    }

    private SQLServerThread(String name) {
        super(name);
        SQLHistroyManager.getInstance();
    }

    /**
     * False when no ITransactionSQL is mapped for the properties; otherwise the connection decides
     * whether CLOSE can run.
     */
    public boolean isClosable(ConnectionProperties properties) {
        ITransactionSQL sql = getTransactionSQL(properties);
        if (sql == null) {
            fLogger.info("sql=null ! properties:" + properties);
            return false;
        }
        return sql.canDoOperation(SQLOperationType.CLOSE);
    }

    /**
     * Matches the DBRoot by identity, not equals, and returns the first match in insertion order,
     * or null if none matches.
     */
    public ITransactionSQL getTransactionSQL(DBRoot root) {
        Iterator<ConnectionProperties> i = sqlMap.keySet().iterator();
        while (i.hasNext()) {
            ConnectionProperties p = i.next();
            if (p.getDBRoot() == root) {
                return getTransactionSQL(p);
            }
        }
        return null;

    }

    /**
     * When info logging is on, logs the lookup key and every map key, then does a plain map
     * lookup.
     */
    public ITransactionSQL getTransactionSQL(ConnectionProperties properties) {
        if (fLogger.isInfoEnabled()) {
            fLogger.info("input key:" + properties.getCreated() + " DISP:"
                    + properties.getDisplayString());
            for (ConnectionProperties key : sqlMap.keySet()) {
                fLogger.info("now contain key:" + key.getCreated() + " DISP:"
                        + key.getDisplayString());
            }
        }
        return sqlMap.get(properties);
    }

    public void addConnectionPropertiesChangedListener(
            IConnectionPropertiesChangeListener listener) {
        if (this.fConPropeteisUpdateList == null) {
            this.fConPropeteisUpdateList = new ArrayList<IConnectionPropertiesChangeListener>();
        }
        this.fConPropeteisUpdateList.add(listener);
    }

    public void addConnectionListner(SqlBasicListener listener) {
        fConnectionList.add(listener);
        Iterator<ITransactionSQL> i = sqlMap.values().iterator();
        while (i.hasNext()) {
            ITransactionSQL sql = i.next();
            sql.addConnectionListner(listener);
        }
    }

    public void removeConnectionListener(SqlBasicListener listener) {
        fConnectionList.remove(listener);
        Iterator<ITransactionSQL> i = sqlMap.values().iterator();
        while (i.hasNext()) {
            ITransactionSQL sql = i.next();
            sql.removeConnetionListener(listener);
        }
    }

    public void addTracsactionListner(SqlTransactionListener listener) {
        fTransactionList.add(listener);
        Iterator<ITransactionSQL> i = sqlMap.values().iterator();
        while (i.hasNext()) {
            ITransactionSQL sql = i.next();
            sql.addTracsactionListner(listener);
        }
    }

    public void removeTracsactionListner(SqlTransactionListener listener) {
        fTransactionList.remove(listener);
        Iterator<ITransactionSQL> i = sqlMap.values().iterator();
        while (i.hasNext()) {
            ITransactionSQL sql = i.next();
            sql.removeTracsactionListner(listener);
        }
    }

    public boolean wasInitialized() {
        fLogger.info("fInitialized:" + fInitialized);
        return fInitialized;
    }

    /**
     * Returns the queue size just after the put.
     */
    public static int putRequest(Request request) {
        getSQLServer().requestQueue.putRequest(request);
        return getSQLServer().requestQueue.getSize();
    }

    public File getConfigFileDir() {
        return this.configFileDir;
    }

    /**
     * mkdir makes only the last directory level, so a missing parent makes init return false
     * before anything else changes.
     */
    public boolean init(File configFileDir) {
        this.configFileDir = configFileDir;
        if (!this.configFileDir.exists()) {
            if (!this.configFileDir.mkdir()) {
                return false;
            }
        }

        this.connectionSetFile = new File(configFileDir, "connections.def");

        // On a repeat init, connectionSetFile already points into the new directory. dispose's
        // save therefore writes the current settings there, and loadConnectionProperties then
        // reads them back.
        if (fThread != null) {
            dispose();
        }

        loadConnectionProperties();

        // fExit is cleared only after dispose, and the new queue is separate, so the old loop
        // still ends on its sentinel while the new loop starts clean.
        this.fExit = false;
        requestQueue = new RequestQueue();
        fThread = new Thread(this);
        fThread.setName("I'm Daemon For acceptting SQL Request ");
        fThread.setDaemon(true);
        fThread.start();
        ReferenceTracker.weakTrace(fThread);
        fInitialized = true;
        return true;
    }

    /**
     * A missing or unreadable file yields the settings a new setup starts with, the local HSQLDB
     * connection, and also clears the connection map.
     */
    private void loadConnectionProperties() {
        ConnectionSettingBean load = null;
        try {
            // Any read or cast failure is printed and handled like a missing file.
            load = (ConnectionSettingBean) SQLUtil
                    .readObject(connectionSetFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("load result=" + (load != null));
        if (load == null) {
            this.fConnectionSettingBean = new ConnectionSettingBean();
            sqlMap = new LinkedHashMap<ConnectionProperties, ITransactionSQL>();
        } else {
            this.fConnectionSettingBean = load;
        }
    }

    /**
     * Saves only when the bean reports a change, but tells change listeners in every case. Returns
     * true only when a save happened and FileUtil.save reported success.
     */
    public boolean changeConnectionProperties(
            PropetiesChangeType propetiesChangeType,
            Collection<ConnectionProperties> newProperties) throws IOException {
        boolean ret = false;
        if (fConnectionSettingBean.changeConnectionProperties(newProperties)) {

            ret = saveConnectionProperties();
        }
        updateConnection(propetiesChangeType);
        return ret;
    }

    public ConnectionSettingBean getConnectionSettingBean() {
        return fConnectionSettingBean;
    }

    /**
     * Writes the whole settings bean to the file init chose, so it needs init first.
     */
    public boolean saveConnectionProperties() throws IOException {
        System.out.println("save :: " + fConnectionSettingBean);
        return FileUtil.save(this.connectionSetFile, fConnectionSettingBean);
    }

    /**
     * Runs in this order: set the flag, save settings with IOException ignored, send the sentinel
     * if init ever succeeded, save the history, then cancel and close each connection. sqlMap and
     * fInitialized are left unchanged. A connection whose cancel throws is still closed.
     */
    public void dispose() {

        fExit = true;
        try {
            saveConnectionProperties();
        } catch (IOException e) {
        }

        fLogger.info("dispose... ");
        if (this.fInitialized) {
            // Put straight into the current queue, so the running loop stops when it takes this
            // request.
            requestQueue.putRequest(new NoMoreRequest(SQLOperationType.TEST));
        }

        fLogger.info("canncel");

        // 履歴保存
        try {
            SQLHistroyManager.getInstance().save();
        } catch (Exception e) {
            e.printStackTrace();

        }
        Iterator<ITransactionSQL> i = sqlMap.values().iterator();
        while (i.hasNext()) {
            // カーソルをキャンセル
            ITransactionSQL sql = i.next();
            if (sql != null) {
                // Only entries that are also IConnectSQL are cancelled and closed; other entries
                // are left as they are.
                if (sql instanceof IConnectSQL) {
                    try {
                        sql.cansel();
                    } catch (SQLException e1) {
                    }
                    try {
                        IConnectSQL isql = (IConnectSQL) sql;
                        isql.close();
                    } catch (SQLException e1) {
                    }
                }
            }
        }
    }

    /**
     * The loop ends after 1000000 requests, on the first request taken after fExit is set, or on
     * the sentinel.
     */
    public void run() {

        // The queue of this loop's init: a later init gives the next loop a queue of its own.
        RequestQueue queue = requestQueue;
        for (int i = 0; i < 1000000; i++) {
            Request request = queue.getRequest();
            // The server joins the listeners before any check, so called_done reaches it for every
            // request it runs.
            request.addListener(this);

            // A request taken after fExit is set is dropped without running, and the sentinel
            // ends this loop even when a new init has cleared fExit.
            if (this.fExit || request instanceof NoMoreRequest) {
                fLogger
                        .info(Thread.currentThread().getName() + "Exit... and "
                                + "sutemasukara- handles  "
                                +

                                request);
                break;
            }

            fLogger.info(Thread.currentThread().getName() + " handles  "
                    + request);
            if (SQLOperationType.CONNECT == request.operation) {
                // CONNECT is the only operation whose ITransactionSQL is created here. It runs
                // inline on this loop's thread, so execute finds the entry just stored.
                ITransactionSQL sql = sqlMap.get(request
                        .getConnectionProperties());
                if (sql == null) {
                    sql = DataBaseFactory.createSQL(request
                            .getConnectionProperties());
                    // Stored even when createSQL returned null; a later CONNECT then gets null
                    // from the map and tries to create it again.
                    sqlMap.put(request.getConnectionProperties(), sql);
                }
                if (sql != null) {
                    request.execute();
                }
            } else {
                // Any other operation runs on the request's own thread, so the loop moves on while
                // it works and several such requests can overlap.
                request.start();
            }
            // With this one-second pause after each request, the loop takes at most about one
            // request per second. An interrupt only cuts the pause short.
            try {
                // 次の処理まち
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
        }
    }

    public void removeConnectionPropertiesChangedListener(
            IConnectionPropertiesChangeListener listener) {
        if (this.fConPropeteisUpdateList != null) {
            this.fConPropeteisUpdateList.remove(listener);
        }
    }

    /**
     * Null entries are skipped and listener exceptions are swallowed, so one listener cannot stop
     * the others.
     */
    public void updateConnection(PropetiesChangeType type) {
        if (this.fConPropeteisUpdateList != null) {
            Iterator<IConnectionPropertiesChangeListener> i = this.fConPropeteisUpdateList
                    .iterator();
            while (i.hasNext()) {
                IConnectionPropertiesChangeListener obj = i.next();
                if (obj != null) {
                    try {
                        obj.changed(type, fConnectionSettingBean);
                    } catch (Exception e) {
                        // nothing
                    }
                }
            }
        }
    }

    @Override
    public void called_pre(Request request, SQLOperationType operation) {
        // 使わないオペレーション
    }

    @Override
    public void called_done(Request request, SQLOperationType operation,
            ConnectionProperties properteis, Object o) {
        // Only TransactionRequests that finished without a stored exception are added to the
        // history.
        if (!request.hasException() && request instanceof TransactionRequest) {
            SQLHistroyManager.getInstance().addStatement(
                    (TransactionRequest) request);
        }
    }

    @Override
    public void begtinTask(String taskName, int row) {

    }

    @Override
    public void subTask(String subTaskName) {

    }

    @Override
    public void worked(int i) {

    }

    /**
     * Read through the settings bean that init loaded or created, so it needs init first.
     */
    public Collection<ConnectionProperties> getConnectionSet() {
        return fConnectionSettingBean.getConnectionSet();
    }
}
