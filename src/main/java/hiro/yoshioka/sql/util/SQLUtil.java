/*
 * Converts between text and JDBC values. It builds JDBC call-escape strings for stored routines,
 * reads callable-statement outputs back as text, and parses user-typed strings into typed objects
 * chosen by a java.sql.Types code through cnv and the get* parsers. setBinds then casts a
 * BindObject's target to the class fixed by its type code, so the object handed in must already
 * have that class. Every member is static, and the only shared state is the logger and the
 * precompiled patterns. readObject separately deserializes one object from a file.
 */
package hiro.yoshioka.sql.util;

import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLUtil {

	public static final String FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Captures year, month and day as groups 1 to 3, with any single character between them, so
	 * "yyyy/MM/dd" and "yyyy.MM.dd" both match.
	 */
	public static final Pattern FORMAT_DATE = Pattern
			.compile("(\\d\\d\\d\\d).(\\d\\d).(\\d\\d)");

	/**
	 * getTimeStamp depends on these group numbers. Group 5 holds the whole h:m:s part, present
	 * only when a time follows the date after one or more spaces. Groups 6 to 8 hold hour, minute
	 * and second. Group 10 holds the fraction digits without the dot.
	 */
	public static final Pattern FORMAT_TIMESTAMP = Pattern
			.compile("(\\d\\d\\d\\d).(\\d\\d).(\\d\\d)( +((\\d?\\d):(\\d?\\d):(\\d?\\d))([.](\\d+))?)?");
	/**
	 * Hour, minute and second each take one or two digits, so "9:5:7" matches as well as
	 * "09:05:07".
	 */
	public static final Pattern FORMAT_TIME = Pattern
			.compile("\\d?\\d:\\d?\\d:\\d?\\d");

	private static final Log fLogger = LogFactory.getLog(SQLUtil.class);

	/**
	 * A function gets a leading "? =" output marker, and each column not flagged as a return
	 * column adds one "?". For example, a function with a return column and two inputs gives "{ ?
	 * = call NAME(?,?) }".
	 */
	public static final String createCallableSql(IDBTable dbTable) {
		StringBuffer sql = new StringBuffer();
		if (dbTable.isFunction()) {
			sql.append("{ ? = call ").append(dbTable.getName()).append("(");
		} else {
			sql.append("{ call ").append(dbTable.getName()).append("(");
		}
		IDBColumn[] cols = dbTable.getColumns();
		boolean existsParam = false;
		for (int i = 0; i < cols.length; i++) {
			if (!cols[i].isColumnReturn()) {
				sql.append("?,");
				existsParam = true;
			}
		}
		// Drops the trailing comma, or the "(" itself when no parameter was added. A procedure
		// without inputs therefore becomes "{ call NAME }" with no parentheses.
		sql.setLength(sql.length() - 1);
		if (existsParam) {
			sql.append(") }");
		} else {
			sql.append(" }");
		}
		return sql.toString();
	}

	/**
	 * A null numeric result gives an empty string, while a null DATE or TIMESTAMP gives null. DATE
	 * is read through getTimestamp and shown as yyyy-MM-dd. TIMESTAMP is shown as yyyy-MM-dd
	 * HH:mm:ss, so fractional seconds are not shown.
	 */
	public static String getStringUsingType(CallableStatement st, int idx,
			int type) throws SQLException {
		switch (type) {
		case Types.DECIMAL:
		case Types.NUMERIC:
			BigDecimal aBigDecimal = st.getBigDecimal(idx);
			if (aBigDecimal == null)
				return "";
			return aBigDecimal.toPlainString();
		case Types.DATE:
			Timestamp tt = st.getTimestamp(idx);
			if (tt == null)
				return null;
			return String.format("%tF", new Date(tt.getTime()));
		case Types.TIMESTAMP:
			Timestamp t = st.getTimestamp(idx);
			if (t == null)
				return null;
			Date dd = new Date(t.getTime());
			return String.format("%tF %<tT", dd);
		default:
			return st.getString(idx);
		}
	}

	/**
	 * Returns true for only the seven listed codes, so BIGINT and REAL count as non-numeric here.
	 */
	public static boolean isNumericType(int type) {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		}
		return false;
	}

	/**
	 * PreparedStatementにBindObjectで示されているパラメータを設定する。
	 * 
	 * @param st
	 * @param idx
	 *            インデックス
	 * @param o
	 *            バインド情報
	 * @throws SQLException
	 */
	public static void setBinds(PreparedStatement st, int idx, BindObject o)
			throws SQLException {
		// A null target is bound as a typed SQL NULL using o.type, so no cast is attempted.
		if (o.target == null) {
			if (fLogger.isTraceEnabled()) {
				fLogger.info(new StringBuilder(String.valueOf(idx))
						.append(" : setNull[").append(o).append("]").toString());
			}
			st.setNull(idx, o.type);
			return;
		}
		// Each branch casts target to one class, and a mismatch throws ClassCastException. INTEGER
		// needs Integer, SMALLINT needs Short, BIGINT/FLOAT/REAL/DOUBLE/DECIMAL/NUMERIC need
		// BigDecimal, and any unlisted code falls to setString and needs a String.
		switch (o.type) {
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.NCHAR:
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.LONGNVARCHAR:
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder(String.valueOf(idx))
						.append(" : setString[").append(o).append("]")
						.toString());
			}
			st.setString(idx, (String) o.target);
			break;
		case java.sql.Types.BIT:
		case java.sql.Types.BOOLEAN:
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder(String.valueOf(idx))
						.append(" : setBoolean[").append(o).append("]")
						.toString());
			}
			st.setBoolean(idx, (Boolean) o.target);
			break;
		case java.sql.Types.BIGINT:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.NUMERIC:
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder(String.valueOf(idx))
						.append(" : setBigDecimal[").append(o).append("]")
						.toString());
			}
			st.setBigDecimal(idx, (BigDecimal) o.target);
			break;
		case java.sql.Types.INTEGER:
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder(String.valueOf(idx))
						.append(" : setInt[").append(o).append("]").toString());
			}
			st.setInt(idx, (Integer) o.target);
			break;
		case java.sql.Types.SMALLINT:
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder(String.valueOf(idx))
						.append(" : setShort[").append(o).append("]")
						.toString());
			}
			st.setShort(idx, (Short) o.target);
			break;
		case java.sql.Types.DATE:
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder(String.valueOf(idx))
						.append(" : setDate[").append(o).append("]").toString());
			}
			st.setDate(idx, (java.sql.Date) o.target);
			break;
		case java.sql.Types.TIME:
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder(String.valueOf(idx))
						.append(" : setTime[").append(o).append("]").toString());
			}
			st.setTime(idx, (Time) o.target);
			break;
		case java.sql.Types.TIMESTAMP:
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder(String.valueOf(idx))
						.append(" : setTimeStamp[").append(o).append("]")
						.toString());
			}
			st.setTimestamp(idx, (Timestamp) o.target);
			break;
		default:
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(new StringBuilder(String.valueOf(idx))
						.append(" : setString[").append(o).append("]")
						.toString());
			}
			st.setString(idx, (String) o.target);
			break;
		}
	}

	/**
	 * An empty string means "no value" and gives null. A null argument fails on length(), and
	 * non-numeric text throws NumberFormatException. getShort and getBigDecimal below follow the
	 * same rules.
	 */
	public static Integer getInteger(String value) {
		if (fLogger.isTraceEnabled()) {
			fLogger.trace(new StringBuilder("value[").append(value).append("]")
					.toString());
		}
		if (value.length() == 0) {
			return null;
		}
		return new Integer(value);
	}

	public static Short getShort(String value) {
		if (fLogger.isTraceEnabled()) {
			fLogger.trace(new StringBuilder("value[").append(value).append("]")
					.toString());
		}
		if (value.length() == 0) {
			return null;
		}
		return new Short(value);
	}

	public static BigDecimal getBigDecimal(String value) {
		if (fLogger.isTraceEnabled()) {
			fLogger.trace(new StringBuilder("value[").append(value).append("]")
					.toString());
		}
		if (value.length() == 0) {
			return null;
		}
		return new BigDecimal(value);
	}

	public static java.sql.Date getDate(String value) {
		if (fLogger.isTraceEnabled()) {
			fLogger.trace(new StringBuilder("value[").append(value).append("]")
					.toString());
		}
		// Strips any h:m:s part with its surrounding whitespace first, so "3-7 10:20:30" is parsed
		// as "3-7". A string holding only a time becomes empty and returns null.
		value = value.replaceAll("\\s*\\d+:\\d+:\\d+\\s*", "");
		if (value.length() == 0) {
			if (fLogger.isTraceEnabled()) {
				fLogger.trace("value length=0 and return null..");
			}
			return null;
		}
		if (value.equalsIgnoreCase("SYSDATE")
				|| "NOW".equalsIgnoreCase(value)) {
			if (fLogger.isTraceEnabled()) {
				fLogger.trace("value is SYSDATE and return currentTimeStamp");
			}
			return new java.sql.Date(System.currentTimeMillis());
		}

		// "[ -/]" is a character range from space to '/', so '.', ',' and '-' all act as
		// separators. Two numbers are read as month and day in the current year, so "3.7" becomes
		// "<current year>-3-7". Date.valueOf throws IllegalArgumentException when the result is
		// not an acceptable date.
		if (value.matches("\\d+[ -/]+\\d+")) {
			// 年が無い場合MM-dd形式
			int year = GregorianCalendar.getInstance().get(Calendar.YEAR);
			String dateVal = value.replaceAll("(\\d+)[ -/]+(\\d+)",
					year + "-$1-$2");
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(dateVal);
			}
			return java.sql.Date.valueOf(dateVal);
		}
		// The three numbers are kept in the order given, so the first must be the year.
		if (value.matches("\\d+[ -/]+\\d+[ -/]+\\d+")) {
			// yyyyMMdd形式(文字列に日付書式指定有り）
			String dateVal = value.replaceAll("(\\d+)[ -/]+(\\d+)[ -/]+(\\d+)",
					"$1-$2-$3");
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(dateVal);
			}
			return java.sql.Date.valueOf(dateVal);
		}
		// Eight plain digits are split 4/2/2 into year, month and day.
		if (value.matches("(\\d{4})(\\d{2})(\\d{2})")) {
			// yyyyMMdd形式
			String dateVal = value.replaceAll("(\\d{4})(\\d{2})(\\d{2})",
					"$1-$2-$3");
			if (fLogger.isTraceEnabled()) {
				fLogger.trace(dateVal);
			}
			return java.sql.Date.valueOf(dateVal);
		}
		if (fLogger.isWarnEnabled()) {
			fLogger.warn(new StringBuilder("no matches Date format[")
					.append(value).append("]").toString());
		}
		return null;
	}

	/**
	 * 文字列をTimeStampオブジェクトに変換する
	 * 
	 * @param target
	 *            日付形式文字列
	 */
	public static Timestamp getTimeStamp(String target) {
		if (target == null || target.length() == 0) {
			return null;
		}
		if (target.equalsIgnoreCase("SYSDATE")
				|| "NOW".equalsIgnoreCase(target)) {
			return new Timestamp(System.currentTimeMillis());
		}
		Calendar cal = GregorianCalendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added. With no explicit date, the result
		// defaults to today at 00:00:00.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = 0;
		int min = 0;
		int sec = 0;
		String nano = "0";
		// The colon falls outside the separator range, so month-day text followed by a time does
		// not match here and instead reaches FORMAT_TIMESTAMP, which needs a four-digit year.
		if (target.matches("\\d+[ -/]+\\d+")) {
			// 年が無い場合MM-dd形式
			String[] v = target.split("[ -/]+");
			month = Integer.parseInt(v[0]);
			day = Integer.parseInt(v[1]);
		} else if (target.matches("(\\d{4})(\\d{2})(\\d{2})")) {
			// yyyyMMdd形式
			year = Integer.parseInt(target.substring(0, 4));
			month = Integer.parseInt(target.substring(4, 6));
			day = Integer.parseInt(target.substring(6, 8));
		} else {
			Matcher m = FORMAT_TIMESTAMP.matcher(target);
			fLogger.trace("gc=" + m.groupCount());
			// matches() requires the whole string to fit the pattern, so trailing text makes the
			// method return null.
			if (m.matches()) {
				year = Integer.parseInt(m.group(1));
				month = Integer.parseInt(m.group(2));
				day = Integer.parseInt(m.group(3));
			} else {
				// Text of no known layout gives null, as getDate does.
				return null;
			}
			// Time fields are read only when group 5 matched; otherwise they stay at zero.
			if (m.group(5) != null) {
				hour = Integer.parseInt(m.group(6));
				min = Integer.parseInt(m.group(7));
				sec = Integer.parseInt(m.group(8));
			}
			if (m.group(10) != null) {
				nano = m.group(10);
			}
		}
		// The fraction digits are padded on the right to nine characters and read as a decimal
		// fraction, so "5" means half a second. Hour 9, minute 5 and second 7 are written as
		// "09:05:07".
		String s = String.format("%d-%02d-%02d %02d:%02d:%02d.%-9s", year,
				month, day, hour, min, sec, nano);
		return Timestamp.valueOf(s);
	}

	/**
	 * 文字列をTimeオブジェクトに変換する
	 * 
	 * @param value
	 *            時刻形式文字列
	 */
	public static Time getTime(String value) {
		// A null value fails in matcher(). Text that fits neither a time nor SYSDATE/NOW gives
		// null.
		Matcher m = FORMAT_TIME.matcher(value);
		if (m.matches()) {
			return Time.valueOf(value);
		}
		if ("SYSDATE".equalsIgnoreCase(value) || "NOW".equalsIgnoreCase(value)) {
			return new Time(System.currentTimeMillis());
		}
		return null;
	}

	public static Boolean getBoolean(String value) {
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		// Only the first character is checked. "false" and "-" give FALSE, but "no" or "n" give
		// TRUE, because any character not listed counts as true.
		char c = value.charAt(0);
		switch (c) {
		case '0':
		case 'f':
		case 'F':
		case '\u00d7': // ×筆記を考慮
		case '-': // ハイフンのみ
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * 文字列を引数dataTypeを参照して指定されたオブジェクト形式に変換する。
	 * 
	 * @param input
	 *            文字列
	 * @param dataType
	 *            java.sql.Types指定
	 * @return オブジェクト変換後
	 */
	public static Object cnv(String input, int dataType) {
		// Character codes return the input unchanged. DECIMAL, FLOAT, INTEGER and NUMERIC all
		// yield a BigDecimal, and any other code, such as BOOLEAN or SMALLINT, yields null.
		switch (dataType) {
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.NCHAR:
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
			return input;
		case java.sql.Types.DECIMAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.NUMERIC:
			return getBigDecimal(input);
		case java.sql.Types.DATE:
			return getDate(input);
		case java.sql.Types.TIME:
			return getTime(input);
		case java.sql.Types.TIMESTAMP:
			return getTimeStamp(input);
		}
		return null;
	}

	public static String getTypeString(int type) {
		SQLTypesNum ret = SQLTypesNum.parse(type);
		// Codes that SQLTypesNum.parse cannot map are shown as "UnKnown[n]" with the raw number.
		if (ret == null) {
			return new StringBuilder("UnKnown[").append(type).append("]")
					.toString();
		}
		return ret.getMessage();
	}

	public static void main(String[] args) {
		DBTable table = new DBTable((IDBSchema) null);
		DBColumn column = new DBColumn(table);
		// The column is registered under the name it has at this point, before setName changes it
		// to "DATA".
		table.putResource(column.getName(), column);
		column.setName("DATA");
		column.setDataType(Types.BLOB);
	}

	public static Object readObject(File f) {
		ObjectInputStream in = null;
		FileInputStream file = null;
		try {
			// A missing path or a directory is logged and gives null without opening anything.
			if (!f.exists() || !f.isFile()) {
				fLogger.info(new StringBuilder(
						"File Not Found or Not File [").append(
						f.getAbsolutePath()).append("]").toString());
				return null;
			}
			file = new FileInputStream(f);
			in = new ObjectInputStream(file);
			return in.readObject();
		} catch (Exception e) {
			fLogger.error("Deserialize error", e);
		} finally {
			// The file is closed even when no object stream could be made over it.
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					// A return inside finally replaces the pending one, so a failed close gives
					// null even after a successful read.
					return null;
				}
			}
		}
		return null;
	}
}
