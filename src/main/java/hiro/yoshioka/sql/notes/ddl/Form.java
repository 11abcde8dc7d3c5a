package hiro.yoshioka.sql.notes.ddl;

import hiro.yoshioka.sdh.ResultSetDataHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a Notes form, from its DXL: text runs, fields and paragraph ends.
 */
public class Form implements Serializable {

	private static final long serialVersionUID = 6283510247751109932L;

	private final String fName;

	private final List<String> fAliases;

	private final List<PardefElement> fBody = new ArrayList<PardefElement>();

	public Form(String name, List<String> aliases) {
		fName = name;
		fAliases = aliases;
	}

	public String getName() {
		return fName;
	}

	public List<String> getAliases() {
		return fAliases;
	}

	public void add(PardefElement element) {
		fBody.add(element);
	}

	/**
	 * @return the form as an HTML page, its fields filled from row num
	 */
	public String toHtmlString(ResultSetDataHolder dh, int num) {
		StringBuilder buf = new StringBuilder("<html><body>");
		for (PardefElement element : fBody) {
			buf.append(element.toHtmlString(dh, num));
		}
		return buf.append("</body></html>").toString();
	}

	/**
	 * @return the text for HTML
	 */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A text run. */
	public static class Text extends PardefElement {

		private static final long serialVersionUID = 1L;

		public Text(String text) {
			setCharactor(text);
		}

		@Override
		public String toHtmlString(ResultSetDataHolder dh, int num) {
			return escape(charactors);
		}
	}

	/** A field, shown with its value. */
	public static class Field extends PardefElement {

		private static final long serialVersionUID = 1L;

		public Field(String name) {
			setCharactor(name);
		}

		@Override
		public String toHtmlString(ResultSetDataHolder dh, int num) {
			String value = dh.getStringData(num, charactors);
			return "<span title=\"" + escape(charactors) + "\">"
					+ escape(value == null ? "" : value) + "</span>";
		}
	}

	/** The end of a paragraph. */
	public static class Break extends PardefElement {

		private static final long serialVersionUID = 1L;

		@Override
		public String toHtmlString(ResultSetDataHolder dh, int num) {
			return "<br/>";
		}
	}
}
