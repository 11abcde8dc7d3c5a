package hiro.yoshioka.sql;

/**
 * The constants of the Oracle back end.
 */
public interface IOracleConst {
}
