package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.AbsSimpleNode;
import hiro.yoshioka.ast.sql.RowColumn;
import hiro.yoshioka.ast.sql.oracle.ASTDeleteStatement;
import hiro.yoshioka.ast.sql.oracle.ASTInsertStatement;
import hiro.yoshioka.ast.sql.oracle.ASTQueryTableExpressionClause;
import hiro.yoshioka.ast.sql.oracle.ASTSchemaTableColumn;
import hiro.yoshioka.ast.sql.oracle.ASTSelectBase;
import hiro.yoshioka.ast.sql.oracle.ASTSelectColumnsElement;
import hiro.yoshioka.ast.sql.oracle.ASTSelectStatement;
import hiro.yoshioka.ast.sql.oracle.ASTUpdateStatement;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.oracle.Token;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;
import hiro.yoshioka.ast.sql.util.ASTEditorTableListHolder;
import hiro.yoshioka.sql.resource.DBExprColumn;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the tables in scope at the word being typed: those of the query block or DML statement
 * that holds the last token before it and, unless forceClipDML is set, those of the blocks around
 * it. An inline view comes as a table of DBExprColumns.
 */
public class TableListFindSQLNodeVisitor extends DefaultSQLNodeVisitor {

	/** Only the tables of the innermost statement. */
	public boolean forceClipDML;

	@Override
	public Object visit(SimpleNode node, Object data) {
		List<SimpleNode> blocks = new ArrayList<SimpleNode>();
		findBlocks(node, (RowColumn) data, blocks);
		for (int i = blocks.size() - 1; i >= 0; i--) {
			collect(blocks.get(i));
			if (forceClipDML) {
				break;
			}
		}
		return v;
	}

	public List<ASTEditorTableListHolder> getTableListHolder() {
		return new ArrayList<ASTEditorTableListHolder>(v);
	}

	private static boolean isBlock(AbsSimpleNode node) {
		return node instanceof ASTSelectBase || node instanceof ASTUpdateStatement
				|| node instanceof ASTDeleteStatement || node instanceof ASTInsertStatement;
	}

	private void findBlocks(SimpleNode node, RowColumn position, List<SimpleNode> blocks) {
		if (isBlock(node) && holdsLastTokenBefore(node, position)) {
			blocks.add(node);
		} else if (node instanceof ASTSelectStatement && holdsLastTokenBefore(node, position)
				&& !holdsLastTokenBefore((SimpleNode) node.jjtGetChild(0), position)) {
			// ORDER BY follows the query blocks: it sees the tables of the first one.
			blocks.add((SimpleNode) node.jjtGetChild(0));
		}
		for (AbsSimpleNode child : node.getChildren()) {
			findBlocks((SimpleNode) child, position, blocks);
		}
	}

	private void collect(SimpleNode block) {
		for (AbsSimpleNode child : block.getChildren()) {
			if (child instanceof ASTQueryTableExpressionClause) {
				v.add(createHolder((SimpleNode) child));
			} else if (!isBlock(child)) {
				collect((SimpleNode) child);
			}
		}
	}

	/**
	 * @return the table of a table reference, with its alias
	 */
	public static ASTEditorTableListHolder createHolder(SimpleNode clause) {
		SimpleNode name = (SimpleNode) clause.jjtGetChild(0);
		String alias = null;
		if (clause.jjtGetLastToken() != name.jjtGetLastToken()
				&& clause.jjtGetLastToken().kind != WolfSQLParserConstants.RPAREN) {
			alias = unquote(clause.jjtGetLastToken().image);
		}
		if (name instanceof ASTSelectStatement) {
			return new ASTEditorTableListHolder(null, alias, alias, createInlineView(name, alias));
		}
		List<String> parts = new ArrayList<String>();
		for (Token t = name.jjtGetFirstToken(); t != null; t = t.next) {
			if (t.kind != WolfSQLParserConstants.DOT) {
				parts.add(unquote(t.image));
			}
			if (t == name.jjtGetLastToken()) {
				break;
			}
		}
		String schema = parts.size() > 1 ? parts.get(0) : null;
		return new ASTEditorTableListHolder(schema, parts.get(parts.size() - 1), alias, null);
	}

	/**
	 * A table named after the alias, with a DBExprColumn for each item of the first select list.
	 */
	private static DBTable createInlineView(SimpleNode select, String alias) {
		DBTable view = new DBTable((IDBSchema) null);
		view.setName(alias);
		SimpleNode base = (SimpleNode) select.jjtGetChild(0);
		for (AbsSimpleNode child : base.getChildren()) {
			if (child instanceof ASTSelectColumnsElement && child.getChildren().length > 0) {
				SimpleNode expr = (SimpleNode) child.getChildren()[0];
				DBExprColumn column = new DBExprColumn(view, child);
				if (child.getLastToken() != expr.getLastToken()) {
					column.setAlias(unquote(child.getLastToken().getImage()));
					column.setName(column.getAlias());
				} else if (expr instanceof ASTSchemaTableColumn) {
					column.setName(unquote(expr.getLastToken().getImage()));
				} else {
					column.setName(expr.getText());
				}
				view.putResource(column.getName(), column);
			}
		}
		return view;
	}

	private static String unquote(String name) {
		return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name;
	}
}
