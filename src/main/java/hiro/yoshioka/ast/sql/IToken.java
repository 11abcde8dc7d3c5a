package hiro.yoshioka.ast.sql;

/**
 * A token of a parsed statement. Lines and columns count from 1.
 */
public interface IToken {

	String getImage();

	int getKind();

	int getBeginLine();

	int getBeginColumn();

	int getEndLine();

	int getEndColumn();

	/**
	 * @return the token that follows, or null when it was not read
	 */
	IToken getNext();
}
