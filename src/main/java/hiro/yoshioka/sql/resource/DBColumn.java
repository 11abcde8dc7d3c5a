/*
 * Describes one table column or procedure parameter built from JDBC metadata. Setters record the
 * java.sql.Types code, size, decimal digits, nullability, key flags and procedure column kind, and
 * the is* predicates classify the column from those values. Display text comes from toString and
 * from the name-with-comment helpers inherited from DBResource, with maxColumnNameLength capping
 * the comment. A columnType other than -1 marks a procedure column and switches toString to a
 * labelled form that leaves out the comment.
 */
package hiro.yoshioka.sql.resource;

import java.nio.charset.Charset;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

public class DBColumn extends DBResource implements IDBColumn{
	private static final long serialVersionUID = 9999846456L;

	/**
	 * Passed as the comment length limit to the inherited getNameWithAsComment; the default 0
	 * means the comment is not cut.
	 */
	int maxColumnNameLength;

	public DBColumn(IDBColumn column) {
		super(column);
	}

	@Override
	public int getSize() {
		return size;
	}

	/**
	 * Joins size and scale with a dot only when the scale is non-zero, e.g. size 10 with 2 decimal
	 * digits gives "10.2", while size 10 with 0 gives "10".
	 */
	public String getSizeString() {
		StringBuffer buf = new StringBuffer();

		buf.append(getSize());
		if (decimalDigits != 0) {
			buf.append(".").append(decimalDigits);
		}

		return buf.toString();
	}

	@Override
	public boolean isIndex() {
		// Plain columns are never reported as indexes; index membership is tracked separately
		// through indexColumn.
		return false;
	}

	@Override
	public int getDecimalDigits() {
		return decimalDigits;
	}

	@Override
	public boolean isNotNull() {
		return notnull;
	}

	@Override
	public boolean isBlob() {
		if (dataType == Types.BLOB) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isBinary() {
		if (dataType == Types.BINARY
		|| dataType == Types.VARBINARY
		|| dataType == Types.LONGVARBINARY
		) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isDate() {
		if (dataType == Types.DATE) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isTime() {
		if (dataType == Types.TIME) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isTimeStamp() {
		if (dataType == Types.TIMESTAMP) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isNumeric() {
		// True only for the eight integer, floating and decimal codes listed; any other code,
		// including the unset value 0, gives false.
		if (dataType == Types.INTEGER
		|| dataType == Types.FLOAT
		|| dataType == Types.DOUBLE
		|| dataType == Types.BIGINT
		|| dataType == Types.DECIMAL
		|| dataType == Types.NUMERIC
		|| dataType == Types.SMALLINT
		|| dataType == Types.TINYINT
		) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isBigDecimal() {
		// Only Types.DECIMAL counts here, so a NUMERIC column is numeric but not big decimal.
		if (dataType == Types.DECIMAL) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isString() {
		if (dataType == Types.VARCHAR
        || dataType == Types.LONGVARCHAR
        || dataType == Types.CHAR
		) {
			return true;
		}
		return false;
	}

	public DBColumn(IDBTable table) {
		super(table);
	}

	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public void setNotNull(boolean notnull) {
		this.notnull = notnull;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setDataType(int type) {
		this.dataType = type;
	}

	@Override
    public void setPKey(boolean pkey) {
		this.pkey = pkey;
	}

	/**
	 * Compares each entry with this column's name ignoring case and stops at the first hit, e.g.
	 * name "emp_id" with entries "ID", "EMP_ID" sets pkey on the second entry. It only ever sets
	 * the flag to true and never clears it, and every element is cast to String.
	 */
	@Override
	public void setPKey(ArrayList pkeys) {

		Iterator ite = pkeys.iterator();

		while (ite.hasNext()) {
			String pkey = (String)ite.next();
			if (name.equalsIgnoreCase(pkey)) {
				this.pkey = true;
				return;
			}
		}
	}

	@Override
    public boolean isPkey() {
		return pkey;
	}

	@Override
    public boolean isIndexColumn() {
		return indexColumn;
	}

	public void setIndexColumn(boolean value) {
		indexColumn = value;
	}

	/**
	 * Only the DatabaseMetaData procedureColumn* codes have a label. Any other value, including -1,
	 * yields "".
	 */
	public static String cnvColumnType(short type) {
        switch (type) {
        case DatabaseMetaData.procedureColumnUnknown: return "\u00a5u24ca\u00a5u24da";
        case DatabaseMetaData.procedureColumnIn: return "\u00a5u24be\u00a5u24dd";
        case DatabaseMetaData.procedureColumnInOut: return "\u00a5u24be\u00a5u24c4";
        case DatabaseMetaData.procedureColumnResult: return "\u00a5u24c7\u00a5u24e2";
        case DatabaseMetaData.procedureColumnOut: return "\u00a5u24c4\u00a5u24e3";
        case DatabaseMetaData.procedureColumnReturn: return "\u00a5u24c7\u00a5u24e3";
        default:
            return "";
        }
	}

	@Override
    public String toString() {
		// Procedure columns get the kind label from cnvColumnType in front and drop the comment,
		// e.g. a label, then "P_ID INTEGER(10)".
		if(-1 != columnType ) {
			return cnvColumnType(getColumnType())
				+" "+getName()
				+" "+getDataTypeString()
					+"("
					+  getSizeString()
					+ ")";
		}

		// Ordinary columns print as "EMP_NO VARCHAR(10)", and when a comment exists it is appended
		// as "EMP_NO VARCHAR(10) 【employee】".
		if (getComment().length() == 0) {
			return getName()
			+" "+getDataTypeString()
				+"("
				+  getSizeString()
				+ ")";
		}

		return getName()
			+" "+getDataTypeString()
				+"("
				+  getSizeString()
				+ ")"
				+" 【"+getComment()+"】";
	}

	@Override
    public String getProposalString() {
		return getName();
	}

    public String toStringWithIndexInfo() {
		return toString();
	}

        /**
         * Produces the same "As" form as getNameWithAsComment(Charset), limited to
         * maxColumnNameLength.
         */
        public String getNameWithCommentLimLen(Charset charset) {
            return getNameWithAsComment(charset, maxColumnNameLength);
        }

        @Override
        public String getNameWithAsComment() {
            return getNameWithAsComment(Charset.defaultCharset());
        }

        @Override
        public String getNameWithAsComment(Charset charset) {
            return getNameWithAsComment(charset, maxColumnNameLength);
        }


	private int size;

	private int dataType;

	private String dataTypeString;

	private int decimalDigits;

	private boolean notnull;

	private boolean pkey;

	private boolean indexColumn;

	// -1: not a procedure column
	private short columnType = -1;

	/**
	 * The base setComment does nothing, so columns rely on this override to keep their comment.
	 */
	@Override
    public void setComment(String str) {
		this.comment = str;
	}

	@Override
    public int getDataType() {
		return dataType;
	}


	public void setColumnType(short columnType) {
		this.columnType = columnType;
	}

	@Override
    public short getColumnType() {
		return columnType;
	}

	/**
	 * Only procedureNoNulls makes the column not-null; procedureNullable, procedureNullableUnknown
	 * and any other value clear the flag.
	 */
	public void setNullable(short nullable) {

		if (nullable == DatabaseMetaData.procedureNoNulls) {
			notnull = true;
		} else {
			notnull = false;
		}
	}

	/**
	 * 検索キーに該当するか？
	 *
	 * @param name
	 * @return boolean
	 */
	@Override
	public boolean contain(String name) {

		// The search key is treated as a case-insensitive regular expression and matched anywhere
		// in the name or the comment.
		if(this.containKeyInNameOrComment(name)) return true;

		return false;
	}


    private String fAlias;
    public String getAlias() {
    	// An unset alias reads as "", so hasAlias is false both for null and for an empty alias.
    	return fAlias == null ? "" : fAlias;
    }

	@Override
    public String getImageString() {
		// A primary key takes precedence over not-null, so a key column that is also not-null
		// shows only the key mark.
		if (isPkey()) {
			return "\u00a5u24ab";
		}
		if (isNotNull()) {
			return "\u00a5u24a9";
		}
	    return "";
	}

	public void setAlias(String alias) {
		this.fAlias = alias;
	}

	public boolean hasAlias() {
		if (getAlias().length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Static, so every column shares one image and it is never serialized; it is separate from
	 * DBResource.image, which this field hides.
	 */
	public static transient Object image;

	@Override
    public Object getImage() {
		return image;
	}


	public String getUAlias() {
		return getAlias().toUpperCase();
	}

    /**
     * @return the maxColumnName
     */
    @Override
    public int getMaxColumnNameLength() {
        return maxColumnNameLength;
    }

    /**
     * @param maxColumnName the maxColumnName to set
     */
    @Override
    public void setMaxColumnNameLength(int maxColumnName) {
        this.maxColumnNameLength = maxColumnName;
    }

        @Override
        public boolean isColumnIn(){
            // The default columnType of -1 makes all four procedure-kind checks false.
            return DatabaseMetaData.procedureColumnIn == this.columnType;
        }

        @Override
        public boolean isColumnInOut(){
            return DatabaseMetaData.procedureColumnInOut ==  this.columnType;
        }

        @Override
        public boolean isColumnOut(){
            return DatabaseMetaData.procedureColumnOut == this.columnType;
        }
        @Override
        public boolean isColumnReturn(){
            return DatabaseMetaData.procedureColumnReturn==columnType;
        }

    /**
     * @return the dataTypeString
     */
    @Override
    public String getDataTypeString() {
        return dataTypeString;
    }

    /**
     * @param dataTypeString the dataTypeString to set
     */
    @Override
    public void setDataTypeString(String dataTypeString) {
        this.dataTypeString = dataTypeString;
    }

}
