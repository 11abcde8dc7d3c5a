/*
 * Reads Notes documents into a result holder on the calling thread. call() makes that thread a
 * Notes thread, opens a session and gathers documents by UNID, from a view, or by a form search.
 * Each document becomes a row of its UNID followed by one text value per column of the table, and
 * the session is recycled whether or not reading succeeds.
 */
package hiro.yoshioka.sql.notes;

import hiro.yoshioka.classmanager.ClassManager;
import hiro.yoshioka.sdh2.ResultSetDataHolder2;
import hiro.yoshioka.sql.notes.reflect.WolfDatabase;
import hiro.yoshioka.sql.notes.reflect.WolfDocument;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBTable;

import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Selects the documents of a form or of a view, or those of some UNIDs: a row a document, its
 * UNID and then the table's columns.
 */
public class NotesRunnerSelection extends AbsNotesRunner implements Callable<ResultSetDataHolder2> {

	private final IDBTable fTable;

	private final int fMaxRownum;

	private final Set<String> fUnids;

	/**
	 * @param maxRownum the most documents selected, no limit when not over 0
	 */
	public NotesRunnerSelection(ClassManager classManager, ConnectionProperties cp,
			IDBTable table, int maxRownum) {
		super(classManager, cp);
		fTable = table;
		fMaxRownum = maxRownum;
		// A null set tells call() to select from the view or the form instead.
		fUnids = null;
	}

	public NotesRunnerSelection(ClassManager classManager, ConnectionProperties cp,
			IDBTable table, Set<String> unids) {
		super(classManager, cp);
		fTable = table;
		fMaxRownum = 0;
		fUnids = unids;
	}

	@Override
	public ResultSetDataHolder2 call() throws Exception {
		initClass();
		createSession();
		try {
			WolfDatabase database = getDatabaseByTable(fTable);
			if (!database.isOpen()) {
				database.open();
			}
			Vector<WolfDocument> documents = new Vector<WolfDocument>();
			if (fUnids != null) {
				for (String unid : fUnids) {
					WolfDocument document = database.getDocumentByUNID(unid);
					// A UNID with no document is skipped, so the result can have fewer rows than
					// the set has entries.
					if (document != null) {
						documents.add(document);
					}
				}
			} else if (fTable.isView()) {
				documents = database.getView(fTable.getName()).getDocuments(fMaxRownum);
			} else {
				// Selects the documents whose Form item equals the table name; for a table Memo
				// the formula is Form = "Memo".
				documents = database.search("Form = \"" + fTable.getName() + "\"", fMaxRownum);
			}
			IDBColumn[] columns = fTable.getColumns();
			// Slot 0 holds UNID, so for 3 columns keys has length 4, and every row has 4 cells.
			String[] keys = new String[columns.length + 1];
			keys[0] = "UNID";
			for (int i = 0; i < columns.length; i++) {
				keys[i + 1] = columns[i].getName();
			}
			ResultSetDataHolder2 rdh = new ResultSetDataHolder2(keys, null);
			for (WolfDocument document : documents) {
				String[] row = new String[keys.length];
				row[0] = document.getUniversalID();
				for (int i = 1; i < keys.length; i++) {
					row[i] = document.getItemValueString(keys[i]);
				}
				rdh.addRow(row);
			}
			return rdh;
		} finally {
			wolf_session.recycle();
		}
	}
}
