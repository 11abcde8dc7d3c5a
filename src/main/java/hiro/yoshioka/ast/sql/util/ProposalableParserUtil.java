package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.RowColumn;
import hiro.yoshioka.ast.sql.RowColumn.BackWord;
import hiro.yoshioka.ast.sql.oracle.ASTQueryTableExpressionClause;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.oracle.util.TableListFindSQLNodeVisitor;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The parse of an editor's text against a DBRoot, with the completion at a cursor.
 */
public abstract class ProposalableParserUtil extends ParserUtil implements IProposalableParserUtil {

	/** A statement that ends with WHERE. */
	protected static final Pattern PATTERN_WHERE_SPACE = Pattern.compile("(?is).*\\bWHERE\\s*");

	/** The keywords that may follow a table of a FROM. */
	protected String[] tableCompletion = { "WHERE ", "GROUP BY ", "ORDER BY " };

	protected DBRoot fDBRoot;

	protected RowColumn fRowColumn;

	protected BackWord fBackWord;

	public ProposalableParserUtil(File file, DBRoot root) throws FileNotFoundException {
		super(file);
		fDBRoot = root;
	}

	public ProposalableParserUtil(String sql, DBRoot root) {
		super(sql);
		fDBRoot = root;
	}

	public ProposalableParserUtil(FileInputStream input, DBRoot root) {
		super(input);
		fDBRoot = root;
	}

	/**
	 * @return the completion between the tokens at the cursor, or null
	 */
	protected abstract ASTAssist createAssistWithBetween();

	/**
	 * @return the completion that the nodes before the cursor decide, or else the one given
	 */
	protected abstract ASTAssist createAssist(ASTAssist assist);

	protected abstract List<ASTEditorTableListHolder> getASTEditorTableListHolder();

	/**
	 * @return whether the simple class names of the nodes, joined by single spaces, match the
	 *         regular expression
	 */
	protected boolean matcheClassPattern(List nodes, String regex) {
		StringBuilder buf = new StringBuilder();
		for (Object node : nodes) {
			buf.append(buf.length() > 0 ? " " : "").append(node.getClass().getSimpleName());
		}
		return buf.toString().matches(regex);
	}

	/**
	 * Sets the cursor, and takes the word being typed left of it.
	 */
	public void setRowColumn(RowColumn rowColumn) {
		fRowColumn = rowColumn;
		rowColumn.setStatement(fSQL_Statement);
		fBackWord = rowColumn.backWord();
	}

	/**
	 * @return the completion at the cursor, with what it proposes
	 */
	public ASTProposalableAssist getASTProposalableAssist() {
		if (!doneParse) {
			parse();
		}
		ASTAssist assist = createAssistWithBetween();
		assist = createAssist(assist == null ? new ASTAssist(ASTAssist.TABLE) : assist);
		return new ASTProposalableAssist(assist, fDBRoot, getASTEditorTableListHolder(),
				fBackWord, fBackWord.getOffset(fSQL_Statement));
	}

	/**
	 * @return the first table reference of the statement, found in the DBRoot, or null
	 */
	@Override
	public IDBTable getFirstTable() {
		SimpleNode clause = findFirst((SimpleNode) getRoot());
		return clause == null ? null : TableListFindSQLNodeVisitor.createHolder(clause).getTable(
				fDBRoot);
	}

	private static SimpleNode findFirst(SimpleNode node) {
		if (node == null || node instanceof ASTQueryTableExpressionClause) {
			return node;
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode found = findFirst((SimpleNode) node.jjtGetChild(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
