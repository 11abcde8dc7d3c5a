package hiro.yoshioka.sql.params;

/**
 * What changed in the connection settings.
 */
public enum PropetiesChangeType {
	ADD, UPDATE, REMOVE
}
