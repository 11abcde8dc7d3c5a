/*
 * Stand-in base for database servers that cannot run here (Oracle, SQL Server, Sybase, ODBC):
 * a JDBC driver that takes the product's URL and hands the work on to an in-memory H2 database in
 * that product's compatibility mode, set up once with what the client reads from the product's
 * own catalogue. H2 (com.h2database:h2) must be on the classpath. See the README.
 */
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public abstract class H2Standin implements Driver {

	private static final Set<String> fSetUp = ConcurrentHashMap.newKeySet();

	/** The URL prefix of the product, such as "jdbc:oracle:". */
	protected abstract String prefix();

	/** The H2 compatibility mode. */
	protected abstract String mode();

	/** The name of the database that the URL names. */
	protected abstract String database(String url);

	/** What the product's catalogue needs, run once a database. */
	protected String[] setup() {
		return new String[0];
	}

	/** What each new connection runs for its user. */
	protected String[] open(String user) {
		return new String[0];
	}

	/** The connection handed to the client. */
	protected Connection wrap(Connection h2) {
		return h2;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String db = database(url).replaceAll("\\W", "_");
		Properties h2Info = new Properties();
		String user = info.getProperty("user");
		h2Info.setProperty("user", user == null || user.isEmpty() ? "SA" : user.toUpperCase());
		h2Info.setProperty("password", info.getProperty("password", ""));
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:" + getClass().getSimpleName() + "_"
				+ db + ";MODE=" + mode() + ";DB_CLOSE_DELAY=-1", h2Info);
		try (Statement st = h2.createStatement()) {
			if (fSetUp.add(getClass().getName() + db)) {
				for (String sql : setup()) {
					st.execute(sql);
				}
			}
			for (String sql : open(h2Info.getProperty("user"))) {
				st.execute(sql);
			}
		}
		return wrap(h2);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(prefix());
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
