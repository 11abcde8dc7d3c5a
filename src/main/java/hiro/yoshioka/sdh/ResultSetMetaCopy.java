/*
 * Copies every column's metadata, indexed from 1, out of a live ResultSetMetaData into a
 * RowSetMetaDataImpl, so it can still be read once the ResultSet is closed.
 */
package hiro.yoshioka.sdh;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * A copy of a result's metadata that outlives its ResultSet.
 */
public class ResultSetMetaCopy extends RowSetMetaDataImpl {

	private static final long serialVersionUID = 2651208737521408862L;

	public ResultSetMetaCopy(ResultSetMetaData meta) throws SQLException {
		int count = meta.getColumnCount();
		setColumnCount(count);
		for (int i = 1; i <= count; i++) {
			setColumnName(i, meta.getColumnName(i));
			setColumnLabel(i, meta.getColumnLabel(i));
			setColumnType(i, meta.getColumnType(i));
			setColumnTypeName(i, meta.getColumnTypeName(i));
			// A driver can report a negative precision, scale or display size, and the
			// RowSetMetaDataImpl setters reject negatives with an SQLException, so each is clamped
			// at 0.
			setPrecision(i, Math.max(0, meta.getPrecision(i)));
			setScale(i, Math.max(0, meta.getScale(i)));
			setNullable(i, meta.isNullable(i));
			setColumnDisplaySize(i, Math.max(0, meta.getColumnDisplaySize(i)));
			setTableName(i, meta.getTableName(i));
			setSchemaName(i, meta.getSchemaName(i));
		}
	}
}
