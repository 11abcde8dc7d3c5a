/*
 * Column of a Notes-backed table whose SQL type can come from an ItemType instead of the inherited
 * value. Once setItemType gets a non-null value, getDataType and getDataTypeString answer from
 * that ItemType, and every is* predicate here tests getDataType, so they all follow the same
 * source.
 */
package hiro.yoshioka.sql.resource.notes;

import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.IDBTable;

import java.io.Serializable;
import java.sql.Types;

public class NotesDBColumn extends DBColumn implements Serializable{
	private static final long serialVersionUID = -5178849167324045521L;
	
	/**
	 * Set only through setRichText and not derived from the item type, so a RICHTEXT item does not
	 * turn it on by itself.
	 */
	private boolean richText;
	private ItemType itemType;

	public NotesDBColumn(IDBTable table) {
		super(table);
	}

	public void setRichText(boolean richText) {
		this.richText = richText;
	}

	public boolean isRichText() {
		return this.richText;
	}

	public boolean isNotNull() {
		return super.isNotNull();
	}

	@Override
	public boolean isBlob() {
		if (getDataType() == Types.BLOB) return true;
		else return false;
	}

	@Override
	public boolean isBinary() {
		if (getDataType() == Types.BINARY
			|| getDataType() == Types.VARBINARY
			|| getDataType() == Types.LONGVARBINARY) return true;
		else return false;
	}

	@Override
	public boolean isDate() {
		if (getDataType() == Types.DATE) return true;
		else return false;
	}

	@Override
	public boolean isTime() {
		if (getDataType() == Types.TIME) return true;
		else return false;
	}

	@Override
	public boolean isTimeStamp() {
		if (getDataType() == Types.TIMESTAMP) return true;
		else return false;
	}

	@Override
	public boolean isNumeric() {
		int type = getDataType();
		if(type == Types.BIGINT
		|| type == Types.DECIMAL
		|| type == Types.DOUBLE
		|| type == Types.FLOAT
		|| type == Types.INTEGER
		|| type == Types.NUMERIC
		|| type == Types.SMALLINT
		|| type == Types.TINYINT)return true;
		else return false;
	}

	@Override
	public boolean isBigDecimal() {
		if(getDataType() == Types.DECIMAL) return true;
		else return false;
	}

	@Override
	public boolean isString() {
		if (getDataType() == Types.CHAR
			|| getDataType() == Types.LONGVARCHAR
			|| getDataType() == Types.VARCHAR) return true;
		else return false;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	/**
	 * With an item type set the result is TIMESTAMP for DATETIMES and VARCHAR for all others, so
	 * among the predicates above only isTimeStamp or isString can then be true; a null item type
	 * falls back to the parent's stored type.
	 */
	@Override
	public int getDataType() {
		if(this.itemType == null)return super.getDataType();
		return this.itemType.getSQLTypes();
	}

	/**
	 * Gives the constant name, for example NUMBERS, rather than an SQL type name.
	 */
	@Override
	public String getDataTypeString() {
		if(this.itemType == null)return super.getDataTypeString();
		return this.itemType.toString();
	}
}
