package hiro.yoshioka.sql.engine;

import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBTable;

import com.mongodb.DBObject;

/**
 * A statement on a Mongo collection, as the objects that the driver takes: the criteria, the
 * fields and the order of a find; the object of an insert; the criteria and the change of an
 * update; the criteria of a remove.
 */
public class MongoTransactionRequest extends TransactionRequest {

	/** What the statement does. */
	public static enum SqlType {
		Select, Insert, Update, Delete
	}

	private final SqlType fSqlType;

	private DBObject fQuery;

	private DBObject fReturnFields;

	private DBObject fOrderBy;

	private DBObject fInsertObject;

	private DBObject fUpdateObject;

	private Boolean fUpsert;

	private boolean fMulti;

	public MongoTransactionRequest(SQLOperationType operation, ConnectionProperties properties,
			String statement, IDBTable collection, SqlType sqlType) {
		super(operation, properties, statement, null, collection);
		fSqlType = sqlType;
	}

	public SqlType getSqlType() {
		return fSqlType;
	}

	public DBObject getQueryUsesedToSearch() {
		return fQuery;
	}

	public void setQueryUsesedToSearch(DBObject query) {
		fQuery = query;
	}

	public DBObject getReturnFields() {
		return fReturnFields;
	}

	public void setReturnFields(DBObject returnFields) {
		fReturnFields = returnFields;
	}

	public DBObject getOrderBy() {
		return fOrderBy;
	}

	public void setOrderBy(DBObject orderBy) {
		fOrderBy = orderBy;
	}

	public DBObject getInsertObject() {
		return fInsertObject;
	}

	public void setInsertObject(DBObject insertObject) {
		fInsertObject = insertObject;
	}

	public DBObject getUpdateObject() {
		return fUpdateObject;
	}

	public void setUpdateObject(DBObject updateObject) {
		fUpdateObject = updateObject;
	}

	/**
	 * @return the criteria of a remove: those of the statement
	 */
	public DBObject getRemoveMustMatch() {
		return fQuery;
	}

	/**
	 * @return whether an update inserts when nothing matches, or null for the driver's default
	 */
	public Boolean isUpsert() {
		return fUpsert;
	}

	public void setUpsert(Boolean upsert) {
		fUpsert = upsert;
	}

	public boolean isMulti() {
		return fMulti;
	}

	public void setMulti(boolean multi) {
		fMulti = multi;
	}
}
