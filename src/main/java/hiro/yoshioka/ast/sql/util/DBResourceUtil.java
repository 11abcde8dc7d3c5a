/*
 * Static helpers for the database resource tree. onlyPureTable makes a deep copy through in-memory
 * Java serialization and calls slimUp on the copy, leaving the caller's root untouched. loadDBRoot
 * reads a serialized root back from a file. generateJavaCodeForTest emits Java source text that
 * rebuilds the schemas, tables and column names, with fixed placeholder column attributes. Every
 * object reachable from the root must be Serializable for copying or loading to work.
 */
package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBResourceUtil {

	static Log fLogger = LogFactory.getLog(DBResourceUtil.class);

	public static DBRoot onlyPureTable(DBRoot root) {
		DBRoot clone = null;
		try {

			// If copying fails the result is null. If slimUp throws, the unslimmed copy is
			// returned, since clone is already assigned.
			clone = DBResourceUtil.clone(root);
			clone.slimUp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clone;
	}

	public static String generateJavaCodeForTest(DBRoot root) {
		// A null root yields an empty string.
		if (root == null) {
			return "";
		}

		StringBuilder buf = new StringBuilder();
		StringUtil.appendln(buf, "DBRoot root = new DBRoot();");
		IDBSchema[] schemas = root.getSchemas();
		StringUtil.appendln(buf, "IDBSchema mschema = null;");
		StringUtil.appendln(buf, "DBTable table = null;");
		StringUtil.appendln(buf, "IDBColumn column = null;");
		StringUtil.appendln(buf, "String[] columns = null;");
		int depth = 0;
		for (IDBSchema schema : schemas) {
			StringUtil.appendln(buf, "mschema = new DBSchema(root);");
			StringUtil.appendln(buf,
					new StringBuilder("mschema.setName(\"")
							.append(schema.getName()).append("\");").toString());
			StringUtil.appendln(buf, "root.putResource(mschema.getName(), mschema);");

			// Needs a default schema: getDefaultSchema returning null would throw here.
			if (root.getDefaultSchema().equals(schema)) {
				StringUtil.appendln(buf, "root.setDefaultSchema(mschema);");
			}

			IDBTable[] tables = schema.getTables();
			for (IDBTable table : tables) {
				StringUtil.appendln(buf, "table = new DBTable(mschema);");
				StringUtil.appendln(buf,
						new StringBuilder("table.setName(\"")
								.append(table.getName()).append("\");")
								.toString());
				if (table.isTable()) {
					StringUtil.appendln(buf, "table.setTableType(\"TABLE\");");
				}
				StringUtil.appendln(buf, "mschema.putTable(table);");

				IDBColumn[] columns = table.getColumns();
				StringUtil.append(buf, "columns = new String[]{");
				for (IDBColumn column : columns) {
					StringUtil.append(buf,
							new StringBuilder("\"").append(column.getName())
									.append("\",").toString());
				}
				// With columns ID and NAME the trailing comma is cut, giving {"ID","NAME"}. A
				// single column keeps {"ID",}, which Java still compiles, and no columns give {}.
				if (columns.length > 1) {
					buf.setLength(buf.length() - 1);
				}
				StringUtil.appendln(buf, "};");
				// The generated for header and its body are written with depth 1, and the closing
				// brace with depth 0.
				depth = 1;
				StringUtil.appendln(buf, depth,
						"for (int i = 0; i < columns.length; i++) {");
				StringUtil.appendln(buf, depth,
						"DBColumn col = new DBColumn(table);");
				StringUtil
						.appendln(buf, depth, "col.setName(columns[i]);");
				// Every generated column gets the same VARCHAR, size 10, nullable, primary-key
				// attributes. Only the name and a "comment_" plus index comment differ.
				StringUtil.appendln(buf, depth,
						"col.setComment(\"comment_\" + i);");
				StringUtil.appendln(buf, depth,
						"col.setDataType(Types.VARCHAR);");
				StringUtil.appendln(buf, depth,
						"col.setDataTypeString(\"VARCHAR2\");");
				StringUtil.appendln(buf, depth, "col.setSize(10);");
				StringUtil.appendln(buf, depth, "col.setDecimalDigits(0);");
				StringUtil.appendln(buf, depth,
						"col.setNullable(DatabaseMetaData.attributeNullable);");
				StringUtil.appendln(buf, depth, "col.setPKey(true);");
				StringUtil.appendln(buf, depth,
						"table.putResource(col.getUName(), col);");
				StringUtil.appendln(buf, "}");
				depth = 0;
			}
		}

		return buf.toString();
	}

	public static DBRoot loadDBRoot(final File f) {

		if (fLogger.isInfoEnabled()) {
			fLogger.info(new StringBuilder("load[").append(f).append("]")
					.toString());
		}

		ObjectInputStream in = null;
		FileInputStream file = null;
		DBRoot ret = null;
		try {
			file = new FileInputStream(f);
			in = new ObjectInputStream(file);
			// A file holding another type throws ClassCastException, which the generic catch turns
			// into null.
			ret = (DBRoot) in.readObject();
			if (fLogger.isInfoEnabled()) {
				fLogger.info(new StringBuilder("ret[").append(ret).append("]")
						.toString());
			}
			return ret;
		} catch (InvalidClassException e) {
			fLogger.fatal("", e);
			return null;
		} catch (Exception e) {
			fLogger.fatal("", e);
			return null;
		} finally {
			try {
				// The file is closed even when no object stream could be made over it.
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
				fLogger.fatal("", e);
				// Returning from finally overrides the earlier return, so a failed close makes the
				// method yield null even after a successful read.
				return null;
			}
		}
	}

	/**
	 * Deep copy made by writing the whole object graph into a growable byte buffer and reading it
	 * straight back.
	 */
	private static DBRoot clone(DBRoot root) throws IOException,
			ClassNotFoundException {
		ObjectOutputStream out = null;
		ObjectInputStream in = null;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			out = new ObjectOutputStream(bos);
			out.writeObject(root);
			// ObjectOutputStream buffers block data, so without this flush toByteArray could miss
			// the tail of the stream.
			out.flush();

			in = new ObjectInputStream(new ByteArrayInputStream(
					bos.toByteArray()));
			return (DBRoot) in.readObject();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
}
