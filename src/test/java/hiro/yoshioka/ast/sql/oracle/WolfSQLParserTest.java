/*
 * Parses SQL with WolfSQLParser and checks both the node tree it builds and what the util visitors
 * draw from that tree: formatted text, foldable nodes, collected comments, flagged NULL
 * comparisons and error tokens. Each test calls parse, which replaces the shared parser field, so
 * questions put to the parser afterwards, such as hasException, concern the latest parse only. The
 * shape helper turns a whole tree into one compact string, so a single assertion pins down the
 * structure of a statement.
 */
package hiro.yoshioka.ast.sql.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.ast.sql.AbsSQLParser;
import hiro.yoshioka.ast.sql.AbsSimpleNode;
import hiro.yoshioka.ast.sql.IToken;
import hiro.yoshioka.ast.sql.oracle.util.CodeFormatingVisitor;
import hiro.yoshioka.ast.sql.oracle.util.FoldingSQLNodeVisitor;
import hiro.yoshioka.ast.sql.oracle.util.NullCompareNodeVisitor;
import hiro.yoshioka.ast.sql.oracle.util.SpecialTokenCollectorVisitor;
import hiro.yoshioka.ast.sql.oracle.util.WolfParserExceptionCollatorSQLNodeVisitor;
import hiro.yoshioka.ast.sql.util.ASTFormatingInfo;

import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

public class WolfSQLParserTest {

	/**
	 * The parser of the most recent parse call, kept so a test can ask it about exceptions and
	 * expected tokens after parsing.
	 */
	private WolfSQLParser parser;

	private SimpleNode parse(String sql) {
		parser = new WolfSQLParser(new StringReader(sql));
		parser.parse();
		// The root is cast to this package's SimpleNode so tests can call jjtAccept and getID on
		// it.
		return (SimpleNode) parser.getRoot();
	}

	/** The node names, children in parentheses; Start and the expression details left out. */
	private static String shape(AbsSimpleNode node) {
		// Recursion: each node prints its own name, then its children's shapes inside parentheses.
		StringBuilder buf = new StringBuilder(node.toString());
		AbsSimpleNode[] children = node.getChildren();
		// A node without children ends at its name, so no empty parentheses are printed. A
		// SchemaTableColumn also ends at its name, so a column reference reads as one word
		// whatever it holds.
		if (children.length > 0 && !(node instanceof ASTSchemaTableColumn)) {
			buf.append('(');
			for (int i = 0; i < children.length; i++) {
				// The space goes before every child but the first, giving "A B" with no trailing
				// space.
				buf.append(i > 0 ? " " : "").append(shape(children[i]));
			}
			buf.append(')');
		}
		return buf.toString();
	}

	@Test
	public void statementsParseIntoTheShapesTheVisitorsRelyOn() {
		assertEquals("Start(SelectStatement(SelectBase(SelectColumnsElement(SchemaTableColumn) "
				+ "From(QueryTableExpressionClause(tableIdentifier)) "
				+ "Where(ConditionElement(SchemaTableColumn SchemaTableColumn))) "
				+ "OrderByClause(OrderByElement(SchemaTableColumn))))",
				shape(parse("select a from s.t x where a = ? order by a desc")));
		assertEquals("Start(InsertStatement(QueryTableExpressionClause(tableIdentifier) "
				+ "InsertColumns(tableIdentifier tableIdentifier) "
				+ "ExpressionList(SchemaTableColumn FunctionCall(ConditionElement(Literal)))))",
				shape(parse("INSERT INTO T (A, B) VALUES (?, NVL(1))")));
		assertEquals("Start(UpdateStatement(QueryTableExpressionClause(Identifier) "
				+ "SetClause(SetElement(tableIdentifier SchemaTableColumn) "
				+ "SetElement(tableIdentifier AdditiveExpression(SchemaTableColumn Literal))) "
				+ "Where(ConditionElement(SchemaTableColumn SchemaTableColumn))))",
				shape(parse("UPDATE T u SET A = ?, B = B + 1 WHERE C = ?")));
		// Statements split by semicolons become siblings under Start. CREATE TABLE and COMMIT are
		// not broken down, and each becomes a childless OtherStatement.
		assertEquals("Start(DeleteStatement(QueryTableExpressionClause(tableIdentifier)) "
				+ "OtherStatement OtherStatement)",
				shape(parse("DELETE FROM T; CREATE TABLE T (A INT); COMMIT")));
		// Walks Start, SelectStatement and SelectBase, then takes SelectBase's second child, which
		// must carry the JJTFROM id from the generated tree constants.
		assertEquals(WolfSQLParserTreeConstants.JJTFROM,
				((SimpleNode) parse("SELECT * FROM T").getChildren()[0].getChildren()[0]
						.getChildren()[1]).getID());
	}

	@Test
	public void faultySqlStillGivesATreeAndItsErrorTokens() {
		// The WHERE on line one has no condition and the subquery on line two has no select list.
		// The parse still recovers: the broken WHERE stays as an empty Where node, the text up to
		// the semicolon yields no node, and SELECT 1 FROM y after it parses fully.
		SimpleNode root = parse("SELECT * FROM M_CODE WHERE \nSELECT a FROM ( FROM x; SELECT 1 FROM y");
		assertTrue(parser.hasException());
		assertTrue(parser.getExpectedTokens().hasNext());
		assertEquals("Start(SelectStatement(SelectBase(SelectColumnsElement "
				+ "From(QueryTableExpressionClause(tableIdentifier)) Where)) "
				+ "SelectStatement(SelectBase(SelectColumnsElement(Literal) "
				+ "From(QueryTableExpressionClause(tableIdentifier)))))", shape(root));
		Vector<?> errors = (Vector<?>) new WolfParserExceptionCollatorSQLNodeVisitor().visit(root,
				null);
		assertEquals("[FROM, SELECT]", errors.toString());
		assertEquals(2, ((IToken) errors.get(0)).getBeginLine());

		// A clean parse returns true, and the static _INTERNAL_EXCEPTION is null afterwards, so
		// the error from the faulty parse above does not carry over to the next parser.
		assertTrue(new WolfSQLParser(new StringReader("SELECT 1 FROM y")).parse());
		assertEquals(null, AbsSQLParser._INTERNAL_EXCEPTION);
	}

	@Test
	public void formatsEachClauseOnItsLineAndKeepsComments() {
		String n = System.lineSeparator();
		// Keywords are upper-cased and each clause goes on its own line. The subquery is indented
		// by two spaces and spacing around commas and parentheses is normalised. The leading line
		// comment is kept, and statements are separated by ";" and a line break.
		assertEquals("-- head" + n + "SELECT a, COUNT(*)" + n + "FROM (" + n + "  SELECT b" + n
				+ "  FROM t" + n + "  WHERE x IN (1, 2)) v" + n + "GROUP BY a;" + n
				+ "UPDATE t" + n + "SET a = 1",
				parse("-- head\nselect a,COUNT( * ) from (select b from t where x in (1,2)) v "
						+ "group by a; update t set a=1").jjtAccept(new CodeFormatingVisitor(),
						new ASTFormatingInfo()));
	}

	@Test
	public void foldsTheNodesOverSeveralLines() {
		// For this four-line statement the visitor returns exactly SelectStatement and Where, in
		// that order. SelectBase and From are not among them.
		Vector<?> nodes = (Vector<?>) new FoldingSQLNodeVisitor().visit(
				parse("SELECT a\nFROM t\nWHERE a = 1\n  AND b = 2"), null);
		assertEquals("[SelectStatement, Where]", nodes.toString());
	}

	@Test
	public void collectsTheCommentsInTheirOrder() {
		String n = System.lineSeparator();
		// Block and line comments come back in source order, each followed by a line separator,
		// whichever token they trail.
		assertEquals("/* one */" + n + "-- two" + n + "-- three" + n,
				parse("/* one */ SELECT a -- two\nFROM t\n-- three").jjtAccept(
						new SpecialTokenCollectorVisitor(), null));
	}

	@Test
	public void comparisonsWithNullAreErrors() {
		// Of the four conditions only "= NULL" and "<> NULL" are flagged. "IS NULL" is not
		// flagged, and "d = 1" has no NULL.
		SimpleNode root = parse("SELECT a FROM t WHERE a = NULL OR b <> NULL OR c IS NULL OR d = 1");
		Vector<?> found = (Vector<?>) new NullCompareNodeVisitor().visit(root, null);
		assertEquals(2, found.size());
		// The flagged comparisons are also recorded as errors on the tree, so the exception
		// collator returns their two NULL tokens.
		assertEquals("[NULL, NULL]",
				new WolfParserExceptionCollatorSQLNodeVisitor().visit(root, null).toString());
	}
}
