package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;

/**
 * A table referenced in the statement at the cursor: its [schema.]name and alias, or an inline
 * view built from its select list.
 */
public class ASTEditorTableListHolder {

	private final String fSchemaName;

	private final String fTableName;

	private final String fAlias;

	private final IDBTable fInlineView;

	public ASTEditorTableListHolder(String schemaName, String tableName, String alias,
			IDBTable inlineView) {
		fSchemaName = schemaName;
		fTableName = tableName;
		fAlias = alias;
		fInlineView = inlineView;
	}

	/**
	 * @return the schema named before the table, or null
	 */
	public String getSchemaName() {
		return fSchemaName;
	}

	public String getTableName() {
		return fTableName;
	}

	/**
	 * @return whether the alias or the table name is that name, ignoring case
	 */
	public boolean isCalled(String name) {
		return name.equalsIgnoreCase(fAlias) || name.equalsIgnoreCase(fTableName);
	}

	/**
	 * @return the table in the root (its schema, else the default one, else any), the inline
	 *         view, or null
	 */
	public IDBTable getTable(DBRoot root) {
		if (fInlineView != null || root == null || fTableName == null) {
			return fInlineView;
		}
		if (fSchemaName != null) {
			return root.getTable(fSchemaName, fTableName);
		}
		IDBSchema def = root.getDefaultSchema();
		if (def != null && def.getTable(fTableName) != null) {
			return def.getTable(fTableName);
		}
		for (IDBSchema schema : root.getSchemas()) {
			if (schema.getTable(fTableName) != null) {
				return schema.getTable(fTableName);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return (fSchemaName == null ? "" : fSchemaName + ".") + fTableName + " " + fAlias;
	}
}
