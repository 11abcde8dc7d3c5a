package hiro.yoshioka.sql.params;

/**
 * Told by SQLServerThread when the connection settings change.
 */
public interface IConnectionPropertiesChangeListener {

	void changed(PropetiesChangeType type, ConnectionSettingBean bean);
}
