package hiro.yoshioka.sql.resource;

/**
 * A sequence of a schema; its values are in its properties.
 */
public interface IDBSequence extends IDBResource {
}
