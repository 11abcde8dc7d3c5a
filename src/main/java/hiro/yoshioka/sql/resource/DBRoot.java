package hiro.yoshioka.sql.resource;

import java.util.ArrayList;

/**
 * The root of a captured database: its children are the schemas. It also holds the cross
 * references, the dictionary and the recently used tables, and travels serialized.
 */
public class DBRoot extends DBResource {

	private static final long serialVersionUID = 999910236547L;

	private IDBSchema fDefaultSchema;

	private IDBSchema fCurrentSchema;

	private final DBIndexRoot fIndexRoot = new DBIndexRoot(this);

	private final DBDictionaryRoot fDictionaryRoot = new DBDictionaryRoot(this);

	/**
	 * Most recently used first, without duplicates.
	 */
	private final ArrayList<IDBTable> fRecentryUsed = new ArrayList<IDBTable>();

	public DBRoot() {
		super(null);
	}

	public DBRoot(String name) {
		this();
		setName(name);
	}

	public IDBSchema[] getSchemas() {
		return listResources().stream().filter(IDBSchema.class::isInstance)
				.toArray(IDBSchema[]::new);
	}

	public IDBSchema getDefaultSchema() {
		return fDefaultSchema;
	}

	public void setDefaultSchema(IDBSchema schema) {
		fDefaultSchema = schema;
	}

	public IDBSchema getCurrentSchema() {
		return fCurrentSchema;
	}

	public void setCurrentSchema(IDBSchema schema) {
		fCurrentSchema = schema;
	}

	/**
	 * @return the table of that schema, or null
	 */
	public IDBTable getTable(String schema, String table) {
		IDBSchema s = (IDBSchema) getResource(schema);
		return s == null ? null : s.getTable(table);
	}

	/**
	 * @return the column of that schema and table, or null
	 */
	public IDBColumn getColumn(String schema, String table, String column) {
		IDBTable t = getTable(schema, table);
		return t == null ? null : (IDBColumn) t.getResource(column);
	}

	public DBIndexRoot getDBIndexRoot() {
		return fIndexRoot;
	}

	public DBDictionaryRoot getDBDictionaryRoot() {
		return fDictionaryRoot;
	}

	public ArrayList<IDBTable> getRecentryUsedResource() {
		return fRecentryUsed;
	}

	public void addRecentryUsedTable(IDBTable table) {
		fRecentryUsed.remove(table);
		fRecentryUsed.add(0, table);
	}

	@Override
	public DBRoot getRoot() {
		return this;
	}

	@Override
	public boolean contain(String name) {
		return containKeyInNameOrComment(name);
	}
}
