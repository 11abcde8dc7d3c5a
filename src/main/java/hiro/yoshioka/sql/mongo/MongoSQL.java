/*
 * Adapts a MongoDB server to the program's ITransactionSQL interface so that databases,
 * collections and documents can be browsed and queried like schemas, tables and rows. connect
 * registers admin credentials, then init opens the driver client and reads the server version; DB
 * handles are cached by name in dbMap and authenticated from dbPassWordMap when first created.
 * getMetaData builds a DBRoot tree with one schema per database and one table per collection,
 * inferring columns by sampling documents and tallying their values in TmpType. Reads are
 * flattened into ResultSetDataHolder2 tables by curso2Rdh, writes go through preparedExecute and
 * renameField, and doOperation dispatches requests to these methods.
 */
package hiro.yoshioka.sql.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.MongoInternalException;
import com.mongodb.MongoOptions;
import com.mongodb.WriteResult;

import hiro.yoshioka.ast.sql.DatabaseType;
import hiro.yoshioka.ast.sql.mongo.util.WolfMongoParserUtil;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh.ResultSetMetaCopy;
import hiro.yoshioka.sdh.StringRecordData;
import hiro.yoshioka.sdh2.ReflectionPreparedStatement;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.ITransactionSQL;
import hiro.yoshioka.sql.LineListener;
import hiro.yoshioka.sql.SqlBasicListener;
import hiro.yoshioka.sql.SqlTransactionListener;
import hiro.yoshioka.sql.engine.MongoTransactionRequest;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.DBUserPass;
import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.DBCrossRefference;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.DBSchema;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBResource;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBSequence;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.orangesignal.csv.CsvWriter;
import com.orangesignal.csv.handlers.ResultSetHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MongoSQL implements ITransactionSQL {
	protected Log fLogger = LogFactory.getLog(getClass());

    boolean needsAuth;
    /**
     * Driver client; null whenever not connected, and canDoOperation uses that null to decide
     * between allowing CONNECT and allowing the data operations.
     */
    Mongo mongo;
    /**
     * Host and options are read from the connection properties in init; an empty host makes init
     * use the driver's no-argument constructor.
     */
    String host;
    MongoOptions options;
    /**
     * Credentials keyed by database name, kept in insertion order; nullClear leaves this map
     * alone, so credentials added before a close still apply after the next init.
     */
    Map<String, DBUserPass> dbPassWordMap = new LinkedHashMap<String, DBUserPass>();
    /**
     * Cache of DB handles by name, filled by getDBWithAuth so each handle is authenticated once
     * when created; cleared by nullClear because the handles belong to the closed client.
     */
    Map<String,DB> dbMap = new LinkedHashMap<String, DB>();
    /**
     * Set by setCurrentDB; getMetaData marks its schema as current, and getDBByIDBTable falls back
     * to it for tables without a schema.
     */
    DB currentDB;

    private ConnectionProperties _info;

    /**
     * Number of documents read per collection when inferring columns, so column types reflect at
     * most the first 10 documents the cursor returns.
     */
    private static int SAMPLING_COUNT = 10;
	/**
	 * Shared empty result that getDatabaseNames returns on failure; it is unmodifiable, so callers
	 * must not add to it.
	 */
	private static final List<String> IMMUTABLE_LIST = Collections.unmodifiableList(new ArrayList<String>());
	private static final String ADMIN = "admin";


	public DatabaseType getDatabaseType() {
		return DatabaseType.MONGO;
	}

    /**
     * True for the duration of getMetaData and reset in its finally block, so it is false again
     * even when capture fails.
     */
    private boolean capturing;

	/**
     * Captures DB Resource Tree Information.
     * @param request
     */
	protected DBRoot getMetaData(ResourceCaptionRequest request) {
    	IDBSchema schema = null;
        try {
            capturing = true;
            // A cancelled request yields null before the root is replaced, leaving the previous
            // tree in place.
            if(request.canceld()) return null;

            // A full capture rebuilds the whole tree; otherwise only the column definitions of the
            // selected table are rebuilt in place.
            if(!request.grabOnlyTableResource){
            	_root = new DBRoot("Mongo");
            	_root.setPropertyValue("DatabaseProductName", "Mongo");
            	fLogger.info("new DBRoot");
            	List<String> list = getDatabaseNames();
            	// The schema whose name matches the current database, or "admin" when none is set,
            	// becomes both default and current; the comparison ignores case.
            	String currentName = ADMIN;
            	if(currentDB!=null) currentName = currentDB.getName();
            	if(list.size()!=0){
            		for (String name : list) {

						schema = new DBSchema(_root);
 		                schema.setName(name);
		                _root.putResource(schema.getName(), schema);
		                if(currentName.equalsIgnoreCase(name)){
		                	_root.setDefaultSchema(schema);
		                	_root.setCurrentSchema(schema);
		                }
		                // The schema is already registered at this point, so without admin
		                // credentials the admin database appears as an empty schema; its
		                // collections are listed only when credentials for "admin" were added.
		                DB db = getDBWithAuth(name);
		                if(ADMIN.equals(name)){
		                	System.out.println("2222222222222:::::hasAdminAuthenticate()="+hasAdminAuthenticate());
		                	if(!hasAdminAuthenticate()) continue;
		                }
	                	Set<String> colls = db.getCollectionNames();
	                    for (String s : colls) {
	                		DBTable table = new DBTable(schema);
	                		table.setName(s);
	                        table.setTableType("TABLE");
	                        schema.putTable(table);

	                        // Column sampling is opt-in per connection because each call runs a
	                        // find on that collection.
	                        if (request.getConnectionProperties().isCaptureWithColumnInfo()) {
	                        	createColumnDefs(table,request.getConnectionProperties().getRecursiveSearchDepth());
	                        }
	                        // Index information is only read and printed; it does not change the
	                        // tree.
	                        DBCollection collection = db.getCollection(s);
	                        for(DBObject dobj : collection.getIndexInfo()){
	                        	System.out.println("index???"+dobj);
	                        }
	                    }
            		}
            	}else{
            		// When the server lists no databases, a single schema named after the current
            		// database is created so the tree still has a default and current schema; this
            		// needs currentDB to be set.
            		schema = new DBSchema(_root);
	                schema.setName(currentDB.getName());
	                _root.putResource(schema.getName(), schema);
	                _root.setDefaultSchema(schema);
	                _root.setCurrentSchema(schema);
            		System.out.println("dumpAllCollectionNames => No collection.");
            	}
            }else{
            	// Partial refresh: the table's columns are removed first so sampling starts from
            	// an empty column set instead of merging with the previous columns.
            	IDBTable table = (IDBTable) request.selectionResource;
                table.removeAllColumns();
                createColumnDefs(table, request.getConnectionProperties().getRecursiveSearchDepth());
            }
            System.out.println("doneeeeeeeeeeeeeeee");
        }catch(Throwable e){
        	e.printStackTrace();
    		fLogger.error(e);
    		return null;
        }finally{
        	capturing = false;
        }
		// Returns the field, so a partial refresh returns the existing tree with the selected
		// table's columns updated.
		return _root;
    }

    /**
     * Samples up to SAMPLING_COUNT documents, lets recurseCreateDBColumn create columns and tally
     * each value in typeMap, then gives each tallied column its type, type name and size from its
     * TmpType. The top-level _id column is never tallied, so it keeps the ObjectId settings it was
     * created with.
     */
    private void createColumnDefs(IDBTable table,int recursiveSearchDepth) {
    	// The table's parent schema name selects the database, taken from the authenticated cache.
    	DB db = getDBWithAuth(table.getParent().getName());
        DBCollection collection = db.getCollection(table.getName());
        DBCursor cur = collection.find();
        cur.limit(SAMPLING_COUNT);
        Map<IDBColumn, TmpType> typeMap = new HashMap<IDBColumn, TmpType>();
        while(cur.hasNext()){
        	DBObject dobj = cur.next();
        	recurseCreateDBColumn(table,dobj,0,recursiveSearchDepth,typeMap);
        }

        // Runs after all samples so each column's final type reflects every sampled value,
        // replacing whatever type was set on it during the walk.
        for(IDBColumn col : typeMap.keySet()){
        	DBColumn column = (DBColumn)col;
        	TmpType tmp = typeMap.get(column);
        	column.setDataTypeString(tmp.getDataTypeString());
        	column.setDataType(tmp.getDataType());
        	column.setSize(tmp.getSize());
        }
        typeMap.clear();
        typeMap = null;
    }

    /**
     * Walks one document's fields, creating a column for each new field name under res, which is a
     * table or a parent column, and reusing the existing column on later documents. Nested
     * BasicDBObject values become STRUCT columns whose own fields are walked as child columns
     * while depth is below maxDepth; with maxDepth 1, "a.b" becomes a child column but "a.b.c"
     * does not.
     */
    private void recurseCreateDBColumn(IDBResource res, DBObject dobj, int depth, int maxDepth, Map<IDBColumn, TmpType> typeMap) {
    	for(String ss : dobj.keySet()){
    		DBColumn column = null;
    		// A resource with this name that is not a column falls through to the creating branch
    		// and is replaced by a new column.
    		IDBResource child = res.getResource(ss);
    		System.out.println("ss="+ss+"//"+child);
            if (child != null && child instanceof IDBColumn) {
            	// The top-level _id was fully set up when first created, so later documents skip
            	// tallying it.
            	if("_id".equals(ss) && depth==0) continue;
            	column = (DBColumn) child;
        		Object o = dobj.get(ss);
        		TmpType t = typeMap.get(column);
        		if(t == null){
        			t = new TmpType(column.getName());
        			typeMap.put(column,t);
        		}
        		// Every occurrence is tallied, null values included, so TmpType sees all classes
        		// the field took across documents.
        		t.add(o);
            	if(o!=null && o instanceof BasicDBObject){
            		BasicDBObject bobj = (BasicDBObject) o;
            		column.setDataType(Types.STRUCT); // Object
            		if(depth < maxDepth){
            			recurseCreateDBColumn(column, bobj, depth+1, maxDepth, typeMap);
            		}
            	}
            	// already registered in the parent
            	continue;
            } else {
            	// A new column is parented to the table at top level or to the enclosing column
            	// when nested.
            	if(res instanceof IDBTable) column = new DBColumn((IDBTable)res);
                else if(res instanceof IDBColumn) column = new DBColumn((IDBColumn) res);
                column.setName(ss);
            	// The top-level _id becomes the primary key, typed as CHAR of size 24 with type
            	// name "ObjectId"; it is not tallied, so createColumnDefs leaves these settings
            	// unchanged.
            	if("_id".equals(ss) && depth==0){
            		column.setPKey(true);
            		column.setDataType(Types.CHAR);
            		column.setDataTypeString("ObjectId");
            		column.setSize(24);
            	}
            	else{
            		Object o = dobj.get(ss);
            		TmpType t = typeMap.get(column);
	        		if(t == null){
	        			t = new TmpType(column.getName());
	        			typeMap.put(column,t);
	        		}
	        		t.add(o);
            		if(o!=null && o instanceof BasicDBObject){
	            		BasicDBObject bobj = (BasicDBObject) o;
	            		column.setDataType(Types.STRUCT); // Object
	            		if(depth < maxDepth){
	            			recurseCreateDBColumn(column, bobj, depth+1, maxDepth, typeMap);
	            		}
	            	}
            	}
            }
            // Registering under the field name lets later documents find this column through
            // getResource.
            res.putResource(ss, column);
        }
    }

    DBRoot _root;

    public MongoSQL() {
        super();

    }

    public void addAuthenticate(String dbName,String user,String pass){
        addAuthenticate(new DBUserPass(dbName, user, pass));
    }

    /**
     * Stores credentials for later use; a DB handle already in the cache is authenticated at once,
     * otherwise getDBWithAuth does it on first use. Null input is only logged, and a second entry
     * for the same database replaces the first.
     */
    public void addAuthenticate(DBUserPass dup){
        if(dup == null){
            fLogger.warn("Nothing authenticate informain...");
            return;
        }
        dbPassWordMap.put(dup.db, dup);
        DB db = dbMap.get(dup.db);
        if(db!=null) db.authenticate(dup.user, dup.pass.toCharArray());
    }

    /**
     * Asks the server for all database names. When the driver reports code -3, it falls back to
     * the databases for which credentials were added, in the order they were added; any other
     * driver error yields the shared empty list.
     */
    public List<String> getDatabaseNames(){
    	try{
            return mongo.getDatabaseNames();
        }catch(MongoException e){
        	System.out.println("code="+e.getCode());
        	System.out.println("mes="+e.getLocalizedMessage());
        	if(e.getCode() == -3){
        		List<String> retList = new ArrayList<String>();
        		for(String dbname : dbPassWordMap.keySet()){
        			DB ret = mongo.getDB(dbname);
        			if(ret!=null) retList.add(dbname);
        		}
        		return retList;
        	}else{
        		e.printStackTrace();
        	}
        }
    	return IMMUTABLE_LIST;
    }

    /**
     * True when credentials were registered under the name "admin"; it decides whether the admin
     * database's collections are listed.
     */
    private boolean hasAdminAuthenticate(){
    	System.out.println(dbPassWordMap);
    	return dbPassWordMap.containsKey("admin");
    }


    /**
     * Prints each database and its collections to standard output, skipping admin collections
     * without admin credentials; the handles here come straight from the driver instead of through
     * getDBWithAuth.
     */
    public void dumpAllCollectionNames(){
    	List<String> list = getDatabaseNames();
    	if(list.size()!=0){
    		for (String name : list) {
    			System.out.println("name="+name);
    			if("admin".equals(name)){
    				System.out.println("hasAdminAuthenticate()="+hasAdminAuthenticate());
    				if(!hasAdminAuthenticate()) continue;
    			}
            	DB db = mongo.getDB(name);
            	System.out.println(db);
            	Set<String> colls = db.getCollectionNames();
                for (String s : colls) {
                    System.out.println("  "+s);
                }
    		}
    	}else{
    		System.out.println("dumpAllCollectionNames => No collection.");
    	}
    }

    public void addUser(String dbname,String username,String passwd){
        mongo.getDB(dbname).addUser(username, passwd.toCharArray());
    }

    /**
     * Flattens a cursor into a table in two passes. The first drains the cursor into memory and
     * collects the union of field names in first-seen order, because the header must exist before
     * any row is added; the second builds each row in that same order. For documents {a:1} and
     * {a:2,b:3} the columns are a,b and the first row has a null cell for b.
     */
    public ResultSetDataHolder2 curso2Rdh(DBCursor cur){
        Set<String> allKeySets = new LinkedHashSet<String>();
        List<DBObject> curList = new ArrayList<DBObject>();
        while(cur.hasNext()){
            DBObject obj = cur.next();
            curList.add(obj);
            allKeySets.addAll(obj.keySet());
        }
        ResultSetDataHolder2 rdh = new ResultSetDataHolder2(allKeySets.toArray(new String[allKeySets.size()]),null);
        for (DBObject obj : curList) {
      StringRecordData[] record = new StringRecordData[allKeySets.size()];
            int iCol = 0;
            for (String key : allKeySets) {
                Object o = obj.get(key);
                if(o!=null)System.out.println(o.getClass());
                // A field that is present, even with a null value, goes through StringUtil.nvl;
                // only an absent field gets a null cell directly.
                if(obj.containsField(key)){
                    record[iCol] = new StringRecordData(StringUtil.nvl(obj.get(key)));
                }else{
                    record[iCol] = new StringRecordData(null);
                }
                iCol++;
            }
            rdh.addRow(record);
        }
        return rdh;
    }

    /**
     * Closes any open client and drops the current database and cached handles that belonged to
     * it; stored credentials stay.
     */
    private void nullClear(){
    	if(mongo!=null)mongo.close();
        mongo = null;
        currentDB = null;
        dbMap.clear();
    }

    /*
     * Connects to the host given in the connection properties.
     */
    public void init(ConnectionProperties connectionProperties) throws SQLException{
    	// Logs the previous connection's host and options, since both fields are reassigned only
    	// after the reset below.
    	fLogger.info("host:"+host+" options:"+options);
    	// Any earlier client is closed before a new one is created, so init can be called again to
    	// reconnect.
    	nullClear();
    	host = connectionProperties.getHost();
    	options = connectionProperties.getMongoOptions();
        try{
        	if(StringUtil.isEmpty(host)) mongo =new Mongo();
            else if(options==null) mongo =new Mongo(host);
            else mongo =new Mongo(host,options);
            if(mongo!=null){
            	// buildInfo on the admin database confirms the server answers and supplies the
            	// version string used by canDoOperation; getDBWithAuth applies admin credentials
            	// if any exist, which is why connect registers them before calling init.
            	CommandResult buildInfo = getDBWithAuth(ADMIN).command("buildInfo");
            	buildInfo.throwOnError();
            	version = new Version(buildInfo.getString("version"));
            }
            // Marked connected only after the version was read; a driver failure above is rethrown
            // as SQLException with its cause kept and the flag untouched.
            connectionProperties.setConnected(true);
        }catch(UnknownHostException e){
        	throw new SQLException(e.getMessage(),e);
        }catch(MongoInternalException e){
        	throw new SQLException(e.getMessage(),e);
        }catch(MongoException e){
        	throw new SQLException(e.getMessage(),e);
        }
    }

    /**
     * Returns the cached handle for a database, creating and caching it on first request.
     * Credentials are applied only at creation; ones added later reach an existing handle through
     * addAuthenticate. Requires a connected client.
     */
    private DB getDBWithAuth(String name){
        DB db = dbMap.get(name);
        if(db==null){
            db = mongo.getDB(name);
            dbMap.put(name, db);
            DBUserPass auth = dbPassWordMap.get(name);
            if(auth!=null) db.authenticate(auth.user, auth.pass.toCharArray());
        }
        return db;
    }

    /**
     * Selects and returns the database that getDBByIDBTable and getMetaData later treat as
     * current.
     */
    public DB setCurrentDB(String currentDBName){
        currentDB = getDBWithAuth(currentDBName);
        System.out.println("========================");
        return currentDB;
    }

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#addConnectionListner(hiro.yoshioka.sql.SqlBasicListener)
	 */
	@Override
	public void addConnectionListner(SqlBasicListener listner) {}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#addTracsactionListner(hiro.yoshioka.sql.SqlTransactionListener)
	 */
	@Override
	public void addTracsactionListner(SqlTransactionListener listener) {}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#canDoOperation(hiro.yoshioka.sql.engine.SQLOperationType)
	 */
	@Override
	public boolean canDoOperation(SQLOperationType operation) {
		// RENAME_FIELD depends on the server version read in init: 1.8.0 passes, 1.7.1 does not.
		// CONNECT is allowed only while no client exists, the listed data operations only while
		// one does, and every other operation reports false.
		switch(operation){
		case RENAME_FIELD:
			return version.isHigherEqualVersion(1, 7, 2);

		case CONNECT: if(mongo==null) return true; else return false;
		case CLOSE:
		case PREPARED_EXECUTE:
		case PREPARED_EXECUTE_QUERY:
		case SELECT_ALL:
		case RESOURCE_CAPTION:
			if(mongo==null) return false; else return true;
		default:
        	System.out.println("what's this operation ? " + operation);
        	return false;
		}
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#getCopyRoot()
	 */
	@Override
	public DBRoot getCopyRoot() {
		return null;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#getProcedures(java.lang.String)
	 */
	@Override
	public ResultSetDataHolder getProcedures(String name) {
		return null;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#getRoot()
	 */
	@Override
	public DBRoot getRoot() {
		// Returns the tree from the last full capture, or null before any capture.
		return _root;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#getSchemas()
	 */
	@Override
	public ResultSetDataHolder getSchemas() {
		return null;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#getTables(java.lang.String)
	 */
	@Override
	public ResultSetDataHolder getTables(String text) {
		return null;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#isCapturing()
	 */
	@Override
	public boolean isCapturing() {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#load(java.io.File)
	 */
	@Override
	public boolean load(File f) {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#removeConnetionListener(hiro.yoshioka.sql.SqlBasicListener)
	 */
	@Override
	public void removeConnetionListener(SqlBasicListener listner) {}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#removeTracsactionListner(hiro.yoshioka.sql.SqlTransactionListener)
	 */
	@Override
	public void removeTracsactionListner(SqlTransactionListener listener) {

	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#save(java.io.File)
	 */
	@Override
	public boolean save(File f) throws IOException {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#setBuildDate(java.lang.String)
	 */
	@Override
	public void setBuildDate(String yyyymmdd) {}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#setBuildTimeStamp(java.lang.String)
	 */
	@Override
	public void setBuildTimeStamp(String yyyymmddhhmiss) {}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#setRoot(hiro.yoshioka.sql.resource.DBRoot)
	 */
	@Override
	public void setRoot(DBRoot root) {}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#doOperation(hiro.yoshioka.sql.engine.SQLOperationType, hiro.yoshioka.sql.engine.Request)
	 */
	@Override
	public boolean doOperation(SQLOperationType operation, Request request) throws SQLException {
		// Each cast yields null when the request is of another type, so an operation that uses
		// treq or mreq needs a request of that type.
		TransactionRequest treq = null;
		if(request instanceof TransactionRequest) treq = (TransactionRequest)request;
		MongoTransactionRequest mreq = null;
		if(request instanceof MongoTransactionRequest) mreq = (MongoTransactionRequest)request;
		// Stays true for every branch except PREPARED_EXECUTE, where it is true only when the
		// write reports no error text.
		boolean retCode = true;
		switch(operation){
        case CONNECT:
        	connect(request.getConnectionProperties());
            break;
        case CLOSE:
        	close();
        	break;
        case RESOURCE_CAPTION:
            getMetaData((ResourceCaptionRequest) request);
            break;
        case PREPARED_EXECUTE:
        	WriteResult result = preparedExecute(mreq);
        	System.out.println("executed preparedExecute");
        	retCode = StringUtil.isEmpty(result.getError());
        break;
        case PREPARED_EXECUTE_QUERY:
        	// Queries from offset 0 with the request's maximum row count as both batch size and
        	// limit, so a maximum of 0 reads every matching document.
        	treq.setRDH(find(treq.getIDBTable(),mreq.getQueryUsesedToSearch(),mreq.getReturnFields(),mreq.getOrderBy(),0,treq.getMaxRownum()));
        	break;
        case COUNT:
        	treq.setResultCount(count(treq.getIDBTable()));
        	break;
        case COUNTS:
        	treq.setRDH(counts(treq.getIDBTables()));
            break;
        case SELECT_ALL:
        	treq.setRDH(getAllData2(treq.getIDBTable()));
        	break;
        case CHECK_VALIDATION:
        case CREATE_TRIG_FNC_PROC:
        case SELECT_SESSION:
        case SELECT_LOCK:
        case EXPLAIN_PLAN:
        case WORST_SQL:
        	// These operations are accepted, do nothing and still report true.
        	break;
        default:
        	// An unknown operation is printed and also reports true.
        	System.out.println("what's this operation ? " + operation);
		}
		return retCode;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#cansel()
	 */
	@Override
	public boolean cansel() throws SQLException {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#commit()
	 */
	@Override
	public boolean commit() {
		return false;
	}

	/**
	 * Counts every document in the collection; a missing collection is only reported on standard
	 * error before the count runs.
	 */
	public long count(IDBTable table) throws SQLException {
		DB targetDB = getDBByIDBTable(table);

		if(!targetDB.collectionExists(table.getName())){
        	System.err.println("no collection!!!!!!!!!!!");
        }
		DBCollection collection = targetDB.getCollection(table.getName());

		return collection.count();
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#count(java.lang.String)
	 */
	@Override
	public int count(String sqlStatement) throws SQLException {
		// String statements are not counted by this class; the result is 0.
		return 0;
	}

	/**
	 * One row per table under the single column CNT, in array order; each count is a separate
	 * server call.
	 */
	public ResultSetDataHolder2 counts(IDBTable[] tables) throws SQLException {
		ResultSetDataHolder2 rdh = new ResultSetDataHolder2(new String[]{"CNT"},null);
		for(IDBTable table : tables){
			rdh.addRow(new String[]{String.valueOf(count(table))});
		}
		return rdh;
	}


	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#counts(java.lang.String[])
	 */
	@Override
	public ResultSetDataHolder2 counts(String[] sqlStatements) throws SQLException{
		return null;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#execute(java.lang.String)
	 */
	@Override
	public boolean execute(String sqlStatement) throws SQLException {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#execute(java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean execute(String sqlStatement, String[] args) throws SQLException {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#executePrepare(java.lang.String, java.lang.Object[])
	 */
	@Override
	public ResultSetDataHolder2 executePrepare(String sqlStatement, Object[] args) throws SQLException {
		return null;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#executePrepareQuery(java.lang.String, java.lang.String[])
	 */
	@Override
	public ResultSetDataHolder2 executePrepareQuery(String sql_statement, String[] binds) throws SQLException {
		// The parser supplies the target table, query, returned fields and order, which are handed
		// to find unchanged.
		WolfMongoParserUtil util = new WolfMongoParserUtil(sql_statement);
		if(util.parse()){
	        // Reads every document from offset 0. A statement that fails to parse yields null
	        // rather than an empty result.
	        return find(util.getFirstTable(),util.getQueryUsesedToSearch(),util.getReturnFields(),util.getOrderBy(),0,0);
		}else{
			return null;
		}
	}

	@Override
	public ResultSetDataHolder2 renameField(IDBColumn before,String afterName) throws SQLException {
		// A nested column is named by its dotted path from the table, as in "address.apartment".
		String beforeName = before.getName();
		IDBResource parent = before.getParent();
		while (parent instanceof IDBColumn) {
			beforeName = parent.getName() + "." + beforeName;
			parent = parent.getParent();
		}
		// After the walk the parent must be the table, whose schema then selects the database.
		IDBTable table = (IDBTable) parent;
		DB targetDB = getDBByIDBTable(table);

		if(!targetDB.collectionExists(table.getName())){
        	fLogger.fatal("no collection!!!!!!!!!!!");
        }
		DBCollection collection = targetDB.getCollection(table.getName());

        System.out.println("can?"+canDoOperation(SQLOperationType.RENAME_FIELD));

        BasicDBObject updObj0  = new BasicDBObject("$rename", new BasicDBObject(beforeName, afterName));
        System.out.println("updObj0:" + updObj0);     // { "$rename" : {"address.apartment" : "apt"}}
        long time = System.currentTimeMillis();
        // An empty query matches every document, upsert is off and multi is on, so the field is
        // renamed in all documents of the collection; the measured time covers only this call.
        WriteResult result = collection.update(new BasicDBObject(), updObj0, false, true); // false,true  == updateMulti!!!
        return WriteResult2RSH(System.currentTimeMillis() - time, result);
	}


	/**
	 * Runs a query with optional projection and sort on the table's collection, skipping numToSkip
	 * documents, and flattens the result through curso2Rdh.
	 */
	public ResultSetDataHolder2 find(IDBTable table,DBObject queryUsesedToSearch,DBObject returnFields,DBObject orderBy,int numToSkip, int batchSize) throws SQLException{
		DB targetDB = getDBByIDBTable(table);

		if(!targetDB.collectionExists(table.getName())){
        	System.err.println("no collection!!!!!!!!!!!");
        }
		DBCollection collection = targetDB.getCollection(table.getName());
        DBCursor cur = null;
        // A sort is applied only for a non-null order with at least one key; otherwise the cursor
        // keeps the server's order.
        if(orderBy == null || orderBy.keySet().size()==0) cur = collection.find(queryUsesedToSearch,returnFields,numToSkip,batchSize);
        else cur = collection.find(queryUsesedToSearch,returnFields,numToSkip,batchSize).sort(orderBy);
        // The batch size caps the documents read as well; 0 reads them all.
        cur.limit(batchSize);
        return curso2Rdh(cur);
	}


	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#getAllData(hiro.yoshioka.sql.resource.IDBTable)
	 */
	@Override
	public ResultSet getAllData(IDBTable table) throws SQLException{
		return null;
	}

	/**
	 * Reads the whole collection with no query, projection or limit, so curso2Rdh holds every
	 * document in memory.
	 */
	public ResultSetDataHolder2 getAllData2(IDBTable table) throws SQLException{
		DB targetDB = getDBByIDBTable(table);

        if(!targetDB.collectionExists(table.getName())){
        	System.err.println("no collection!!!!!!!!!!!");
        }
        DBCollection collection = targetDB.getCollection(table.getName());
        return curso2Rdh(collection.find());
	}

	/**
	 * Returns the DB of the table's schema, or the current DB if the table has no schema.
	 */
	private DB getDBByIDBTable(IDBTable table) {
		IDBResource schema = table.getParent();
		DB targetDB = currentDB;
		// Example: schema "Sales" while currentDB is "sales" reuses currentDB because names
		// compare without case; a null currentDB or a different name goes through the cache.
		if(schema!=null && (targetDB==null || !schema.getName().equalsIgnoreCase(targetDB.getName())))
			targetDB = getDBWithAuth(schema.getName());
		return targetDB;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#getTableMetaCopy(java.lang.String)
	 */
	@Override
	public ResultSetMetaCopy getTableMetaCopy(String name) {
		return null;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#getTableMetaCopy(java.lang.String, java.lang.String[])
	 */
	@Override
	public ResultSetMetaCopy getTableMetaCopy(String name, String[] columnNames) {
		return null;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#rollback()
	 */
	@Override
	public boolean rollback() {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#saveCsv(java.lang.String, com.orangesignal.csv.handlers.ResultSetHandler, com.orangesignal.csv.CsvWriter)
	 */
	@Override
	public boolean saveCsv(String sqlStatement, ResultSetHandler handler, CsvWriter writer) throws SQLException {
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#setMaxRowNum(int)
	 */
	@Override
	public void setMaxRowNum(int max) {}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#trunsactionTime()
	 */
	@Override
	public boolean trunsactionTime() {
		return false;
	}


	/**
	 * Turns a write result into a one-row table: success gives columns result, N and lazy; a
	 * non-empty error gives result, Error, N and lazy. An update touching 5 documents yields
	 * success, 5 and the lazy flag. The time passed in is stored as the wrap time.
	 */
	private ResultSetDataHolder2 WriteResult2RSH(long time,WriteResult result){
		if(StringUtil.isEmpty(result.getError())){
            ResultSetDataHolder2 rdh = new ResultSetDataHolder2(new String[]{"result","N","lazy"},null);
            rdh.addRow(new String[]{"success",String.valueOf(result.getN()),String.valueOf(result.isLazy())});
            rdh.setWrapTime(time);
            return rdh;
		}else{
            ResultSetDataHolder2 rdh = new ResultSetDataHolder2(new String[]{"result","Error","N","lazy"},null);
            rdh.addRow(new String[]{"failure",result.getError(),String.valueOf(result.getN()),String.valueOf(result.isLazy())});
            rdh.setWrapTime(time);
            return rdh;
		}
	}

	/**
	 * @param mreq
	 * @return
	 */
	public WriteResult preparedExecute(MongoTransactionRequest mreq){
		// The target database and collection come from the request's table, as for queries.
		DB targetDB = getDBByIDBTable(mreq.getIDBTable());
        if(!targetDB.collectionExists(mreq.getIDBTable().getName())){
        	System.err.println("no collection!!!!!!!!!!!");
        }
        DBCollection collection = targetDB.getCollection(mreq.getIDBTable().getName());

		WriteResult result = null;
        long time = System.currentTimeMillis();
    	switch(mreq.getSqlType()){
    		case Insert:
    		    result = collection.insert(mreq.getInsertObject());
    			break;
    		case Update:
    			// A null upsert flag selects the driver's two-argument update; otherwise upsert
    			// and multi are passed explicitly.
    			if(mreq.isUpsert()==null){
    				result = collection.update(mreq.getQueryUsesedToSearch(), mreq.getUpdateObject());
    			}else{
    				result = collection.update(mreq.getQueryUsesedToSearch(), mreq.getUpdateObject(), mreq.isUpsert(), mreq.isMulti());
    			}
    			break;
    		case Delete:
    			result = collection.remove(mreq.getRemoveMustMatch());
    			break;
    		default:
    			break;
    		}
    	// The elapsed time spans only the write call; the summary table is stored on the request,
    	// while the raw result goes back to doOperation for its success check.
    	mreq.setRDH(WriteResult2RSH(System.currentTimeMillis()-time,result));
    	return result;
	}

	//=======================================================================================//

	static class Version{
	    /**
	     * Matches the first "major.minor" or "major.minor.patch" in the string: "2.0.4" gives 2,
	     * 0, 4, and "1.8" gives 1, 8 with the third part left at 0.
	     */
	    static final Pattern p = Pattern.compile("(\\d+)\\.(\\d+)(\\.(\\d+))?");
	    int majarVersion;
	    int minorVersion;
	    int minorVersion2;
		public Version(String versionString) {
			Matcher m = p.matcher(versionString);
			// A string without a match leaves all three parts at 0.
			if(m.find()){
				majarVersion = Integer.parseInt(m.group(1));
				minorVersion = Integer.parseInt(m.group(2));
				if(m.group(4)!=null) minorVersion2 = Integer.parseInt(m.group(4));
				System.err.println("  pattern ["+m.group(0)+"]");
			}
			else System.err.println("whats pattern?["+versionString+"]");
		}
		/**
		 * Compares part by part and decides at the first difference; only equal major and minor
		 * parts reach the third, where equality counts as higher-or-equal. For 2.0.0 against 1.7.2
		 * the major parts alone decide true.
		 */
		public boolean isHigherEqualVersion(int majarVersion,int minorVersion,int minorVersion2){
			if(this.majarVersion != majarVersion) return this.majarVersion > majarVersion;
			if(this.minorVersion != minorVersion) return this.minorVersion > minorVersion;
			return this.minorVersion2 >= minorVersion2;
		}
	}
	/**
	 * Server version, set by init from buildInfo.
	 */
	Version version;

	//=======================================================================================//
    class TmpType{
    	String name;
    	int maxLength;
    	/**
    	 * Keyed by the toString length of each non-null value of any class; a single key means
    	 * every sampled non-null value had the same length.
    	 */
    	Map<Integer,Integer> lengthCountMap = new TreeMap<Integer, Integer>();
    	Map<Class,Integer> classCountMap = new HashMap<Class, Integer>();
		public TmpType(String name) {
			this.name = name;
		}

		/**
		 * Longest toString length seen; 0 when only nulls were seen.
		 */
		public int getSize(){
			return maxLength;
		}

		/**
		 * BasicDBObject wins as soon as it is seen; otherwise the result is the simple name of the
		 * non-null class the HashMap yields last, or an empty string when only nulls were seen.
		 */
		public String getDataTypeString() {
			String ret = "";
			for(Class clazz : classCountMap.keySet()){
				// null values are counted under a null key
				if(clazz == null) continue;
				if(clazz.equals(BasicDBObject.class)) return clazz.getSimpleName();
				ret = clazz.getSimpleName();
			}
			return ret;
		}

		/**
		 * Maps each seen class to a java.sql.Types code and keeps the last one in HashMap
		 * iteration order; with only nulls the result is Types.NULL. Classes outside objects,
		 * dates and numbers give VARCHAR, narrowed to CHAR when all lengths matched: "abc" and
		 * "xyz" give CHAR, "ab" and "abc" give VARCHAR.
		 */
		public int getDataType() {
			int type = Types.NULL;
			for(Class clazz : classCountMap.keySet()){
				if(clazz == null) continue;
				if(clazz.equals(BasicDBObject.class)){
					type = Types.STRUCT;
				}else if(clazz.equals(java.util.Date.class) || java.util.Date.class.isAssignableFrom(clazz)){
					type = Types.DATE;
				}else if(clazz.equals(Number.class) || Number.class.isAssignableFrom(clazz)){
					if(clazz.equals(Integer.class)) type = Types.INTEGER;
					else if(clazz.equals(Double.class)) type = Types.DOUBLE;
					else if(clazz.equals(Float.class)) type = Types.FLOAT;
					else if(clazz.equals(BigInteger.class)) type = Types.BIGINT;
					else if(clazz.equals(Short.class)) type = Types.SMALLINT;
					else if(clazz.equals(Byte.class)) type = Types.TINYINT;
					else type = Types.NUMERIC;
				}else{
					type = Types.VARCHAR;
					if(maxLength>0 && lengthCountMap.size()==1){
						// means all values has same length.
						type = Types.CHAR;
					}
				}
			}
			return type;
		}

		/**
		 * @param o
		 */
		public void add(Object o) {
			// Nulls are counted but kept out of the length tallies, so they neither raise
			// maxLength nor add a length key.
			if(o==null){
				Integer c = classCountMap.get(null);
				if(c==null) {c = new Integer(1); classCountMap.put(null, c); }
				else classCountMap.put(null, c+1);
			}else{
				Integer c = classCountMap.get(o.getClass());
				if(c==null) {c = new Integer(1); classCountMap.put(o.getClass(), c); }
				else classCountMap.put(o.getClass(), c+1);
				// Length is measured on toString for every class, so numbers and dates also feed
				// the length tallies.
				int len = o.toString().length();
				if(maxLength<len) maxLength = len;
				lengthCountMap.put(len, lengthCountMap.containsKey(len) ? lengthCountMap.get(len) + 1 : 1);
			}
		}
    }

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#execute(hiro.yoshioka.sdh2.ReflectionPreparedStatement)
	 */
	@Override
	public boolean execute(ReflectionPreparedStatement ref) throws SQLException{
		return false;
	}

	/* (非 Javadoc)
	 * @see hiro.yoshioka.sql.ITransactionSQL#executePrepareQueryByLine(java.lang.String, hiro.yoshioka.sql.LineListener)
	 */
	@Override
	public void executePrepareQueryByLine(String sql_statement, LineListener listner) throws SQLException{
	}

	/**
	 * returns true if success.
	 *
	 * @param properties
	 * @return
	 * @throws SQLException
	 */
	@Override
	public boolean connect(ConnectionProperties properties) throws SQLException {
		// The properties are kept so close can clear their connected flag; admin credentials are
		// registered before init because init's buildInfo runs on the admin database.
		_info = properties;
		addAuthenticate(properties.getAdminAuthenticate());
		init(properties);
		return true;
	}

	@Override
	public boolean close() throws SQLException {
		// Requires a previous connect, since _info is dereferenced before the client is closed.
		_info.setConnected(false);
		_info = null;
		nullClear();
		return true;
	}


	/**
	 * Migrates this stuff.
	 *
	 * @param osql current ITransactionSQL
	 * @param original original
	 * @param drop whether original must be dropped
	 * @param cascade  whether child records must be dropped
	 * @return true if all succeeds.
	 * @throws SQLException
	 */
	@Override
	public boolean migration(ITransactionSQL osql,IDBSchema original, boolean drop,	boolean cascade) throws SQLException {
		// Only prints a message and reports false, as do the other migration overloads.
		System.out.println("maigrationnnnnnnn");
		return false;
	}

	/**
	 * Migrates this stuff.
	 *
	 * @param osql current ITransactionSQL
	 * @param original original
	 * @param drop whether original must be dropped
	 * @param cascade  whether child records must be dropped
	 * @return true if all succeeds.
	 * @throws SQLException
	 */
	@Override
	public boolean migration(ITransactionSQL osql,DBCrossRefference original, boolean drop,	boolean cascade) throws SQLException {
		System.out.println("maigrationnnnnnnn");
		return false;
	}

	/**
	 * Migrates this stuff.
	 *
	 * @param osql current ITransactionSQL
	 * @param original original
	 * @param drop whether original must be dropped
	 * @param cascade  whether child records must be dropped
	 * @return true if all succeeds.
	 * @throws SQLException
	 */
	@Override
	public boolean migration(ITransactionSQL osql,IDBTable original, boolean drop,	boolean cascade,boolean trancateOld) throws SQLException {
		System.out.println("maigrationnnnnnnn");
		return false;
	}

	/**
	 * Migrates this stuff.
	 *
	 * @param osql current ITransactionSQL
	 * @param original original
	 * @param drop whether original must be dropped
	 * @param cascade  whether child records must be dropped
	 * @return true if all succeeds.
	 * @throws SQLException
	 */
	@Override
	public boolean migration(ITransactionSQL osql,IDBSequence original,	boolean drop, boolean cascade,boolean trancateOld) throws SQLException {
		System.out.println("maigrationnnnnnnn");
		return false;
	}

}
