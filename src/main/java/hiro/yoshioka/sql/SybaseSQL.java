package hiro.yoshioka.sql;

import java.sql.Driver;

/**
 * The Sybase back end.
 */
public class SybaseSQL extends GeneralSQL {

	protected SybaseSQL(Driver driver) {
		super(driver);
	}
}
