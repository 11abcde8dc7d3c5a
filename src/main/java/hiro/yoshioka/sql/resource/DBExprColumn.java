/*
 * Column standing for a value computed by a query expression, holding the parsed expression object
 * and delegating proposal text to ASTExprUtil.
 */
package hiro.yoshioka.sql.resource;

import hiro.yoshioka.ast.sql.util.ASTExprUtil;

/**
 *
 * クエリーにより計算された値を表す仮想カラム
 */
public class DBExprColumn extends DBColumn {

	private static final long serialVersionUID = 99996325406456L;

	public DBExprColumn(IDBTable table, Object ASTExpr) {
		super(table);
		fASTExpr = ASTExpr;
	}

    public Object fASTExpr;

	@Override
	public String toString() {
		return fASTExpr + "";
	}

	@Override
	public String getProposalString() {
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("fASTExpr=" + fASTExpr);
		}
		// Relies on fLogger, which readObject re-creates after deserialization.
		return ASTExprUtil.getProposalString(this);
	}
}
