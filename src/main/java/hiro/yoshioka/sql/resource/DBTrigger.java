package hiro.yoshioka.sql.resource;

/**
 * A trigger; its definition is in its properties, and its source in its text.
 */
public class DBTrigger extends DBResource implements IDBTrigger {

	private static final long serialVersionUID = 999950471258L;

	private String fText;

	public DBTrigger(IDBSchema schema) {
		super(schema);
	}

	@Override
	public void setText(String text) {
		fText = text;
	}

	@Override
	public boolean contain(String name) {
		return containKeyInNameOrComment(name);
	}
}
