package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.RowColumn;
import hiro.yoshioka.ast.sql.RowColumn.BackWord;
import hiro.yoshioka.ast.sql.oracle.ASTQueryTableExpressionClause;
import hiro.yoshioka.ast.sql.oracle.ASTSchemaTableColumn;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.util.ASTAssist;

/**
 * Given the word being typed, collects the nodes that hold the last token before it, outermost
 * first, and the column or table reference being typed at the cursor.
 */
public class BetweenSQLNodeVisitor extends DefaultSQLNodeVisitor {

	/** The completion of the innermost node collected that has one. */
	public ASTAssist fLastAssist;

	/** The column reference at the cursor, or null. */
	public ASTSchemaTableColumn fASTSchemaTableColumn;

	/** The table reference at the cursor, or null. */
	public ASTQueryTableExpressionClause fASTQueryTableExpressionClause;

	@Override
	public Object doJob(SimpleNode node, Object data) {
		BackWord backWord = (BackWord) data;
		if (holdsLastTokenBefore(node, backWord)) {
			v.add(node);
			if (node.fASTAssist != null) {
				fLastAssist = node.fASTAssist;
			}
		}
		RowColumn cursor = new RowColumn(backWord.getRow(), backWord.getColumn()
				+ backWord.getWord().length());
		if (startsBefore(node, cursor)
				&& !new RowColumn(cursor.getRow(), cursor.getColumn() - 1).isAfter(node
						.getLastToken())) {
			if (node instanceof ASTSchemaTableColumn) {
				fASTSchemaTableColumn = (ASTSchemaTableColumn) node;
			} else if (node instanceof ASTQueryTableExpressionClause) {
				fASTQueryTableExpressionClause = (ASTQueryTableExpressionClause) node;
			}
		}
		return super.doJob(node, data);
	}
}
