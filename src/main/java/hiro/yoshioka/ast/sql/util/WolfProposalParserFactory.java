/*
 * Builds a WolfProposalParserUtil from SQL text or from a file, handing it the given DBRoot for
 * table lookups.
 */
package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.sql.resource.DBRoot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

/**
 * Gives the SQL parser with completion.
 */
public class WolfProposalParserFactory extends ProposalParserFactory {

	@Override
	public IProposalableParserUtil createParserUtil(String sql, DBRoot root) {
		return new WolfProposalParserUtil(sql, root);
	}

	@Override
	public IProposalableParserUtil createParserUtil(File file, DBRoot root) {
		try {
			return new WolfProposalParserUtil(file, root);
		} catch (FileNotFoundException e) {
			// A missing file becomes an UncheckedIOException, as this method declares none.
			throw new UncheckedIOException(e);
		}
	}
}
