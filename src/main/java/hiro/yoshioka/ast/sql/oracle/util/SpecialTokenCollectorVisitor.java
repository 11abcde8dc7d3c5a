/*
 * Walks the token chain from the start node's first token, writes each token's special tokens,
 * trimmed, one a line through StringUtil.appendln, and returns the joined text.
 */
package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.oracle.ASTStart;
import hiro.yoshioka.ast.sql.oracle.Token;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;
import hiro.yoshioka.util.StringUtil;

import java.util.LinkedList;

/**
 * Gives the special tokens of the statements, their comments, one a line in their order.
 */
public class SpecialTokenCollectorVisitor extends DefaultSQLNodeVisitor {

	@Override
	public Object visit(ASTStart node, Object data) {
		StringBuilder buf = new StringBuilder();
		for (Token t = node.jjtGetFirstToken(); t != null; t = t.next) {
			LinkedList<String> comments = new LinkedList<String>();
			// The specialToken links run backward from the token, so addFirst puts them back in
			// source order.
			for (Token s = t.specialToken; s != null; s = s.specialToken) {
				comments.addFirst(s.image.trim());
			}
			for (String comment : comments) {
				StringUtil.appendln(buf, comment);
			}
			// Checked after the append, so the special tokens before EOF are still written.
			if (t.kind == WolfSQLParserConstants.EOF) {
				break;
			}
		}
		return buf.toString();
	}
}
