package hiro.yoshioka.sdh;

/**
 * One cell of a document: null where the document has no such field.
 */
public class StringRecordData {

	private final String fValue;

	public StringRecordData(String value) {
		fValue = value;
	}

	public String getString() {
		return fValue;
	}

	@Override
	public String toString() {
		return String.valueOf(fValue);
	}
}
