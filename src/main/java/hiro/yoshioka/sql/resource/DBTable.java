package hiro.yoshioka.sql.resource;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * A table, view, synonym, procedure or function, by its table type or procedure type. Its children
 * are its columns, or a procedure's parameters, in definition order.
 */
public class DBTable extends DBResource implements IDBTable {

	private static final long serialVersionUID = 999930258963L;

	/** The upper-cased JDBC TABLE_TYPE, or null for a procedure. */
	private String fTableType;

	private short fProcedureType = DatabaseMetaData.procedureResultUnknown;

	private String fText;

	public DBTable(IDBSchema schema) {
		super(schema);
	}

	public DBTable(DBDictionaryRoot root) {
		super(root);
	}

	public void setTableType(String type) {
		fTableType = type;
	}

	public void setProcedureType(short type) {
		fProcedureType = type;
	}

	/**
	 * Table-like types: TABLE, SYSTEM TABLE, GLOBAL TEMPORARY and the like.
	 */
	@Override
	public boolean isTable() {
		return fTableType != null
				&& (fTableType.contains("TABLE") || fTableType.contains("TEMPORARY"));
	}

	@Override
	public boolean isView() {
		return "VIEW".equals(fTableType);
	}

	@Override
	public boolean isSynonym() {
		return "SYNONYM".equals(fTableType);
	}

	@Override
	public boolean isFunction() {
		return fProcedureType == DatabaseMetaData.procedureReturnsResult;
	}

	@Override
	public IDBColumn[] getColumns() {
		return listResources().stream().filter(IDBColumn.class::isInstance)
				.toArray(IDBColumn[]::new);
	}

	@Override
	public void removeAllColumns() {
		_children.values().removeIf(IDBColumn.class::isInstance);
	}

	@Override
	public boolean hasPk() {
		return getPkPositions().length > 0;
	}

	@Override
	public int[] getPkPositions() {
		IDBColumn[] columns = getColumns();
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isPkey()) {
				positions.add(i);
			}
		}
		return positions.stream().mapToInt(Integer::intValue).toArray();
	}

	@Override
	public String getText() {
		return fText;
	}

	@Override
	public void setText(String text) {
		fText = text;
	}

	@Override
	public String getAlias() {
		return "";
	}

	@Override
	public void setComment(String str) {
		this.comment = str;
	}

	/**
	 * The plain table name: ODBCSQL builds its SQL from it.
	 */
	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean contain(String name) {
		return containKeyInNameOrComment(name);
	}
}
