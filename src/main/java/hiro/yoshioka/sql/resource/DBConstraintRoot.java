/*
 * A resource node that groups constraints under a root and matches a search key against its name
 * or comment.
 */
package hiro.yoshioka.sql.resource;

/**
 * The parent of constraints.
 */
public class DBConstraintRoot extends DBResource {

	private static final long serialVersionUID = 999970693258L;

	public DBConstraintRoot(DBRoot root) {
		super(root);
	}

	@Override
	public boolean contain(String name) {
		return containKeyInNameOrComment(name);
	}
}
