/*
 * Formats by re-emitting the token chain under the start node rather than printing the tree.
 * findLineStarts first marks the first token of each statement and clause with an indentation
 * depth. The loop in visit(ASTStart) then walks the tokens up to EOF and puts comments and marked
 * tokens on new indented lines, with single spaces between the other tokens. info.upperKeyWords
 * decides the keyword case.
 */
package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.AbsSimpleNode;
import hiro.yoshioka.ast.sql.oracle.ASTDeleteStatement;
import hiro.yoshioka.ast.sql.oracle.ASTFrom;
import hiro.yoshioka.ast.sql.oracle.ASTGroupByClause;
import hiro.yoshioka.ast.sql.oracle.ASTHaving;
import hiro.yoshioka.ast.sql.oracle.ASTInsertStatement;
import hiro.yoshioka.ast.sql.oracle.ASTOrderByClause;
import hiro.yoshioka.ast.sql.oracle.ASTOtherStatement;
import hiro.yoshioka.ast.sql.oracle.ASTSelectBase;
import hiro.yoshioka.ast.sql.oracle.ASTSelectStatement;
import hiro.yoshioka.ast.sql.oracle.ASTSetClause;
import hiro.yoshioka.ast.sql.oracle.ASTStart;
import hiro.yoshioka.ast.sql.oracle.ASTUpdateStatement;
import hiro.yoshioka.ast.sql.oracle.ASTWhere;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.oracle.Token;
import hiro.yoshioka.ast.sql.util.ASTFormatingInfo;
import hiro.yoshioka.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import static hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants.*;

/**
 * Lays the statements out: each clause on a line of its own, indented by how deep its query is
 * nested, and each comment on a line of its own before its token.
 */
public class CodeFormatingVisitor extends DefaultSQLNodeVisitor {

	/** The tokens that start a line, with their indentation depth. */
	private final Map<Token, Integer> fLineStarts = new HashMap<Token, Integer>();

	@Override
	public Object visit(ASTStart node, Object data) {
		ASTFormatingInfo info = (ASTFormatingInfo) data;
		// Starting at -1 gives a top-level statement depth 0; this must run before the loop, which
		// reads fLineStarts.
		findLineStarts(node, -1);
		StringBuilder buf = new StringBuilder();
		Token previous = null;
		for (Token t = node.jjtGetFirstToken(); t != null && t.kind != EOF; t = t.next) {
			boolean commented = false;
			// Walks forward from the earliest comment before the token, so comments come out in
			// text order.
			for (Token s = firstSpecial(t); s != null; s = s.next) {
				newLine(buf, info, depth(t));
				buf.append(s.image.trim());
				commented = true;
			}
			// The first token breaks a line only when a comment precedes it; newLine adds no
			// separator to an empty buffer.
			if (commented || fLineStarts.containsKey(t) && previous != null) {
				newLine(buf, info, depth(t));
			} else if (previous != null && isSpaced(previous, t)) {
				buf.append(' ');
			}
			// Token kinds from SELECT through PRIOR are treated as keywords.
			buf.append(t.kind >= SELECT && t.kind <= PRIOR && info.upperKeyWords ? t.image
					.toUpperCase() : t.image);
			previous = t;
		}
		return buf.toString();
	}

	private int depth(Token t) {
		return fLineStarts.containsKey(t) ? fLineStarts.get(t) : 0;
	}

	private static Token firstSpecial(Token t) {
		Token s = t.specialToken;
		while (s != null && s.specialToken != null) {
			s = s.specialToken;
		}
		return s;
	}

	private static void newLine(StringBuilder buf, ASTFormatingInfo info, int depth) {
		if (buf.length() > 0) {
			buf.append(StringUtil.LINE_SEPARATOR);
		}
		for (int i = 0; i < depth; i++) {
			buf.append(info.indent);
		}
	}

	private static boolean isSpaced(Token previous, Token t) {
		if (t.kind == COMMA || t.kind == RPAREN || t.kind == DOT || t.kind == SEMICOLON
				|| previous.kind == LPAREN || previous.kind == DOT) {
			return false;
		}
		// No space goes between an identifier and "(", as in COUNT(, but a space goes after a
		// keyword, as in IN (.
		return !(t.kind == LPAREN && previous.kind == IDENTIFIER);
	}

	private void findLineStarts(SimpleNode node, int depth) {
		boolean statement = node instanceof ASTSelectStatement || node instanceof ASTInsertStatement
				|| node instanceof ASTUpdateStatement || node instanceof ASTDeleteStatement
				|| node instanceof ASTOtherStatement;
		if (statement) {
			depth++;
		}
		if (!node.isEmpty()
				&& (statement || node instanceof ASTSelectBase || node instanceof ASTFrom
						|| node instanceof ASTWhere || node instanceof ASTGroupByClause
						|| node instanceof ASTHaving || node instanceof ASTOrderByClause || node instanceof ASTSetClause)
				&& !fLineStarts.containsKey(node.jjtGetFirstToken())) {
			// Nodes outside any statement have depth -1, which is raised to 0.
			fLineStarts.put(node.jjtGetFirstToken(), Math.max(depth, 0));
		}
		for (AbsSimpleNode child : node.getChildren()) {
			findLineStarts((SimpleNode) child, depth);
		}
	}
}
