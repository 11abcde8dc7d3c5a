package hiro.yoshioka.sql.util;

import java.sql.JDBCType;

/**
 * The java.sql.Types codes, by name.
 */
public enum SQLTypesNum {
	BIT, TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, REAL, DOUBLE, NUMERIC, DECIMAL, CHAR, VARCHAR,
	LONGVARCHAR, DATE, TIME, TIMESTAMP, BINARY, VARBINARY, LONGVARBINARY, NULL, OTHER, JAVA_OBJECT,
	DISTINCT, STRUCT, ARRAY, BLOB, CLOB, REF, DATALINK, BOOLEAN, ROWID, NCHAR, NVARCHAR,
	LONGNVARCHAR, NCLOB, SQLXML, REF_CURSOR, TIME_WITH_TIMEZONE, TIMESTAMP_WITH_TIMEZONE;

	private final int fType = JDBCType.valueOf(name()).getVendorTypeNumber();

	/**
	 * @return the constant of the java.sql.Types code, or null for an unknown code
	 */
	public static SQLTypesNum parse(int sqlType) {
		for (SQLTypesNum type : values()) {
			if (type.fType == sqlType) {
				return type;
			}
		}
		return null;
	}

	public String getMessage() {
		return name();
	}
}
