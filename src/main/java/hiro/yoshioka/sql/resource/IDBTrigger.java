package hiro.yoshioka.sql.resource;

/**
 * A trigger of a schema.
 */
public interface IDBTrigger extends IDBResource {

	void setText(String text);
}
