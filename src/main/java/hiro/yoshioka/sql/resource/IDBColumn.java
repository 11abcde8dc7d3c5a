/*
 * Declares what a table column or procedure parameter offers, and supplies a default compareTo
 * that orders columns by the dotted path of names from the top of the tree down to the column.
 */
package hiro.yoshioka.sql.resource;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A table column or a procedure parameter. Columns order by schema, table and column name, so that
 * DBCrossRefference can keep them in TreeSets.
 */
public interface IDBColumn extends IDBResource, Comparable<IDBColumn> {

	int getSize();

	boolean isIndex();

	int getDecimalDigits();

	boolean isNotNull();

	boolean isBlob();

	boolean isBinary();

	boolean isDate();

	boolean isTime();

	boolean isTimeStamp();

	boolean isNumeric();

	boolean isBigDecimal();

	boolean isString();

	void setPKey(boolean pkey);

	void setPKey(ArrayList pkeys);

	boolean isPkey();

	boolean isIndexColumn();

	String getProposalString();

	String getNameWithAsComment(Charset charset);

	int getDataType();

	short getColumnType();

	int getMaxColumnNameLength();

	void setMaxColumnNameLength(int maxColumnName);

	boolean isColumnIn();

	boolean isColumnInOut();

	boolean isColumnOut();

	boolean isColumnReturn();

	String getDataTypeString();

	void setDataTypeString(String dataTypeString);

	@Override
	default int compareTo(IDBColumn other) {
		// Compares whole path strings, so ".S.EMP.ENAME" sorts before ".S.EMP.SAL"; two columns
		// with the same path compare as 0, and a TreeSet keeps only one of them.
		return path(this).compareTo(path(other));
	}

	private static String path(IDBResource resource) {
		// The recursion stops at a null parent, which adds an empty prefix, so every path starts
		// with a dot.
		if (resource == null) {
			return "";
		}
		return path(resource.getParent()) + "." + resource.getName();
	}
}
