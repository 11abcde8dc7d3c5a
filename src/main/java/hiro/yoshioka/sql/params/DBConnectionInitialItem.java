package hiro.yoshioka.sql.params;

/**
 * A driver choice to start a connection from: the driver's jar and its class.
 */
public class DBConnectionInitialItem {

	public String fDriverFilePath;

	public String fDriverName;
}
