package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.sql.resource.DBExprColumn;

/**
 * Helpers for the columns that a query computes.
 */
public class ASTExprUtil {

	/**
	 * @return the alias of the column, or else the text of its expression
	 */
	public static String getProposalString(DBExprColumn column) {
		if (column.hasAlias()) {
			return column.getAlias();
		}
		return ((SimpleNode) column.fASTExpr).getText();
	}
}
