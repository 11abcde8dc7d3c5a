package hiro.yoshioka.sql.util;

import hiro.yoshioka.ast.sql.util.BindInfo;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites a statement whose binds give files to BLOB columns: each such bind becomes
 * EMPTY_BLOB(), and the statement returns the BLOB locators into OUT parameters placed after
 * every IN parameter, in the order of getBlobedInfos, for the files to be written into.
 */
public class OracleBlobInfo {

	private final List<BindInfo> fBlobedInfos = new ArrayList<BindInfo>();

	private final String fChangedSql;

	public OracleBlobInfo(IDBTable table, String sql, BindInfo[] binds) {
		StringBuilder buf = new StringBuilder();
		boolean quoted = false;
		int bind = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			if (c == '?' && !quoted && bind < binds.length) {
				BindInfo info = binds[bind++];
				if (info.isBlob() && !StringUtil.isEmpty(info.getStringValue())) {
					fBlobedInfos.add(info);
					buf.append("EMPTY_BLOB()");
					continue;
				}
			}
			buf.append(c);
		}
		StringBuilder columns = new StringBuilder();
		StringBuilder outs = new StringBuilder();
		for (BindInfo info : fBlobedInfos) {
			columns.append(columns.length() > 0 ? ", " : "").append(info.getName());
			outs.append(outs.length() > 0 ? ", " : "").append('?');
		}
		fChangedSql = String.format("BEGIN %s RETURNING %s INTO %s; END;",
				buf.toString().trim().replaceAll(";$", ""), columns, outs);
	}

	/**
	 * @return whether a bind gives a file to a BLOB column
	 */
	public boolean isMarkSpecialBlobExecution() {
		return !fBlobedInfos.isEmpty();
	}

	public String getChangedSql() {
		return fChangedSql;
	}

	public BindInfo[] getBlobedInfos() {
		return fBlobedInfos.toArray(new BindInfo[fBlobedInfos.size()]);
	}
}
