/*
 * Serves as the shared JDBC base for a database client. It opens a main and an extra connection
 * from one Driver, reads schema metadata on the extra one, and turns result sets into holders of
 * string rows. Callers go through doOperation and check canDoOperation first; that check reads
 * _con and the connectiong and capturing flags, which connect, close and the capture methods set
 * and clear. A full capture rebuilds _root as a DBRoot tree: schemas first, then tables and
 * columns, optional foreign keys, then procedures, then subclass hooks for triggers, DDL text,
 * sequences and comments. The tree can be saved to a file, loaded from one, or deep-copied, all
 * through Java serialization.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.ast.sql.DatabaseType;
import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.DBCrossRefference;
import hiro.yoshioka.sql.resource.DBResource;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.DBSchema;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBResource;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.util.FileExtUtil;
import hiro.yoshioka.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;

/**
 * Subclasses supply DDL text, triggers, sequences and comments through the abstract hooks. Every
 * other capture step here uses only standard DatabaseMetaData calls.
 */
public abstract class AbsBasicSQL implements IAbsBasicSQL, IConnectSQL {

	public String clientInfo;

	/**
	 * Returned in place of binary cell values when makeBlobData is false, so result holders never
	 * carry raw bytes.
	 */
	public static final String BINARY = "<BINARY>";


	public final static String[] EMPTY = StringUtil.EMPTY_STRING_ARRAY;

	protected Log fLogger = LogFactory.getLog(getClass());

	/**
	 * The main connection. It is null while disconnected, and canDoOperation and connected test
	 * that null to judge the state.
	 */
	protected Connection _con;
	/**
	 * A second connection to the same URL that the metadata and column queries run on, so their
	 * reads sit in a transaction apart from work on _con. notifyExecute tells listeners when a
	 * call used it.
	 */
	protected Connection _extra_con;

	public boolean doGet;
	/**
	 * Set only while a capture method runs and reset to null in each one's finally block. The
	 * create...Def helpers and getDBMetaProperties read it, so they work only inside such a
	 * capture.
	 */
	DatabaseMetaData _meta;

	/**
	 * Formatter patterns: %tF gives year-month-day, %<tT reuses the same argument for
	 * hour:minute:second, and %<tL adds milliseconds.
	 */
	public final static String FORMAT_ALL = "%tF %<tT.%<tL";
	public final static String FORMAT_TIME = "%tF %<tT";
	public final static String FORMAT_DAY = "%tF";
	/**
	 * getStringUsingType formats TIMESTAMP cells with this pattern and DATE cells with the next
	 * one. setBuildTimeStamp and setBuildDate replace them.
	 */
	private String formatBuildTimeStamp = FORMAT_TIME;
	private String formatBuildDate = FORMAT_DAY;
	protected Driver _driver;

	protected String _url;
	protected ConnectionProperties _info;
	protected DBRoot _root;
	/**
	 * True only while connect runs. canDoOperation refuses CONNECT and capture while it is set.
	 */
	protected boolean connectiong;

	/** blobイメージデータを作成するか. */
	public boolean makeBlobData = false;

	/**
	 * True while a metadata read on _extra_con is under way. canDoOperation refuses a new
	 * RESOURCE_CAPTION or CHECK_VALIDATION until it clears.
	 */
	protected boolean capturing;

	/**
	 * notifyExecute informs these listeners before metadata reads. An exception from one listener
	 * is swallowed, so the remaining listeners are still called.
	 */
	protected List<SqlTransactionListener> fTransactionListenerList = new ArrayList<SqlTransactionListener>();

	/**
	 * Told connected when connect actually opens the connections, and disconnected at the end of
	 * every close, including one that throws.
	 */
	protected List<SqlBasicListener> fConnectionListenerList = new ArrayList<SqlBasicListener>();

	protected AbsBasicSQL(Driver ds) {
		_driver = ds;
	}

	/**
	 * Drivernameからタイプを返す
	 * @return DatabaseType
	 */
	public DatabaseType getDatabaseType() {
		// Classifies by the fully qualified class name of the driver object, not by the connection
		// URL.
		return DatabaseType.parse(_driver.getClass().getName());
	}

	@Override
	public boolean load(File f) {
		// Replaces the current tree with the file's contents. On any read failure _root becomes
		// null and false is returned, so the previous tree is discarded.
		_root = loadDBRoot(f);
		if (_root != null) {
			return true;
		}
		return false;
	}

	public boolean hasDriverClass() {
		if (_driver != null) {
			return true;
		}
		return false;

	}

	/**
	 * Reads a single serialized DBRoot. Any failure, such as a missing file, an unknown class or
	 * an object of another type, yields null instead of an exception. A failure while closing also
	 * yields null, because the return in finally overrides the one in try.
	 */
	public static DBRoot loadDBRoot(File f) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(f));
			return (DBRoot) in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					return null;
				}
			}
		}
	}

	/**
	 * Serialization errors are logged and swallowed here. Only an IOException from closing the
	 * stream reaches the caller.
	 */
	private void write(IDBResource res, File ff) throws IOException {
		ObjectOutputStream out2 = null;
		try {
			out2 = new ObjectOutputStream(new FileOutputStream(ff));
			out2.writeObject(res);
		} catch (Exception e) {
			fLogger.error("", e);
			return;
		} finally {
			if (out2 != null) {
				out2.close();
			}
		}

	}

	/**
	 * Returns false when the root could not be written. A serialisation failure is only logged.
	 */
	@Override
	public boolean save(File f) throws IOException {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(f));
			// Writes the live tree from getRoot. A null root is written as a null object and still
			// returns true.
			out.writeObject(getRoot());
		} catch (Exception e) {
			fLogger.error("", e);
			return false;
		} finally {
			if (out != null) {
				// An IOException from close propagates even after a successful write, because the
				// close sits in finally, outside the catch.
				out.close();
			}
		}
		return true;
	}

	/**
	 * {@inheritDoc}.
	 * @see hiro.yoshioka.sql.IConnectSQL#connect(hiro.yoshioka.sql.params.ConnectionProperties)
	 */
	@Override
	public boolean connect(ConnectionProperties properties)
			throws SQLException {
		try {
			// When _con is already set, this call only marks the properties as connected. _info
			// and _url keep the values from the first call.
			if (_con == null) {
				_info = properties;
				_url = properties.getProperty("url");
				// Raised before the driver is contacted so that canDoOperation rejects a parallel
				// CONNECT. The finally below clears it even when connecting throws.
				connectiong = true;
				fLogger.info("Driver="
						+ this._driver
						+ " THIS["
						+ this
						+ "]");
				fLogger.info("URL ACCEPT="
						+ _driver.acceptsURL(_url)
						+ "ConnectionInfo:"
						+ _info);
				// Auto-commit is switched off on both connections. Work on either stays
				// uncommitted until someone commits, and close rolls back whatever is left.
				_con = _driver.connect(this._url,
						properties.getRelationalDBConnectionProperties());
				_con.setAutoCommit(false);
				// The extra connection uses the same URL and relational properties. All capture
				// reads go through it.
				_extra_con = _driver.connect(_url,
						properties.getRelationalDBConnectionProperties());
				_extra_con.setAutoCommit(false);
				// Listeners hear connected only on the call that actually opened the connections,
				// never on a repeat call.
				for (int i = 0; i < fConnectionListenerList.size(); i++) {
					fConnectionListenerList.get(i).connected();
				}
			}
			properties.setConnected(true);
		} finally {
			connectiong = false;
		}

		return true;
	}

	/**
	 * {@inheritDoc}.
	 * @see hiro.yoshioka.sql.IConnectSQL#doOperation(hiro.yoshioka.sql.engine.SQLOperationType, hiro.yoshioka.sql.engine.Request)
	 */
	@Override
	public boolean doOperation(SQLOperationType OperationCode, Request request)
			throws SQLException {
		fLogger.info("doOperation:" + OperationCode);
		// Only CLOSE, CONNECT and RESOURCE_CAPTION are handled here. Any other code,
		// CHECK_VALIDATION for example, logs a warning and returns false even when canDoOperation
		// allows it.
		switch (OperationCode) {
		case CLOSE:
			return close();
		case CONNECT:
			return connect(request.getConnectionProperties());
		case RESOURCE_CAPTION:
			// A capture counts as successful when getMetaData returns a tree. Cancellation and
			// errors both return null, so both report false.
			if (getMetaData((ResourceCaptionRequest) request) != null) {
				return true;
			}
			return false;
		default:
			fLogger.warn("through default..." + OperationCode);
			return false;
		}
	}

	/**
	 * {@inheritDoc}.
	 * @see hiro.yoshioka.sql.IConnectSQL#close()
	 */
	@Override
	public boolean close() throws SQLException {
		boolean status = true;
		try {
			// Each open connection is rolled back before it is closed, so uncommitted work on
			// either one is discarded, not committed.
			if (this._con != null && !this._con.isClosed()) {
				this._con.rollback();
				this._con.close();
				fLogger.info("Closed connection");
			}
			if (this._extra_con != null && !this._extra_con.isClosed()) {
				this._extra_con.rollback();
				this._extra_con.close();
				fLogger.info("Closed background connection");
			}

		} finally {
			// Cleared in finally, so _con is null afterwards even if rollback or close throws, and
			// canDoOperation then treats the client as disconnected.
			this._con = null;
			this._extra_con = null;

			for (int i = 0; i < fConnectionListenerList.size(); i++) {
				fConnectionListenerList.get(i).disconnected();
			}
			// connect must have run at least once, because it is connect that sets _info.
			_info.setConnected(false);
		}
		return status;
	}

	/**
	 * SQLが実行されるタイミングでリスナーを呼び出し通知する．
	 * @param connection Connection
	 * @param status SQLExecutionStatus
	 * @param params String[]
	 */
	protected void notifyExecute(Connection connection, SQLExecutionStatus status, String... params) {
		// Only AFTER_EXECUTE checks its arguments, expecting two params. A different count is
		// printed to stderr, and the listeners are still called.
		switch (status) {
		case AFTER_EXECUTE:
			if (params.length != 2) {
				System.err.println("Argments count is must be 2!");
			}
			break;
		default:
			break;
		}

		for (int i = 0; i < fTransactionListenerList.size(); i++) {
			try {
				// The flag is an identity comparison with _extra_con, telling each listener
				// whether the call came through the background connection.
				fTransactionListenerList.get(i).executionStatus(status, (this._extra_con == connection), params);
			}
			catch (Exception e) {
			}
		}
	}

	/* (Non Javadoc)
	 * @see hiro.yoshioka.sql.IConnectSQL#addConnectionListner(hiro.yoshioka.sql.SqlBasicListener)
	 */
	@Override
	public void addConnectionListner(SqlBasicListener listner) {
		this.fConnectionListenerList.add(listner);
	}

	/* (Non Javadoc)
	 * @see hiro.yoshioka.sql.IConnectSQL#removeConnetionListener(hiro.yoshioka.sql.SqlBasicListener)
	 */
	@Override
	public void removeConnetionListener(SqlBasicListener listner) {
		this.fConnectionListenerList.remove(listner);
	}

	/**
	 * The base class returns null and touches no data.
	 */
	@Override
	public ResultSetDataHolder renameField(IDBColumn before, String afterName)
			throws SQLException {
		return null;

	}

	/* (Non Javadoc)
	 * @see hiro.yoshioka.sql.IConnectSQL#addTracsactionListner(hiro.yoshioka.sql.SqlTransactionListener)
	 */
	@Override
	public void addTracsactionListner(SqlTransactionListener listener) {
		this.fTransactionListenerList.add(listener);
	}

	/* (Non Javadoc)
	 * @see hiro.yoshioka.sql.IConnectSQL#removeTracsactionListner(hiro.yoshioka.sql.SqlTransactionListener)
	 */
	@Override
	public void removeTracsactionListner(SqlTransactionListener listener) {
		this.fTransactionListenerList.remove(listener);
	}

	/**
	 * {@inheritDoc}.
	 * @see hiro.yoshioka.sql.IConnectSQL#getRoot()
	 */
	@Override
	public DBRoot getRoot() {
		return _root;
	}

	/* (Non Javadoc)
	 * @see hiro.yoshioka.sql.IConnectSQL#setRoot(hiro.yoshioka.sql.resource.DBRoot)
	 */
	@Override
	public void setRoot(DBRoot root) {
		_root = root;
	}

	/**
	 * {@inheritDoc}.
	 * @see hiro.yoshioka.sql.IConnectSQL#getCopyRoot()
	 */
	@Override
	public DBRoot getCopyRoot() {
		// Deep-copies _root by serializing it to a byte array and reading it back, so edits to the
		// copy do not reach the live tree. Any failure prints its trace and returns null.
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		DBRoot newObject = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bout);
			out.writeObject(this._root);
			// Closed before reading, so all buffered block data is in the byte array. The finally
			// block closes both streams again.
			out.close();
			byte b[] = bout.toByteArray();
			in = new ObjectInputStream(new ByteArrayInputStream(b));
			newObject = (DBRoot) in.readObject();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return newObject;
	}

	/**
	 * Copies one property of invokeObject into p. Only methods with no parameters that return
	 * String, int or boolean qualify. A name starting with get loses three letters and one
	 * starting with supports loses eight, so getURL becomes key URL and supportsBatchUpdates
	 * becomes BatchUpdates. Values pass through String.valueOf, so a null result is stored as the
	 * text null, and a driver that throws for an unsupported call is only traced.
	 */
	private void setProp(Method method, Object invokeObject, Properties p) {
		try {
			method.setAccessible(true);
			Class retC = method.getReturnType();
			if (method.getParameterTypes().length == 0
					&& (retC.equals(String.class) || retC.equals(int.class) || retC
							.equals(boolean.class))) {
				if (method.getName().startsWith("get")) {
					Object o = method.invoke(invokeObject);
					p.put(method.getName().substring(3), String.valueOf(o));
				} else if (method.getName().startsWith("supports")) {
					Object o = method.invoke(invokeObject);
					p.put(method.getName().substring(8), String.valueOf(o));
				}
			}
		} catch (Throwable e) {
			fLogger.trace(method + "::" + e.getMessage());
		}
	}


	/**
	 * {@inheritDoc}.
	 * @see hiro.yoshioka.sql.IConnectSQL#getSchemas()
	 */
	@Override
	public ResultSetDataHolder getSchemas() {
		try {
			fLogger.info("start");
			// Like getTables and getProcedures, this raises capturing, reads through _extra_con
			// and notifies listeners before querying. Whatever happens it clears capturing and
			// _meta, and any error gives null.
			capturing = true;
			this._meta = this._extra_con.getMetaData();
			this.notifyExecute(_extra_con, SQLExecutionStatus.GET_META_SCHEMA);
			return this.RS2RDH(this._meta.getSchemas(), true);
		} catch (Exception e) {
			fLogger.error("", e);
			return null;
		} finally {
			fLogger.info("end");
			capturing = false;
			_meta = null;
		}
	}

	/**
	 * {@inheritDoc}.
	 * @see hiro.yoshioka.sql.IConnectSQL#getTables(java.lang.String)
	 */
	@Override
	public ResultSetDataHolder getTables(String text) {
		fLogger.info("start");
		try {
			capturing = true;
			this._meta = this._extra_con.getMetaData();
			this.notifyExecute(_extra_con, SQLExecutionStatus.GET_META_TABLE);
			// text is a schema pattern. Catalog and table types are left unrestricted, and %
			// matches every table name.
			return this.RS2RDH(_meta.getTables(null, text, "%", null), true);
		} catch (Exception e) {
			fLogger.error("", e);
			return null;
		} finally {
			fLogger.info("end");
			capturing = false;
			_meta = null;
		}
	}

	/**
	 * {@inheritDoc}.
	 * @see hiro.yoshioka.sql.IConnectSQL#getProcedures(java.lang.String)
	 */
	@Override
	public ResultSetDataHolder getProcedures(String name) {
		fLogger.info("start");
		try {
			capturing = true;
			this._meta = this._extra_con.getMetaData();
			this.notifyExecute(_extra_con, SQLExecutionStatus.GET_META_PROCEDURE);
			// name is a schema pattern, not a procedure name. % matches every procedure in the
			// matching schemas.
			return this.RS2RDH(_meta.getProcedures(null, name, "%"), true);
		} catch (Exception e) {
			fLogger.error("", e);
			return null;
		} finally {
			fLogger.info("end");
			capturing = false;
			_meta = null;
		}
	}

	/**
	 * DBオブジェクトを作りなおし再作成する．
	 */
	protected DBRoot getMetaData(ResourceCaptionRequest request) {

		try {
			capturing = true;
			this._meta = this._extra_con.getMetaData();
			// Cancellation is checked between stages. A cancelled capture returns null, and by
			// then _root may already hold a partly built new tree.
			if (request.canceld()) {
				return null;
			}
			// Refreshes a single table: its columns are cleared and read again under the parent
			// schema's name, and the rest of _root is kept as it is.
			if (request.grabOnlyTableResource) {
				IDBTable tbl = (IDBTable) request.selectionResource;
				tbl.removeAllColumns();
				this.setTableColumns(tbl.getParent().getName(), tbl);
			} else {
				// A full capture discards the old tree. The new root takes the user name and the
				// driver properties from getDBMetaProperties, which needs the _meta set above.
				this._root = new DBRoot(_meta.getUserName());
				this._root.setProperties(getDBMetaProperties());
				fLogger.info("re-generate DBRoot");
				createSchemaDef(request);
				String clazzName = getClass().toString().toLowerCase();
				// Detection uses this class's name, not the driver's. For the mysql and sqlite
				// classes, objects live in the schema of the connection (the empty name when the
				// driver has none), and hsql uses PUBLIC.
				if (clazzName.indexOf(".mysql") > -1
						|| clazzName.indexOf(".sqlite") > -1) {
					// mysql,sqliteだとCatalogに設定する．
					String current = StringUtil.nvl(_con.getSchema());
					this._root.setDefaultSchema((IDBSchema) _root
							.getResource(current));
					this._root.setCurrentSchema((IDBSchema) _root
							.getResource(current));
				} else if (clazzName.indexOf(".hsql") > -1) {
					this._root.setDefaultSchema((IDBSchema) _root
							.getResource("PUBLIC"));
					this._root.setCurrentSchema((IDBSchema) _root
							.getResource("PUBLIC"));
				} else {
					// Otherwise the schema whose name equals the login user, ignoring case,
					// becomes both default and current. If several schemas match, the last one in
					// the array wins.
					IDBSchema schemas[] = _root.getSchemas();
					for (int i = 0; i < schemas.length; i++) {
						fLogger.info(schemas[i].getName() + "= comp ="
								+ _info.getAuthenticate().user);
						if (schemas[i].getName().equalsIgnoreCase(
								_info.getAuthenticate().user)) {
							this._root.setDefaultSchema(schemas[i]);
							this._root.setCurrentSchema(schemas[i]);
						}
					}
				}
				// When nothing matched, a schema named after the login user is created and
				// registered, so the later steps find a non-null current schema.
				if (this._root.getCurrentSchema() == null) {
					IDBSchema mschema = new DBSchema(_root);
					mschema.setName(_info.getAuthenticate().user);
					_root.putResource(mschema.getName(), mschema);
					this._root.setDefaultSchema(mschema);
					this._root.setCurrentSchema(mschema);
				}
				if (request.canceld()) {
					return null;
				}
				/** TABLE+VIEWを出力する．プロシージャーは全て呼ばれこっちにも含まれる可能性が有る．**/
				this.createDBTableDef(request);
				if (request.canceld()) {
					return null;
				}
				// Foreign keys are read only when the request asks for them. They come after
				// tables, because createCrossReferenceDef looks up columns already in the tree.
				if (request.fCaptionForignKey) {
					this.createCrossReferenceDef(request);
				}
				this.createDBProcedureDef(request);
				if (request.canceld()) {
					return null;
				}
				request.doGetIndex();
				this.getTrigger();
				// DDL text is fetched only when the connection properties ask for it. Triggers and
				// sequences are handed to the subclass on every full capture.
				if (request.getConnectionProperties().isCaptureWithDDL()) {
					this.setTableText(request);
				}
				if (request.canceld()) {
					return null;
				}
				this.getSequence();
				boolean willGetComment = request.doGetComment();
				if (willGetComment) {
					this.setComments(request);
				}

				// The recently used resources of the tree held by the connection properties are
				// copied into the new tree, so that history survives a recapture.
				DBRoot oldRoot = _info.getDBRoot();
				if (oldRoot != null) {
					_root.getRecentryUsedResource().addAll(
							oldRoot.getRecentryUsedResource());
				}
			}
			return _root;
		} catch (Exception e) {
			fLogger.error("", e);
			return null;
		} finally {
			capturing = false;
			_meta = null;
			try {
				// The capture's reads end their transaction, so _extra_con holds no locks after it.
				_extra_con.rollback();
			} catch (Exception e) {
				fLogger.warn(e);
			}
		}
	}

	@Override
	public boolean isCapturing() {
		return capturing;
	}

	/**
	 * Builds the properties shown for the root: a capture timestamp, every qualifying
	 * DatabaseMetaData getter and supports flag, the subclass's support token text, and the
	 * default isolation level under its constant name.
	 */
	protected Properties getDBMetaProperties() {
		Properties p = new Properties();
		p.put("This DB Resources updated at ",
				String.format("%tF %tT", new Date(), new Date()));
		try {
			Method methods[] = DatabaseMetaData.class.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				setProp(methods[i], this._meta, p);
			}
			// A RuntimeException during the reflection loop skips supportTokens as well. The
			// isolation level is still read, because it has its own try block.
			p.put("supportTokens", this.getSupportToken());
		} catch (RuntimeException e1) {
			fLogger.info(e1);
		}
		try {
			// Maps the java.sql.Connection isolation constant to its name. Any value outside the
			// five standard ones is stored as UNKNOWN.
			switch (this._meta.getDefaultTransactionIsolation()) {
			case Connection.TRANSACTION_NONE:
				p.put("DefaultTransactionIsolation", "TRANSACTION_NONE");
				break;
			case Connection.TRANSACTION_READ_UNCOMMITTED:
				p
						.put("DefaultTransactionIsolation",
								"TRANSACTION_READ_UNCOMMITTED");
				break;
			case Connection.TRANSACTION_READ_COMMITTED:
				p
						.put("DefaultTransactionIsolation",
								"TRANSACTION_READ_COMMITTED");
				break;
			case Connection.TRANSACTION_REPEATABLE_READ:
				p
						.put("DefaultTransactionIsolation",
								"TRANSACTION_REPEATABLE_READ");
				break;
			case Connection.TRANSACTION_SERIALIZABLE:
				p
						.put("DefaultTransactionIsolation",
								"TRANSACTION_SERIALIZABLE");
				break;
			default:
				p.put("DefaultTransactionIsolation", "UNKNOWN");
				break;
			}
		} catch (Exception e1) {
			fLogger.info(e1);
		}

		return p;
	}

	protected void createDictionary() throws SQLException {
	}

	/**
	 * Returns empty text by default. The result is stored under supportTokens in the root
	 * properties.
	 */
	protected String getSupportToken() {
		return "";

	}

	/**
	 * Reads the result set to the end and closes it. An SQLException stops the count early,
	 * returns the rows seen so far, and leaves the set open.
	 */
	protected int countResultSet(ResultSet rs) {
		int row = 0;
		try {
			while (rs.next()) {
				row++;
			}
			rs.close();
		} catch (SQLException e) {
		}
		fLogger.info("num of:" + row);
		return row;
	}

	/**
	 * Pairs a schema name with a table name and prints them as schema.table, so HR and EMP give
	 * HR.EMP.
	 */
	class SchemaTableN {
		String fSchema;
		String fTable;

		public SchemaTableN(String s, String t) {
			fSchema = s;
			fTable = t;
		}

		@Override
		public String toString() {
			return fSchema + "." + fTable;
		}

	}

	/**
	 * Adds a DBSchema under _root for each TABLE_SCHEM row, reusing any entry of the same name, so
	 * a name listed twice ends up as one schema. If the driver lists no schemas, _root stays empty
	 * here and getMetaData later adds one named after the user.
	 */
	private void createSchemaDef(ResourceCaptionRequest request) throws SQLException {
		ResultSet rs = this._meta.getSchemas();
		while (rs.next()) {
			String sn = rs.getString("TABLE_SCHEM");
			_info.isCapturingTarget(sn);
			IDBSchema mschema = (IDBSchema) _root.getResource(sn);
			if (mschema == null) {
				mschema = new DBSchema(_root);
				mschema.setName(sn);
				_root.putResource(mschema.getName(), mschema);
			}
		}
		rs.close();
		System.out.println("createSchemaDef=" + this._root);

	}

	/**
	 * Tableのメタデータを作成する．
	 * @return rdh
	 * @throws SQLException
	 */
	protected ResultSetDataHolder createDBTableDef(ResourceCaptionRequest request)
			throws SQLException {
		try {

			fLogger.info("start");
			ResultSetDataHolder rdh = null;
			// Walks the schemas in the order getSchemas returns them and reads each one's table
			// list with the schema name as the pattern.
			IDBSchema schemas[] = _root.getSchemas();
			for (int i = 0; i < schemas.length; i++) {
				IDBSchema mschema = schemas[i];

				String sn = mschema.getName();
				request
						.begtinTask("DatabaseMetaData#getTables["
								+ mschema.getName() + "]", 1);
				request.worked(1);
				rdh = this.RS2RDH(_meta.getTables(null, sn, "%", null), true);
				for (int i1 = 0; i1 < rdh.getRowCount(); i1++) {
					String tableName = rdh.getStringData(i1, "TABLE_NAME");
					// Upper-cased so that the INDEX suffix test below works whatever case the
					// driver reports.
					String type = rdh.getStringData(i1, "TABLE_TYPE")
							.toUpperCase();
					// Names containing "/" or "BIN$" are skipped, and so are indexes (SQLite lists
					// its automatic ones as system tables).
					if (tableName.indexOf("/") > -1 || tableName.indexOf("BIN$") > -1
							|| type.endsWith("INDEX") || tableName.startsWith("sqlite_autoindex_")) {
						// リサイクルbinも同様だ．
						continue;
					}
					DBTable dbTable = new DBTable(mschema);
					dbTable.setName(tableName);
					System.out.println(tableName + "/" + dbTable.getName());
					dbTable.setTableType(type);

					// Columns are read per table only when the connection properties ask for them.
					// Otherwise tables are stored with no columns, which also means foreign-key
					// rows later find no columns to link.
					if (request.getConnectionProperties()
							.isCaptureWithColumnInfo()) {
						setTableColumns(mschema.getName(), dbTable);
					}
					mschema.putTable(dbTable);
					request.subTask(dbTable.toString());
					// Every column of the table's metadata row is copied into its properties.
					setResourceProperties(dbTable, i1, rdh);
				}
				if (request.canceld()) {
					return null;
				}
			}
			fLogger.info("end rdh is null ?" + (rdh == null));
			// Only the last schema's holder is returned. getMetaData ignores the return value.
			return rdh;
		} catch (RuntimeException e) {
			// A RuntimeException ends the table capture and returns null. Tables already put into
			// schemas stay there.
			fLogger.info(e);
			return null;
		}
	}

	protected abstract void setTableText(ResourceCaptionRequest request) throws SQLException;

	/**
	 * @throws SQLException
	 */
	protected abstract void getTrigger() throws SQLException;

	/**
	 * @throws SQLException
	 */
	protected abstract void getSequence() throws SQLException;

	/**
	 * 外部参照メタデータを作成する．
	 * @throws SQLException
	 */
	protected void createCrossReferenceDef(ResourceCaptionRequest request)
			throws SQLException {
		ResultSetDataHolder rdh = null;
		try {
			fLogger.info("start");
			IDBSchema schemas[] = _root.getSchemas();
			fLogger.info("schemas.length[" + schemas.length + "]");
			request.begtinTask("DatabaseMetaData#getCrossReference",
					schemas.length);
			for (int is = 0; is < schemas.length; is++) {
				fLogger.info("getCrossReference["
						+ schemas[is].getName()
						+ "]");
				request.subTask("getCrossReference["
						+ schemas[is].getName()
						+ "]");
				// Asks for every reference whose primary-key table is in this schema. Empty
				// strings are passed for the catalogs and the foreign schema, and null for both
				// table names.
				rdh = this.RS2RDH(this._meta.getCrossReference("", schemas[is]
						.getName(), null, "", "", null), true);
				DBCrossRefference index = null;
				fLogger.info("rdh.getRowCount()[" + rdh.getRowCount() + "]");
				for (int i = 0; i < rdh.getRowCount(); i++) {
					// Rows are grouped by FK_NAME. The first row with a given name creates the
					// DBCrossRefference and registers it in the index root, and later rows with
					// that name add their column pair to it, as for the second column of a
					// two-column key.
					index = _root.getDBIndexRoot()
							.getIndex(rdh.getStringData(i, "FK_NAME"));
					if (index == null) {
						index = new DBCrossRefference(_root.getDBIndexRoot());
						index.setName(rdh.getStringData(i, "FK_NAME"));

						_root.getDBIndexRoot().putIndex(index);
					}
					request.subTask("getCrossReference["
							+ index.getName()
							+ "]");
					IDBTable t = schemas[is].getTable(rdh.getStringData(i,
							"PKTABLE_NAME"));
					// A row is skipped when its primary-key table or column is missing from the
					// tree. A reference created for that row stays registered without the pair.
					if (t == null) {
						continue;
					}
					IDBColumn c = (IDBColumn) t.getResource(rdh.getStringData(
							i, "PKCOLUMN_NAME"));
					if (c == null) {
						continue;
					}
					index.putPkColumn(c);

					String fkSchema = rdh.getStringData(i, "FKTABLE_SCHEM");
					String fkTable = rdh.getStringData(i, "FKTABLE_NAME");
					String fkColumn = rdh.getStringData(i, "FKCOLUMN_NAME");
					// The foreign side is looked up across the whole tree by schema, table and
					// column, since it can sit in another schema.
					c = _root.getColumn(fkSchema, fkTable, fkColumn);
					if (c == null) {
						continue;
					}
					index.putFkColumn(c);
					// Every row of the same key sets these rules again, so the values from its
					// last row remain.
					index.setUpdateRule(rdh.getIntData(i, "UPDATE_RULE"));
					index.setDeleteRule(rdh.getIntData(i, "DELETE_RULE"));
				}
				request.worked(1);
			}
			fLogger.info("end root.getDBIndexRoot="
					+ _root.getDBIndexRoot());
		} catch (RuntimeException e) {
			// A RuntimeException abandons the remaining schemas. References added before it are
			// kept.
			fLogger.info(e);
		}
	}

	protected ResultSetDataHolder createDBProcedureDef(
			ResourceCaptionRequest request) throws SQLException {
		ResultSetDataHolder rdh = null;
		IDBSchema schemas[] = _root.getSchemas();
		for (int i = 0; i < schemas.length; i++) {
			IDBSchema mschema = schemas[i];
			String sn = mschema.getName();
			request.begtinTask("DatabaseMetaData#getProcedures["
					+ mschema.getName() + "]", 1);
			request.worked(1);
			if (request.canceld()) {
				return null;
			}
			// Procedures are stored as DBTable objects with a procedure type, filed through
			// putProcedure rather than putTable.
			rdh = this.RS2RDH(_meta.getProcedures(null, sn, "%"), true);
			for (int i1 = 0; i1 < rdh.getRowCount(); i1++) {
				rdh.getStringData(i1, "PROCEDURE_SCHEM");
				String tableName = rdh.getStringData(i1, "PROCEDURE_NAME");
				// Names containing a slash are logged and skipped, as tables with a slash are.
				if (tableName.indexOf("/") > -1) {
					fLogger.info("Ignore Scehma/Procedure ["
							+ mschema.getName()
							+ "/"
							+ tableName
							+ "]");
					continue;
				}
				DBTable dbProcudure = new DBTable(mschema);
				dbProcudure.setName(tableName);
				// PROCEDURE_TYPE is read as text and parsed as a short. A null or non-numeric
				// value throws here, and getMetaData catches it and ends the capture with null.
				dbProcudure.setProcedureType(Short.parseShort(rdh
						.getStringData(i1, "PROCEDURE_TYPE")));
				// Parameters come from getProcedureColumns on the extra connection, keyed by each
				// column's UName.
				dbProcudure.setResources(getProcedureColumns(sn, dbProcudure));
				mschema.putProcedure(dbProcudure);
				this.setResourceProperties(dbProcudure, i1, rdh);
				request.subTask(dbProcudure.toString());
			}
		}
		return rdh;
	}

	Map getTablePrivileges(String schema, String table) throws SQLException {
		ResultSetDataHolder rdh = null;
		Map map = new TreeMap();
		DatabaseMetaData dbMetaData = this._con.getMetaData();
		{
			String catalog = null;
			String schemaPattern = null;
			String tableNamePattern = "%SESSION%";
			rdh = this.RS2RDH(dbMetaData.getTablePrivileges(catalog,
					schemaPattern, tableNamePattern), true);
		}
		for (int i = 0; i < rdh.getRowCount(); i++) {
			String grantor = rdh.getStringData(i, "GRANTOR").toUpperCase();
			String grantee = rdh.getStringData(i, "GRANTEE").toUpperCase();
			String privilege = rdh.getStringData(i, "PRIVILEGE").toUpperCase();
			String isGrantable = rdh.getStringData(i, "IS_GRANTABLE")
					.toUpperCase();
		}
		return map;
	}

	/**
	 * @param schema
	 * @param table
	 * @throws SQLException
	 */
	protected void setTableColumns(String schema, IDBTable table)
			throws SQLException {
		ArrayList<String> pkey = null;
		// For a synonym the keys come from its target, which the comment holds as schema.table. A
		// comment of any other shape leaves pkey null, so no key list is set on the columns.
		if (table.isSynonym()) {
			if (!StringUtil.isEmpty(table.getComment())) {
				// Splits on a literal dot. HR.EMP gives two parts and is used, while CAT.HR.EMP
				// gives three and is ignored.
				String[] spl = table.getComment().split("[.]");
				if (spl.length == 2) {
					pkey = this
							.getTablePrimaryKeys("", spl[0], spl[1]);
				}
			}
		}
		else {
			pkey = this.getTablePrimaryKeys("", schema, table.getName());
		}
		ResultSet rs = null;
		Statement st = null;
		// Columns come from the result metadata of SELECT * limited to one row, not from
		// DatabaseMetaData.getColumns. An empty schema name leaves the table name unqualified.
		StringBuffer sql = new StringBuffer();
		try {
			sql.append("SELECT * FROM ");
			if (schema.trim().length() > 0) {
				sql.append(schema + ".");
			}
			sql.append(table.getName());
			st = this._extra_con.createStatement();
			st.setMaxRows(1);
			rs = st.executeQuery(sql.toString());
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				DBColumn col = new DBColumn(table);
				col.setName(md.getColumnName(i));
				col.setDataType((short) md.getColumnType(i));
				// Some drivers throw for precision or scale on certain types. The value then falls
				// back to 0 so that one column does not stop the table.
				try {
					col.setSize(md.getPrecision(i));
				} catch (Exception e) {
					col.setSize(0);
				}
				try {
					col.setDecimalDigits(md.getScale(i));
				} catch (Exception e) {
					col.setDecimalDigits(0);
				}
				col.setNullable((short) md.isNullable(i));
				if (pkey != null) {
					// Each column receives the same full list of primary-key column names for its
					// table.
					col.setPKey(pkey);
				}
				col.setDataTypeString(md.getColumnTypeName(i));
				// The extra connection's metadata is fetched again for every column to read the
				// maximum column-name length.
				col.setMaxColumnNameLength(this._extra_con.getMetaData()
						.getMaxColumnNameLength());
				table.putResource(col.getUName(), col);
			}
		} catch (Exception e) {
			fLogger.info("sql=" + sql);
			fLogger.info(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
	}

	/**
	 * Copies every column of row idx into the resource's properties, adding to any it already had.
	 * Each value first passes through StringUtil.nvl.
	 */
	protected void setResourceProperties(DBResource res, int idx,
			ResultSetDataHolder rdh) {
		Properties p = res.getProperties();
		if (p == null) {
			p = new Properties();
		}
		String keys[] = rdh.getKey();
		for (int j = 0; j < keys.length; j++) {
			p.put(keys[j], StringUtil.nvl(rdh.getStringData(idx, keys[j])));
		}
		res.setProperties(p);
	}

	/**
	 * Returns the primary-key column names in the driver's row order. The list is empty when there
	 * is no key or the driver returns no result set.
	 */
	protected ArrayList<String> getTablePrimaryKeys(String catalog,
			String schema, String table) throws SQLException {
		ArrayList<String> items = new ArrayList<String>();
		DatabaseMetaData dbMetaData = this._extra_con.getMetaData();
		ResultSet rs = dbMetaData.getPrimaryKeys(catalog, schema, table);
		if (rs != null) {
			ResultSetDataHolder rdh = this.RS2RDH(rs, true);
			for (int i = 0; i < rdh.getRowCount(); i++) {
				String field = rdh.getStringData(i, "COLUMN_NAME");
				items.add(field);
			}
		} else {
			return items;
		}
		return items;
	}

	/**
	 * Builds an insertion-ordered map of one procedure's parameter and result columns. Rows
	 * without a COLUMN_NAME are dropped, a repeated UName replaces the earlier entry, and a
	 * metadata error is logged and returns what was collected so far.
	 */
	protected Map getProcedureColumns(String schema, DBTable iprocedure)
			throws SQLException {
		ResultSet rs = null;
		LinkedHashMap<String, DBColumn> map = new LinkedHashMap<String, DBColumn>();
		try {
			DatabaseMetaData dbMetaData = this._extra_con.getMetaData();
			rs = dbMetaData.getProcedureColumns(null, schema, iprocedure
					.getName(), "%");
			while (rs.next()) {
				DBColumn value = new DBColumn(iprocedure);
				value.setName(rs.getString("COLUMN_NAME"));
				value.setColumnType(rs.getShort("COLUMN_TYPE"));
				value.setDataType(rs.getShort("DATA_TYPE"));
				value.setDataTypeString(rs.getString("TYPE_NAME"));
				value.setNullable(rs.getShort("NULLABLE"));
				value.setComment(rs.getString("REMARKS"));
				if (value.getName() != null) {
					map.put(value.getUName(), value);
				}
			}
		} catch (SQLException e) {
			fLogger.info(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return map;
	}

	@Override
	public boolean canDoOperation(SQLOperationType operation) {

		// CLOSE needs a main connection. CONNECT needs none and no connect in progress.
		// RESOURCE_CAPTION and CHECK_VALIDATION need a connection with neither connecting nor
		// capturing under way, and every other code is refused.
		switch (operation) {
		case CLOSE:
			if (this._con != null) {
				return true;
			}
			break;
		case CONNECT:
			if (this._con == null && !this.connectiong) {
				return true;
			}
			break;
		case RESOURCE_CAPTION:
		case CHECK_VALIDATION:
			if (this._con != null && !this.connectiong && !this.capturing) {
				return true;
			}
			break;
		default:
			return false;
		}
		return false;
	}

	/**
	 * @param request
	 * @throws SQLException
	 */
	protected abstract void setComments(ResourceCaptionRequest request) throws SQLException;

	/**
	 * Shorthand for the full form, with no statement text or binds attached.
	 */
	private ResultSetDataHolder2 RS2RDH(ResultSet rs, boolean closeResultset)
			throws SQLException {
		return RS2RDH(rs, closeResultset, null, null);
	}

	/**
	 * ResultSetをデータ出力可能なRDHにして渡す．
	 * @param rs 再度出力できるように渡す．
	 * @return RDH
	 */
	protected ResultSetDataHolder2 RS2RDH(ResultSet rs, boolean closeResultset,
			String statement, Object[] binds) throws SQLException {
		// Turns every row into strings with getStringUsingType, so the whole result is held in
		// memory. JDBC's 1-based column indexes are shifted to the 0-based arrays.
		ResultSetMetaData meta = rs.getMetaData();
		ResultSetDataHolder2 sdh = null;
		int colsize = meta.getColumnCount();
		String[] columns = new String[colsize];
		int[] colSize = new int[colsize];
		for (int i = 0; i < colsize; i++) {
			columns[i] = meta.getColumnName(i + 1);
			colSize[i] = meta.getColumnDisplaySize(i + 1);
		}
		sdh = new ResultSetDataHolder2(columns, meta);
		while (rs.next()) {
			String[] row = new String[colsize];
			for (int i = 0; i < colsize; i++) {
				row[i] = getStringUsingType(meta, rs, i + 1);

			}
			sdh.addRow(row);
		}
		// When closeResultset is false the caller still owns rs, which now sits after its last
		// row.
		if (closeResultset) {
			rs.close();
		}
		sdh.setSqlStatement(statement);
		sdh.setBinds(binds);
		return sdh;
	}

	/**
	 * @param format
	 */
	@Override
	public void setBuildTimeStamp(String format) {
		formatBuildTimeStamp = format;
	}

	/**
	 * @param format
	 */
	@Override
	public void setBuildDate(String format) {
		formatBuildDate = format;

	}

	/**
	 * @param meta
	 * @param rs
	 * @param index
	 * @return
	 */
	private String getStringUsingType(ResultSetMetaData meta, ResultSet rs,
			int index) throws SQLException {
		// Converts one cell by its JDBC type. Dates and timestamps go through the configured
		// patterns, LOBs and binaries become a placeholder, a file path or text, DECIMAL and
		// NUMERIC go through BigDecimal, and the rest through getString. SQL NULL and a logged
		// SQLException both give null.
		try {
			int type = meta.getColumnType(index);
			switch (type) {
			case java.sql.Types.DATE:
				// DATE cells are read as timestamps and formatted with formatBuildDate, so with
				// the default %tF only the day part shows.
				java.sql.Timestamp tt = rs.getTimestamp(index);
				if (tt == null) {
					return null;
				}
				return String.format(this.formatBuildDate, new Date(tt
						.getTime()));
			case java.sql.Types.TIMESTAMP:
				java.sql.Timestamp t = rs.getTimestamp(index);
				if (t == null) {
					return null;
				}
				// Turned into java.util.Date for the %t conversions. The default FORMAT_TIME drops
				// the milliseconds, while FORMAT_ALL keeps them.
				Date dd = new Date(t.getTime());

				return String.format(formatBuildTimeStamp, dd);
			case java.sql.Types.BLOB:
				Blob blob = rs.getBlob(index);
				if (blob == null) {
					return null;
				}
				// The bytes are written under blob/<table name>, relative to the working
				// directory, and the cell then holds the file's path. A folder that cannot be
				// created yields explanatory text in its place.
				if (makeBlobData) {
					File folder = new File("blob", meta.getTableName(index));
					if (!folder.exists()) {
						folder.mkdirs();
						if (!folder.exists()) {
							return "fail make folder["
									+ folder.getAbsolutePath() + "]";
						}
					}
					return makeBinary(meta, rs, index, folder,
							new BufferedInputStream(blob.getBinaryStream()));
				} else {
					return BINARY;
				}
			case java.sql.Types.CLOB:
				Clob clob = rs.getClob(index);
				if (clob == null) {
					return null;
				}
				// The whole CLOB is read into memory in chunks of 1024 chars. On an IOException
				// the text read so far is returned.
				Reader reader = clob.getCharacterStream();

				char cbuffer[] = new char[1024];
				int length = -1;
				StringBuilder buf = new StringBuilder();
				try {
					while ((length = reader.read(cbuffer)) != -1) {
						buf.append(new String(cbuffer, 0, length));
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return buf.toString();
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
				InputStream is = null;
				try {
					is = rs.getBinaryStream(index);
					if (is == null) {
						return null;
					}
					if (!makeBlobData) {
						if (is.available() > 0) {
							return BINARY;
						} else {
							return null;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (makeBlobData) {
					File folder = new File("blob", meta.getTableName(index));
					if (!folder.exists()) {
						folder.mkdirs();
						if (!folder.exists()) {
							return "fail make folder["
									+ folder.getAbsolutePath() + "]";
						}
					}
					return makeBinary(meta, rs, index, folder,
							new BufferedInputStream(is));
				}
				// falls through to the numeric conversion
			case java.sql.Types.DECIMAL:
			case java.sql.Types.NUMERIC:
				BigDecimal decimal = rs.getBigDecimal(index);
				if (decimal == null) {
					return null;
				}
				// toPlainString avoids exponent notation, so a value held as 1E+3 comes out as
				// 1000.
				return decimal.toPlainString();
			}
			return rs.getString(index);
		} catch (SQLException e) {
			fLogger.info(e);
			return null;
		}
	}

	/**
	 * @param rs
	 * @param index
	 * @throws SQLException
	 */
	private String makeBinary(ResultSetMetaData meta, ResultSet rs, int index,
			File folder, BufferedInputStream in) throws SQLException {
		// Copies the stream into a temporary file in folder and returns the file's absolute path.
		// The first block of up to 256 bytes goes to FileExtUtil.getExt to choose an extension.
		BufferedOutputStream out = null;
		boolean testPoi = false;
		File file = null;
		try {
			byte[] buff = new byte[256];
			int len = 0;
			String ext = null;
			String prefix = StringUtil.nvl(meta.getColumnName(index));
			// createTempFile needs a prefix of at least three characters, so a column named ID
			// gives the prefix ID_ and an empty name gives ___.
			while (prefix.length() < 3) {
				prefix = prefix + "_";
			}
			for (int ii = 0; (len = in.read(buff, 0, 256)) > 0; ii++) {
				if (ii == 0) {
					// Only the first chunk is examined, decoded with the platform default charset
					// before the check.
					ext = FileExtUtil.getExt(new String(buff, 0, len));
					if (ext == null) {
						ext = "";
						testPoi = true;
					} else {
						ext = "." + ext;
					}
					file = File.createTempFile(prefix, ext, folder);
					out = new BufferedOutputStream(new FileOutputStream(file));

				}
				out.write(buff, 0, len);
			}
			// An empty stream yields no chunk, so the result is an empty file with no extension
			// and no format probing.
			if (file == null) {
				file = File.createTempFile(prefix, "", folder);
				testPoi = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
		}
		try {
			// testPoi is set only when FileExtUtil could not recognise the header. The file is
			// then tried as xls, doc and ppt in that order, and the first format that parses gets
			// its extension appended by renaming; the path stays as it was if the rename fails. POI
			// closes each probe's stream itself, whether the format parses or not.
			if (testPoi) {
				try {
					File nf = new File(file.getAbsolutePath() + ".xls");
					new HSSFWorkbook(new FileInputStream(file));
					return (file.renameTo(nf) ? nf : file).getAbsolutePath();
				} catch (Exception e) {
					try {
						File nf = new File(file.getAbsolutePath() + ".doc");
						new HWPFDocument(new FileInputStream(file));
						return (file.renameTo(nf) ? nf : file).getAbsolutePath();
					} catch (Exception e1) {
						try {
							File nf = new File(file.getAbsolutePath() + ".ppt");
							new HSLFSlideShow(new FileInputStream(file));
							return (file.renameTo(nf) ? nf : file).getAbsolutePath();
						} catch (Exception e2) {
						}
					}
				}
			}
			// Any failure here, for example file still being null after an error while writing,
			// falls back to the column's getString value.
			return file.getAbsolutePath();
		} catch (Exception e) {
			fLogger.warn(e);
			return rs.getString(index);
		} finally {
			// in is closed here in every case, so the caller hands its ownership to this method.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * {@inheritDoc}.
	 * @see hiro.yoshioka.sql.IConnectSQL#connected()
	 */
	@Override
	public boolean connected() {
		// Counts as connected when a main connection exists, the same test canDoOperation applies
		// to CLOSE.
		return this.canDoOperation(SQLOperationType.CLOSE);
	}
}
