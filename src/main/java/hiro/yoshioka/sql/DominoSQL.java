/*
 * Adapts a document database to the ITransactionSQL interface by running each supported operation
 * as a background task and keeping or handing back what it produces. doOperation is the entry
 * point. CONNECT records the connection properties and credentials, and RESOURCE_CAPTION builds
 * the metadata tree through getMetaData. The query operations run a NotesRunnerSelection and place
 * its result holder on the TransactionRequest. The last tree built is kept in _root for getRoot,
 * and credentials collect in dbPassWordMap keyed by database name.
 */
package hiro.yoshioka.sql;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import hiro.yoshioka.ast.sql.DatabaseType;
import hiro.yoshioka.classmanager.ClassManager;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh.ResultSetMetaCopy;
import hiro.yoshioka.sdh.StringRecordData;
import hiro.yoshioka.sdh2.ReflectionPreparedStatement;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.notes.NotesRunnerMeta;
import hiro.yoshioka.sql.notes.NotesRunnerSelection;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.DBUserPass;
import hiro.yoshioka.sql.resource.DBCrossRefference;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBSequence;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.orangesignal.csv.CsvWriter;
import com.orangesignal.csv.handlers.ResultSetHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DominoSQL implements ITransactionSQL {

	protected Log fLogger = LogFactory.getLog(this.getClass());
	boolean needsAuth;
	String host;
	/**
	 * Credentials in insertion order, keyed by database name; a later entry for the same name
	 * replaces the earlier one.
	 */
	Map<String, DBUserPass> dbPassWordMap = new LinkedHashMap<String, DBUserPass>();

	private static final List<String> IMMUTABLE_LIST = Collections
			.unmodifiableList(new ArrayList<String>());

	/**
	 * Key under which hasAdminAuthenticate looks for an administrator credential.
	 */
	private static final String ADMIN = "admin";
	/**
	 * True while getMetaData runs; its finally block clears it even when the method returns early
	 * or fails.
	 */
	private boolean capturing;

	/**
	 * Metadata tree from the latest getMetaData run. It stays null until one completes, and
	 * setRoot leaves it unchanged.
	 */
	DBRoot _root;
	/**
	 * Properties passed to connect; close clears their connected flag, so close depends on connect
	 * having run first.
	 */
	private ConnectionProperties _info;
	ClassManager classManager;

	public DominoSQL(ClassManager classManager) {
		this.classManager = classManager;
	}

	@Override
	public void addConnectionListner(SqlBasicListener listner) {
	}

	@Override
	public void addTracsactionListner(SqlTransactionListener listener) {
	}

	@Override
	public boolean canDoOperation(SQLOperationType operation) {
		return false;
	}

	/**
	 * @see hiro.yoshioka.sql.ITransactionSQL#getCopyRoot()
	 */
	@Override
	public DBRoot getCopyRoot() {
		return null;
	}

	public DatabaseType getDatabaseType() {
		return DatabaseType.DOMINO;
	}

	@Override
	public ResultSetDataHolder getProcedures(String ownerName) {
		return null;
	}

	@Override
	public DBRoot getRoot() {
		return _root;
	}

	@Override
	public ResultSetDataHolder getSchemas() {
		return null;
	}

	@Override
	public ResultSetDataHolder getTables(String name) {
		return null;
	}

	@Override
	public boolean isCapturing() {
		return false;
	}

	@Override
	public boolean load(File file) {
		// not support
		return false;
	}

	@Override
	public void removeConnetionListener(SqlBasicListener listner) {
	}

	@Override
	public void removeTracsactionListner(SqlTransactionListener listener) {
	}

	@Override
	public boolean save(File file) throws IOException {
		return false;
	}

	@Override
	public void setBuildDate(String buildDate) {
	}

	@Override
	public void setBuildTimeStamp(String buildTimeStamp) {
	}

	@Override
	public void setRoot(DBRoot root) {
	}

	/**
	 * Builds the metadata tree on a one-thread executor and blocks until it is done. A full
	 * capture runs NotesRunnerMeta over the whole connection. When grabOnlyTableResource is set,
	 * selectionResource is cast to IDBTable and only that table is captured. Returns null if the
	 * request is already cancelled or any Throwable escapes. If the task fails or the wait is
	 * interrupted, the stack trace is printed and the previous _root is returned unchanged.
	 */
	protected DBRoot getMetaData(ResourceCaptionRequest request) {
		try {
			capturing = true;

			// Cancellation is checked only here, before the task is submitted.
			if (request.canceld()) {
				return null;
			}
			ExecutorService ex = Executors.newSingleThreadExecutor();
			Future<DBRoot> future = null;
			if (!request.grabOnlyTableResource) {

				future = ex.submit(new NotesRunnerMeta(classManager, request
						.getConnectionProperties()));
			} else {
				IDBTable table = (IDBTable) request.selectionResource;
				future = ex.submit(new NotesRunnerMeta(classManager, request
						.getConnectionProperties(), table));
			}

			try {
				_root = future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			// Reached whether get succeeded or not, because both exceptions are caught just above,
			// so the executor's thread can always end.
			ex.shutdown();

			fLogger.info("new DBRoot");

		} catch (Throwable e) {
			e.printStackTrace();
			fLogger.error(e);
			return null;
		} finally {
			capturing = false;
		}
		return _root;
	}

	public void addAuthenticate(String dbName, String user, String pass) {
		addAuthenticate(new DBUserPass(dbName, user, pass));
	}

	/**
	 * A null argument, such as a credential missing from the connection properties, is only
	 * logged. Otherwise the entry is keyed by dup.db, so registering the same database twice keeps
	 * the last credentials.
	 */
	public void addAuthenticate(DBUserPass dup) {
		if (dup == null) {
			fLogger.warn("Nothing authenticate informain...");
		} else {
			dbPassWordMap.put(dup.db, dup);
		}
	}

	/**
	 * True only when a credential was registered under the database name held in ADMIN.
	 */
	private boolean hasAdminAuthenticate() {
		System.out.println(dbPassWordMap);
		return dbPassWordMap.containsKey(ADMIN);
	}

	public void addUser(String dbname, String username, String passwd) {
	}

	public ResultSetDataHolder selectAll(String collectionName) {
		return null;
	}

	/**
	 * Reads a whole collection into a table whose columns are the union of field names across all
	 * documents. The cursor is drained into curList first, so the full key set is known before any
	 * row is built. LinkedHashSet keeps the columns in first-seen order. Example: documents {a:1}
	 * and {b:2} give columns a, b and rows [1, null] and [null, 2].
	 */
	public ResultSetDataHolder2 selectAll(DB targetDB, String collectionName) {
		DBCollection collection = targetDB.getCollection(collectionName);

		DBCursor cur = collection.find();

		Set<String> allKeySets = new LinkedHashSet<String>();
		List<DBObject> curList = new ArrayList<DBObject>();
		while (cur.hasNext()) {
			DBObject obj = cur.next();
			curList.add(obj);
			allKeySets.addAll(obj.keySet());
		}

		ResultSetDataHolder2 rdh = new ResultSetDataHolder2(
				allKeySets.toArray(new String[allKeySets.size()]), null);

		for (DBObject obj : curList) {
			StringRecordData[] record = new StringRecordData[allKeySets.size()];
			int iCol = 0;
			for (String key : allKeySets) {
				Object o = obj.get(key);
				if (o != null) {
					System.out.println(o.getClass());
				}
				// A field stored with a null value still goes through StringUtil.nvl, while a
				// field absent from this document gets a null cell.
				if (obj.containsField(key)) {
					record[iCol] = new StringRecordData(StringUtil.nvl(obj
							.get(key)));
				} else {
					record[iCol] = new StringRecordData(null);
				}
				iCol++;
			}
			rdh.addRow(record);
		}

		return rdh;
	}

	public void init() throws SQLException {
		init(null);
	}

	/**
	 * Only logs the host; nothing is opened here.
	 */
	public void init(String host) throws SQLException {
		fLogger.info(new StringBuilder("host:").append(host).toString());
		System.out.println("========================");
	}

	/**
	 * Runs the requested operation synchronously and returns true every time, also for operations
	 * it ignores or does not recognise. The query branches cast the request to TransactionRequest
	 * and block on a one-thread executor until NotesRunnerSelection finishes, then store the
	 * holder with setRDH. If that task fails or the wait is interrupted, the stack trace is
	 * printed and no holder is set.
	 */
	@Override
	public boolean doOperation(SQLOperationType operation, Request request)
			throws SQLException {
		ConnectionProperties prop;
		TransactionRequest treq = null;
		// Stays null for other request types; only the query branches use it.
		if (request instanceof TransactionRequest)
			treq = (TransactionRequest) request;
		ExecutorService ex = null;
		boolean retCode = true;

		switch (operation) {
		case CONNECT:
			prop = request.getConnectionProperties();
			connect(prop);
			break;
		case RESOURCE_CAPTION:
			// The result is also kept in _root, so the return value is not needed here.
			this.getMetaData((ResourceCaptionRequest) request);
			break;
		// Runs the same selection as SELECT_ALL, passing the request's table and getMaxRownum.
		case PREPARED_EXECUTE_QUERY:
			ex = Executors.newSingleThreadExecutor();
			Future<ResultSetDataHolder2> future = ex
					.submit(new NotesRunnerSelection(classManager, request
							.getConnectionProperties(), treq.getIDBTable(),
							treq.getMaxRownum()));
			try {
				treq.setRDH(future.get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			ex.shutdown();
			break;
		case SELECT_ALL:
			ex = Executors.newSingleThreadExecutor();
			future = ex.submit(new NotesRunnerSelection(classManager, request
					.getConnectionProperties(), treq.getIDBTable(), treq
					.getMaxRownum()));
			try {
				treq.setRDH(future.get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			ex.shutdown();
			break;
		case UNID_EXECUTE_QUERY:
			ex = Executors.newSingleThreadExecutor();
			// Insertion-ordered, so a repeated UNID is passed once and the given order is kept.
			// Example: lines "A", " ", "A", "B" become {A, B}; non-blank entries are kept
			// untrimmed.
			Set<String> s = new LinkedHashSet<>();
			// Skip blank UNIDs
			for (String unid : treq.getSQLStatements()) {
				if (unid.trim().length() > 0) {
					s.add(unid);
				}
			}

			future = ex.submit(new NotesRunnerSelection(classManager, request
					.getConnectionProperties(), treq.getIDBTable(), s));
			try {
				treq.setRDH(future.get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			ex.shutdown();
			break;
		case CLOSE:
			prop = request.getConnectionProperties();
			// Clears the flag on the properties stored by connect, not on this request's
			// properties.
			close();
			break;
		case EXPLAIN_PLAN:
		case CREATE_TRIG_FNC_PROC:
		case SELECT_SESSION:
		case SELECT_LOCK:
		case WORST_SQL:
		case CHECK_VALIDATION:
		case PREPARED_EXECUTE:
			// 何もしない
			break;
		default:
			System.out.println(new StringBuilder("what's this operation ? ")
					.append(operation).toString());
			break;
		}

		return retCode;
	}

	@Override
	public boolean cansel() throws SQLException {
		return false;
	}

	@Override
	public boolean commit() {
		return false;
	}

	@Override
	public int count(String sqlStatement) throws SQLException {
		return 0;
	}

	@Override
	public ResultSetDataHolder2 counts(String[] sqlStatements)
			throws SQLException {
		return null;
	}

	@Override
	public boolean execute(String sqlStatement) throws SQLException {
		return false;
	}

	@Override
	public boolean execute(String sqlStatement, String[] args)
			throws SQLException {
		return false;
	}

	@Override
	public ResultSetDataHolder2 executePrepare(String sqlStatement, Object[] args)
			throws SQLException {
		return null;
	}

	@Override
	public ResultSet getAllData(IDBTable table) throws SQLException {
		return null;
	}

	@Override
	public ResultSetMetaCopy getTableMetaCopy(String tableName) {
		return null;
	}

	@Override
	public ResultSetMetaCopy getTableMetaCopy(String tableName,
			String[] columnNames) {
		return null;
	}

	@Override
	public boolean rollback() {
		return false;
	}

	@Override
	public boolean saveCsv(String sqlStatement, ResultSetHandler handler,
			CsvWriter writer) throws SQLException {
		return false;
	}

	@Override
	public void setMaxRowNum(int max) {
	}

	@Override
	public boolean trunsactionTime() {
		return false;
	}

	@Override
	public boolean execute(ReflectionPreparedStatement ref)
			throws SQLException {
		return false;
	}

	@Override
	public ResultSetDataHolder2 executePrepareQuery(String sql_statement,
			String[] args) throws SQLException {
		return null;
	}

	@Override
	public void executePrepareQueryByLine(String sql_statement,
			LineListener listner) throws SQLException {
	}

	/**
	 * Registers the admin and the regular credentials, logs the host and marks the properties
	 * connected. No network call is made, and it always returns true.
	 */
	@Override
	public boolean connect(ConnectionProperties properties) throws SQLException {
		_info = properties;
		addAuthenticate(properties.getAdminAuthenticate());
		addAuthenticate(properties.getAuthenticate());
		init(properties.getHost());
		properties.setConnected(true);
		return true;
	}

	/**
	 * Marks the properties kept by connect as disconnected and returns false.
	 */
	@Override
	public boolean close() throws SQLException {
		_info.setConnected(false);
		return false;
	}

	@Override
	public boolean migration(ITransactionSQL osql, IDBSchema original,
			boolean isDelete, boolean isCascade) throws SQLException {
		return false;
	}

	@Override
	public boolean migration(ITransactionSQL osql,
			DBCrossRefference crossRefference, boolean isDelete,
			boolean isCascade) throws SQLException {
		return false;
	}

	@Override
	public boolean migration(ITransactionSQL osql, IDBTable original,
			boolean isDelete, boolean isCascade, boolean isAll)
			throws SQLException {
		return false;
	}

	@Override
	public boolean migration(ITransactionSQL osql, IDBSequence original,
			boolean isDelete, boolean isCascade, boolean isAll)
			throws SQLException {
		return false;
	}

	@Override
	public ResultSetDataHolder renameField(IDBColumn before, String afterName)
			throws SQLException {
		return null;
	}

}
