package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.oracle.SimpleNode;

/**
 * Collects the error tokens that the parser and the checks left on the nodes.
 */
public class WolfParserExceptionCollatorSQLNodeVisitor extends DefaultSQLNodeVisitor {

	@Override
	public Object doJob(SimpleNode node, Object data) {
		v.addAll(node.getErrorTokens());
		return super.doJob(node, data);
	}
}
