package hiro.yoshioka.sql;

/**
 * Told when a back end connects and disconnects.
 */
public interface SqlBasicListener {

	void connected();

	void disconnected();
}
