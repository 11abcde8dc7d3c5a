/*
 * Supplies a WolfMongoParserUtil for SQL text or for a file. The file variant rethrows
 * FileNotFoundException wrapped in UncheckedIOException, because the overriding method declares no
 * checked exception.
 */
package hiro.yoshioka.ast.sql.mongo.util;

import hiro.yoshioka.ast.sql.util.ParserFactory;
import hiro.yoshioka.ast.sql.util.ParserUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

/**
 * Gives the parser of statements on Mongo collections.
 */
public class WolfMongoParserFactory extends ParserFactory {

	@Override
	public ParserUtil createParserUtil(String sql) {
		return new WolfMongoParserUtil(sql);
	}

	@Override
	public ParserUtil createParserUtil(File file) {
		try {
			return new WolfMongoParserUtil(file);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}
}
