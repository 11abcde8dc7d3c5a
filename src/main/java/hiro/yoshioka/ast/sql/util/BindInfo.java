package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.IToken;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBTable;

import java.io.File;

/**
 * One bind marker of a statement: the column it is compared with or assigned to, whose type
 * decides how the value is bound, and the value.
 */
public class BindInfo {

	private final String fName;

	private final IDBColumn fColumn;

	private Object fValue;

	/**
	 * @param columnToken the column's name token, or the first of [schema.][table.]name
	 * @param paramToken the bind marker, or null: the column decides the bind
	 */
	public BindInfo(IDBTable table, IToken columnToken, IToken paramToken) {
		fName = columnToken == null ? "" : lastName(columnToken).getImage();
		fColumn = table == null ? null : (IDBColumn) table.getResource(fName);
	}

	/**
	 * @return the name after the last "." of the dotted name that starts with the token
	 */
	private static IToken lastName(IToken token) {
		IToken dot = token.getNext();
		while (dot != null && ".".equals(dot.getImage()) && dot.getNext() != null
				&& dot.getNext().getImage().matches("\\w+|\".+\"")) {
			token = dot.getNext();
			dot = token.getNext();
		}
		return token;
	}

	public BindInfo(String name) {
		this(name, null, null);
	}

	public BindInfo(String name, IToken columnToken, IToken paramToken) {
		fName = name;
		fColumn = null;
	}

	public String getName() {
		return fName;
	}

	public boolean isBlob() {
		return fColumn != null && fColumn.isBlob();
	}

	public boolean isBinary() {
		return fColumn != null && fColumn.isBinary();
	}

	public boolean isTimeStamp() {
		return fColumn != null && fColumn.isTimeStamp();
	}

	public boolean isDate() {
		return fColumn != null && fColumn.isDate();
	}

	public boolean isTime() {
		return fColumn != null && fColumn.isTime();
	}

	public boolean isNumeric() {
		return fColumn != null && fColumn.isNumeric();
	}

	/**
	 * @return the value: a String, or a File for a BLOB or a binary column
	 */
	public Object getValue() {
		return fValue;
	}

	/**
	 * @return the value as text (a File's path), or null
	 */
	public String getStringValue() {
		return fValue == null ? null
				: fValue instanceof File ? ((File) fValue).getPath() : fValue.toString();
	}

	public void setValue(Object value) {
		fValue = value;
	}

	@Override
	public String toString() {
		return fName + "=" + fValue;
	}
}
