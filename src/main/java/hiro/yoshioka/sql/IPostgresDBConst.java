package hiro.yoshioka.sql;

/**
 * The constants of the PostgreSQL back end.
 */
public interface IPostgresDBConst {
}
