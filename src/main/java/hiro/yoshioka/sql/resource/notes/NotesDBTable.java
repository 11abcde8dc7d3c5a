package hiro.yoshioka.sql.resource.notes;

import hiro.yoshioka.sdh.ResultSetDataHolder;
import hiro.yoshioka.sql.notes.ddl.Form;
import hiro.yoshioka.sql.resource.DBSchema;
import hiro.yoshioka.sql.resource.DBTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A Notes form as a table: its fields are its columns, and its layout, when the DDL was
 * captured, shows a document as HTML.
 */
public class NotesDBTable extends DBTable {

	private static final long serialVersionUID = -2811830262880413766L;

	private final List<String> fAliases = new ArrayList<String>();

	private Form fForm;

	public NotesDBTable(DBSchema schema) {
		super(schema);
	}

	public void addAlias(String alias) {
		fAliases.add(alias);
	}

	/**
	 * @return the first alias, or ""
	 */
	@Override
	public String getAlias() {
		return fAliases.isEmpty() ? "" : fAliases.get(0);
	}

	public void setForm(Form form) {
		fForm = form;
	}

	/**
	 * @return row of the holder in the layout of the form, or as a table of its columns when the
	 *         form's layout is not known
	 */
	public String toHtmlString(ResultSetDataHolder rd, int row) {
		if (fForm != null) {
			return fForm.toHtmlString(rd, row);
		}
		StringBuilder buf = new StringBuilder("<html><body><table>");
		for (String key : rd.getKey()) {
			buf.append("<tr><th>").append(Form.escape(key)).append("</th><td>")
					.append(Form.escape(rd.getStringData(row, key))).append("</td></tr>");
		}
		return buf.append("</table></body></html>").toString();
	}
}
