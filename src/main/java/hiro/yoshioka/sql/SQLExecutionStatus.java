package hiro.yoshioka.sql;

/**
 * What a back end tells its transaction listeners of a statement.
 */
public enum SQLExecutionStatus {
	BEFORE_EXECUTE, AFTER_EXECUTE, EXCEPTION, GET_META_SCHEMA, GET_META_TABLE, GET_META_PROCEDURE
}
