package hiro.yoshioka.sql.params;

import hiro.yoshioka.sql.DataBaseFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The connections that the client knows, saved to config/connections.def. It starts with the
 * local HSQLDB database.
 */
public class ConnectionSettingBean implements Serializable {

	private static final long serialVersionUID = 4160812553216412687L;

	private ArrayList<ConnectionProperties> fConnectionSet = new ArrayList<ConnectionProperties>();

	public ConnectionSettingBean() {
		fConnectionSet.add(DataBaseFactory.createHSQLInistialItem());
	}

	public Collection<ConnectionProperties> getConnectionSet() {
		return fConnectionSet;
	}

	/**
	 * Replaces the connections. ConnectionProperties are equal by their creation time alone, so an
	 * edit cannot be told from no change: every call counts as a change.
	 *
	 * @return true, as the connections changed
	 */
	public boolean changeConnectionProperties(Collection<ConnectionProperties> newProperties) {
		fConnectionSet = new ArrayList<ConnectionProperties>(newProperties);
		return true;
	}

	@Override
	public String toString() {
		return "ConnectionSettingBean" + fConnectionSet;
	}
}
