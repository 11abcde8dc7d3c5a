package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.sql.resource.IDBTable;

/**
 * The parse of an editor's text, as the client runs it.
 */
public interface IProposalableParserUtil {

	boolean parse();

	/**
	 * @return whether the text is one query
	 */
	boolean doQuery();

	/**
	 * @return the binds of the statement, never null once parsed
	 */
	BindInfo[] binds();

	/**
	 * @return the first table of the statement, or null
	 */
	IDBTable getFirstTable();

	String getSQLStatement();
}
