/*
 * Stand-in for lotus.domino.Item.
 */
package lotus.domino;

/**
 * Unlike Notes items, these values never change.
 */
public class Item {

	private final String name;

	private final int type;

	final String value;

	Item(String name, int type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
