package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.RowColumn;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.util.ASTAssist;

/**
 * Collects the nodes that start before the cursor, in document order. The last of them decides
 * the completion when it carries one.
 */
public class PastCheckSQLNodeVisitor extends DefaultSQLNodeVisitor {

	/** The completion of the last node before the cursor, or null. */
	public ASTAssist fAssist;

	@Override
	public Object doJob(SimpleNode node, Object data) {
		if (startsBefore(node, (RowColumn) data)) {
			v.add(node);
		}
		super.doJob(node, data);
		fAssist = v.isEmpty() ? null : ((SimpleNode) v.lastElement()).fASTAssist;
		return v;
	}
}
