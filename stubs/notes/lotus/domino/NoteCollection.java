/*
 * Stand-in for lotus.domino.NoteCollection: the design of a database.
 */
package lotus.domino;

public class NoteCollection {

	final Database database;

	NoteCollection(Database database) {
		this.database = database;
	}

	public void selectAllDesignElements(boolean select) {
	}

	public void setSelectHelpAbout(boolean select) {
	}

	public void buildCollection() {
	}

	public void recycle() {
	}
}
