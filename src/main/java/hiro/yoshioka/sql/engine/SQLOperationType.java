/*
 * Names each kind of operation a Request carries. SQLServerThread runs CONNECT inline, checks
 * CLOSE in isClosable and tags its sentinel TEST.
 */
package hiro.yoshioka.sql.engine;

public enum SQLOperationType
{
	CLOSE,
	CONNECT,
	RESOURCE_CAPTION,
	CHECK_VALIDATION,
	EXECUTE,
	PREPARED_EXECUTE,
	PREPARED_EXECUTE_QUERY,
	EXECUTE_BAT,
	PREPARED_CALL,
	CANSEL,
	COMMIT,
	ROLLBACK,
	CREATE_TRIG_FNC_PROC,
    COUNT,
    COUNTS,
    SELECT_ALL,
    RENAME_FIELD,
    UNID_EXECUTE_QUERY,
    SELECT_SESSION,
    SELECT_LOCK,
    EXPLAIN_PLAN,
    WORST_SQL,
    TEST;
}
