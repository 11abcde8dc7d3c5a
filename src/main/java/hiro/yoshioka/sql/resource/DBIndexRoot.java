package hiro.yoshioka.sql.resource;

/**
 * Holds the cross references (foreign keys) of a root, by their names.
 */
public class DBIndexRoot extends DBResource {

	private static final long serialVersionUID = 999960582147L;

	public DBIndexRoot(DBRoot root) {
		super(root);
	}

	/**
	 * @return the cross reference of that name, or null
	 */
	public DBCrossRefference getIndex(String name) {
		return (DBCrossRefference) getResource(name);
	}

	public void putIndex(DBCrossRefference index) {
		putResource(index.getName(), index);
	}

	@Override
	public String toString() {
		return super.toString() + _children.values();
	}

	@Override
	public boolean contain(String name) {
		return containKeyInNameOrComment(name);
	}
}
