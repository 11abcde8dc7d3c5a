/*
 * Checks SQL content assist on SELECT fixtures. Each test follows the same order: it loads a
 * fixture text with read, places the cursor with fUtil.setRowColumn, and then obtains the assist
 * for that text and position. Most tests assert that the assist type is TABLE or COLUMN and that
 * proposalDBResources returns at least one resource. Their printed output is only for inspection.
 * test01 also requires every proposal to be named exactly M_CODE, and test02 checks only the type
 * before listing the completion proposals.
 */
import hiro.yoshioka.ast.sql.RowColumn;
import hiro.yoshioka.ast.sql.util.ASTAssist;
import hiro.yoshioka.ast.sql.util.ASTProposalableAssist;
import hiro.yoshioka.sql.resource.IDBResource;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.text.contentassist.CompletionProposal;

public class AssistSelectCTester extends TestAbsAssistTester{
	
	public void testFrom000(){
		
		read("testSelc000.txt");
		// The position is tied to the contents of testSelc000.txt; editing that fixture can move
		// the cursor off the spot that gives a table assist.
		fUtil.setRowColumn(new RowColumn(3,6));
		
		ASTProposalableAssist assist = fUtil.getASTProposalableAssist();
		
		System.out.println("----------------------------------------");
		System.out.println("----------------------------------------");

		// The printed proposals are for manual inspection only.
		assertEquals("Assist type is table?",ASTAssist.TABLE,assist.getType());
		
		IDBResource[] proposals = assist.proposalDBResources();
		// This guard also keeps the later loops from passing vacuously on an empty result.
		assertTrue("must have proposals",proposals.length > 0);

		for(int i = 0 ; i < proposals.length; i++){
			System.out.println("["+i+"]"+proposals[i].getNameWithComment()+"/"+proposals[i].getClass());
		}
		
		System.out.println("==================================");
	}
	
	public void testFrom00(){
		
		read("testSelc00.txt");
		fUtil.setRowColumn(new RowColumn(3,9));
		
		ASTProposalableAssist assist = fUtil.getASTProposalableAssist();
		
		System.out.println("----------------------------------------");
		System.out.println("----------------------------------------");
		assertEquals("Assist type is table？",ASTAssist.TABLE,assist.getType());
		
		IDBResource[] proposals = assist.proposalDBResources();
		assertTrue("must have proposals",proposals.length > 0);

		for(int i = 0 ; i < proposals.length; i++){
			System.out.println("["+i+"]"+proposals[i].getNameWithComment()+"/"+proposals[i].getClass());
		}
		
		System.out.println("==================================");
	}
	

	public void test01(){
		
		read("testSelc01.txt");
		fUtil.setRowColumn(new RowColumn(3,12));
		
		ASTProposalableAssist assist = fUtil.getASTProposalableAssist();
		
		System.out.println("----------------------------------------");
		System.out.println("----------------------------------------");
		assertEquals("Assist type is table？",ASTAssist.TABLE,assist.getType());
		
		IDBResource[] proposals = assist.proposalDBResources();
		assertTrue("must have proposals",proposals.length > 0);

		for(int i = 0 ; i < proposals.length; i++){
			// Uses exact equality on the name, so any other table name fails the test.
			assertEquals("starts with 'M_CODE'","M_CODE",proposals[i].getName());
		}
		
		System.out.println("==================================");
	}
	
	public void test_A00(){
		
		read("testSelcA00.txt");
		// Positions in the A fixtures are expected to fall where a column assist applies, not a
		// table assist.
		fUtil.setRowColumn(new RowColumn(2,16));
		
		ASTProposalableAssist assist = fUtil.getASTProposalableAssist();
		
		System.out.println("----------------------------------------");
		System.out.println("----------------------------------------");
		assertEquals("Assist type is column？",ASTAssist.COLUMN,assist.getType());
		
		IDBResource[] proposals = assist.proposalDBResources();
		assertTrue("must have proposals",proposals.length > 0);

		for(int i = 0 ; i < proposals.length; i++){
			System.out.println("["+i+"]="+proposals[i].getName());
		}
	}

	public void test_A01(){
		
		read("testSelcA01.txt");
		fUtil.setRowColumn(new RowColumn(2,17));
		
		ASTProposalableAssist assist = fUtil.getASTProposalableAssist();
		
		System.out.println("----------------------------------------");
		System.out.println("----------------------------------------");
		assertEquals("Assist type is column？",ASTAssist.COLUMN,assist.getType());
		
		IDBResource[] proposals = assist.proposalDBResources();
		assertTrue("must have proposals",proposals.length > 0);

		for(int i = 0 ; i < proposals.length; i++){
			System.out.println("["+i+"]="+proposals[i].getName());
		}
		
	}

	public void test02(){
		
		read("testSelc02.txt");
		// Raises the root logger to FINER; this is static state, so it stays in effect for tests
		// that run later in the same JVM.
		Logger.global.getParent().setLevel(Level.FINER);
		fUtil.setRowColumn(new RowColumn(2,19));
		
		ASTProposalableAssist assist = fUtil.getASTProposalableAssist();
		
		System.out.println("----------------------------------------");
		assertEquals("Assist type is column？",ASTAssist.COLUMN,assist.getType());
		
		// Unlike the other tests, this one makes no assertion about how many completion proposals
		// there are.
		List<CompletionProposal> list = assist.getProposalList();
		for(int i = 0; i < list.size(); i++){
			System.out.println( list.get(i));
		}
		
	}

}
