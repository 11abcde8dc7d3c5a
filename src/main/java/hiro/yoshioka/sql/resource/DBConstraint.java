/*
 * Constraint node under a DBConstraintRoot, matched in searches only against its own name or
 * comment.
 */
package hiro.yoshioka.sql.resource;

public class DBConstraint extends DBResource {

	private static final long serialVersionUID = 999965846456L;

	public DBConstraint(DBConstraintRoot parent) {
		super(parent);
	}

	@Override
	public boolean contain(String name) {

		if(containKeyInNameOrComment(name)) return true;

		return false;
	}
}
