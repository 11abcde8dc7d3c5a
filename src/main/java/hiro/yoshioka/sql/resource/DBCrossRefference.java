/*
 * Records one foreign-key relationship: the referenced primary-key columns and the referencing
 * foreign-key columns are collected through putPkColumn and putFkColumn, together with the JDBC
 * update and delete rule codes. The rule codes are turned back into DatabaseMetaData constant
 * names for toString.
 */
package hiro.yoshioka.sql.resource;

import java.sql.DatabaseMetaData;
import java.util.Iterator;
import java.util.TreeSet;

public class DBCrossRefference extends DBResource {

	private static final long serialVersionUID = 999962784216L;

	/**
	 * Both sets use natural ordering, so each added column is compared with those already present
	 * and a column that compares equal to an existing one is not added again.
	 */
	public TreeSet<IDBColumn> pkList = new TreeSet();
	public TreeSet<IDBColumn> fkList = new TreeSet();

	private int updateRule;
	private int deleteRule;

	public DBCrossRefference(DBIndexRoot parent) {
		super(parent);
	}

	public void putPkColumn(IDBColumn column) {
		pkList.add(column);
	}

	public void putFkColumn(IDBColumn column) {
		fkList.add(column);
	}


	/*
	 * not supported
	 */
	@Override
	public void putResource(String schemaName, IDBResource resource) {
		// Columns must go through putPkColumn or putFkColumn, so the generic child map is never
		// filled this way.
		throw new RuntimeException("use putFkColumn method");
	}

	/**
	 * Matches on column name and parent name rather than on object identity, so an equal-named
	 * column from a different instance of the same table still counts.
	 */
	boolean isPk(IDBColumn column) {
		Iterator<IDBColumn> ite = pkList.iterator();
		while (ite.hasNext()) {
			IDBColumn col = ite.next();
			if (col.getName().equals(column.getName())
				&& col.getParent().getName().equals(column.getParent().getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean contain(String name) {

		if(containKeyInNameOrComment(name)) return true;

		// Searches the children of the generic resource map, which are cast to IDBColumn, not the
		// pk and fk sets.
		Iterator ite = listResources().iterator();
		while (ite.hasNext()) {
			IDBColumn tmp = (IDBColumn) ite.next();
			if (tmp.contain(name)) {
				return true;
			}
		}
		return false;
	}

	public void setUpdateRule(int updateRule) {

		this.updateRule = updateRule;
	}

	public void setDeleteRule(int deleteRule) {

		this.deleteRule = deleteRule;
	}

	public String getDeleteRuleString() {

		// Codes that match none of the five importedKey constants, including the unset default 0
		// when it matches none of them, give "unKnown".
		switch (deleteRule) {
		case DatabaseMetaData.importedKeyCascade:
			return "importedKeyCascade";
		case DatabaseMetaData.importedKeyRestrict:
			return "importedKeyRestrict";
		case DatabaseMetaData.importedKeySetNull:
			return "importedKeySetNull";
		case DatabaseMetaData.importedKeyNoAction:
			return "importedKeyNoAction";
		case DatabaseMetaData.importedKeySetDefault:
			return "importedKeySetDefault";
		default :
			return "unKnown";
		}
	}

	public String getUpdateRuleString() {

		switch (updateRule) {
		case DatabaseMetaData.importedKeyCascade:
			return "importedKeyCascade";
		case DatabaseMetaData.importedKeyRestrict:
			return "importedKeyRestrict";
		case DatabaseMetaData.importedKeySetNull:
			return "importedKeySetNull";
		case DatabaseMetaData.importedKeyNoAction:
			return "importedKeyNoAction";
		case DatabaseMetaData.importedKeySetDefault:
			return "importedKeySetDefault";
		default :
			return "unKnown";
		}
	}

	@Override
	public String toString() {

		return name+":"+pkList+" ⇒"+fkList+" U["+getUpdateRuleString()+"] D["+getDeleteRuleString()+"]";
	}
	public int getDeleteRule() {
		return deleteRule;
	}
	public int getUpdateRule() {
		return updateRule;
	}
}
