package hiro.yoshioka.sql;

import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.params.ConnectionProperties;

/**
 * For one request, called_pre runs first, begtinTask, subTask and worked report progress, and
 * called_done runs when the command ends.
 */
public interface IRequestListener {
	/**
	 * チェーンを開始する前に呼ばれる。
	 * @param request
	 * @param type
	 */
	void called_pre(Request request, SQLOperationType type);

	/**
	 * タスクの開始を伝播する。
	 * 進捗度を測るためのAPI。
	 * @param taskName
	 * @param totalWork
	 */
	void begtinTask(String taskName, int totalWork);

	/**
	 * コマンド実行終了時に呼ばれる。
	 */
	void called_done(Request request, SQLOperationType type, ConnectionProperties acc, Object trunkResult);

	/**
	 * 進捗のマイルストーンを伝える。
	 * @param taskName マイルストーンに達したことを示すタスクの説明
	 */
	void subTask(String taskName);

	/**
	 * マイルストーンに達したときに、残りの作業量を伝える。
	 * @param work
	 */
	void worked(int work);

}
