/*
 * Wraps a Notes database object and reaches it only through WolfObject's reflective invoke, so
 * each method names the Notes call and casts or wraps what comes back. Results that are Notes
 * objects are wrapped in the matching Wolf type with the same ClassManager, which leads from the
 * database to its ACL, forms, views, documents and note collections. Every method can throw the
 * reflection exceptions of invoke, and IllegalArgumentException when the target class has no
 * public method of that name and argument count.
 */
package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * A Notes database.
 */
public class WolfDatabase extends WolfObject {

	public WolfDatabase(ClassManager classManager, Object database) {
		super(classManager, database);
	}

	/**
	 * WolfSession.getDatabase goes through here so that a null database from Notes reaches the
	 * caller as null, not as a wrapper around null whose first invoke would fail on
	 * fTarget.getClass().
	 */
	static WolfDatabase wrap(ClassManager classManager, Object database) {
		return database == null ? null : new WolfDatabase(classManager, database);
	}

	public String getCategories() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getCategories");
	}

	public String getTitle() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getTitle");
	}

	public String getFilePath() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getFilePath");
	}

	public String getTemplateName() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getTemplateName");
	}

	public String getURL() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getURL");
	}

	public int getCurrentAccessLevel() throws IllegalAccessException, InvocationTargetException {
		// The reflective call returns the Notes int boxed as an Integer, and the cast unboxes it
		// back to int.
		return (Integer) invoke("getCurrentAccessLevel");
	}

	public String getFileName() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getFileName");
	}

	public String getServer() throws IllegalAccessException, InvocationTargetException {
		return invokeString("getServer");
	}

	public boolean isOpen() throws IllegalAccessException, InvocationTargetException {
		return (Boolean) invoke("isOpen");
	}

	public boolean open() throws IllegalAccessException, InvocationTargetException {
		return (Boolean) invoke("open");
	}

	public WolfACL getACL() throws IllegalAccessException, InvocationTargetException {
		return new WolfACL(fClassManager, invoke("getACL"));
	}

	public Vector<WolfForm> getForms() throws IllegalAccessException, InvocationTargetException {
		Vector<WolfForm> forms = new Vector<WolfForm>();
		// Each element of the Notes Vector is wrapped in order with the shared ClassManager.
		for (Object form : (Vector<?>) invoke("getForms")) {
			forms.add(new WolfForm(fClassManager, form));
		}
		return forms;
	}

	public Vector<WolfView> getViews() throws IllegalAccessException, InvocationTargetException {
		Vector<WolfView> views = new Vector<WolfView>();
		for (Object view : (Vector<?>) invoke("getViews")) {
			views.add(new WolfView(fClassManager, view));
		}
		return views;
	}

	/**
	 * @return the view of that name, or null
	 */
	public WolfView getView(String name) throws IllegalAccessException, InvocationTargetException {
		Object view = invoke("getView", name);
		// A null from Notes is passed on as null, not wrapped.
		return view == null ? null : new WolfView(fClassManager, view);
	}

	public WolfNoteCollection createNoteCollection(boolean selectAll)
			throws IllegalAccessException, InvocationTargetException {
		// selectAll travels boxed as a Boolean, and WolfObject.accepts maps a primitive boolean
		// parameter to Boolean so that the Notes method is still found.
		return new WolfNoteCollection(fClassManager, invoke("createNoteCollection", selectAll));
	}

	/**
	 * @return the documents that the formula selects, at most max of them when max is over 0
	 */
	public Vector<WolfDocument> search(String formula, int max) throws IllegalAccessException,
			InvocationTargetException {
		// The search result is wrapped as a plain WolfObject only to reach getDocuments, which
		// walks it with getFirstDocument and getNextDocument; for example, with 25 matches, max 10
		// returns the first 10, and max 0 returns all 25.
		return new WolfObject(fClassManager, invoke("search", formula)).getDocuments(max);
	}

	/**
	 * @return the document of that UNID, or null
	 */
	public WolfDocument getDocumentByUNID(String unid) throws IllegalAccessException,
			InvocationTargetException {
		return wrapDocument(invoke("getDocumentByUNID", unid));
	}
}
