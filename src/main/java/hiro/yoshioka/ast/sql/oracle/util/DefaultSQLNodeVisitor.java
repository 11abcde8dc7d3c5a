package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.RowColumn;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.oracle.Token;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParserDefaultVisitor;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Visits every node through doJob, which visits the children and gives v, what the visitor
 * collects.
 */
public class DefaultSQLNodeVisitor extends WolfSQLParserDefaultVisitor {

	protected Log log = LogFactory.getLog(getClass());

	public Vector v = new Vector();

	@Override
	public Object defaultVisit(SimpleNode node, Object data) {
		return doJob(node, data);
	}

	public Object doJob(SimpleNode node, Object data) {
		node.childrenAccept(this, data);
		return v;
	}

	/**
	 * @return whether the node starts before the position
	 */
	protected static boolean startsBefore(SimpleNode node, RowColumn position) {
		return !node.isEmpty() && !position.isBefore(node.getFirstToken());
	}

	/**
	 * @return whether the node holds the last token before the position
	 */
	protected static boolean holdsLastTokenBefore(SimpleNode node, RowColumn position) {
		if (!startsBefore(node, position)) {
			return false;
		}
		Token next = node.jjtGetLastToken().next;
		return next == null || next.kind == WolfSQLParserConstants.EOF || position.isBefore(next);
	}
}
