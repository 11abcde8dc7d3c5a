/*
 * Builds editor support on top of the Oracle-dialect parser: it picks the kind of database request
 * a statement needs, formats or re-breaks SQL text, and guesses what to offer for completion at
 * the cursor. Each feature checks whether the parser produced a tree, then walks that tree with a
 * dedicated visitor and returns what the visitor collected. Completion runs the Between-based
 * guess or the past-node rule table. The rule table sets forceClip, which the table-list lookup
 * later hands to its visitor, so that lookup should follow createAssist.
 */
package hiro.yoshioka.ast.sql.util;

import hiro.yoshioka.ast.sql.AbsSQLParser;
import hiro.yoshioka.ast.sql.AbsSimpleNode;
import hiro.yoshioka.ast.sql.IToken;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParser;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParserTreeConstants;
import hiro.yoshioka.ast.sql.oracle.util.BetweenSQLNodeVisitor;
import hiro.yoshioka.ast.sql.oracle.util.BindCheckSQLNodeVisitor;
import hiro.yoshioka.ast.sql.oracle.util.CodeFormatingVisitor;
import hiro.yoshioka.ast.sql.oracle.util.FoldingSQLNodeVisitor;
import hiro.yoshioka.ast.sql.oracle.util.NullCompareNodeVisitor;
import hiro.yoshioka.ast.sql.oracle.util.PastCheckSQLNodeVisitor;
import hiro.yoshioka.ast.sql.oracle.util.SpecialTokenCollectorVisitor;
import hiro.yoshioka.ast.sql.oracle.util.TableListFindSQLNodeVisitor;
import hiro.yoshioka.ast.sql.oracle.util.WolfParserExceptionCollatorSQLNodeVisitor;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**プロポーザルAPI向けオラクルSQLパーサ
 * 
 *
 */
public class WolfProposalParserUtil extends ProposalableParserUtil {
	/**1つしかないテーブルを指定している場合*/
	boolean forceClip;
	public WolfProposalParserUtil(File f,DBRoot dbRoot) throws FileNotFoundException {
		super(f,dbRoot);
	}

	public WolfProposalParserUtil(String sql,DBRoot dbRoot) {
		super(sql,dbRoot);
	}

	public WolfProposalParserUtil(FileInputStream input,DBRoot dbRoot) {
		super(input,dbRoot);
	}

	public DBRoot getDBRoot(){
		return this.fDBRoot;
	}
	@Override
	public TransactionRequest createTransactionRequest(ConnectionProperties p){
		// Checks run in a fixed order: trigger, function or procedure bodies come first, then
		// batch execution, and only then a single prepared statement.
		TransactionRequest req = null;
		if(startsWithTrigFncProc()){
			dumpSQLStatement();
			req = new TransactionRequest(SQLOperationType.CREATE_TRIG_FNC_PROC,p,this.getSQLStatements());
		}else if(canDoBatchExecute()){
			req = new TransactionRequest(SQLOperationType.EXECUTE_BAT,p,this.getSQLStatements());
		}else{
			SQLOperationType operationCode;
			// bindsObjects is never assigned below, so a prepared request always carries null bind
			// values.
			Object[] bindsObjects = null;
			//bind数を取得
			BindInfo[] binds = this.binds();
			if(binds!=null && binds.length!=0){
				if(this.doQuery()){
					operationCode = SQLOperationType.PREPARED_EXECUTE_QUERY;
				}else{
					operationCode = SQLOperationType.PREPARED_EXECUTE;
				}
			}else{
				fLogger.trace(  "BIND LENGTH 0" );
				if(this.doQuery()){
					operationCode = SQLOperationType.PREPARED_EXECUTE_QUERY;
				}else{
					operationCode = SQLOperationType.PREPARED_EXECUTE;
				}
			}
			req = new TransactionRequest(operationCode,p,this.getSQLStatement(),bindsObjects,this.getFirstTable());
		}
		return req;
	}
	/**特殊トークンを集めた文字列を返す
	 */
	@Override
	public String getSpecialTokenString() {
		try{
			// No tree gives an empty string, while a failed or missing parse still yields the
			// keyword-broken raw text.
			if (fParser.nodeCreated() == false)return "";
			if (false == doneParse || parseSucceeded == false){
				return breakKeyWord(fSQL_Statement);
			}
			SpecialTokenCollectorVisitor visitor = new SpecialTokenCollectorVisitor();
			return (String)getMySimpleNode().jjtAccept(visitor,null);
		}catch(RuntimeException e){
			return "";
		}
	}
	/**フォーマット
	 * @param info モジュール設定フォーマット設定インスタンス
	 */
	@Override
	public String getFormattedString(ASTFormatingInfo info) {
		try {
			// Unlike getSpecialTokenString, the no-tree case returns the statement unchanged
			// rather than an empty string.
			if (fParser.nodeCreated() == false)
				return fSQL_Statement;
			if (false == doneParse || parseSucceeded == false)
				return breakKeyWord(fSQL_Statement);
			CodeFormatingVisitor visitor = new CodeFormatingVisitor();
			return (String) getMySimpleNode().jjtAccept(visitor, info);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// フォーマット失敗
			return fSQL_Statement;
		}
	}
	/**
	 * For "select a from t" the loop yields "select \n  a from \n  t", trailing spaces before each
	 * newline are then dropped, and each run of newlines becomes one LINE_SEPARATOR, so blank
	 * lines vanish; \b keeps keywords inside longer words unmatched, and AND or OR are broken only
	 * when a space, comma or newline follows.
	 */
	private String breakKeyWord(String statement) {
		Pattern pattern = Pattern.compile("\\b(SELECT|FROM|UPDATE|INSERT|WHERE|ORDER BY|GROUP BY|AND|OR)([ ,\n]+)", Pattern.CASE_INSENSITIVE);
		// Line endings are unified to \n first so the " +\n" cleanup and the newline collapse see
		// a single form.
		statement = statement.replaceAll("\r\n", "\n");
		statement = statement.replaceAll("\r", "\n");
		Matcher m = pattern.matcher(statement);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(buf,"$1$2\n  ");
		}
		m.appendTail(buf);
		statement = buf.toString().replaceAll(" +\n", "\n");
		statement = statement.replaceAll("[\n]+", StringUtil.LINE_SEPARATOR);
		return statement;
	}
/**自ノードを返す。@see SimpleNode
 */
private SimpleNode getMySimpleNode(){
	return (SimpleNode)this.getRoot();
}
/**Between以外の条項からとりわね補完を推測する際は、{@link WolfProposalParserUtil#createAssist(ASTAssist)}をお試しください。
 *@return 補完クラス、補完能力を持たない場合はnull
 */
@Override
protected ASTAssist createAssistWithBetween(){
    //戻り値
    ASTAssist ret = null;
	/*現在のパースツリー*/
	SimpleNode node = getMySimpleNode();
	if(node==null){
		return null;
	}
	/*処理中のノードを飛ばしているノードをつけるビジター*/
	BetweenSQLNodeVisitor betweenVisitor = new BetweenSQLNodeVisitor();
	/*補完推測するとき、行期間内までのパースツリーが必要、行内を無視するためBackWordインスタンスを付与*/
	Vector nodes = (Vector)node.jjtAccept(betweenVisitor,fRowColumn.backWord());
	if(fLogger.isInfoEnabled()) fLogger.info("Between::"+nodes);
	// The assist chosen by the visitor wins; failing that the last collected node's own assist is
	// used, then a column assist, then a table assist.
	ret = betweenVisitor.fLastAssist;
	if(betweenVisitor.fLastAssist ==null){
		if(0<nodes.size()){
			SimpleNode last = (SimpleNode)nodes.lastElement();
			ret = last.fASTAssist;
			if(ret==null){
				if(betweenVisitor.fASTSchemaTableColumn!=null){
					if(fLogger.isInfoEnabled()) fLogger.info("fASTSchemaTableColumn::"+betweenVisitor.fASTSchemaTableColumn.infomation());
					ret = new ASTAssist(ASTAssist.COLUMN,betweenVisitor.fASTSchemaTableColumn);
				}else if(betweenVisitor.fASTQueryTableExpressionClause!=null){
					if(fLogger.isInfoEnabled()) fLogger.info(" :"+betweenVisitor.fASTQueryTableExpressionClause.infomation());
					ret = new ASTAssist(ASTAssist.TABLE,betweenVisitor.fASTQueryTableExpressionClause);
				}
				// A last node that is the FROM clause overrides both the column choice and the
				// table choice made just above.
				if(WolfSQLParserTreeConstants.JJTFROM==last.getID()){
					if(fLogger.isInfoEnabled()) fLogger.info("FROM :");
					ret = new ASTAssist(ASTAssist.TABLE);
				}
			}
		}
	}
	if(fLogger.isInfoEnabled()) fLogger.info("ret::"+ret);
	return ret;
	}
/**Between以外の条項が対象の構文木を元に補完を推測する
 *@param assist あたらしい補完クラスを設定してくれない場合はこのインスタンス補完を使う
 */
@Override
protected ASTAssist createAssist(ASTAssist assist){
	/*現在のパースツリー*/
	SimpleNode node = getMySimpleNode();
	if(node==null){
		return assist;
	}
	// Captured before the past-node visitor runs, and used only by the GROUP BY rule.
	boolean wasFollow = fBackWord.isFollow();
	forceClip = false;
	/*過去のすべてのパースノードをたどる過去のパースツリー*/
	/*自ノードをたどるビジター*/
	PastCheckSQLNodeVisitor pastVisitor= new PastCheckSQLNodeVisitor();
	// The visitor collects the nodes before the cursor; an empty result or a ready assist from the
	// visitor ends the method before any rule is tried.
	Vector pastNodes = (Vector)this.getMySimpleNode().jjtAccept(pastVisitor,fRowColumn);
	fLogger.info(pastNodes+"");
	if(pastNodes.isEmpty()){
		return assist;
	}
	if(pastVisitor.fAssist!=null){
		return pastVisitor.fAssist;
	}
	// Rules are tried in order and only the first match applies, so ORDER BY identifiers beat
	// GROUP BY, and GROUP BY counts only when wasFollow was true.
	boolean follow = fBackWord.startsWithOrFollow(tableCompletion);
	/*補完指示ルール*/
	if(matcheClassPattern(pastNodes,".*ASTOrderByElement.*ASTIdentifier")){
		/*カラム*/
		fLogger.info("Match:ASSIST_COLUMN_PATTERN_ORDER:"+pastNodes);
		assist = new ASTAssist(ASTAssist.COLUMN);
	}else if(matcheClassPattern(pastNodes,".*ASTGroupByClause.*ASTIdentifier")&&wasFollow){
		/*カラム*/
		fLogger.info("Match:ASSIST_COLUMN_PATTERN_GROUP:"+pastNodes);
		assist = new ASTAssist(ASTAssist.COLUMN);
	}else if(matcheClassPattern(pastNodes,".*DeleteStatement.*ASTQueryTableExpressionClause.*ASTtableIdentifier.*")){
		if(fLogger.isInfoEnabled()) fLogger.info("Match:ASSIST_TABLE_COMPLETION_DELETE:"+pastNodes);
		assist = new ASTAssist(ASTAssist.TABLE);
	}else if(matcheClassPattern(pastNodes,"(.*UpdateStatement.*ASTQueryTableExpressionClause ASTIdentifier.*|.*ASTSelectBase.*ASTFrom.*ASTQueryTableExpressionClause.*ASTtableIdentifier.*)")){
		if(fLogger.isInfoEnabled()) fLogger.info("Match:ASSIST_TABLE_COMPLETION follow["+follow+"]:"+pastNodes);
		// A statement that matches PATTERN_WHERE_SPACE once the listed sequences become spaces
		// asks for columns and turns on forceClip; otherwise a table assist is made only when the
		// back word starts with or follows a tableCompletion entry.
		if(PATTERN_WHERE_SPACE.matcher(this.getSQLStatement().replaceAll("\uff82\uff65r|\uff82\uff65n"," ")).matches()){
			assist = new ASTAssist(ASTAssist.COLUMN);
			forceClip = true;
		}else if(follow){
			assist = new ASTAssist(ASTAssist.TABLE);
		}
		String[] keys = tableCompletion;
		// Inside a GROUP BY the offered keywords switch from tableCompletion to HAVING and ORDER
		// BY.
		if(matcheClassPattern(pastNodes,".*GroupByClause.*")){
			keys = new String[]{"HAVING ", "ORDER BY "};
		}
		assist.addKeyWords(keys);
	}else{
		fLogger.info( "No Match:"+pastNodes );
	}
	return assist;
}
	/**パーサを提供する
	 * @param reader 入力
	 */
public AbsSQLParser createParser(final StringReader reader){
	return new WolfSQLParser(reader);
}
	/**パーサを提供する
	 * @param input 入力
	 */
public AbsSQLParser createParser(final FileInputStream input){
	return new WolfSQLParser(input);
}
/**マルチテーブルの内容を洗い出すビジター
 */
protected List<ASTEditorTableListHolder> getASTEditorTableListHolder() {
	// Call after createAssist so that forceClipDML reflects the latest completion guess.
	TableListFindSQLNodeVisitor visitor = new TableListFindSQLNodeVisitor();
	visitor.forceClipDML = forceClip;
	visitor.visit(	(SimpleNode)fParser.getRoot(),fRowColumn.backWord());
	System.out.println("getASTEditorTableListHolder["+visitor.v+"]");
	return visitor.getTableListHolder();
}
/**パースを行う
 */
public boolean parse(){
	// The null-compare visitor runs whenever a tree exists, even after a failed parse, and the
	// parse result is returned unchanged.
	boolean ret = super.parse();
	if (fParser.nodeCreated()){
		NullCompareNodeVisitor visitor = new NullCompareNodeVisitor();
		visitor.visit(	(SimpleNode)fParser.getRoot(),null);
	}
	return ret;
}
public IToken[] getAllErrorTokens(){
	if (fParser.nodeCreated()){
		WolfParserExceptionCollatorSQLNodeVisitor visitor = new WolfParserExceptionCollatorSQLNodeVisitor();
		Vector v = (Vector)visitor.visit(	(SimpleNode)fParser.getRoot(),null);
		// Collects error tokens from the tree, and returns an empty array rather than null when no
		// tree was built.
		return (IToken[])v.toArray(new IToken[v.size()]);
	}
	return new IToken[0];
}
public BindInfo[] binds(){
	if (fParser.nodeCreated() ==false)return null;
	// The first table is handed to the visitor so binds can be matched against it; null means no
	// tree, while an empty array means a tree with no binds.
	BindCheckSQLNodeVisitor visitor = new BindCheckSQLNodeVisitor(this.getFirstTable());
	visitor.visit(	(SimpleNode)this.getRoot(),null);
	return (BindInfo[])visitor.v.toArray(new BindInfo[0]);
}
public AbsSimpleNode[] getFoldingNodes(){
	// Returns null, not an empty array, when no tree was built.
	if (fParser.nodeCreated() ==false)return null;
	FoldingSQLNodeVisitor visitor = new FoldingSQLNodeVisitor();
	visitor.visit(	(SimpleNode)this.getRoot(),null);
	return (AbsSimpleNode[])visitor.v.toArray(new AbsSimpleNode[0]);
}
}
