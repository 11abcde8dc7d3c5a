package hiro.yoshioka.ast.sql;

import java.util.Iterator;

/**
 * A syntax error met by a parser.
 */
public interface IParserException {

	/**
	 * @return the images of the tokens that were expected
	 */
	Iterator getExpectedTokenIterator();
}
