package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.oracle.SimpleNode;

/**
 * Collects the nodes that an editor can fold: those over several lines, but for the whole text
 * and a node that spans just what its parent does.
 */
public class FoldingSQLNodeVisitor extends DefaultSQLNodeVisitor {

	@Override
	public Object doJob(SimpleNode node, Object data) {
		SimpleNode parent = (SimpleNode) node.jjtGetParent();
		if (parent != null && !node.isEmpty()
				&& node.getFirstToken().getBeginLine() < node.getLastToken().getEndLine()
				&& (node.getFirstToken() != parent.getFirstToken() || node.getLastToken() != parent
						.getLastToken())) {
			v.add(node);
		}
		return super.doJob(node, data);
	}
}
