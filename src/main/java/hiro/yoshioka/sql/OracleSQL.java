/*
 * Reads Oracle's data dictionary into the DBRoot/DBSchema/DBTable resource tree, runs Oracle-only
 * operations, and copies schemas, sequences and tables from another ITransactionSQL by generating
 * DDL. Capture starts in getMetaData, which either takes a fast path or defers to the superclass;
 * either way it then runs setValidation. The fast path reads USER_OBJECTS, then optionally
 * columns, foreign keys, DDL text and sequences, and always triggers. connect opens _con for user
 * work and _extra_con for dictionary and system queries, and tags both sessions through
 * dbms_application_info. doOperation dispatches the Oracle-only requests and afterwards drains any
 * DBMSOutput lines. pkMap exists only while getMetaData runs, so getTablePrimaryKeys depends on
 * being called inside it.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;
import hiro.yoshioka.ast.sql.util.BindInfo;
import hiro.yoshioka.classmanager.ClassManager;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.DBCrossRefference;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.DBSchema;
import hiro.yoshioka.sql.resource.DBSequence;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.DBTrigger;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBResource;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBSequence;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.resource.IDBTrigger;
import hiro.yoshioka.sql.util.OracleBlobInfo;
import hiro.yoshioka.sql.util.SQLUtil;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleSQL extends AbsTransactionSQL implements IOracleConst,IDoExplainPlan  {

    /**
     * The label is bound to the one parameter.
     */
    final static String CLIENTINFOBEGIN = "begin dbms_application_info.set_client_info(?); end;";
    
    /**
     * Single column header for the one-row result that createTrigFncProc returns when USER_ERRORS
     * holds no rows.
     */
    public static final String[] RESULT_MESSAGE = {"RESULT"};
    
    /**
     * Public int constants; the doOperation case labels spelled the same way are SQLOperationType
     * enum constants, because a switch on an enum only accepts enum constants, so these ints play
     * no part in that dispatch.
     */
    public static final int EXPLAIN_PLAN   = -3000;
    public static final int WORST_SQL      = -3950;
    
    /**
     * Together with canDoGetSession, caches the result of the V$SESSION probe; nothing in this
     * class sets it back to false, so the probe runs at most once per instance.
     */
    private boolean sessionChecked;
    private boolean canDoGetSession;
    /**
     * Driver library that connect loads into a fresh ClassManager, only on the fallback path after
     * super.connect throws ArrayIndexOutOfBoundsException.
     */
    private File classes12File;
    
    /**
     * Created by connect on _con only while MODE_DEBUG is set, cleared by close, and read by
     * getDBMSLines after every doOperation.
     */
    private DBMSOutput dbms;
    
    /**
     * Public and mutable; connect reads it at the end of each successful normal connect, so
     * changing it affects only connections made afterwards.
     */
    public static boolean MODE_DEBUG = true;

    protected OracleSQL(Driver driver) {
        super(driver);
    }

    protected OracleSQL(Driver driver, File classes12File) {
        super(driver);
        this.classes12File = classes12File;
    }

    /*
     * @see hiro.yoshioka.sql.AbsTransactionSQL#getSupportToken()
     */
    protected String getSupportToken() {
        StringBuffer buf = new StringBuffer();
        // matches() must cover the whole image, so an image with anything outside the quotes is
        // never taken.
        Pattern p = Pattern.compile("\"(\\w+)\"");
        String[] str = WolfSQLParserConstants.tokenImage;
        for (int i = 0; i < str.length; i++) {
            Matcher m = p.matcher(str[i]);
            if (m.matches()) {
                buf.append(m.group(1)).append(",");
            }
        }
        // Removes the trailing comma left by the loop; when no image matched, the buffer stays
        // empty and "" is returned.
        if (buf.length() > 0) buf.setLength(buf.length()-1);
        return buf.toString();
    }
    
    
    /**
     * Per-schema cache of the primary-key query used by getTablePrimaryKeys. getMetaData creates
     * it at the start and nulls it at the end, and getTablePrimaryKeys calls get on it unchecked,
     * so it may only be called while a capture is running.
     */
    private HashMap<String, ResultSetDataHolder> pkMap;
    
    /**
     * Builds and returns the resource tree. When only the connected user's objects are wanted, it
     * reads the USER_* views through _extra_con; otherwise the superclass captures. Either path
     * then runs setValidation. A cancelled request or any exception on the fast path returns null
     * straight from inside the try, which skips validation.
     */
    protected DBRoot getMetaData(ResourceCaptionRequest request) {
        pkMap = new HashMap<String, ResultSetDataHolder>();
        
        IDBSchema schema = null;
        if (_info.isOnlyConnectedUserInfo()) {
            System.out.println(" mode fast!!!!!!!!!!!!!!!!!");
            try {
                // capturing and _meta stay set for the whole fast path; the finally block resets
                // both whether the capture finishes, is cancelled or throws.
                capturing = true;
                _meta = _extra_con.getMetaData();

                if (request.canceld()) {
                    return null;
                }

                {
                    // Without grabOnlyTableResource the whole root is rebuilt. With it, only the
                    // columns of request.selectionResource are reloaded and the existing tree is
                    // kept.
                    if (!(request.grabOnlyTableResource)) {
                        // The root and its single schema are named after the connected user. The
                        // schema name is upper-cased so lookups match the dictionary's upper-case
                        // owner names, and the schema is both the default and the current one.
                        _root = new DBRoot(_meta.getUserName());
                        _root.setProperties(getDBMetaProperties());
                        fLogger.info("new DBRoot");
                        // スキーマの作成 ユーザーのみ
                        schema = new DBSchema(_root);
                        schema.setName(_meta.getUserName().toUpperCase());
                        _root.putResource(schema.getName(), schema);
                        _root.setDefaultSchema(schema);
                        _root.setCurrentSchema(schema);
                        // テーブル
                        fLogger.info("start TABLE");
                        notifyExecute(_extra_con, SQLExecutionStatus.GET_META_TABLE);
                        ResultSetDataHolder rdh = null;
                        request.begtinTask("SELECT USER OBJECTS", 1);
                        // One row per user object except indexes. SO maps object types to sort
                        // codes (SYNONYM to '0', TABLE to '1' up to SEQUENCE to '6'; other types
                        // keep their own name), and ORDER BY 1,2 groups the rows by that code and
                        // then by name. For a synonym, COMMENTS holds its target as owner.table
                        // instead of a table comment.
                        rdh = executePrepareQuery(_extra_con, " SELECT                                                                              DECODE(O.OBJECT_TYPE,'TABLE','1','VIEW','2','FUNCTION','3','PROCEDURE','4',  'TRIGGER','5','SEQUENCE','6','SYNONYM','0',O.OBJECT_TYPE)  AS SO,    O.OBJECT_NAME  ,                                                                  O.OBJECT_TYPE  ,                                                                  O.STATUS  ,                                                                       DECODE(O.OBJECT_TYPE,'SYNONYM',S.TABLE_OWNER||'.' || S.TABLE_NAME, C.COMMENTS) COMMENTS                                                                      FROM                                                                                USER_OBJECTS  O                                                                   LEFT JOIN SYS.USER_TAB_COMMENTS C ON (O.OBJECT_NAME = C.TABLE_NAME AND O.OBJECT_TYPE = C.TABLE_TYPE)    LEFT JOIN USER_SYNONYMS S ON (S.SYNONYM_NAME = O.OBJECT_NAME AND O.OBJECT_TYPE='SYNONYM')   WHERE                                                                               O.OBJECT_TYPE <> 'INDEX'                                                        ORDER BY                                                                            1, 2                                                                         ", EMPTY);
                        // Restarts progress with one work unit per returned row; worked(1) is only
                        // called for rows that pass the filter below, so the bar can stop short of
                        // full.
                        request.begtinTask("SELECT USER OBJECTS DETAIL", rdh.getRowCount());
                        
                        // Makes the "SELECT FUNCTIONS" subtask appear once, at the first procedure
                        // or function met.
                        boolean notifyProc = true;
                        for (int j = 0; j < rdh.getRowCount(); j++) {
                            String name = rdh.getStringData(j, "OBJECT_NAME");
                            String type = rdh.getStringData(j, "OBJECT_TYPE");
                            rdh.getStringData(j, "STATUS");
                            String comments = rdh.getStringData(j, "COMMENTS");
                            // Skips names containing "/" and names containing "BIN$" anywhere
                            // (indexOf, not a prefix test), then applies the connection's capture
                            // filter with only the object name given.
                            if ((name.indexOf("/") < 0) && (name.indexOf("BIN$") < 0) && _info.isCapturingTarget(null, null, name)) {
                                if ("TABLE".equals(type) || "VIEW".equals(type) || "SYNONYM".equals(type)) {
                                    DBTable table = new DBTable(schema);
                                    table.setName(name);
                                    table.setTableType(type);
                                    table.setComment(comments);
                                    schema.putTable(table);
                                    // Synonyms get their columns loaded here through
                                    // setTableColumns, since the column query below reads
                                    // USER_TAB_COLUMNS, which lists no synonyms.
                                    if (table.isSynonym()) {
                                        setTableColumns(schema.getName(), table);
                                    }
                                } else if ("PROCEDURE".equals(type) || "FUNCTION".equals(type)) {
                                    if (notifyProc) {
                                        notifyProc = false;
                                        request.subTask("SELECT FUNCTIONS");
                                    }
                                    DBTable dbProcudure = new DBTable(schema);
                                    dbProcudure.setName(name);
                                    if ("FUNCTION".equals(type)) {
                                        // The JDBC procedure-type constants record whether the
                                        // object returns a value: FUNCTION gets
                                        // procedureReturnsResult and PROCEDURE gets
                                        // procedureNoResult. getProcedureColumns then fills in the
                                        // arguments.
                                        dbProcudure.setProcedureType((short) DatabaseMetaData.procedureReturnsResult);
                                    } else {
                                        dbProcudure.setProcedureType((short) DatabaseMetaData.procedureNoResult);
                                    }
                                    dbProcudure.setResources(getProcedureColumns(schema.getName(), dbProcudure));
                                    schema.putProcedure(dbProcudure);
                                }
                                // Progress and cancellation are checked once for each captured
                                // object; a cancel returns null at once and leaves the partly
                                // built _root in place.
                                request.subTask(name + "/" + type + "/" + comments);
                                request.worked(1);
                                if (request.canceld()) {
                                    return null;
                                }
                            }
                        }
                        // The driver's maximum column-name length is copied onto every column
                        // built below.
                        int maxLen = _extra_con.getMetaData().getMaxColumnNameLength();
                        fLogger.info("start COLUMN");
                        // Columns are loaded only when the connection properties ask for them;
                        // otherwise tables and views stay without columns, apart from synonyms
                        // handled above.
                        if (request.getConnectionProperties().isCaptureWithColumnInfo()) {
                            request.begtinTask("SELECT ALL TAB COLS", 1);
                            // One query returns every user column with its comment and a PK
                            // marker. The marker is the literal 'PK' when the column belongs to
                            // the table's primary-key constraint. Ordering by table and COLUMN_ID
                            // makes putResource receive each table's columns in definition order.
                            rdh = executePrepareQuery(_extra_con, " SELECT UC.TABLE_NAME,UC.COLUMN_NAME,UC.DATA_TYPE,UC.DATA_LENGTH,                 UC.DATA_PRECISION,UC.DATA_SCALE,UC.NULLABLE,COM.COMMENTS,DECODE(PK.COLUMN_NAME,NULL,NULL,'PK') PK FROM USER_TAB_COLUMNS UC                                                            LEFT JOIN user_COL_COMMENTS COM ON (UC.TABLE_NAME=COM.TABLE_NAME AND UC.COLUMN_NAME = COM.COLUMN_NAME) LEFT JOIN (                                                                      \tSELECT                                                                          \t  C.TABLE_NAME, C.COLUMN_NAME, T.VALIDATED                                      \tFROM                                                                            \t  USER_CONS_COLUMNS  C                                                          \t  INNER JOIN USER_CONSTRAINTS T ON (C.CONSTRAINT_NAME = T.CONSTRAINT_NAME AND T.CONSTRAINT_TYPE='P') ) PK ON (UC.TABLE_NAME=PK.TABLE_NAME AND UC.COLUMN_NAME = PK.COLUMN_NAME)        ORDER BY UC.TABLE_NAME,UC.COLUMN_ID                                             ", EMPTY);
                            request.begtinTask("SELECT ALL TAB COLS DETAIL", rdh.getRowCount());
                            for (int j = 0; j < rdh.getRowCount(); j++) {
                                String name = rdh.getStringData(j, "TABLE_NAME");
                                String cname = rdh.getStringData(j, "COLUMN_NAME");
                                String type = rdh.getStringData(j, "DATA_TYPE");
                                String nullable = rdh.getStringData(j, "NULLABLE");
                                String pk = rdh.getStringData(j, "PK");
                                String comments = rdh.getStringData(j, "COMMENTS");
                                int length = rdh.getIntData(j, "DATA_LENGTH");
                                int precision = rdh.getIntData(j, "DATA_PRECISION");
                                int scale = rdh.getIntData(j, "DATA_SCALE");
                                DBColumn column = null;
                                // Rows for tables that were filtered out above find no table here;
                                // they are skipped and not counted as work.
                                IDBTable des = schema.getTable(name);
                                if (des != null) {
                                    column = new DBColumn(des);
                                    column.setName(cname);
                                    column.setComment(comments);
                                    // A non-empty PK value marks a key column; the query yields
                                    // either 'PK' or NULL.
                                    column.setPKey(pk.length() > 0);
                                    column.setDataType((short) getTypeByString(type));
                                    // When DATA_PRECISION reads as 0, as it does for character
                                    // columns, DATA_LENGTH is the size; otherwise the precision
                                    // is. NUMBER(10,2) thus gets size 10 and 2 decimal digits,
                                    // while VARCHAR2(40) gets size 40.
                                    if (precision == 0) {
                                        column.setSize(length);
                                    } else {
                                        column.setSize(precision);
                                    }
                                    column.setDecimalDigits(scale);
                                    // In Oracle's NULLABLE column, 'N' means the column is
                                    // declared NOT NULL.
                                    column.setNotNull("N".equalsIgnoreCase(nullable));
                                    column.setDataTypeString(type);
                                    column.setMaxColumnNameLength(maxLen);
                                    des.putResource(column.getUName(), column);
                                    request.subTask(name + "/" + type + "/" + comments);
                                    request.worked(1);
                                    if (request.canceld()) {
                                        return null;
                                    }
                                }
                            }                        
                        }
                        if (request.canceld()) {
                            return null;
                        }
                        // Order after the columns: foreign keys only if the request asks, triggers
                        // always, DDL text only if the properties ask, then sequences always.
                        // setTableText depends on the procedures, functions, views and triggers
                        // collected before it.
                        if (request.fCaptionForignKey) {
                            createCrossReferenceDef(request);
                        }
                        getTrigger();
                        if (request.getConnectionProperties().isCaptureWithDDL()) {
                            setTableText(request);
                        }
                        if (request.canceld()) {
                            return null;
                        }
                        this.getSequence();
                        // Carries the recently used resources of the previous tree into the new
                        // root, so a refresh does not lose that list.
                        DBRoot oldRoot = _info.getDBRoot();
                        if (oldRoot != null) {
                            _root.getRecentryUsedResource().addAll(oldRoot.getRecentryUsedResource());
                        }
                    } else {
                        // Single-table refresh: the selected table's columns are removed and
                        // reloaded from the same column query, narrowed by a case-insensitive name
                        // match. The capture-target filter is not applied here.
                        int maxLen = _extra_con.getMetaData().getMaxColumnNameLength();
                        fLogger.info("start COLUMN");
                        request.begtinTask("SELECT ALL TAB COLS", 1);
                        IDBTable table = (IDBTable)request.selectionResource;
                        table.removeAllColumns();
                        ResultSetDataHolder rdh = executePrepareQuery(_extra_con, " SELECT UC.TABLE_NAME,UC.COLUMN_NAME,UC.DATA_TYPE,UC.DATA_LENGTH,                 UC.DATA_PRECISION,UC.DATA_SCALE,UC.NULLABLE,COM.COMMENTS,DECODE(PK.COLUMN_NAME,NULL,NULL,'PK') PK FROM USER_TAB_COLUMNS UC                                                            LEFT JOIN user_COL_COMMENTS COM ON (UC.TABLE_NAME=COM.TABLE_NAME AND UC.COLUMN_NAME = COM.COLUMN_NAME) LEFT JOIN (                                                                      \tSELECT                                                                          \t  C.TABLE_NAME, C.COLUMN_NAME, T.VALIDATED                                      \tFROM                                                                            \t  USER_CONS_COLUMNS  C                                                          \t  INNER JOIN USER_CONSTRAINTS T ON (C.CONSTRAINT_NAME = T.CONSTRAINT_NAME AND T.CONSTRAINT_TYPE='P') ) PK ON (UC.TABLE_NAME=PK.TABLE_NAME AND UC.COLUMN_NAME = PK.COLUMN_NAME)        WHERE UPPER(UC.TABLE_NAME) = UPPER(?)                                              ORDER BY UC.COLUMN_ID                                             ", new String[]{table.getName()});
                        request.begtinTask("SELECT ALL TAB COLS DETAIL", rdh.getRowCount());
                        for (int j = 0; j < rdh.getRowCount(); j++) {
                            String name = rdh.getStringData(j, "TABLE_NAME");
                            String cname = rdh.getStringData(j, "COLUMN_NAME");
                            String type = rdh.getStringData(j, "DATA_TYPE");
                            String nullable = rdh.getStringData(j, "NULLABLE");
                            String pk = rdh.getStringData(j, "PK");
                            String comments = rdh.getStringData(j, "COMMENTS");
                            int length = rdh.getIntData(j, "DATA_LENGTH");
                            int precision = rdh.getIntData(j, "DATA_PRECISION");
                            int scale = rdh.getIntData(j, "DATA_SCALE");
                            DBColumn column = new DBColumn(table);
                            column.setName(cname);
                            column.setComment(comments);
                            column.setPKey(pk.length() > 0);
                            column.setDataType((short) getTypeByString(type));
                            if (precision == 0) {
                                column.setSize(length);
                            } else {
                                column.setSize(precision);
                            }
                            column.setDecimalDigits(scale);
                            column.setNotNull("N".equalsIgnoreCase(nullable));
                            column.setDataTypeString(type);
                            column.setMaxColumnNameLength(maxLen);
                            table.putResource(column.getUName(), column);
                            request.subTask(name + "/" + type + "/" + comments);
                            request.worked(1);
                            if (request.canceld()) {
                                return null;
                            }
                        }                        
                        System.out.println("onlyColumn1! done colLen=!!" + table.getColumns().length);
                    }
                }
            } catch (Exception e) {
                // Any exception on the fast path is logged and turned into a null result; the
                // finally block still resets capturing and _meta.
                fLogger.error(e);
                return null;
            } finally {
                capturing = false;
                _meta = null;
            }
        } else {
            // The superclass performs the generic capture for connections that are not limited to
            // the connected user's objects.
            super.getMetaData(request);
        }

        try {
            // A validation failure is only printed; the freshly built root is still returned.
            setValidation(request);
        } catch (SQLException e) {
            e.printStackTrace();
        }        

        // Dropping pkMap here ends the window in which getTablePrimaryKeys can be used.
        pkMap.clear();
        pkMap = null;
        return _root;
    }

    /**
     * Connects through the superclass first. If that throws ArrayIndexOutOfBoundsException while
     * _con is still null, it loads classes12File into a new ClassManager and reconnects through
     * DriverManager: _con with auto-commit off, _extra_con with driver defaults. It then notifies
     * every listener and returns true, skipping the client-info step. On a normal connect, both
     * sessions are tagged and DBMSOutput is attached to _con.
     */
    public boolean connect(ConnectionProperties p) throws SQLException {
        boolean ret = false;
        try {
            ret = super.connect(p);
        } catch (ArrayIndexOutOfBoundsException e) {
            try {
                // 接続できなかった場合は classes12File のドライバで再接続する
                if (_con == null) {
                    // connectiong marks a connect in progress; the inner finally clears it on
                    // every exit from the fallback block.
                    connectiong = true;
                    fLogger.error("Do you use 'ojdbc14.jar' ? try re-connect using DraverManager#getConnection", e);
                    String url = _info.getProperty("url");
                    String user = _info.getAuthenticate().user;
                    String password = _info.getAuthenticate().pass;
                    class_manager = new ClassManager();
                    try {
                        class_manager.add_lib(classes12File);
                        // Loading the driver class by name through the new ClassManager happens
                        // before DriverManager.getConnection; a failure here is only traced and
                        // the connection attempt still goes ahead.
                        class_manager.getClassForName(_driver.getClass().getName());
                    } catch(Exception e1) {
                        fLogger.trace(e1);
                    }
                    _con = DriverManager.getConnection(url, user, password);
                    _con.setAutoCommit(false);
                    _extra_con = DriverManager.getConnection(url, user, password);
                    for (int i = 0; i < fConnectionListenerList.size(); i++) {
                        fConnectionListenerList.get(i).connected();
                    }
                    return true;
                }
            } finally {
                connectiong = false;
            }
            // Reached when the exception came after _con was already set; the method still reports
            // success without tagging the sessions.
            return true;
        }
        // Tags both sessions through dbms_application_info.set_client_info. With clientInfo "ETL",
        // _con gets "ETL Connetion" and _extra_con gets "ETL Sys Connetion"; with no clientInfo,
        // fixed default labels are used. Any failure here is only traced, ret is still returned,
        // and dbms may stay null.
        try {
        String sqlst = null;
        if (StringUtil.isEmpty(clientInfo)) {
            sqlst = "Wolf Connetion";
        } else {
            sqlst = clientInfo + " Connetion";
        }
        PreparedStatement stmt = _con.prepareStatement(CLIENTINFOBEGIN);
        stmt.setString(1, sqlst);
        stmt.execute();
        stmt.close();
        stmt = _extra_con.prepareStatement(CLIENTINFOBEGIN);
        if (StringUtil.isEmpty(clientInfo)) {
            sqlst = "Wolf System Connetion";
        } else {
            sqlst = clientInfo + " Sys Connetion";
        }
        
        stmt.setString(1, sqlst);
        stmt.execute();
        stmt.close();
        if ( MODE_DEBUG ) 
        dbms = new DBMSOutput(_con);

        }catch(Exception e) {
            fLogger.trace(e);
        }
        return ret;
    }

    /**
     * Created anew on each fallback connect in connect; no other shown code reads it.
     */
    private ClassManager class_manager;
    
    /**
     * dbms is dropped before the superclass closes the connections, so a later getDBMSLines
     * returns only a line separator.
     */
    public boolean close() throws SQLException {
        dbms = null;
        return super.close();
    }
    
    
    /**
     * Fills the text of every procedure, function, view and trigger in every schema with
     * dbms_metadata.get_ddl. It runs one query per object on _extra_con and binds the object type,
     * the object's upper-case name and the schema's upper-case name. Each group gets its own
     * progress task. Non-view tables are counted as work but not queried, and cancellation is not
     * checked inside.
     */
    protected void setTableText(ResourceCaptionRequest request)
            throws SQLException {
        ResultSetDataHolder rdh = null;
        IDBSchema[] schemas = _root.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            IDBTable[] prs = schemas[i].getProcedures();
            request.begtinTask(String.format("SCHEMA[%s] GET_DDL PROCEDURES ", schemas[i].getName()), prs.length);
            for (int j = 0; j < prs.length; j++) {
                request.subTask(String.format("PROCEDURE[%s]", prs[j].getName()));
                rdh = executePrepareQuery(_extra_con, "SELECT dbms_metadata.get_ddl(?,?,?) TEXT from dual", new String[]{"PROCEDURE",
                        prs[j].getUName(), schemas[i].getUName()});
                if (rdh.getRowCount() > 0) {
                    prs[j].setText(rdh.getStringData(0, "TEXT"));
                }
                request.worked(1);
            }
            prs = schemas[i].getFunctions();
            request.begtinTask(String.format("SCHEMA[%s] GET_DDL FUNCTIONS ", schemas[i].getName()), prs.length);
            for (int j = 0; j < prs.length; j++) {
                request.subTask(String.format("FUNCTION[%s]", prs[j].getName()));
                rdh = executePrepareQuery(_extra_con, "SELECT dbms_metadata.get_ddl(?,?,?) TEXT from dual", new String[]{"FUNCTION",
                        prs[j].getUName(), schemas[i].getUName()});
                if (rdh.getRowCount() > 0) {
                    prs[j].setText(rdh.getStringData(0, "TEXT"));
                }
                request.worked(1);
            }
            IDBTable[] tbl = schemas[i].getTables();
            request.begtinTask(String.format("SCHEMA[%s] GET_DDL VIEWS ", schemas[i].getName()), tbl.length);
            for (int j = 0; j < tbl.length; j++) {
                if (tbl[j].isView()) { 
                    request.subTask(String.format("VIEW[%s]", tbl[j].getName()));
                    rdh = executePrepareQuery(_extra_con, "SELECT dbms_metadata.get_ddl(?,?,?) TEXT from dual", new String[]{"VIEW",
                            tbl[j].getUName(), schemas[i].getUName()});
                    if (rdh.getRowCount() > 0) {
                        tbl[j].setText(rdh.getStringData(0, "TEXT"));
                    }
                }
                request.worked(1);
            }
            IDBTrigger[] trg = schemas[i].getTriggers();
            request.begtinTask(String.format("SCHEMA[%s] GET_DDL TRIGGERS ", schemas[i].getName()), trg.length);
            for (int j = 0; j < trg.length; j++) {
                request.subTask(String.format("TRIGGER[%s]", trg[j].getName()));
                rdh = executePrepareQuery(_extra_con, "SELECT dbms_metadata.get_ddl(?,?,?) TEXT from dual", new String[]{"TRIGGER",
                        trg[j].getUName(), schemas[i].getUName()});
                if (rdh.getRowCount() > 0) {
                    trg[j].setText(rdh.getStringData(0, "TEXT"));
                }
                request.worked(1);
            }
        }
    }

    /* alltablecommentsを使う */
    private void setTableComments(IDBSchema schema) throws SQLException {
        ResultSet rsC = null;
        PreparedStatement pre = null;
        try {
            pre = _extra_con
            .prepareStatement(
                    "SELECT OWNER,TABLE_NAME,TABLE_TYPE,COMMENTS FROM SYS.ALL_TAB_COMMENTS WHERE COMMENTS IS NOT NULL AND OWNER = ?",
                    ResultSet.TYPE_SCROLL_SENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pre.setString(1, schema.getName());
            rsC = pre.executeQuery();
            IDBResource res;
            while (rsC.next()) {
                String name = rsC.getString("TABLE_NAME");
                res = schema.getTable(name);
                if (res != null) {
                    res.setComment(rsC.getString("COMMENTS"));
                }
            }
        } finally {
            if (rsC != null) {
                rsC.close();
            }
            if (pre != null) {
                pre.close();
            }
        }
    }
    
    /**
     * Reads ALL_TRIGGERS per schema; schemas with an empty name are skipped. Each row becomes a
     * DBTrigger, and setResourceProperties copies that row's columns onto it. Triggers are only
     * added, so calling this twice on one root puts each trigger twice.
     */
    protected void getTrigger() throws SQLException {
        ResultSetDataHolder rdh = null;
        IDBSchema[] schemas = _root.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            if (schemas[i].getName().length() != 0) {
                rdh = executePrepareQuery(_extra_con, "select OWNER,TRIGGER_NAME,TRIGGER_TYPE,TRIGGERING_EVENT,TABLE_OWNER,TABLE_NAME,STATUS from ALL_TRIGGERS  where owner = ?", new String[]{schemas[i].getName()});
                DBTrigger trigger = null;
                for (int j = 0; j < rdh.getRowCount(); j++) {
                    trigger = new DBTrigger(schemas[i]);
                    trigger.setName(rdh.getStringData(j, "TRIGGER_NAME"));
                    this.setResourceProperties(trigger, j, rdh);
                    schemas[i].putTrigger(trigger);
                }
            }
        }
    }
    
    /**
     * Same pattern as getTrigger, but for ALL_SEQUENCES. The aliases (NAME, MIN, MAX, INCREMENT,
     * CYCLE, CACHE, START) become the property labels that setResourceProperties stores, and
     * LAST_NUMBER is read both as START and under its own name.
     */
    protected void getSequence() throws SQLException {
        ResultSetDataHolder rdh = null;
        IDBSchema[] schemas = _root.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            if (schemas[i].getName().length() != 0) {
                rdh = executePrepareQuery(_extra_con, "SELECT SEQUENCE_NAME \"NAME\", MIN_VALUE \"MIN\", MAX_VALUE \"MAX\", INCREMENT_BY \"INCREMENT\", CYCLE_FLAG \"CYCLE\", ORDER_FLAG, CACHE_SIZE \"CACHE\", LAST_NUMBER \"START\", LAST_NUMBER  FROM ALL_SEQUENCES where SEQUENCE_OWNER = ?", new String[]{schemas[i].getName()});
                DBSequence sequence = null;
                for (int j = 0; j < rdh.getRowCount(); j++) {
                    sequence = new DBSequence(schemas[i]);
                    sequence.setName(rdh.getStringData(j, "NAME"));
                    this.setResourceProperties(sequence, j, rdh);
                    schemas[i].putSequence(sequence);
                }
            }
        }
    }
    
    /**
     * Builds the dictionary subtree from DICTIONARY joined with DICT_COLUMNS for the USER_, ALL_,
     * DBA_ and V$ views. Table names, column names and both comments are upper-cased.
     */
    protected void createDictionary() throws SQLException {
        ResultSetDataHolder rdh = null;
        DBTable table = null;
        rdh = executePrepareQuery("SELECT  MAIN.TABLE_NAME TN,MAIN.COMMENTS TC,  SLAVE .COLUMN_NAME CN,SLAVE .COMMENTS CC FROM  DICTIONARY MAIN,DICT_COLUMNS SLAVE  WHERE  MAIN.TABLE_NAME = SLAVE.TABLE_NAME AND  (MAIN.TABLE_NAME LIKE 'USER_%' OR MAIN.TABLE_NAME LIKE 'ALL_%'  OR  MAIN.TABLE_NAME LIKE 'DBA_%' OR MAIN.TABLE_NAME LIKE 'V$_%') ORDER BY TN,CN", null);
        DBColumn column = null;
        for (int i = 0; i < rdh.getRowCount(); i++) {
            String tn = rdh.getStringData(i, "TN").toUpperCase();
            // Relies on ORDER BY TN: a new DBTable is created only when the name differs from the
            // previous row, so consecutive rows of one view share one table.
            if (table == null || !table.getName().equals(tn)) {
                table = new DBTable(_root.getDBDictionaryRoot());
                table.setName(tn);
                table.setComment(rdh.getStringData(i, "TC").toUpperCase());
                _root.getDBDictionaryRoot().putDictionary(table);
            }
            column = new DBColumn(table);
            column.setName(rdh.getStringData(i, "CN").toUpperCase());
            column.setComment(rdh.getStringData(i, "CC").toUpperCase());

            table.putResource(column.getName(), column);
        }
    }
    
    /**
     * Returns the primary-key column names of one table. The first call for a schema runs a single
     * query for all of that schema's key columns and caches it in pkMap, so a schema with 50
     * tables costs one query. Each call then filters the cached rows by table name, ignoring case,
     * in row order.
     */
    protected ArrayList<String> getTablePrimaryKeys(String schema, String table) throws SQLException {
        
        ResultSetDataHolder rdh = pkMap.get(schema);
        if (rdh == null) {
            rdh = executePrepareQuery("SELECT   S.TABLE_NAME,S.COLUMN_NAME FROM ALL_CONSTRAINTS M  INNER JOIN ALL_CONS_COLUMNS S ON (M.CONSTRAINT_NAME = S.CONSTRAINT_NAME) WHERE M.OWNER = ? AND M.CONSTRAINT_TYPE='P' ", 
                    new String[]{schema});
            pkMap.put(schema, rdh);
        }
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < rdh.getRowCount(); i++) {
            if (rdh.getStringData(i, "TABLE_NAME").equalsIgnoreCase(table)) {
                items.add(rdh.getStringData(i, "COLUMN_NAME"));
            }
        }
        return items;
    }
    
    /**
     * Marks resources in the current schema valid or invalid from USER_OBJECTS.STATUS, which must
     * equal "VALID" to count as valid. Objects whose name starts with BIN$ are excluded. Only
     * PROCEDURE, FUNCTION, SYNONYM, TABLE and TRIGGER rows are matched to resources; other types,
     * such as VIEW or SEQUENCE, change nothing but still advance the progress.
     */
    protected void setValidation(ResourceCaptionRequest request) throws SQLException {
        fLogger.info("start");
        // A separate count sizes the progress bar; if it fails, the task is sized at 1000 units
        // and validation still runs.
        int row = 1000;
        try {
            row = count(_extra_con, "SELECT OBJECT_NAME, OBJECT_TYPE,STATUS FROM USER_OBJECTS WHERE OBJECT_NAME NOT LIKE 'BIN$%' ", new String[]{});
        } catch(SQLException e) {
            fLogger.warn("COUNT ERROR", e);
        }
        request.begtinTask("VALIDATION CHECK (ORACLE\ufffd@NATIVE) ", row);
        ResultSetDataHolder rdh = executePrepareQuery(_extra_con, "SELECT OBJECT_NAME, OBJECT_TYPE,STATUS FROM USER_OBJECTS WHERE OBJECT_NAME NOT LIKE 'BIN$%' ", new String[]{});
        for (int i = 0; i < rdh.getRowCount(); i++) {
            String name = rdh.getStringData(i, "OBJECT_NAME");
            String type = rdh.getStringData(i, "OBJECT_TYPE");
            String status = rdh.getStringData(i, "STATUS");
            IDBResource irs = null;
            if ("PROCEDURE".equals(type)) {
                irs = _root.getCurrentSchema().getProcedure(name);
            } else if ("SYNONYM".equals(type)) {
                irs = _root.getCurrentSchema().getTable(name);
            } else if ("FUNCTION".equals(type)) {
                irs = _root.getCurrentSchema().getProcedure(name);
            } else if ("TABLE".equals(type)) {
                irs = _root.getCurrentSchema().getTable(name);
            } else if ("TRIGGER".equals(type)) {
                irs = _root.getCurrentSchema().getTrigger(name);
            }
            if (irs != null) {
                irs.setValid("VALID".equals(status));
            }
            request.subTask(type + ":" + name + "[" + status + "]");
            request.worked(1);
        }
        fLogger.info("end");
    }
    
    
    /**
     * For each schema it does three steps, each worth one progress unit: table comments, then
     * column comments, then synonym targets and columns. The total is set to 3 per schema in
     * advance.
     */
    protected void setComments(ResourceCaptionRequest request) throws SQLException {
        // 列コメント
        request.begtinTask("ALL_COL_COMMENTS\ufffdiORACLE\ufffd@NATIVE\ufffdj", 3 * _root.getSchemas().length);
        for (IDBSchema mschema : _root.getSchemas()) {
            // テーブルコメント
            setTableComments(mschema);
            request.worked(1);
            // 列コメント
            String[] params = {mschema.getName()};
            ResultSetDataHolder rdh = executePrepareQuery(_extra_con, "SELECT OWNER,TABLE_NAME,COLUMN_NAME,COMMENTS FROM SYS.ALL_COL_COMMENTS WHERE COMMENTS IS NOT NULL AND OWNER = ? AND TABLE_NAME NOT LIKE '%BIN$%' ORDER BY 1,2,3", params);
            IDBColumn icolumn = null;
            for (int i = 0; i < rdh.getRowCount(); i++) {
                String str_table = rdh.getStringData(i, "TABLE_NAME");
                String str_column = rdh.getStringData(i, "COLUMN_NAME");
                String str_column_com = rdh.getStringData(i, "COMMENTS");
                // Columns are looked up by upper-cased name, matching the upper-case keys Oracle
                // column names normally have; comments for tables or columns not in the tree are
                // skipped.
                IDBTable t = mschema.getTable(str_table);
                if (t != null) {
                    icolumn = (IDBColumn) t
                            .getResource(str_column.toUpperCase());
                    if (icolumn != null) {
                        icolumn.setComment(str_column_com);
                        request.subTask(str_table + "." + str_column
                                + "[" + str_column_com + "]");
                    }
                }
            }
            request.worked(1);
            // シノニムとカラム定義
            for (IDBTable synonym : mschema.getSynonyms()) {
                ResultSetDataHolder rdh2 = executePrepareQuery(_extra_con, "SELECT SYNONYM_NAME, TABLE_OWNER,TABLE_NAME FROM ALL_SYNONYMS WHERE OWNER = ? AND SYNONYM_NAME = ? ", 
                        new String[]{mschema.getName(), synonym.getName()});
                if (rdh2.getRowCount() > 0) {
                    String scm = rdh2.getStringData(0, "TABLE_OWNER");
                    if (mschema.getName().equals(scm)) {
                        synonym.setComment(rdh2.getStringData(0, "TABLE_NAME"));
                    } else {
                        synonym.setComment(scm + "." + rdh2.getStringData(0, "TABLE_NAME"));
                    }
                }
                setTableColumns(mschema.getName(), synonym);
            }
            request.worked(1);
        }        
    }
    
    /**
     * Every case except CHECK_VALIDATION uses treq, so those operations need a TransactionRequest.
     * A ResourceCaptionRequest is needed for validation. Anything not handled here goes to the
     * superclass.
     */
    public boolean doOperation(SQLOperationType operation, Request request)  throws SQLException {
        TransactionRequest treq = null;
        if (request instanceof TransactionRequest) {
            treq = (TransactionRequest)request;
        }
        
        boolean retCode = true;
        switch (operation) {
            case CHECK_VALIDATION:
                setValidation((ResourceCaptionRequest)request);
                break;
            case PREPARED_EXECUTE:
                treq.setRDH(executeOraPrepare(treq.getSQLStatement(),
                        treq.getBindObjects(), treq.getIDBTable()));
                break;
            case CREATE_TRIG_FNC_PROC:
                treq.setRDH(createTrigFncProc(treq));
                break;
            case SELECT_SESSION: 
                treq.setRDH(getSessionInfo());
                break;
            case SELECT_LOCK:
                treq.setRDH(getLockInfo());
                break;
            case EXPLAIN_PLAN:
                treq.setRDH(explainPlan(treq.getSQLStatement()));
                break;
            case WORST_SQL:
                treq.setRDH(getWORST());
                break;
            default:
                retCode = super.doOperation(operation, request);
                break;
        }
        // Drains server output after every operation, including ones the superclass handled; the
        // returned text is not used here and only reaches the log. An exception from the operation
        // skips this step.
        getDBMSLines();
        return retCode;
    }    

    /**
     * With no table context, or when OracleBlobInfo finds no bound BLOB column, the statement runs
     * through the superclass's ordinary prepared execution. Otherwise every arg must be a
     * BindInfo, and the rewritten SQL runs as a callable statement. Its IN parameters are bound
     * first and its BLOB OUT parameters follow. After a successful update, each listed file is
     * streamed into its returned BLOB.
     */
    private ResultSetDataHolder2 executeOraPrepare(String sql_statement,
            Object[] args, IDBTable idbTable) throws SQLException {
        // Without a user connection there is nothing to run, and null is returned instead of a
        // result holder.
        if (_con == null)
            return null;
        if (idbTable != null) {

            BindInfo[] binds = new BindInfo[args.length];
            for (int i = 0; i < binds.length; i++) {
                binds[i] = (BindInfo) args[i];
            }
            OracleBlobInfo info = new OracleBlobInfo(idbTable, sql_statement,
                    binds);
            if ( fLogger.isInfoEnabled() ) {
                fLogger.info("isMarkSpecialBlobExecution["
                        + info.isMarkSpecialBlobExecution() + "]");
            }
            if (info.isMarkSpecialBlobExecution()) {
                /*
                 * BLOBのカラムをBindしている場合は、書き換えたSQLを実行し、
                 * OUTパラメータのBLOBへファイルの内容を書き込む。
                 */
                CallableStatement statement = _con.prepareCall(info
                        .getChangedSql());
                // The result is a one-column holder whose single row is the update count.
                ResultSetDataHolder2 rdh = new ResultSetDataHolder2(
                        new String[] { "UpdateCount" }, null);
                if ( fLogger.isInfoEnabled() ) {
                    fLogger.info("changedSQL=" + info.getChangedSql());
                }
                try {
                    // Bindされているものは、設定する。
                    int bi = 1;
                    // bi is the next JDBC parameter index. It only advances when a value is bound,
                    // so a BLOB bind with a non-empty value takes no IN position; its data goes
                    // through the OUT parameters registered afterwards.
                    for (int i = 0; i < args.length; i++) {
                        if (args[i] instanceof BindInfo) {
                            BindInfo bind = (BindInfo) args[i];
                            if (bind.isBlob()) {
                                if (StringUtil.isEmpty(bind.getStringValue())) {
                                    statement.setNull(bi++, Types.BLOB);
                                }
                            } else if (bind.isBinary()) {
                                if (bind.getValue() == null
                                        || bind.getStringValue().length() == 0) {
                                    statement.setNull(bi++, Types.BINARY);
                                } else {
                                    // A binary bind's value is a File, and its whole contents are
                                    // read into a byte array sized to the file length and bound as
                                    // bytes.
                                    File file = (File) bind.getValue();
                                    FileInputStream in = new FileInputStream(file);
                                    byte[] bytes = new byte[(int)file.length()];
                                    in.read(bytes, 0, (int)file.length());
                                    in.close();
                                    statement.setBytes(bi++, bytes);
                                }
                            } else {
                                if (bind.isTimeStamp()) {
                                    if (bind.getValue() == null
                                            || bind.getStringValue().length() == 0) {
                                        statement.setNull(bi++, Types.TIMESTAMP);
                                    } else {
                                        // Temporal binds arrive as strings and SQLUtil parses
                                        // them; a null value or an empty string binds SQL NULL of
                                        // the matching type.
                                        statement.setTimestamp(bi++, SQLUtil.getTimeStamp(bind.getStringValue()));
                                    }
                                } else if (bind.isDate()) {
                                    if (bind.getValue() == null
                                            || bind.getStringValue().length() == 0) {
                                        statement.setNull(bi++, Types.DATE);
                                    } else {
                                        statement.setDate(bi++, SQLUtil.getDate(bind.getStringValue()));
                                    }
                                } else if (bind.isTime()) {
                                    if (bind.getValue() == null
                                            || bind.getStringValue().length() == 0) {
                                        statement.setNull(bi++, Types.TIME);
                                    } else {
                                        statement.setTime(bi++, SQLUtil.getTime(bind.getStringValue()));
                                    }
                                } else {
                                    statement.setString(bi++, bind.getStringValue());
                                }
                            }
                        } else {
                            statement.setString(bi++, (String) args[i]);
                        }
                    }
                    
                    notifyExecute(_con, SQLExecutionStatus.BEFORE_EXECUTE);
                    long time = System.currentTimeMillis();

                    BindInfo[] blobedInfos = info.getBlobedInfos();

                    System.out.println("bi=[" + bi + "]");
                    System.out.println("registerOutParameter.length[" + blobedInfos.length + "]");
                    
                    // OUT parameters take the positions right after the last IN parameter. With 3
                    // IN binds, bi is 4 here, so 2 BLOBs are registered at 4 and 5.
                    for (int q = 0; q < blobedInfos.length; q++) {
                        System.out.println("registerOutParameter[" + 
                                (bi+q)
                                + "]");
                        statement.registerOutParameter(bi + q, Types.BLOB);
                    }
                    int rs = statement.executeUpdate();

                    // The driver classes are loaded through the connection's own class loader,
                    // which loaded the driver. The BLOB calls go through reflection, so this class
                    // is not compiled against the driver.
                    if (rs > 0) {
                        // oracle.sql.BLOB の取得
                        Class blobClazz = _con.getClass().getClassLoader().loadClass("oracle.sql.BLOB");
                        Class callClazz = _con.getClass().getClassLoader().loadClass("oracle.jdbc.driver.OracleCallableStatement");

                        if ( fLogger.isInfoEnabled() ) {
                            fLogger.info("load oracle.sql.BLOB success["
                                    + blobClazz + "]");
                            fLogger
                                    .info("load oracle.jdbc.driver.OracleCallableStatement success["
                                            + callClazz + "]");
                        }
                        Method getBlobMethod = callClazz.getMethod("getBLOB",
                                new Class[] { int.class });
                        Method getBufferSizeMethod = blobClazz.getMethod(
                                "getBufferSize", new Class[] {});
                        Method method = blobClazz
                                .getMethod("getBinaryOutputStream",
                                        new Class[] {});
                        // Copy buffer size comes from each BLOB's getBufferSize, with a minimum of
                        // 5 bytes. If that call fails, the size from the previous BLOB (initially
                        // 100) is kept.
                        int size = 100;
                        for (int q = 0; q < blobedInfos.length; q++) {
                            Object o = getBlobMethod.invoke(statement, new Object[] {new Integer(bi + q)});
                            try {
                                size = ((Integer) getBufferSizeMethod.invoke(o, new Object[] {}))
                                        .intValue();
                            } catch (Exception e) {
                            }
                            if (size < 5) {
                                size = 5;
                            }
                            OutputStream outStream = (OutputStream) method.invoke(o, new Object[] {});
                            byte[] buffer = new byte[size];

                            File f = (File) blobedInfos[q].getValue();
                            FileInputStream inStream = new FileInputStream(f);
                            int length = -1;
                            while ((length = inStream.read(buffer)) != -1) {
                                outStream.write(buffer, 0, length);
                            }
                            inStream.close();
                            outStream.close();
                        }
                    } else {
                        System.err.println("karaaaaaaaaaaaa.");
                    }
                    time = System.currentTimeMillis() - time;
                    notifyExecute(_con, SQLExecutionStatus.AFTER_EXECUTE, String.valueOf(rs), String.valueOf(time));

                    
                    // Elapsed time covers binding aside; it is measured from just before the OUT
                    // parameter setup through the BLOB writes, and is stored on the holder and
                    // reported to listeners.
                    rdh.addRow(new String[] {String.valueOf(rs)});
                    rdh.setWrapTime(time);
                    this.setTransactionTime(true);
                    
                    return rdh;
                } catch(Throwable e) {
                    fLogger.warn(e);
                    if (e instanceof SQLException) {
                        notifyExecute(_con, SQLExecutionStatus.EXCEPTION, e.getMessage());
                        throw (SQLException)e;
                    }
                    // A file or blob that could not be written fails the update too.
                    throw new SQLException(e.getMessage(), e);
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                }
            } 
        }
        return super.executePrepare(_con, sql_statement, args);
    }

    /**
     * Returns the pending server output lines joined by the line separator and logs them at error
     * level. The text always starts with a separator: lines "a" and "b" give
     * separator+"a"+separator+"b". With no lines or no dbms, only the separator comes back.
     */
    public synchronized String getDBMSLines() {
        StringBuffer buf = new StringBuffer(StringUtil.LINE_SEPARATOR);
        if (dbms != null) {
            String[] resultStrings = dbms.getLines();
            if (resultStrings.length > 0) {
                for (int i = 0; i < resultStrings.length; i++) {
                    buf.append(resultStrings[i]).append(StringUtil.LINE_SEPARATOR);
                }
                buf.setLength(buf.length() - StringUtil.LINE_SEPARATOR.length());
                fLogger.error(buf.toString());
            }
        }
        return buf.toString();
    }
    
    /**
     * Runs trigger, function or procedure DDL as a plain Statement and reports problems by reading
     * USER_ERRORS afterwards. That view lists errors for all of the user's objects, not only this
     * one, so errors left by other objects also show up. When it is empty, a single SUCCESS row is
     * returned instead.
     */
    private ResultSetDataHolder2 createTrigFncProc(TransactionRequest request) throws SQLException {
        PreparedStatement statement = null;
        if (_con == null) {
            return null;
        }
        try {
            fLogger.trace(request.getSQLStatement());
            long time = System.currentTimeMillis();
            Statement st = null;
            boolean ret = false;
            try { 
                st = getStatement(_con, 
                        ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
                // Runs of carriage returns, tabs and the other characters in the class collapse to
                // one space; newlines are not in the class and are kept.
                String sql_statement = request.getSQLStatement().replaceAll("[\r\ufffd@\t]+", " ");
                fLogger.trace(sql_statement);
                notifyExecute(_con, SQLExecutionStatus.BEFORE_EXECUTE);
                ret = st.execute(sql_statement);
            } finally {
                if (st != null) {
                    st.close();
                }
            }
            // The timing covers only the DDL execution, not the USER_ERRORS query.
            time = System.currentTimeMillis() - time;
            notifyExecute(_con, SQLExecutionStatus.AFTER_EXECUTE, Boolean.toString(ret), String.valueOf(time));
            ResultSetDataHolder2 rdh = executePrepareQuery("SELECT * FROM USER_ERRORS", new String[0]);
            
            if (rdh.getRowCount() == 0) {
                rdh = new ResultSetDataHolder2(RESULT_MESSAGE, null);
                rdh.addRow(new String[]{"SUCCESS"});
            }
            rdh.setWrapTime(time);
            return rdh;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
    
    /**
     * Session and lock listings both depend on the cached V$SESSION probe; the worst-SQL listing
     * only needs connection info to exist.
     */
    public boolean canDoOperation(SQLOperationType operation)  {
        switch (operation) {
        case SELECT_SESSION:
            if (_info == null) return false;
            return canDoGetSessionInfo();
        case SELECT_LOCK:
            if (_info == null) return false;
            return canDoGetSessionInfo();
        case WORST_SQL:
            if (_info == null) return false;
            return true;
        default:
            return super.canDoOperation(operation);
        }
    }
    
    /**
     * Probes V$SESSION once and caches the answer: true only if the query returns rows. An
     * SQLException, for example from lacking access to the view, counts as false and is cached
     * too, so later calls never retry.
     */
    public boolean canDoGetSessionInfo() {
        if (sessionChecked) return canDoGetSession;
        canDoGetSession = false;
        try {
            ResultSetDataHolder rdh = executePrepareQuery(_extra_con, "SELECT A.SID,A.SERIAL#,A.USER#,A.USERNAME,'('||A.COMMAND||') '||B.NAME AS COMMAND_NAME,A.LOCKWAIT,A.STATUS,A.SCHEMANAME,A.OSUSER,A.PROCESS,A.MACHINE,A.TERMINAL,A.PROGRAM,A.TYPE,A.ACTION,TO_CHAR(A.LOGON_TIME,'MM/DD HH24:MI') LOGON_TIME,A.CLIENT_INFO  FROM V$SESSION A,AUDIT_ACTIONS B WHERE A.COMMAND = B.ACTION", new String[0]);
            if (rdh.getRowCount() > 0) canDoGetSession = true;
        } catch (SQLException e) {
            // do nothing
        }
        sessionChecked = true;
        return canDoGetSession;
        
    }
    
    
    public ResultSetDataHolder2 getSessionInfo() throws SQLException {
        return executePrepareQuery(_extra_con, "SELECT A.SID,A.SERIAL#,A.USER#,A.USERNAME,'('||A.COMMAND||') '||B.NAME AS COMMAND_NAME,A.LOCKWAIT,A.STATUS,A.SCHEMANAME,A.OSUSER,A.PROCESS,A.MACHINE,A.TERMINAL,A.PROGRAM,A.TYPE,A.ACTION,TO_CHAR(A.LOGON_TIME,'MM/DD HH24:MI') LOGON_TIME,A.CLIENT_INFO  FROM V$SESSION A,AUDIT_ACTIONS B WHERE A.COMMAND = B.ACTION", new String[0]);
    }
    
    /**
     * Lists locks held or requested by USER sessions. Only TM locks get object and owner names
     * from SYS.OBJ$ and SYS.USER$. The lock type shows TX as ROW, TM as Table, and any other type
     * as its raw code.
     */
    public ResultSetDataHolder2 getLockInfo() throws SQLException {
        return executePrepareQuery(_extra_con, "SELECT      A.SID, C.USERNAME,      C.OSUSER,      DECODE(A.TYPE, 'TM', B1.NAME, '') as Object,      DECODE(A.TYPE, 'TM', B2.NAME, '') as Owner,      DECODE(A.TYPE, 'TX', 'ROW', 'TM', 'Table', A.TYPE) as LockType,      A.LMODE,  A.REQUEST ,      A.CTIME as \"ElapsedTime(sec)\"  FROM      V$LOCK A      LEFT JOIN SYS.OBJ$ B1 ON (A.ID1 = B1.OBJ#)      LEFT JOIN SYS.USER$ B2 ON (B1.OWNER# = B2.USER#)      INNER JOIN V$SESSION C ON (A.SID = C.SID AND C.TYPE = 'USER') ", new String[0]);
    }
    
    /**
     * Lists cached statements run at least once by JDBC Thin Client sessions whose parsing schema
     * does not start with SYS, excluding text that mentions v$sql. V$SQL elapsed_time is in
     * microseconds, so 5,000,000 over 10 executions gives 500.000 msec; rows sort by that
     * formatted text, highest first.
     */
    public ResultSetDataHolder2 getWORST() throws SQLException {
        return executePrepareQuery(_extra_con, " SELECT                   SQL_FULLTEXT TEXT      ,TO_CHAR(elapsed_time/executions/1000,'9990.000') \"a_time(msec)\"     ,cpu_time             ,elapsed_time         ,ROWS_PROCESSED       ,OPTIMIZER_MODE       ,OPTIMIZER_COST       ,address              ,hash_value           ,parse_calls          ,executions           ,MODULE             FROM                    V$SQL               WHERE                   executions>0          AND sql_text not like '%v$sql%'                      AND (MODULE = 'JDBC Thin Client')     AND PARSING_SCHEMA_NAME NOT LIKE 'SYS%'    ORDER BY                                   \"a_time(msec)\" desc                   ", new String[0]);
    }

    /**
     * Runs EXPLAIN PLAN on _extra_con under a statement id of "OracleSQL" plus the current
     * milliseconds, so plans from different calls do not share rows. It reads the plan tree from
     * PLAN_TABLE, indenting each operation by two spaces per level, then deletes those rows. The
     * commit in finally runs even when a step throws.
     */
    public ResultSetDataHolder2 explainPlan(String sql_statement)
            throws SQLException {
        Statement statement = null;
        ResultSetDataHolder2 sdh = null;
          try {
              String id = "OracleSQL" + System.currentTimeMillis();
              statement = _extra_con.createStatement();
              execute(_extra_con, "EXPLAIN PLAN SET STATEMENT_ID='" + id + "' INTO PLAN_TABLE FOR "
                      + sql_statement, null);
              sdh = executePrepareQuery(_extra_con, "SELECT LPAD(' ',2*(LEVEL-1))||OPERATION OPERATION,OPTIONS,OBJECT_NAME,POSITION,COST,BYTES,OPTIMIZER,CARDINALITY FROM PLAN_TABLE START WITH ID=0 AND STATEMENT_ID=? CONNECT BY PRIOR ID=PARENT_ID AND STATEMENT_ID=?",
                      new String[] { id ,id});
              execute(_extra_con, "DELETE FROM PLAN_TABLE WHERE STATEMENT_ID=?", new String[] {id});
              
              return sdh;
          } finally {
              _extra_con.commit();
              if (statement != null) {
                  statement.close();
              }
          }
    }

    /**
     * Lists V$SQLAREA statements first loaded within the last minute minutes, excluding this query
     * itself. minute/1440.0 converts minutes to days, so 60 gives about 0.0417. FIRST_LOAD_TIME is
     * text in the same YYYY-MM-DD/HH24:MI:SS layout, so string comparison follows time order. A
     * non-empty types array adds a COMMAND_TYPE IN list.
     */
    public ResultSetDataHolder getVSQL(int minute, int[] types)
            throws SQLException {
        StringBuffer buf = new StringBuffer(
                "SELECT SQL_TEXT, SORTS, EXECUTIONS, USERS_EXECUTING, LOADS, FIRST_LOAD_TIME,"
                        + " PARSE_CALLS, ROWS_PROCESSED, OPTIMIZER_MODE, PARSING_USER_ID, "
                        + "PARSING_SCHEMA_ID, HASH_VALUE FROM V$SQLAREA WHERE SQL_TEXT NOT LIKE 'SELECT SQL_TEXT, SORTS, EXECUTIONS,"
                        + " USERS_EXECUTING, LOADS, FIRST_LOAD_TIME, PARSE_CALLS, ROWS_PROCESSED, OPTIMIZER_MODE,"
                        + " PARSING_USER_ID, PARSING_SCHEMA_ID, HASH_VALUE FROM V$SQLAREA%' AND FIRST_LOAD_TIME > "
                        + "TO_CHAR(sysdate -  ");
        buf.append(minute / 1440.0).append(",'YYYY-MM-DD/HH24:MI:SS') ");
        if (types.length > 0) {
            buf.append(" AND COMMAND_TYPE IN (");
            for (int i = 0; i < types.length; i++) {
                buf.append(types[i]).append(",");
            }
            // Drops the comma after the last type before closing the IN list.
            buf.setLength(buf.length() - 1);
            buf.append(")");
        }
        buf.append("ORDER BY FIRST_LOAD_TIME DESC");
        return executePrepareQuery(_extra_con, buf.toString(),
                (String[]) null);
    }

    public static String getSuggestURL() {
        return "jdbc:oracle:thin:@127.0.0.1:1521:SID";
    }

    /**
     * ROWNUM < 30 keeps at most 29 rows.
     */
    public static String getLimitString() {
        return "WHERE ROWNUM < 30";
    }

    /**
     * Cross-reference migration only logs the request and reports success; no SQL is run.
     */
    public boolean migration(ITransactionSQL osql, DBCrossRefference cross,
            boolean drop, boolean cascade) throws SQLException {
        fLogger.info("migration DBCrossRefference " + cross);
        return true;
    }

    /**
     * Checks ALL_USERS for the schema name. Existing with drop: drop, then create. Existing
     * without drop: nothing. Missing: create. With cascade, the drop adds CASCADE. The work is
     * committed on _con.
     */
    public boolean migration(ITransactionSQL osql, IDBSchema schema,
            boolean drop, boolean cascade) throws SQLException {
        fLogger.info("migration DBSchema " + schema);
        String sn = schema.getName();
        ResultSetDataHolder rdh = executePrepareQuery(_con,
                "SELECT COUNT(*) AS \"CNT\" FROM ALL_USERS WHERE USERNAME = ?",
                new String[] { sn });
        boolean existsSchema = (rdh.getIntData(0, "CNT") > 0);
        if (existsSchema && drop) {
            String st = String.format("DROP SCHEMA %s", sn);
            if (cascade) {
                st += " CASCADE";
            }
            executePrepare(st, EMPTY);
        }
        if ((!existsSchema) || drop) {
            String st = String.format("CREATE SCHEMA %s", sn);
            executePrepare(st, EMPTY);
        }
        commit();
        return true;
    }

    /**
     * Copies a sequence definition. With noSchema, existence is checked in USER_SEQUENCES and
     * names stay unqualified; otherwise ALL_SEQUENCES is checked for the parent's owner name. Drop
     * and create follow the same rule as schema migration, and the sequence is created with fixed
     * settings, not the source's values.
     */
    public boolean migration(ITransactionSQL osql, IDBSequence sequence,
            boolean drop, boolean cascade, boolean noSchema) throws SQLException {
        fLogger.info("migration DBSequence " + sequence);
        ResultSetDataHolder rdh = null;
        String sn = sequence.getParent().getName();
        if (noSchema) {
            sn = "";
            rdh = executePrepareQuery(_con,
                "SELECT COUNT(*) AS \"CNT\" FROM USER_SEQUENCES WHERE sequence_name = ?",
                new String[] {sequence.getName()});    
        } else {
            rdh = executePrepareQuery(_con,
                    "SELECT COUNT(*) AS \"CNT\" FROM ALL_SEQUENCES WHERE sequence_owner = ? AND sequence_name = ?",
                    new String[] { sn, sequence.getName() });
        }
        boolean existsSequence = (rdh.getIntData(0, "CNT") > 0);
        if (existsSequence && drop) {
            if (noSchema) {
                String st = String.format("DROP SEQUENCE %s",
                        sequence.getName());
                executePrepare(st, EMPTY);
            } else {
                String st = String.format("DROP SEQUENCE %s.%s", sn, sequence
                        .getName());
                executePrepare(st, EMPTY);
            }
        }
        if ((!existsSequence) || drop) {
            if (!createSequenceBody(sn, sequence))
                return false;
        }
        commit();
        return true;
    }

    /**
     * Creates the sequence with fixed settings: step 1, range 1 to 10000, starting at 200, caching
     * 10. An empty schema name leaves the name unqualified.
     */
    private boolean createSequenceBody(String schemaName, IDBSequence sequence) 
    throws SQLException {
        StringBuilder buf = new StringBuilder();
        buf.append("CREATE SEQUENCE ");
        if (schemaName.length() > 0) {
            buf.append(schemaName).append(".");
        }
        buf.append(sequence.getName());
        buf.append(" ").append(StringUtil.LINE_SEPARATOR);
        buf.append("  INCREMENT BY ").append("1").append(StringUtil.LINE_SEPARATOR);
        buf.append("  MINVALUE ").append("1").append(StringUtil.LINE_SEPARATOR);
        buf.append("  MAXVALUE ").append("10000").append(StringUtil.LINE_SEPARATOR);
        buf.append("  START WITH ").append("200").append(StringUtil.LINE_SEPARATOR);
        buf.append("  CACHE ").append("10").append(StringUtil.LINE_SEPARATOR);
        executePrepare(buf.toString(), EMPTY); 
        return true;
    }

    /**
     * Copies a table or view. Existence is checked in the USER_ or ALL_ dictionary view, depending
     * on noSchema and whether it is a table. It is dropped when it exists and drop is set, with
     * CASCADE CONSTRAINTS for tables when cascade is set. It is created and commented when missing
     * or dropped, filled from the source, then committed. The data copy runs even when the
     * existing target was kept, so rows are added to what is there.
     */
    public boolean migration(ITransactionSQL osql, IDBTable table, boolean drop,
            boolean cascade, boolean noSchema) throws SQLException {
        fLogger.info("migration DBTable " + table);
        ResultSetDataHolder rdh = null;
        String sn = table.getParent().getName();
        String tableName = sn + "." + table.getName();
        if (noSchema) {
            sn = "";
            tableName = table.getName();
        }
        if (table.isTable()) {
            if (noSchema) {
                rdh = executePrepareQuery("SELECT COUNT(*) AS \"CNT\" FROM USER_TABLES WHERE TABLE_NAME=?",
                        new String[]{table.getName()});
            } else {
                rdh = executePrepareQuery("SELECT COUNT(*) AS \"CNT\" FROM ALL_TABLES WHERE OWNER=? AND TABLE_NAME=?",
                        new String[]{sn, table.getName()});
            }
        } else {
            if (noSchema) {
                rdh = executePrepareQuery("SELECT COUNT(*) AS \"CNT\" FROM USER_VIEWS WHERE view_name = ? ",
                    new String[] { table.getName() });
            } else {
                rdh = executePrepareQuery("SELECT COUNT(*) AS \"CNT\" FROM ALL_VIEWS WHERE OWNER = ? AND view_name = ? ",
                    new String[] { sn, table.getName() });
            }
        }
        boolean existsTable = (rdh.getIntData(0, "CNT") > 0);
        if (existsTable && drop) {
            String st = null;
            if (table.isTable()) {
                st = String.format("DROP TABLE %s", tableName);
                if (cascade) {
                    st += " CASCADE CONSTRAINTS";
                }
                executePrepare(st, EMPTY);
            } else {
                st = String.format("DROP VIEW %s", tableName);
                executePrepare(st, EMPTY);
            }
        }
        if ((!existsTable) || drop) {
            if (!createTableBody(sn, table))
                return false;
            createTableComment(sn, table);
        }
        if (!migrateTableValue(osql, table, noSchema))
            return false;
        commit();
        return true;
    }

    /**
     * Reads every source row through osql's own connection and hands the open result set to
     * doInsertFromRs together with this table's columns. osql must be an AbsTransactionSQL. The
     * source name is always schema-qualified, whatever noSchema says for the target. Any
     * SQLException, including one on close, yields false.
     */
    private boolean migrateTableValue(ITransactionSQL osql, IDBTable table, boolean noSchema) {
        StringBuilder buf = new StringBuilder();
        PreparedStatement st = null;
        ResultSet rs = null;

        fLogger.info(table + "");
        try {
            buf.append("SELECT * FROM ");
            buf.append(table.getParent().getName()).append(".");
            buf.append(table.getName());

            AbsTransactionSQL asql = (AbsTransactionSQL) osql;
            st = asql.getPrepareStatement(asql._con, buf.toString());
            rs = st.executeQuery();
            doInsertFromRs(rs, table.getColumns(), noSchema);
        } catch (SQLException e) {
            fLogger.warn(e);
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
                fLogger.warn(e);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Stand-alone check of the view-name rewrite used by createTableBody. The sample turns the
     * quoted HR."EMP_DETAILS_VIEW" followed by "(" into EMP_DETAILS_VIEW (, dropping the schema
     * part and the quotes around the view name.
     */
    public static void main(String[] args) {
        String moto = "CREATE OR REPLACE FORCE VIEW \"HR\".\"EMP_DETAILS_VIEW\" (\"EMPLOYEE_ID\", \"JOB";
        String vt = moto.replaceFirst("([\"a-zA-Z_]+[.])?\"?([a-zA-Z_]+)\"? *[(]", 
                "$2 (");
        System.out.println(vt);
    }
    
    /**
     * For a table, it emits CREATE TABLE with one line per column and an optional PRIMARY KEY line
     * that begins with a comma. For columns A and B with key A the text is "CREATE TABLE S.T ( ",
     * "  A ...", "  B ...", "  ,PRIMARY KEY (A)", ")". For a view, it runs the source view text
     * after removing the schema from its name, and does nothing when the text is empty.
     */
    private boolean createTableBody(String schemaName, IDBTable table) throws SQLException {
        StringBuilder buf = new StringBuilder();
        if (table.isTable()) {
            buf.append("CREATE TABLE ");
            if (schemaName.length() > 0) {
                buf.append(schemaName).append(".");
            }
            buf.append(table.getName());
            buf.append(" ( ").append(StringUtil.LINE_SEPARATOR);
            IDBColumn[] columns = table.getColumns();
            StringBuilder buf2;
            for (int j = 0; j < columns.length; j++) {
                buf2 = new StringBuilder();
                buf2.append("  ").append(getTypeString(columns[j]));
                buf2.append(",").append(StringUtil.LINE_SEPARATOR);
                buf.append(buf2);
            }
            if (columns.length > 0) {
                // Removes the last column's trailing comma and line separator (1 + separator
                // length characters); the separator is added back on the next line.
                buf.setLength(buf.length() -1 - StringUtil.LINE_SEPARATOR.length());
            }
            buf.append(StringUtil.LINE_SEPARATOR);
            if (table.hasPk()) {
                buf.append("  ,PRIMARY KEY (");
                // Key positions index into getColumns(), so they must match the column order used
                // for the definition above.
                int[] pk = table.getPkPositions();
                for (int j = 0; j < pk.length; j++) {
                    if (j > 0)
                        buf.append(",");
                    buf.append(table.getColumns()[pk[j]].getName());
                }
                buf.append(")").append(StringUtil.LINE_SEPARATOR);
            }
            buf.append(")");
        } else {
            if (StringUtil.nvl(table.getText()).length() == 0)
                return true;
            // ビュー定義のスキーマ修飾を外す
            String vt = table.getText().replaceFirst("([\"a-zA-Z_]+[.])?\"?([a-zA-Z_]+)\"? *[(]", "$2 (");
            // replaceFirst rewrites only the first qualified or quoted name that is followed by
            // "(", which in CREATE VIEW text is the view name before its column list.
            buf.append(vt);
            buf.append(StringUtil.LINE_SEPARATOR);
        }
        executePrepare(buf.toString(), EMPTY);
        return true;
    }
    
    /**
     * Plain holder for one table comment row; toString shows only name and comment, as "N/C
     * [EMP/staff list]".
     */
    class TableComment{
        String _owner;
        String _name;
        String _type;
        String _comment;
        public TableComment(String owner, String name, String type, String comment) {
            _owner = owner;
            _name = name;
            _type = type;
            _comment = comment;
        }
        
        public String toString() {
            return "N/C [" + _name + "/" + _comment + "]";
        }
    }
    
    /**
     * Comment text is put in a string literal with each single quote doubled, so O'Brien becomes
     * 'O''Brien'. Empty comments produce no statement, and column comments are qualified as
     * schema.table.column when a schema name is given. Table and column comments must be non-null,
     * since their length is read directly.
     */
    private boolean createTableComment(String schemaName, IDBTable table) throws SQLException {
        StringBuilder buf = new StringBuilder();
        if (table.getComment().length() > 0) {
            buf = new StringBuilder();
            // A view's comment is written with TABLE too.
            buf.append("COMMENT ON TABLE ");
            if (schemaName.length() > 0) {
                buf.append(schemaName).append(".");
            }
            buf.append(table.getName());
            buf.append(" IS '").append(table.getComment().replace("'", "''")).append("'");
            executePrepare(buf.toString(), EMPTY);
        }
        IDBColumn[] columns = table.getColumns();
        for (int j = 0; j < columns.length; j++) {
            if (columns[j].getComment().length() > 0) {
                buf = new StringBuilder();
                buf.append("COMMENT ON COLUMN ");
                if (schemaName.length() > 0) {
                    buf.append(schemaName).append(".");
                }
                buf.append(table.getName()).append(".");
                buf.append(columns[j].getName()).append(" IS '");
                buf.append(columns[j].getComment().replace("'", "''")).append("'");
                executePrepare(buf.toString(), EMPTY);
            }
        }
        return true;
    }

    /**
     * Maps an Oracle DATA_TYPE name to a java.sql.Types code. Prefix tests catch sized or
     * qualified forms: VARCHAR2 maps to VARCHAR, NVARCHAR2 to NVARCHAR, and "TIMESTAMP(6) WITH
     * TIME ZONE" to TIMESTAMP. RAW maps to BINARY. Any name not listed, such as BINARY_DOUBLE or
     * LONG RAW, falls back to VARCHAR.
     */
    private int getTypeByString(String name) {
        if ("CHAR".equals(name))
            return Types.CHAR;
        if ("NCHAR".equals(name))
            return Types.NCHAR;
        if (name.startsWith("VARCHAR"))
            return Types.VARCHAR;
        if (name.startsWith("NVARCHAR"))
            return Types.NVARCHAR;
        if ("NUMBER".equals(name))
            return Types.NUMERIC;
        if ("INTEGER".equals(name))
            return Types.INTEGER;
        if ("FLOAT".equals(name))
            return Types.FLOAT;
        if (name.startsWith("DATE"))
            return Types.DATE;
        if (name.startsWith("TIMESTAMP"))
            return Types.TIMESTAMP;
        // TimeStamp to VARCHAR
        if ("TIMESTAMP".equals(name))
            return Types.VARCHAR;
        if ("BLOB".equals(name))
            return Types.BLOB;
        if ("BINARY".equals(name))
            return Types.BINARY;
        if ("LONGNVARCHAR".equals(name))
            return Types.LONGNVARCHAR;
        if ("LONG".equals(name))
            return Types.LONGVARCHAR;
        if ("LONGNVARCHAR".equals(name))
            return Types.LONGNVARCHAR;
        if ("CLOB".equals(name))
            return Types.CLOB;
        if ("RAW".equals(name))
            return Types.BINARY;
        if ("NCLOB".equals(name))
            return Types.NCLOB;
        return Types.VARCHAR;
    }

    /**
     * Builds one column definition line for createTableBody: name, Oracle type and an optional NOT
     * NULL. Variable and fixed national types become VARCHAR2 and CHAR, BINARY becomes RAW(size),
     * and both CLOB and LONGVARCHAR become CLOB. A type code that matches no case, such as NCLOB,
     * leaves the name with no type.
     */
    private String getTypeString(IDBColumn column) {
        StringBuilder buf = new StringBuilder();
        buf.append(column.getName()).append(" ");
        switch (column.getDataType()) {
        // NUMERIC keeps its scale, so a 10,2 source column becomes NUMBER(10,2). INTEGER and FLOAT
        // become NUMBER(size).
        case Types.DECIMAL:
        case Types.NUMERIC:
            buf.append(String.format("NUMBER(%d,%d)", column.getSize(), column.getDecimalDigits()));
            break;
        case Types.INTEGER:
            buf.append(String.format("NUMBER(%d)", column.getSize()));
            break;
        case Types.FLOAT:
            buf.append(String.format("NUMBER(%d)", column.getSize()));
            break;
        case Types.NVARCHAR:
        case Types.VARCHAR:
            buf.append(String.format("VARCHAR2(%d)", column.getSize()));
            break;
        case Types.CHAR:
        case Types.NCHAR:
            buf.append(String.format("CHAR(%d)", column.getSize()));
            break;
        case Types.DATE:
            buf.append("DATE");
            break;
        case Types.TIMESTAMP:
            buf.append("TIMESTAMP");
            break;
        case Types.BINARY:
            buf.append(String.format("RAW(%d)", column.getSize()));
            break;
        case Types.BLOB:
            buf.append("BLOB");
            break;
        case Types.CLOB:
        case Types.LONGVARCHAR:
            buf.append("CLOB");
            break;
        }

        // Key columns skip NOT NULL here because the PRIMARY KEY clause written by createTableBody
        // makes them non-null anyway.
        if (column.isNotNull() && !column.isPkey()) {
            buf.append(" NOT NULL");
        }
        return buf.toString();
    }
}
