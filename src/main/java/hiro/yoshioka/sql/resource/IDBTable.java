package hiro.yoshioka.sql.resource;

/**
 * A table, view, synonym, procedure or function. Its children are its columns, or the parameters
 * of a procedure.
 */
public interface IDBTable extends IDBResource {

	/**
	 * @return the columns in definition order, never null
	 */
	IDBColumn[] getColumns();

	void removeAllColumns();

	boolean isTable();

	boolean isView();

	boolean isSynonym();

	boolean isFunction();

	boolean hasPk();

	/**
	 * @return the indexes into getColumns() of the primary key columns
	 */
	int[] getPkPositions();

	/**
	 * @return the DDL or view text, or null
	 */
	String getText();

	void setText(String text);

	String getAlias();
}
