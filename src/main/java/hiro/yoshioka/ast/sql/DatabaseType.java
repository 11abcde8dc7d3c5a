/*
 * Maps a driver class name to a database kind by matching regular expressions, with an optional
 * fixed driver class name per kind. parse tests every constant's pattern in declaration order with
 * String.matches, which must match the whole string, and returns the first hit or UNKNOWN. A null
 * driver throws NullPointerException.
 */
package hiro.yoshioka.ast.sql;

public enum DatabaseType {
		MONGO(".*mongodb.Mongo", "com.mongodb.Mongo"),
		DOMINO("lotus.domino.database","lotus.domino.database"),
		ORACLE(".*oracle.*"),
		MYSQL(".*mysql.*"),
		HSQL("org.hsqldb.*","org.hsqldb.jdbcDriver"),
		MS_SQLSERVER(".*sqlserver.*"),
		SYBASE(".*sybase.*"),
		POSTGRES(".*postgresql.*"),
		SQLITE(".*sqlite.*"),
		ODBC(".*odbc.*","sun.jdbc.odbc.JdbcOdbcDriver"),
		UNKNOWN("unkown");
		private String driverPattern;
		private String driverName;
		/**
		 * Kinds built with this constructor report an empty driver name.
		 */
		private DatabaseType(String driverPattern){
				this(driverPattern, "");
		}
		private DatabaseType(String driverPattern, String driverName){
				this.driverPattern = driverPattern;
				this.driverName = driverName;
		}
		public static DatabaseType parse(String driver){
				System.out.println(
								new StringBuilder("DatabaseType#parse[")
								.append(driver)
								.append("]")
								.toString()
						);
				// Order decides ties: "org.hsqldb.jdbcDriver" fails MONGO through MYSQL and first
				// matches HSQL's "org.hsqldb.*", while "oracle.jdbc.OracleDriver" matches
				// ".*oracle.*".
				for (DatabaseType type : DatabaseType.values())
						if (driver.matches(type.driverPattern))
								return type;
				System.out.println("DatabaseType#parse retunKnown");
				return UNKNOWN;
		}
		public String getDriverName(){
				return this.driverName;
		}
		public String getDriverPattern(){
				return this.driverPattern;
		}
		public boolean isMongo() {
				return MONGO.equals(this);
		}
		public boolean isDomino(){
				return DOMINO.equals(this);
		}
		public boolean isOracle(){
				return ORACLE.equals(this);
		}
		public boolean isHsql(){
				return HSQL.equals(this);
		}
}
