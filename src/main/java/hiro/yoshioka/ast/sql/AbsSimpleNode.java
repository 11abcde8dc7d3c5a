package hiro.yoshioka.ast.sql;

/**
 * A node of a parse tree, with the tokens it spans.
 */
public abstract class AbsSimpleNode {

	/**
	 * @return the child nodes, an empty array for a leaf
	 */
	public abstract AbsSimpleNode[] getChildren();

	public abstract IToken getFirstToken();

	public abstract IToken getLastToken();

	/**
	 * @return the node kind, one of the parser's tree constants
	 */
	public abstract int getID();
}
