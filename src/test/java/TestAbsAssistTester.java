import hiro.yoshioka.ast.sql.util.ProposalParserFactory;
import hiro.yoshioka.ast.sql.util.ProposalableParserUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.LogManager;

import junit.framework.TestCase;

/**
 * The base of the completion tests: fUtil parses a statement read from the test resources over
 * the mock database, as the client's editor does.
 */
public abstract class TestAbsAssistTester extends TestCase {

	static {
		// The global logger has its parent, which the tests set levels on, once the log manager
		// is set up.
		LogManager.getLogManager();
	}

	protected ProposalableParserUtil fUtil;

	protected void read(String name) {
		try (InputStream in = getClass().getResourceAsStream("/" + name)) {
			String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			fUtil = (ProposalableParserUtil) ProposalParserFactory.createFactory(
					"org.hsqldb.jdbcDriver").createParserUtil(sql, MockGenerator.generateDBRoot());
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}
}
