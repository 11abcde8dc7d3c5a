/*
 * Stand-in for lotus.domino.ACL.
 */
package lotus.domino;

import java.util.List;

public class ACL {

	private final List<ACLEntry> entries;

	ACL(List<ACLEntry> entries) {
		this.entries = entries;
	}

	public ACLEntry getFirstEntry() {
		return entries.isEmpty() ? null : entries.get(0);
	}

	public ACLEntry getNextEntry(ACLEntry entry) {
		int next = entries.indexOf(entry) + 1;
		return next < entries.size() ? entries.get(next) : null;
	}

	/**
	 * Empty here; Domino frees the back-end object.
	 */
	public void recycle() {
	}
}
