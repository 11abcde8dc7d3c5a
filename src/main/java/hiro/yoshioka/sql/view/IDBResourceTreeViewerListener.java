package hiro.yoshioka.sql.view;

import hiro.yoshioka.sql.params.ConnectionProperties;

/**
 * DB情報ツリーから選択された際の処理を記述するためのリスナー。 
 */
public interface IDBResourceTreeViewerListener {
	/**
	 * 選択された際の処理を実行する。 
	 * @param connectionProperties コネクションプロパティ
	 * @param selectedResource 選択されたリソース
	 */
	public void fireSelectionChanged(ConnectionProperties connectionProperties, final Object selectedResource);

	/**
	 * ダブルクリックされた際の処理を実行する。 
	 * @param connectionProperties コネクションプロパティ
	 * @param selectedResource 選択されたリソース
	 */
	public void fireDoubleClick(ConnectionProperties connectionProperties, final Object selectedResource);
}
