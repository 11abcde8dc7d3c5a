package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.RowColumn.BackWord;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBResource;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.contentassist.CompletionProposal;

/**
 * The completion at a cursor with what it proposes: the tables of the root, or the columns of the
 * tables in scope, that start with the word being typed. A word "X.prefix" proposes what is in
 * X: the tables of schema X, or the columns of the table or alias X.
 */
public class ASTProposalableAssist extends ASTAssist {

	private final DBRoot fDBRoot;

	private final List<ASTEditorTableListHolder> fTables;

	private final BackWord fBackWord;

	private final int fOffset;

	/**
	 * @param tables the tables in scope at the cursor
	 * @param offset the offset of the word in the statement
	 */
	public ASTProposalableAssist(ASTAssist assist, DBRoot root,
			List<ASTEditorTableListHolder> tables, BackWord backWord, int offset) {
		super(assist.fType, assist.fNode);
		fKeyWords.addAll(assist.fKeyWords);
		fDBRoot = root;
		fTables = tables;
		fBackWord = backWord;
		fOffset = offset;
	}

	private String getQualifier() {
		int dot = fBackWord.getWord().lastIndexOf('.');
		return dot < 0 ? null : fBackWord.getWord().substring(0, dot);
	}

	private String getPrefix() {
		String word = fBackWord.getWord();
		return word.substring(word.lastIndexOf('.') + 1);
	}

	public IDBResource[] proposalDBResources() {
		List<IDBResource> list = new ArrayList<IDBResource>();
		String qualifier = getQualifier();
		if (fType == TABLE && fDBRoot != null) {
			for (IDBSchema schema : fDBRoot.getSchemas()) {
				if (qualifier == null || qualifier.equalsIgnoreCase(schema.getName())) {
					addStartingWith(list, schema.getTables());
				}
			}
		} else if (fType == COLUMN) {
			for (ASTEditorTableListHolder holder : fTables) {
				IDBTable table = holder.getTable(fDBRoot);
				if (table != null && (qualifier == null || holder.isCalled(qualifier))) {
					addStartingWith(list, table.getColumns());
				}
			}
			if (list.isEmpty() && qualifier != null && fDBRoot != null) {
				IDBTable table = new ASTEditorTableListHolder(null, qualifier, null, null)
						.getTable(fDBRoot);
				if (table != null) {
					addStartingWith(list, table.getColumns());
				}
			}
		}
		return list.toArray(new IDBResource[list.size()]);
	}

	private void addStartingWith(List<IDBResource> list, IDBResource[] resources) {
		for (IDBResource resource : resources) {
			if (resource.startsNameWith(getPrefix())) {
				list.add(resource);
			}
		}
	}

	/**
	 * @return a proposal for each resource, then for each keyword that starts with the word;
	 *         each replaces the part of the word after its qualifier
	 */
	public List<CompletionProposal> getProposalList() {
		List<CompletionProposal> list = new ArrayList<CompletionProposal>();
		String prefix = getPrefix();
		int offset = fOffset + fBackWord.getWord().length() - prefix.length();
		for (IDBResource resource : proposalDBResources()) {
			String text = resource instanceof IDBColumn ? ((IDBColumn) resource)
					.getProposalString() : resource.getName();
			list.add(new CompletionProposal(text, offset, prefix.length(), text.length(), null,
					resource.getNameWithComment(), null, null));
		}
		for (String key : fKeyWords) {
			if (key.toUpperCase().startsWith(fBackWord.getWord().toUpperCase())) {
				list.add(new CompletionProposal(key, fOffset, fBackWord.getWord().length(),
						key.length()));
			}
		}
		return list;
	}
}
