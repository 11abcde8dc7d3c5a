/*
 * Stand-in for lotus.domino.Form.
 */
package lotus.domino;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Form {

	private final String name;

	private final String aliases;

	private final String readers;

	final Map<String, Integer> fields = new LinkedHashMap<String, Integer>();

	/**
	 * @param fields field:type,...
	 */
	Form(String name, String aliases, String readers, String fields) {
		this.name = name;
		this.aliases = aliases;
		this.readers = readers;
		for (String field : fields.split(",")) {
			String[] f = field.split(":");
			this.fields.put(f[0], Integer.parseInt(f[1]));
		}
	}

	public String getName() {
		return name;
	}

	private static Vector<String> list(String values) {
		return new Vector<String>(values.isEmpty() ? Arrays.<String> asList() : Arrays.asList(values
				.split(",")));
	}

	public Vector<String> getAliases() {
		return list(aliases);
	}

	public Vector<String> getReaders() {
		return list(readers);
	}

	public Vector<String> getFields() {
		return new Vector<String>(fields.keySet());
	}

	public int getFieldType(String field) {
		return fields.get(field);
	}

	/**
	 * Empty here; Domino frees the back-end object.
	 */
	public void recycle() {
	}
}
