/*
 * Part of the Oracle stand-in (see OracleDriver): a connection to H2 that runs itself, from the
 * statements it gets, what H2 cannot: PL/SQL blocks of statements and DBMS_OUTPUT.PUT_LINE calls,
 * the DBMS_OUTPUT buffer read by ENABLE and GET_LINE calls, EXPLAIN PLAN ... INTO a plan table
 * (from H2's own plan), and queries with START WITH ... CONNECT BY PRIOR.
 */
package standin.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OracleSession implements InvocationHandler {

	private static final Pattern BLOCK = Pattern
			.compile("(?is)\\s*(?:DECLARE\\b.*?)?BEGIN\\b(.*)\\bEND\\s*;?\\s*/?\\s*");

	private static final Pattern PUT_LINE = Pattern
			.compile("(?is)\\s*DBMS_OUTPUT\\s*\\.\\s*PUT_LINE\\s*\\((.*)\\)\\s*");

	private static final Pattern CLIENT_INFO = Pattern
			.compile("(?is)\\s*DBMS_APPLICATION_INFO\\s*\\..*");

	private static final Pattern OUTPUT_CALL = Pattern
			.compile("(?is)\\s*\\{\\s*call\\s+DBMS_OUTPUT\\s*\\.\\s*(ENABLE|GET_LINE)\\b.*");

	private static final Pattern EXPLAIN = Pattern.compile(
			"(?is)\\s*EXPLAIN\\s+PLAN\\s+SET\\s+STATEMENT_ID\\s*=\\s*'([^']*)'\\s+INTO\\s+(\\S+)\\s+FOR\\s+(.*)");

	/** A table of H2's plan, and the index it reads it by. */
	private static final Pattern PLAN_TABLE = Pattern
			.compile("(?is)(?:FROM|JOIN)\\s+\"[^\"]+\"\\.\"([^\"]+)\"[^/]*?/\\*\\s*([^*:]+?)\\s*(?::[^*]*)?\\*/");

	private static final Pattern CONNECT_BY = Pattern.compile("(?is)\\s*SELECT\\s+(.*?)\\s+FROM\\s+(\\S+)"
			+ "\\s+START\\s+WITH\\s+(.*?)\\s+CONNECT\\s+BY\\s+PRIOR\\s+(\\w+)\\s*=\\s*(\\w+)(.*)");

	private final Connection h2;

	/** The DBMS_OUTPUT lines put since they were last read, once enabled. */
	private final Deque<String> output = new ArrayDeque<String>();

	private boolean outputEnabled;

	OracleSession(Connection h2) {
		this.h2 = h2;
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static boolean isOwn(String sql) {
		return BLOCK.matcher(sql).matches() || EXPLAIN.matcher(sql).matches()
				|| CONNECT_BY.matcher(sql).matches();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("createStatement")) {
			return statement(Statement.class, (Statement) call(h2, method, args), null);
		}
		if (name.equals("prepareStatement") && isOwn((String) args[0])) {
			return statement(PreparedStatement.class, null, (String) args[0]);
		}
		if (name.equals("prepareCall") && OUTPUT_CALL.matcher((String) args[0]).matches()) {
			return statement(CallableStatement.class, null, (String) args[0]);
		}
		return call(h2, method, args);
	}

	/**
	 * A statement that runs its own SQL here and hands any other on to the H2 statement.
	 */
	private Object statement(Class<?> type, final Statement target, final String prepared) {
		final Map<Integer, Object> params = new TreeMap<Integer, Object>();
		final Object[] state = new Object[2];
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					String name = method.getName();
					String sql = prepared != null ? prepared : args != null && args.length > 0
							&& args[0] instanceof String ? (String) args[0] : null;
					if (name.startsWith("set") && args != null && args.length == 2
							&& args[0] instanceof Integer) {
						params.put((Integer) args[0], args[1]);
					} else if (name.startsWith("execute") && sql != null
							&& (prepared != null || isOwn(sql))) {
						state[0] = run(sql, new ArrayList<Object>(params.values()), state);
						return name.equals("executeQuery") ? state[0] : name.equals("execute") ? state[0] instanceof ResultSet
								: 0;
					} else if (name.equals("getResultSet") && state[0] != null) {
						return state[0];
					} else if (name.equals("getString") && state[1] != null) {
						return ((String[]) state[1])[0];
					} else if (name.equals("getInt") && state[1] != null) {
						return ((String[]) state[1])[0] == null ? 1 : 0;
					} else if (target != null) {
						return call(target, method, args);
					}
					return nothing(method);
				});
	}

	/**
	 * @return what a method of a statement without H2's gives: nothing, no update
	 */
	private static Object nothing(Method method) {
		Class<?> r = method.getReturnType();
		if (r == boolean.class) {
			return false;
		}
		if (r == int.class) {
			return method.getName().equals("getUpdateCount") ? -1 : 0;
		}
		return r == long.class ? (Object) 0L : null;
	}

	/**
	 * @param state [1] takes the line that GET_LINE read
	 * @return the result set of a query, or null
	 */
	private Object run(String sql, List<Object> params, Object[] state) throws SQLException {
		Matcher m;
		if ((m = OUTPUT_CALL.matcher(sql)).matches()) {
			if (m.group(1).equalsIgnoreCase("ENABLE")) {
				outputEnabled = true;
				output.clear();
			} else {
				state[1] = new String[] { output.poll() };
			}
		} else if ((m = BLOCK.matcher(sql)).matches()) {
			for (String statement : split(m.group(1))) {
				block(statement);
			}
		} else if ((m = EXPLAIN.matcher(sql)).matches()) {
			explain(m.group(1), m.group(2), m.group(3));
		} else if ((m = CONNECT_BY.matcher(sql)).matches()) {
			return connectBy(m, params);
		}
		return null;
	}

	/**
	 * The statements of a block, split at the semicolons outside quotes.
	 */
	private static List<String> split(String body) {
		List<String> list = new ArrayList<String>();
		StringBuilder buf = new StringBuilder();
		boolean quoted = false;
		for (char c : body.toCharArray()) {
			quoted ^= c == '\'';
			if (c == ';' && !quoted) {
				list.add(buf.toString().trim());
				buf.setLength(0);
			} else {
				buf.append(c);
			}
		}
		list.add(buf.toString().trim());
		return list;
	}

	private void block(String statement) throws SQLException {
		Matcher put = PUT_LINE.matcher(statement);
		if (statement.isEmpty() || statement.equalsIgnoreCase("NULL")
				|| CLIENT_INFO.matcher(statement).matches()) {
			return;
		}
		try (Statement st = h2.createStatement()) {
			if (!put.matches()) {
				st.execute(statement);
			} else if (outputEnabled) {
				ResultSet rs = st.executeQuery("SELECT " + put.group(1) + " FROM DUAL");
				rs.next();
				output.add(String.valueOf(rs.getString(1)));
			}
		}
	}

	/**
	 * Puts H2's plan of the query into the plan table: the statement, then a row a table read,
	 * fully or by an index.
	 */
	private void explain(String id, String planTable, String query) throws SQLException {
		String plan;
		try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("EXPLAIN " + query)) {
			rs.next();
			plan = rs.getString(1);
		}
		try (PreparedStatement ps = h2.prepareStatement("INSERT INTO " + planTable
				+ " (STATEMENT_ID, ID, PARENT_ID, OPERATION, OPTIONS, OBJECT_NAME, POSITION, OPTIMIZER)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			insert(ps, id, 0, null, query.trim().split("\\s+")[0].toUpperCase() + " STATEMENT", null, null,
					"ALL_ROWS");
			Matcher m = PLAN_TABLE.matcher(plan);
			for (int i = 1; m.find(); i++) {
				insert(ps, id, i, 0, "TABLE ACCESS", m.group(2).endsWith("tableScan") ? "FULL"
						: "BY INDEX " + m.group(2), m.group(1), null);
			}
		}
	}

	private static void insert(PreparedStatement ps, String id, int row, Integer parent,
			String operation, String options, String object, String optimizer) throws SQLException {
		ps.setString(1, id);
		ps.setInt(2, row);
		ps.setObject(3, parent);
		ps.setString(4, operation);
		ps.setString(5, options);
		ps.setString(6, object);
		ps.setInt(7, row);
		ps.setString(8, optimizer);
		ps.executeUpdate();
	}

	/**
	 * Walks the hierarchy from the START WITH rows, a CONNECT BY level at a time, depth first,
	 * then selects the rows so found in that order, LEVEL being their depth.
	 */
	private ResultSet connectBy(Matcher m, List<Object> params) throws SQLException {
		String table = m.group(2);
		String prior = m.group(4);
		int startParams = m.group(3).replaceAll("'[^']*'", "").replaceAll("[^?]", "").length();
		List<long[]> rows = new ArrayList<long[]>();
		walk("SELECT _ROWID_, " + prior + " FROM " + table + " WHERE " + m.group(3), params.subList(0,
				startParams), 1, rows, "SELECT _ROWID_, " + prior + " FROM " + table + " WHERE "
				+ m.group(5) + " = ?" + m.group(6), params.subList(startParams, params.size()));
		StringBuilder inner = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			inner.append(i > 0 ? " UNION ALL " : "").append("SELECT T.*, CAST(? AS BIGINT) \"LEVEL\",")
					.append(" CAST(? AS INT) ORD_ FROM ").append(table).append(" T WHERE T._ROWID_ = ?");
		}
		if (rows.isEmpty()) {
			inner.append("SELECT T.*, 0 \"LEVEL\", 0 ORD_ FROM ").append(table).append(" T WHERE 1 = 0");
		}
		PreparedStatement ps = h2.prepareStatement("SELECT " + m.group(1) + " FROM (" + inner
				+ ") ORDER BY ORD_");
		for (int i = 0; i < rows.size(); i++) {
			ps.setLong(3 * i + 1, rows.get(i)[1]);
			ps.setInt(3 * i + 2, i);
			ps.setLong(3 * i + 3, rows.get(i)[0]);
		}
		return ps.executeQuery();
	}

	private void walk(String sql, List<Object> params, long level, List<long[]> rows, String children,
			List<Object> childParams) throws SQLException {
		List<Object[]> found = new ArrayList<Object[]>();
		try (PreparedStatement ps = h2.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				found.add(new Object[] { rs.getLong(1), rs.getObject(2) });
			}
		}
		for (Object[] row : found) {
			rows.add(new long[] { (Long) row[0], level });
			List<Object> next = new ArrayList<Object>();
			next.add(row[1]);
			next.addAll(childParams);
			walk(children, next, level + 1, rows, children, childParams);
		}
	}
}
