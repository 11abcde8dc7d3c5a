package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.AbsSimpleNode;

import java.util.ArrayList;
import java.util.List;

/**
 * What completion applies at a cursor: columns (10) or tables (100), in the context of a node,
 * with the keywords that may follow.
 */
public class ASTAssist {

	/** Column completion. */
	public static final int COLUMN = 10;

	/** Table completion. */
	public static final int TABLE = 100;

	protected final int fType;

	protected final AbsSimpleNode fNode;

	protected final List<String> fKeyWords = new ArrayList<String>();

	public ASTAssist(int type) {
		this(type, null);
	}

	/**
	 * @param node the column or table reference being completed
	 */
	public ASTAssist(int type, AbsSimpleNode node) {
		fType = type;
		fNode = node;
	}

	public int getType() {
		return fType;
	}

	/**
	 * @param keys keywords written with their trailing space, such as "ORDER BY "
	 */
	public void addKeyWords(String[] keys) {
		for (String key : keys) {
			fKeyWords.add(key);
		}
	}

	@Override
	public String toString() {
		return "ASTAssist[" + fType + "]" + fKeyWords;
	}
}
