/*
 * Parses DXL text into a DOM and keeps only the forms whose name or any alias is wanted. Each
 * paragraph's content becomes Form text and field elements, followed by a Break.
 */
package hiro.yoshioka.sql.notes.ddl;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the forms of a DXL export: &lt;form name alias&gt; with a &lt;body&gt;&lt;richtext&gt; of
 * &lt;par&gt; paragraphs that hold text and &lt;field name&gt; elements.
 */
public class NotesDXLParser2 {

	/**
	 * @param formNamesAndAliases the forms wanted, by a name or an alias
	 */
	public static Database parseDxl(String dxl, Set<String> formNamesAndAliases) throws Exception {
		org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(dxl)));
		Database database = new Database();
		NodeList forms = document.getElementsByTagName("form");
		for (int i = 0; i < forms.getLength(); i++) {
			Element element = (Element) forms.item(i);
			String name = element.getAttribute("name");
			String alias = element.getAttribute("alias");
			// The alias attribute holds the aliases separated by |, so "Memo|M" gives Memo and M.
			// A missing attribute reads as an empty string and gives no aliases.
			java.util.List<String> aliases = alias.length() == 0 ? new java.util.ArrayList<String>()
					: Arrays.asList(alias.split("\\|"));
			boolean wanted = formNamesAndAliases.contains(name);
			for (String a : aliases) {
				wanted |= formNamesAndAliases.contains(a);
			}
			if (wanted) {
				Form form = new Form(name, aliases);
				// getElementsByTagName finds par elements at any depth, in document order.
				NodeList pars = element.getElementsByTagName("par");
				for (int p = 0; p < pars.getLength(); p++) {
					addContent(form, pars.item(p));
					form.add(new Form.Break());
				}
				database.addForm(form);
			}
		}
		return database;
	}

	private static void addContent(Form form, Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				form.add(new Form.Text(child.getNodeValue()));
			} else if ("field".equals(child.getNodeName())) {
				form.add(new Form.Field(((Element) child).getAttribute("name")));
			} else {
				// Any other node is searched recursively, so text and fields nested inside other
				// elements keep their document order.
				addContent(form, child);
			}
		}
	}
}
