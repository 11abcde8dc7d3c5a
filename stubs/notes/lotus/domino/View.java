/*
 * Stand-in for lotus.domino.View: it shows the documents of one form, a column a field.
 */
package lotus.domino;

import java.util.List;
import java.util.Vector;

public class View {

	private final Database database;

	private final String name;

	private final String form;

	View(Database database, String name, String form) {
		this.database = database;
		this.name = name;
		this.form = form;
	}

	public String getName() {
		return name;
	}

	/**
	 * Always empty here; Domino returns the view's reader names.
	 */
	public Vector<String> getReaders() {
		return new Vector<String>();
	}

	public int getColumnCount() {
		for (Form f : database.forms) {
			if (f.getName().equals(form)) {
				return f.fields.size();
			}
		}
		return 0;
	}

	private List<Document> documents() {
		return database.documentsOf(form);
	}

	public Document getFirstDocument() {
		return documents().isEmpty() ? null : documents().get(0);
	}

	public Document getLastDocument() {
		return documents().isEmpty() ? null : documents().get(documents().size() - 1);
	}

	public Document getNextDocument(Document document) {
		int next = documents().indexOf(document) + 1;
		return next < documents().size() ? documents().get(next) : null;
	}

	public void recycle() {
	}
}
