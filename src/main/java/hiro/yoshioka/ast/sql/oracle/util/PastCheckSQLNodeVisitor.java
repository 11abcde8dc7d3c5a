package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.RowColumn;
import hiro.yoshioka.ast.sql.oracle.Node;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.util.ASTAssist;

/**
 * Collects the nodes on the path to the last node that starts before the cursor, outermost
 * first. That last node decides the completion when it carries one.
 */
public class PastCheckSQLNodeVisitor extends DefaultSQLNodeVisitor {

	/** The completion of the last node before the cursor, or null. */
	public ASTAssist fAssist;

	private SimpleNode fLast;

	@Override
	public Object doJob(SimpleNode node, Object data) {
		if (startsBefore(node, (RowColumn) data)) {
			fLast = node;
		}
		super.doJob(node, data);
		v.clear();
		for (Node n = fLast; n != null; n = n.jjtGetParent()) {
			v.add(0, n);
		}
		fAssist = fLast == null ? null : fLast.fASTAssist;
		return v;
	}
}
