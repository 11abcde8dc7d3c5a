/*
 * Chooses the factory for proposal-capable parser utilities from a driver class name.
 * DatabaseType.parse decides: Mongo drivers get the Mongo factory and all other kinds get the
 * general one. Subclasses build the utility from SQL text or a file together with the database
 * resource root used for proposals.
 */
package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.DatabaseType;
import hiro.yoshioka.sql.resource.DBRoot;

import java.io.File;

public abstract class ProposalParserFactory {
		public abstract IProposalableParserUtil createParserUtil(String sql, DBRoot root);
		public abstract IProposalableParserUtil createParserUtil(File file, DBRoot root);
		public static ProposalParserFactory createFactory(String driverName){
				ProposalParserFactory factory = null;
				switch (DatabaseType.parse(driverName)){
				case MONGO:
						factory = new WolfMongoProposalParserFactory();
						break;
				// Reached for every non-Mongo kind, including UNKNOWN.
				default:
						factory = new WolfProposalParserFactory();
						break;
				}
				return factory;
		}
}
