/*
 * Stand-in for lotus.domino.Document.
 */
package lotus.domino;

import java.util.Vector;

public class Document {

	private final String unid;

	final String form;

	private final Vector<Item> items = new Vector<Item>();

	/**
	 * @param items item:type:value;...
	 */
	Document(String unid, String form, String items) {
		this.unid = unid;
		this.form = form;
		for (String item : items.split(";")) {
			String[] i = item.split(":", 3);
			this.items.add(new Item(i[0], Integer.parseInt(i[1]), i[2]));
		}
	}

	public String getUniversalID() {
		return unid;
	}

	public Vector<Item> getItems() {
		return new Vector<Item>(items);
	}

	/**
	 * @return the item's text, "" when the document has no such item
	 */
	public String getItemValueString(String name) {
		for (Item item : items) {
			if (item.getName().equalsIgnoreCase(name)) {
				return item.value;
			}
		}
		return "";
	}
}
