/*
 * Tests the completion proposals that the HSQLDB proposal parser makes over MockGenerator's
 * DBRoot. Each test marks the cursor in a statement with '|'. assist removes the mark, sets the
 * matching row and column, and returns the assist. The tests then check the assist's type, the
 * proposed resource names in order, or the text after a proposal is applied. The cases are ORDER
 * BY and GROUP BY, WHERE ... AND, JOIN ... ON, an open subquery, an INSERT column list, the tables
 * of DELETE and UPDATE, keywords after a table, alias resolution, and the columns of an inline
 * view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hiro.yoshioka.ast.sql.RowColumn;
import hiro.yoshioka.ast.sql.util.ASTAssist;
import hiro.yoshioka.ast.sql.util.ASTProposalableAssist;
import hiro.yoshioka.ast.sql.util.ProposalParserFactory;
import hiro.yoshioka.ast.sql.util.ProposalableParserUtil;
import hiro.yoshioka.sql.resource.DBExprColumn;
import hiro.yoshioka.sql.resource.IDBResource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.junit.Test;

/**
 * The completion rules beside AssistSelectCTester's; '|' marks the cursor.
 */
public class AssistRulesTest {

	/**
	 * The last statement without its mark, so a test can apply a proposal to a Document of the
	 * same text the assist saw.
	 */
	private String fText;

	private ASTProposalableAssist assist(String marked) {
		int cursor = marked.indexOf('|');
		fText = marked.substring(0, cursor) + marked.substring(cursor + 1);
		String before = fText.substring(0, cursor);
		// Rows count from 1. The -1 limit keeps trailing empty strings, so a cursor right after a
		// newline is on the next row; "SELECT\nFR" gives row 2.
		int row = before.split("\n", -1).length;
		// Columns also count from 1, since lastIndexOf gives -1 on the first row: "SELECT * FROM
		// M_USER ORDER BY USER_" is 35 characters, giving column 36, and "SELECT\nFR" gives 9 - 6
		// = 3.
		int column = before.length() - before.lastIndexOf('\n');
		ProposalableParserUtil util = (ProposalableParserUtil) ProposalParserFactory.createFactory(
				"org.hsqldb.jdbcDriver").createParserUtil(fText, MockGenerator.generateDBRoot());
		util.setRowColumn(new RowColumn(row, column));
		return util.getASTProposalableAssist();
	}

	/**
	 * Names are kept in proposal order, with repeats, so duplicates across tables show in the
	 * assertions.
	 */
	private static List<String> names(ASTProposalableAssist assist) {
		List<String> names = new ArrayList<String>();
		for (IDBResource resource : assist.proposalDBResources()) {
			names.add(resource.getName());
		}
		return names;
	}

	@Test
	public void orderByAndGroupByProposeColumns() {
		ASTProposalableAssist order = assist("SELECT * FROM M_USER ORDER BY USER_|");
		assertEquals(ASTAssist.COLUMN, order.getType());
		// The prefix USER_ narrows the M_USER columns to the two that start with it.
		assertEquals("[USER_ID, USER_NAME]", names(order).toString());
		ASTProposalableAssist group = assist("SELECT * FROM M_USER GROUP BY |");
		assertEquals(ASTAssist.COLUMN, group.getType());
		// An empty prefix after GROUP BY offers all three M_USER columns.
		assertEquals(3, group.proposalDBResources().length);
	}

	@Test
	public void afterAndInOnInAnOpenSubqueryAndInAnInsertListColumnsAreProposed() {
		assertEquals("[ORDER_ID, USER_ID, ORDER_DATE, AMOUNT]",
				names(assist("SELECT * FROM T_ORDER WHERE AMOUNT > 1 AND |")).toString());
		// Without a qualifier, ON offers the columns of both joined tables in FROM order, so
		// USER_ID appears once for each table.
		assertEquals("[USER_ID, USER_NAME, CODE_ID, ORDER_ID, USER_ID, ORDER_DATE, AMOUNT]",
				names(assist("SELECT * FROM M_USER u JOIN T_ORDER o ON |")).toString());
		// The o. qualifier limits the proposals to T_ORDER through its alias.
		assertEquals("[ORDER_ID, USER_ID, ORDER_DATE, AMOUNT]",
				names(assist("SELECT * FROM M_USER u JOIN T_ORDER o ON o.|")).toString());
		assertEquals("[ORDER_ID, USER_ID, ORDER_DATE, AMOUNT]", names(assist(
				"SELECT * FROM M_USER u WHERE u.USER_ID IN (SELECT o.USER_ID FROM T_ORDER o WHERE o.|"))
				.toString());
		assertEquals("[CODE_ID, CODE_NAME, CODE_VALUE]", names(assist("INSERT INTO M_CODE (|"))
				.toString());
	}

	@Test
	public void deleteAndUpdateProposeTables() {
		assertEquals("[M_CODE, M_USER]", names(assist("DELETE FROM M_|")).toString());
		assertEquals(ASTAssist.TABLE, assist("DELETE FROM |").getType());
		assertEquals("[T_ORDER]", names(assist("UPDATE T|")).toString());
		assertEquals(ASTAssist.COLUMN, assist("UPDATE M_USER SET |").getType());
	}

	@Test
	public void keywordsFollowATable() {
		ASTProposalableAssist assist = assist("SELECT * FROM M_CODE W|");
		List<CompletionProposal> list = assist.getProposalList();
		assertEquals(1, list.size());
		Document document = new Document(fText);
		list.get(0).apply(document);
		assertEquals("SELECT * FROM M_CODE WHERE ", document.get());
		assertEquals(3 + 3, assist("SELECT * FROM M_CODE |").getProposalList().size());
	}

	@Test
	public void anAliasIsResolvedToItsTable() {
		ASTProposalableAssist assist = assist("SELECT u.| FROM M_USER u, M_CODE c");
		assertEquals("[USER_ID, USER_NAME, CODE_ID]", names(assist).toString());
		Document document = new Document(fText);
		// Index 1 is USER_NAME in the order asserted just above; applying it fills in the name
		// after "u.".
		assist.getProposalList().get(1).apply(document);
		assertEquals("SELECT u.USER_NAME FROM M_USER u, M_CODE c", document.get());
		assertEquals("[CODE_NAME]", names(assist("SELECT * FROM M_USER u, M_CODE c WHERE c.CODE_N|")).toString());
	}

	@Test
	public void aColumnOfAnInlineViewIsAnExpressionColumn() {
		ASTProposalableAssist assist = assist(
				"SELECT v.| FROM (SELECT CODE_ID, COUNT(*) CNT, CODE_NAME || 'x' FROM M_CODE GROUP BY CODE_ID) v");
		IDBResource[] columns = assist.proposalDBResources();
		assertEquals(3, columns.length);
		// The second select item, COUNT(*) CNT, is proposed by its alias. The unaliased
		// concatenation is proposed by its own text.
		assertTrue(columns[1] instanceof DBExprColumn);
		assertEquals("CNT", ((DBExprColumn) columns[1]).getProposalString());
		assertEquals("CODE_NAME || 'x'", ((DBExprColumn) columns[2]).getProposalString());
	}
}
