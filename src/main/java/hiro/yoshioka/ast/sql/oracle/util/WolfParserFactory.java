/*
 * Builds a WolfProposalParserUtil for SQL text or for a file, always passing a null DBRoot.
 */
package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.util.ParserFactory;
import hiro.yoshioka.ast.sql.util.ParserUtil;
import hiro.yoshioka.ast.sql.util.WolfProposalParserUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

/**
 * Gives the SQL parser, without a DBRoot.
 */
public class WolfParserFactory extends ParserFactory {

	@Override
	public ParserUtil createParserUtil(String sql) {
		return new WolfProposalParserUtil(sql, null);
	}

	@Override
	public ParserUtil createParserUtil(File file) {
		try {
			return new WolfProposalParserUtil(file, null);
		} catch (FileNotFoundException e) {
			// A missing file is rethrown unchecked, since this method declares no checked
			// exception.
			throw new UncheckedIOException(e);
		}
	}
}
