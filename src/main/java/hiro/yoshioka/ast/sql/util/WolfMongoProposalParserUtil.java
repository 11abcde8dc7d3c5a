package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.mongo.util.WolfMongoParserUtil;

/**
 * The parse of an editor's text on a Mongo connection. Its statements have no binds.
 */
public class WolfMongoProposalParserUtil extends WolfMongoParserUtil implements
		IProposalableParserUtil {

	public WolfMongoProposalParserUtil(String sql) {
		super(sql);
	}

	@Override
	public BindInfo[] binds() {
		return new BindInfo[0];
	}
}
