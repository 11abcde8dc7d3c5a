/*
 * Turns a driver name into the matching database-access object and supplies per-database SQL
 * fragments for date/time formatting, row limits, date binding and TRUNCATE support. createSQL
 * maps the name to a DatabaseType. MongoDB, ODBC and HSQL get fixed instances, Domino loads its
 * jar, and every other type loads a JDBC Driver from the given jar and keeps it in a static map
 * keyed by driver name. The helper methods switch on the same DatabaseType and return an empty
 * string, or a default, for types they do not list.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.ast.sql.DatabaseType;
import hiro.yoshioka.classmanager.ClassManager;
import hiro.yoshioka.sql.mongo.MongoSQL;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.DBConnectionInitialItem;

import java.io.File;
import java.sql.Driver;
import java.sql.Types;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**データーベースフラクトリクラス
 *データーベース接続操作を行うクラスの種類を特定しインスタンス化を行う
 *
 */
public class DataBaseFactory {
	protected static  Log fLogger = LogFactory.getLog( DataBaseFactory.class );
	/**
	 * Shared by all callers and keyed only by driver name, so a later call with the same name
	 * reuses the first driver even if a different jar is passed.
	 */
	static HashMap<String,Driver> driverMap = new HashMap<String,Driver>();
	public static HSQL createHSQL(){
		return new HSQL(new org.hsqldb.jdbcDriver());
	}
	public static final ConnectionProperties createHSQLInistialItem(){
		ConnectionProperties ret = new ConnectionProperties();
		// The local HSQL connection logs in as "sa" with an empty password and points at a file
		// database under config/localdb.
		ret.setAuthenticate(null,"sa","");
		ret.setDisplayString("LocalHsqlDB");
		ret.setURLString("jdbc:hsqldb:file:config/localdb");
		ret.setDriverName(DatabaseType.HSQL.getDriverName());
		return ret;
	}

	public static ITransactionSQL createSQL(final ConnectionProperties prop) {
		return createSQL(prop.getDriverFilePath(),prop.getDriverName());
	}

	public static ITransactionSQL createSQL(final DBConnectionInitialItem item) {
		return createSQL(item.fDriverFilePath,item.fDriverName);
	}

	public static ITransactionSQL createSQL(String jarfile, String driverName) {
	try {
		Driver driver = null;
		ClassManager class_manager = null;
		File jarF = new File(jarfile);
		Class cls;
		fLogger.info("JARFILE=" + jarfile + " DriverName=" + driverName);
		AbsTransactionSQL sql = null;
		// Any exception while resolving or loading the driver is caught below, logged as fatal and
		// turned into a null return.
		DatabaseType dbType = DatabaseType.parse(driverName);
		switch( dbType ){
		case MONGO:
			return new MongoSQL();
		case DOMINO:
			class_manager = new ClassManager();
			System.out.println(jarfile); 
			class_manager.add_lib(jarF);
			return new DominoSQL(class_manager);
		case ODBC:
			return new ODBCSQL(null);
		case HSQL:
			return createHSQL();
		default:
			driver = driverMap.get(driverName);
			if(driver==null){
				class_manager = new ClassManager();
				System.out.println(jarfile); 
				class_manager.add_lib(jarF);
				cls = class_manager.getClassForName(driverName);
				fLogger.info( "cls=" + cls );
				if (cls != null) {
					driver = (java.sql.Driver) cls.newInstance();
					fLogger.info( "driver=" + driver );
				}
				// A null driver is stored when the class is not found, but get then returns null
				// again, so the next call retries loading.
				driverMap.put(driverName,driver);
			}
			// Types outside this list leave sql null, and null is returned.
			switch( dbType ){
			case ORACLE:
				sql = new OracleSQL(driver, jarF);
				break;
			case MYSQL:
				sql = new MySQL(driver);
				break;
			case HSQL:
				sql = new HSQL(new org.hsqldb.jdbcDriver());
				break;
			case MS_SQLSERVER:
				sql = new SQLServerSQL(driver);
				break;
			case SYBASE:
				sql = new SybaseSQL(driver);
				break;
			case POSTGRES:
				sql = new PostgresSQL(driver);
				break;
			case SQLITE:
				sql = new SQLiteSQL(driver);
				break;
			case UNKNOWN:
				sql = new GeneralSQL(driver);
				break;
			default:
				break;
			}
		}
		return sql;
	} catch (Exception e) {
		fLogger.fatal( "",e);
		return null;
	}
	}
	
	/**時刻(HH24:MI)の文字列フォーマットを取得する
	 * @param databaseType データベースタイプ
	 * @param colname フィールド名
	 * @return 文字列フォーマット
	 */
	public static final String getStringFormatHH24MI(
					DatabaseType databaseType, String colname) {
		StringBuilder buf = new StringBuilder();
		// For a column T, Oracle and any unlisted type give "TO_CHAR(T,'HH24:MI')", while MySQL
		// gives "DATE_FORMAT(T,'%H:%i')".
		switch (databaseType) {
		case ORACLE:
			return new StringBuilder().append("TO_CHAR(")
					.append(colname).append(",'HH24:MI')").toString();
		case MYSQL:
			return new StringBuilder().append("DATE_FORMAT(")
					.append(colname).append(",'%H:%i')").toString();
		case HSQL:
			// HSQL picks one of two TO_CHAR patterns, depending on whether HOUR(col) is below 10.
			buf.append("CASE WHEN HOUR(").append(colname)
					.append(")<10 ");
			buf.append("THEN TO_CHAR(").append(colname)
					.append(",'hh:mm') ");
			buf.append("ELSE TO_CHAR(").append(colname)
					.append(",'HH24:mm') END ");
			return buf.toString();
		default:
			return new StringBuilder().append("TO_CHAR(")
					.append(colname).append(",'HH24:MI')")
					.toString();
		}
	}
	
	/**TIMESTAMP型の文字列フォーマットを取得する
	 * @param sqlType SQLタイプ
	 * @param databaseType データベースタイプ
	 * @param colname フィールド名
	 * @return 文字列フォーマット
	 */
	public static final String getStringFormat(int sqlType,
					DatabaseType databaseType, String colname) {
		StringBuilder buf = new StringBuilder();
		switch (databaseType) {
		case ORACLE:
			return new StringBuilder()
					.append("TO_CHAR(")
					.append(colname)
					.append(",'YYYY/MM/DD HH24:MI:SS')").toString();
		case MYSQL:
			return new StringBuilder().append("DATE_FORMAT(")
					.append(colname).append(",'%Y/%m/%d %T')")
					.toString();
		case HSQL:
			// For HSQL DATE columns the time is written as a literal 00:00:00, and other types use
			// the same hour-below-10 split as getStringFormatHH24MI.
			if (Types.DATE == sqlType) {
				buf.append("TO_CHAR(").append(colname)
						.append(",'yyyy/MM/dd 00:00:00') ");
			} else {
				buf.append("CASE WHEN HOUR(")
						.append(colname).append(")<10 ");
				buf.append("THEN TO_CHAR(")
						.append(colname)
						.append(",'yyyy/MM/dd hh:mm:ss') ");
				buf.append("ELSE TO_CHAR(").append(colname)
						.append(",'yyyy/MM/dd HH24:mm:ss') END ");
			}
			return buf.toString();
		default:
			return new StringBuilder()
					.append("TO_CHAR(")
					.append(colname)
					.append(",'YYYY/MM/DD HH24:MI:SS')").toString();
		}
	}
	
	/**
	 * @param type データベースタイプ
	 * @return データベースタイプごとの推奨URL、該当なしは空文字
	 */
	public static final String getSuggestURL(DatabaseType type) {
		// Sybase, Mongo, Domino and UNKNOWN have no case here and fall through to the empty
		// string.
		switch (type) {
		case ORACLE:
			return OracleSQL.getSuggestURL();
		case MYSQL:
			return MySQL.getSuggestURL();
		case HSQL:
			return HSQL.getSuggestURL();
		case MS_SQLSERVER:
			return SQLServerSQL.getSuggestURL();
		case POSTGRES:
			return PostgresSQL.getSuggestURL();
		case SQLITE:
			return SQLiteSQL.getSuggestURL();
		case ODBC:
			return ODBCSQL.getSuggestURL();
		}
		return "";
	}

	public static String getLimit(String driverName) {
		String ret = "";
		// Only Oracle and MySQL have a limit string, and every other driver gets "".
		switch (DatabaseType.parse(driverName)) {
		case ORACLE:
			ret = OracleSQL.getLimitString();
			break;
		case MYSQL:
			ret = MySQL.getLimitString();
			break;
		}
		return ret;
	}

	/**TO_DATEファンクションのフォーマットを取得する
	 */
	public static String getToDateBindingFormat(String driverName) {
		// Oracle wraps the placeholder in TO_DATE, HSQL binds it bare, and other drivers get "",
		// so callers must handle an empty format.
		switch (DatabaseType.parse(driverName)) {
		case ORACLE:
			return "TO_DATE(?,'YYYY-MM-DD HH24:MI:SS')";
		case HSQL:
			return "?";
		}
		return "";
	}

	/**TRUNCATEが可能かどうか
	 * @param driverName ドライバー名
	 * @return 可能化どうか
	 */
	public static boolean supportTtuncate(String driverName) {
		// Only HSQL and SQLite report no TRUNCATE support, and every other type, UNKNOWN included,
		// returns true.
		switch (DatabaseType.parse(driverName)) {
		case HSQL:
			return false;
		case SQLITE:
			return false;
		default:
			return true;
		}
	}
}
