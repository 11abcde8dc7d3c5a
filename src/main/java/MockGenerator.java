/*
 * Builds an in-memory DBRoot holding one schema, PUBLIC, which is also set as the default schema,
 * and three tables in it. Each row of the tables array gives a table name followed by its column
 * names. Every column is a nullable VARCHAR2 of size 10, and only the first column of each table
 * is marked as primary key.
 */
import hiro.yoshioka.sql.resource.DBColumn;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.DBSchema;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBSchema;

import java.sql.DatabaseMetaData;
import java.sql.Types;

/**
 * A small DBRoot for trying the client without a database, in the code that
 * DBResourceUtil.generateJavaCodeForTest emits.
 */
public class MockGenerator {

	public static DBRoot generateDBRoot() {
		DBRoot root = new DBRoot();
		IDBSchema mschema = null;
		DBTable table = null;
		String[] columns = null;
		mschema = new DBSchema(root);
		mschema.setName("PUBLIC");
		root.putResource(mschema.getName(), mschema);
		root.setDefaultSchema(mschema);
		String[][] tables = {
				{ "M_CODE", "CODE_ID", "CODE_NAME", "CODE_VALUE" },
				{ "M_USER", "USER_ID", "USER_NAME", "CODE_ID" },
				{ "T_ORDER", "ORDER_ID", "USER_ID", "ORDER_DATE", "AMOUNT" } };
		for (String[] t : tables) {
			table = new DBTable(mschema);
			table.setName(t[0]);
			table.setTableType("TABLE");
			mschema.putTable(table);
			// Drops the table name at index 0, so for M_CODE the columns are CODE_ID, CODE_NAME
			// and CODE_VALUE.
			columns = java.util.Arrays.copyOfRange(t, 1, t.length);
			for (int i = 0; i < columns.length; i++) {
				DBColumn col = new DBColumn(table);
				col.setName(columns[i]);
				// The index restarts for each table, so every table has comment_0, comment_1 and
				// so on.
				col.setComment("comment_" + i);
				col.setDataType(Types.VARCHAR);
				col.setDataTypeString("VARCHAR2");
				col.setSize(10);
				col.setDecimalDigits(0);
				col.setNullable(DatabaseMetaData.attributeNullable);
				// Only index 0 is a key: CODE_ID, USER_ID and ORDER_ID.
				col.setPKey(i == 0);
				table.putResource(col.getUName(), col);
			}
		}
		return root;
	}
}
