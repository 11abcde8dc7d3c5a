/*
 * Builds a list from the first schema's tables of a mock root, then appends tables 0, 2, 1 and 0
 * again and prints it.
 */
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;

import java.util.ArrayList;

public class SetTExt {
	public static void main(String[] args) {
		ArrayList<IDBTable> set = new ArrayList<IDBTable>(); 
		
		DBRoot root = MockGenerator.generateDBRoot();
		
		IDBSchema[] schemas = root.getSchemas();
		IDBTable[] tables = schemas[0].getTables();
		for(IDBTable table:  tables){
			set.add(table);
		}
		
		// An ArrayList keeps duplicates and insertion order; the schema needs at least three
		// tables or these lines throw.
		set.add(tables[0]);
		set.add(tables[2]);
		set.add(tables[1]);
		set.add(tables[0]);
		
		System.out.println(set);
		
	}
}
