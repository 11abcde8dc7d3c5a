package hiro.yoshioka.ast.sql.oracle;

import hiro.yoshioka.ast.sql.IParserException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A syntax error of WolfSQLParser: the last token read, and the token sequences that could have
 * followed it.
 */
public class ParseException extends Exception implements IParserException {

	private static final long serialVersionUID = 1L;

	/** The last token read; the next one is the error. */
	public Token currentToken;

	public int[][] expectedTokenSequences;

	public String[] tokenImage;

	public ParseException(Token currentTokenVal, int[][] expectedTokenSequencesVal,
			String[] tokenImageVal) {
		super("Encountered \"" + currentTokenVal.next + "\" at line "
				+ currentTokenVal.next.beginLine + ", column " + currentTokenVal.next.beginColumn);
		currentToken = currentTokenVal;
		expectedTokenSequences = expectedTokenSequencesVal;
		tokenImage = tokenImageVal;
	}

	public ParseException() {
	}

	/**
	 * @return the images of the expected token sequences, such as "FROM" or "\"(\" \"SELECT\""
	 */
	@Override
	public Iterator getExpectedTokenIterator() {
		List<String> expected = new ArrayList<String>();
		if (expectedTokenSequences != null) {
			for (int[] sequence : expectedTokenSequences) {
				StringBuilder buf = new StringBuilder();
				for (int kind : sequence) {
					buf.append(buf.length() > 0 ? " " : "").append(tokenImage[kind]);
				}
				expected.add(buf.toString());
			}
		}
		return expected.iterator();
	}
}
