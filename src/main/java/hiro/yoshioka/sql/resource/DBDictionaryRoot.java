package hiro.yoshioka.sql.resource;

/**
 * Holds the data dictionary tables of a root (Oracle's USER_, ALL_, DBA_ and V$ views).
 */
public class DBDictionaryRoot extends DBResource {

	private static final long serialVersionUID = 999980714369L;

	public DBDictionaryRoot(DBRoot root) {
		super(root);
	}

	public void putDictionary(DBTable table) {
		putResource(table.getName(), table);
	}

	@Override
	public boolean contain(String name) {
		return containKeyInNameOrComment(name);
	}
}
