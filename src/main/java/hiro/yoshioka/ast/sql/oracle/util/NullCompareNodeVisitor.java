package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.AbsSimpleNode;
import hiro.yoshioka.ast.sql.oracle.ASTConditionElement;
import hiro.yoshioka.ast.sql.oracle.ASTLiteral;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.oracle.Token;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;

/**
 * Finds comparisons with NULL by = or &lt;&gt;, which are never true: the NULL is marked as an error
 * token of the condition, and the condition is collected.
 */
public class NullCompareNodeVisitor extends DefaultSQLNodeVisitor {

	@Override
	public Object visit(ASTConditionElement node, Object data) {
		AbsSimpleNode[] children = node.getChildren();
		if (children.length == 2 && !((SimpleNode) children[0]).isEmpty()) {
			Token operator = ((SimpleNode) children[0]).jjtGetLastToken().next;
			if (operator.kind == WolfSQLParserConstants.EQ
					|| operator.kind == WolfSQLParserConstants.NE) {
				for (AbsSimpleNode child : children) {
					if (child instanceof ASTLiteral
							&& child.getFirstToken().getKind() == WolfSQLParserConstants.NULL) {
						log.warn("compared with NULL: " + node.infomation());
						node.addErrorToken(child.getFirstToken());
						v.add(node);
					}
				}
			}
		}
		return doJob(node, data);
	}
}
