package hiro.yoshioka.sql;

import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBColumn;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * 絶対共通のインターフェース
 */
interface IAbsBasicSQL extends ISQLOpetaionTarget {
	/**
	 * キャッシュファイルをロードする。
	 * @param f
	 * @return
	 */
	public abstract boolean load(File f);
	/**
	 * キャッシュファイルを保存する。
	 * @param f
	 * @return
	 * @throws IOException
	 */
	public abstract boolean save(File f) throws IOException;

	/**
	 * @param acc
	 * @throws SQLException
	 */
	public abstract boolean connect(ConnectionProperties acc) throws SQLException ;

	/**
	 * 接続を解除する。
	 * @return 解除処理結果
	 * @throws SQLException
	 */
	public abstract boolean close() throws SQLException ;

	/**
	 * Connection listeners and transaction listeners are registered separately, and each add
	 * method has a matching remove method for the same listener type.
	 */
	public abstract void addConnectionListner(SqlBasicListener l);

	public abstract void removeConnetionListener(SqlBasicListener l);

	public abstract void addTracsactionListner(SqlTransactionListener l);

	public abstract void removeTracsactionListner(SqlTransactionListener l);

	/**
	 * Unlike the root and cache accessors, this reaches the database and can throw SQLException.
	 */
	public abstract ResultSetDataHolder renameField(IDBColumn column, String v) throws SQLException ;


	/**
	 * DBRootルートを取得する。
	 * @return DBRootルート
	 */
	public abstract DBRoot getRoot();
	/**
	 * DBRootルートを設定する。
	 * @param root DBRootルート
	 */
	public abstract void setRoot(DBRoot root);
	/**
	 * DBRootのコピーを取得する。
	 * @return 現在のDBRootのコピー
	 */
	public abstract DBRoot getCopyRoot();

	/**
	 * DBRootから、DBScheme一覧を準備する。
	 * @return DBSceme一覧
	 */
	public abstract ResultSetDataHolder getSchemas();
	/**
	 * DBRootから、指定されたスキーマのテーブル一覧を準備する。
	 * @param schema 処理対象のDBScheme
	 * @return　scheme配下のDBTable一覧
	 */
	public abstract ResultSetDataHolder getTables(String schema);
	/**
	 * DBRootから、指定されたスキーマのプロシージャ一覧を準備する。
	 * @param schema 処理対象のDBScheme
	 * @return　scheme配下のProcedure一覧
	 */
	public abstract ResultSetDataHolder getProcedures(String schema);

	/**
	 * すべてのアクセスを必ずキャプチャしているかどうか。
	 */
	public abstract boolean isCapturing();

	/**
	 * 操作ができるかどうか。
	 * @param type 操作種別
	 * @return true:可能
	 */
	public abstract boolean canDoOperation(SQLOperationType type);

	/**
	 * The build time stamp and build date are passed as plain strings, and this interface sets no
	 * format for them.
	 */
	public abstract void setBuildTimeStamp(String buildTimeStamp);
	public abstract void setBuildDate(String buildDate);
}
