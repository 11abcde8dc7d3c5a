package hiro.yoshioka.sql;

/**
 * The constants of the MySQL back end.
 */
public interface IMYSQLDBConst {
}
