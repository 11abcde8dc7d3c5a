/*
 * Base for JDBC dialects that cannot read object comments: it passes its Driver to
 * AbsTransactionSQL and makes the comment, table-text, trigger and sequence hooks do nothing. It
 * refuses the session, lock and worst-SQL operations, returns null from the session and lock info
 * calls, and leaves every other operation check to the superclass.
 */
package hiro.yoshioka.sql;

import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.engine.ResourceCaptionRequest;
import hiro.yoshioka.sql.engine.SQLOperationType;

import java.sql.Driver;
import java.sql.SQLException;

/**
 * COMMENT が取得できないFDの時のベースにするクラス
 */
public class GeneralSQL extends AbsTransactionSQL {
	public static final String[] RESULT_MESSAGE = new String[] { "RESULT" };

	public static boolean MODE_DEBUG;

	/**
	 * コンストラクター一般はこれを呼ばせる。
	 */
	protected GeneralSQL(Driver driver) {
		super(driver);
	}

	@Override
	public boolean canDoOperation(SQLOperationType operation) {
		// Only these three operations are refused here; every other value falls through to the
		// superclass.
		switch (operation) {
		case SELECT_SESSION:
			return false;
		case SELECT_LOCK:
			return false;
		case WORST_SQL:
			return false;
		default:
			break;
		}
		return super.canDoOperation(operation);
	}

	@Override
	public ResultSetDataHolder2 getLockInfo() throws SQLException {
		// インタフェースにとりいれたがotherはSQLServerでの実装のみ
		return null;
	}

	@Override
	public ResultSetDataHolder2 getSessionInfo() throws SQLException {
		// インタフェースにとりいれたがotherはSQLServerでの実装のみ
		return null;
	}

	/**
	 * @see hiro.yoshioka.sql.AbsTransactionSQL#getTrigger()
	 */
	@Override
	protected void getTrigger() throws SQLException {
		// ignor
	}

	public static String getSuggestURL() {
		return "";
	}

	/**
	 * Returns the same fixed clause on every call. Being static, it is hidden rather than
	 * overridden by a subclass method of the same name.
	 */
	public static String getLimitString() {
		// Set default
		return "WHERE ROWNUM < 30";
	}

	@Override
	protected void setComments(ResourceCaptionRequest request) throws SQLException {
	}

	@Override
	protected void setTableText(ResourceCaptionRequest request) throws SQLException {
	}

	/**
	 * Holds one object's owner, name, type and comment. toString shows only the name and the
	 * comment, for example "N/C [EMP/staff]", or "N/C [EMP/null]" when the comment is null.
	 */
	class TableComment {
		String _owner;
		String _name;
		String _type;
		String _comment;

		public TableComment(String owner, String name, String type, String comment) {
			_owner = owner;
			_name = name;
			_type = type;
			_comment = comment;
		}

		@Override
		public String toString() {
			return new StringBuilder("N/C [").append(_name).append("/")
					.append(_comment).append("]").toString();
		}
	}

	@Override
	protected void getSequence() throws SQLException {

	}

}
