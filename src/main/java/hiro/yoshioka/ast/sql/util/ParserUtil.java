package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.AbsSQLParser;
import hiro.yoshioka.ast.sql.AbsSimpleNode;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses the text of an editor, and tells its statements: they are separated by ';' or by a line
 * holding only '/', and a CREATE TRIGGER, FUNCTION, PROCEDURE or PACKAGE by '/' lines only.
 */
public abstract class ParserUtil {

	private static final Pattern TRIG_FNC_PROC = Pattern.compile(
			"CREATE\\s+(OR\\s+REPLACE\\s+)?(TRIGGER|FUNCTION|PROCEDURE|PACKAGE)\\b.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern QUERY = Pattern.compile("[(\\s]*(SELECT|WITH)\\b.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	protected Log fLogger = LogFactory.getLog(getClass());

	protected String fSQL_Statement;

	protected AbsSQLParser fParser;

	/** Whether parse() has run. */
	protected boolean doneParse;

	/** Whether the parse met no syntax error. */
	protected boolean parseSucceeded;

	public ParserUtil(String sql) {
		fSQL_Statement = sql;
		fParser = createParser(new StringReader(sql));
	}

	public ParserUtil(File file) throws FileNotFoundException {
		this(new FileInputStream(file));
	}

	public ParserUtil(FileInputStream input) {
		this(read(input));
	}

	private static String read(FileInputStream input) {
		try (FileInputStream in = input) {
			return new String(in.readAllBytes(), Charset.defaultCharset());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public abstract AbsSQLParser createParser(StringReader reader);

	public abstract IDBTable getFirstTable();

	public abstract TransactionRequest createTransactionRequest(ConnectionProperties properties);

	public abstract String getSpecialTokenString();

	public abstract String getFormattedString(ASTFormatingInfo info);

	/**
	 * @return whether the text has no syntax error
	 */
	public boolean parse() {
		parseSucceeded = fParser.parse();
		doneParse = true;
		return parseSucceeded;
	}

	public AbsSimpleNode getRoot() {
		return fParser.getRoot();
	}

	/**
	 * @return the statements, without the comments around them and without their ';' or '/'
	 */
	public String[] getSQLStatements() {
		boolean block = startsWithTrigFncProc();
		List<String> list = new ArrayList<String>();
		StringBuilder buf = new StringBuilder();
		String text = fSQL_Statement;
		for (int i = 0; i < text.length(); i++) {
			int end = skipQuoted(text, i);
			if (end > i) {
				buf.append(text, i, end);
				i = end - 1;
			} else if (text.charAt(i) == ';' && !block || isSlashLine(text, i)) {
				add(list, buf.toString(), block);
				buf.setLength(0);
			} else {
				buf.append(text.charAt(i));
			}
		}
		add(list, buf.toString(), block);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * @return the end of the string, quoted name or comment that starts at i, or i
	 */
	private static int skipQuoted(String text, int i) {
		char c = text.charAt(i);
		int end = i;
		if (c == '\'' || c == '"') {
			end = text.indexOf(c, i + 1);
		} else if (text.startsWith("--", i)) {
			end = text.indexOf('\n', i);
		} else if (text.startsWith("/*", i)) {
			end = text.indexOf("*/", i + 2);
			end = end < 0 ? -1 : end + 1;
		} else {
			return i;
		}
		return end < 0 ? text.length() : end + 1;
	}

	private static boolean isSlashLine(String text, int i) {
		if (text.charAt(i) != '/') {
			return false;
		}
		int start = text.lastIndexOf('\n', i - 1) + 1;
		int end = text.indexOf('\n', i);
		return text.substring(start, end < 0 ? text.length() : end).trim().equals("/");
	}

	private static void add(List<String> list, String statement, boolean block) {
		String s = statement.trim();
		if (block && s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		if (s.replaceAll("(?s)/\\*.*?\\*/|--[^\\n]*", "").trim().length() > 0) {
			list.add(s);
		}
	}

	/**
	 * @return the one statement of the text, "" for none
	 */
	public String getSQLStatement() {
		String[] statements = getSQLStatements();
		return statements.length == 0 ? "" : statements[0];
	}

	/**
	 * @return whether the text is one query
	 */
	public boolean doQuery() {
		String[] statements = getSQLStatements();
		return statements.length == 1 && QUERY.matcher(uncommented(statements[0])).matches();
	}

	public boolean startsWithTrigFncProc() {
		return TRIG_FNC_PROC.matcher(uncommented(fSQL_Statement).trim()).matches();
	}

	private static String uncommented(String text) {
		return text.replaceAll("(?s)/\\*.*?\\*/|--[^\\n]*", " ");
	}

	/**
	 * @return whether the text holds several statements
	 */
	public boolean canDoBatchExecute() {
		return getSQLStatements().length > 1;
	}

	public void dumpSQLStatement() {
		for (String statement : getSQLStatements()) {
			fLogger.info("statement[" + statement + "]");
		}
	}
}
