/*
 * Stand-in for lotus.domino.ACLEntry.
 */
package lotus.domino;

import java.util.Arrays;
import java.util.Vector;

public class ACLEntry {

	private final String name;

	private final int level;

	private final int userType;

	private final String roles;

	ACLEntry(String name, int level, int userType, String roles) {
		this.name = name;
		this.level = level;
		this.userType = userType;
		this.roles = roles;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public int getUserType() {
		return userType;
	}

	public Vector<String> getRoles() {
		return new Vector<String>(roles.isEmpty() ? Arrays.<String> asList() : Arrays.asList(roles
				.split(",")));
	}
}
