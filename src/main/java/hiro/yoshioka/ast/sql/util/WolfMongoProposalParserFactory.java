/*
 * Builds a WolfMongoProposalParserUtil from the text, or from a file's text read through FileUtil;
 * the DBRoot argument is ignored in both.
 */
package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Gives the parser of statements on Mongo collections; the collections need no DBRoot.
 */
public class WolfMongoProposalParserFactory extends ProposalParserFactory {

	@Override
	public IProposalableParserUtil createParserUtil(String sql, DBRoot root) {
		return new WolfMongoProposalParserUtil(sql);
	}

	@Override
	public IProposalableParserUtil createParserUtil(File file, DBRoot root) {
		try {
			return new WolfMongoProposalParserUtil(FileUtil.getText(file));
		} catch (IOException e) {
			// A read failure is rethrown unchecked, as this method declares no checked exception.
			throw new UncheckedIOException(e);
		}
	}
}
