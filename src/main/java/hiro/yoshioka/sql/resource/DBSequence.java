package hiro.yoshioka.sql.resource;

/**
 * A sequence; its values are in its properties.
 */
public class DBSequence extends DBResource implements IDBSequence {

	private static final long serialVersionUID = 999940369852L;

	public DBSequence(IDBSchema schema) {
		super(schema);
	}

	@Override
	public boolean contain(String name) {
		return containKeyInNameOrComment(name);
	}
}
