/*
 * Stand-in for lotus.domino.Database: its forms, views, documents and ACL come from the directory.
 */
package lotus.domino;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Database {

	final List<ACLEntry> acl = new ArrayList<ACLEntry>();

	final List<Form> forms = new ArrayList<Form>();

	final List<View> views = new ArrayList<View>();

	final List<Document> documents = new ArrayList<Document>();

	private final String[] record;

	private boolean open;

	/**
	 * @param record database|server|filePath|fileName|title|categories|templateName|url|level|error
	 */
	Database(String[] record) {
		this.record = record;
	}

	public String getServer() {
		return record[1];
	}

	public String getFilePath() {
		return record[2];
	}

	public String getFileName() {
		return record[3];
	}

	public String getTitle() {
		return record[4];
	}

	public String getCategories() {
		return record[5];
	}

	public String getTemplateName() {
		return record[6];
	}

	public String getURL() {
		return record[7];
	}

	public int getCurrentAccessLevel() {
		return Integer.parseInt(record[8]);
	}

	public boolean isOpen() {
		return open;
	}

	public boolean open() throws NotesException {
		if (record[9].length() > 0) {
			throw new NotesException(record[9]);
		}
		open = true;
		return true;
	}

	public ACL getACL() {
		return new ACL(acl);
	}

	public Vector<Form> getForms() {
		return new Vector<Form>(forms);
	}

	public Vector<View> getViews() {
		return new Vector<View>(views);
	}

	public View getView(String name) {
		for (View view : views) {
			if (view.getName().equals(name)) {
				return view;
			}
		}
		return null;
	}

	/**
	 * selectAll is ignored here; in Domino, true selects every note.
	 */
	public NoteCollection createNoteCollection(boolean selectAll) {
		return new NoteCollection(this);
	}

	/**
	 * Takes the formulas Form = "name".
	 */
	public DocumentCollection search(String formula) throws NotesException {
		// Only formulas of the form Form = "name" work here, and any other throws NotesException;
		// Domino evaluates any selection formula.
		Matcher m = Pattern.compile("\\s*Form\\s*=\\s*\"([^\"]*)\"\\s*").matcher(formula);
		if (!m.matches()) {
			throw new NotesException("formula not supported: " + formula);
		}
		return new DocumentCollection(documentsOf(m.group(1)));
	}

	List<Document> documentsOf(String form) {
		List<Document> list = new ArrayList<Document>();
		for (Document document : documents) {
			if (document.form.equals(form)) {
				list.add(document);
			}
		}
		return list;
	}

	/**
	 * @return the document of that UNID, or null
	 */
	public Document getDocumentByUNID(String unid) {
		for (Document document : documents) {
			if (document.getUniversalID().equals(unid)) {
				return document;
			}
		}
		return null;
	}

	/**
	 * Frees nothing here, unlike Domino, which releases the back-end object.
	 */
	public void recycle() {
	}
}
