package hiro.yoshioka.sql.notes.ddl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The forms of a Notes database's DXL, by their names and aliases.
 */
public class Database implements Serializable {

	private static final long serialVersionUID = -4475238218405307722L;

	private final Map<String, Form> fForms = new HashMap<String, Form>();

	public void addForm(Form form) {
		fForms.put(form.getName(), form);
		for (String alias : form.getAliases()) {
			fForms.putIfAbsent(alias, form);
		}
	}

	/**
	 * @return the form of that name or alias, or null
	 */
	public Form getFrom(String nameOrAlias) {
		return nameOrAlias == null ? null : fForms.get(nameOrAlias);
	}
}
