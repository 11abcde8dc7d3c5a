/*
 * Chooses a concrete parser factory from a JDBC or driver class name via DatabaseType.parse. A
 * Mongo driver gets WolfMongoParserFactory and every other kind, UNKNOWN included, gets
 * WolfParserFactory. Subclasses build a ParserUtil from SQL text or a file.
 */
package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.DatabaseType;
import hiro.yoshioka.ast.sql.mongo.util.WolfMongoParserFactory;
import hiro.yoshioka.ast.sql.oracle.util.WolfParserFactory;

import java.io.File;

public abstract class ParserFactory {
		public abstract ParserUtil createParserUtil(String sql);
		public abstract ParserUtil createParserUtil(File file);
		public static ParserFactory createFactory(String driverName){
				ParserFactory ret = null;
				switch (DatabaseType.parse(driverName)){
				case MONGO:
						ret = new WolfMongoParserFactory();
						break;
				// Oracle, MySQL, HSQL and unrecognised drivers all share this factory.
				default:
						ret = new WolfParserFactory();
						break;
				}
				return ret;
		}
}
