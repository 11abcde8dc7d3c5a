/*
 * Walks a parsed Oracle-dialect statement and collects a BindInfo for each bind parameter into the
 * inherited list v. On reaching an UPDATE statement or an INSERT column list it sets flags that
 * stay set for the visitor's life. While they are set, column names from the INSERT column list or
 * the SET clause go into targetColumns. A counter advanced per value or per assignment then pairs
 * the nth parameter with the nth column. WHERE conditions and select columns are resolved by
 * counting parameters in subtrees and naming them from the opposite operand or the first token.
 */
package hiro.yoshioka.ast.sql.oracle.util;

import hiro.yoshioka.ast.sql.AbsSimpleNode;
import hiro.yoshioka.ast.sql.IToken;
import hiro.yoshioka.ast.sql.oracle.ASTConditionElement;
import hiro.yoshioka.ast.sql.oracle.ASTExpressionList;
import hiro.yoshioka.ast.sql.oracle.ASTInsertColumns;
import hiro.yoshioka.ast.sql.oracle.ASTSchemaTableColumn;
import hiro.yoshioka.ast.sql.oracle.ASTSelectColumnsElement;
import hiro.yoshioka.ast.sql.oracle.ASTSetClause;
import hiro.yoshioka.ast.sql.oracle.ASTUpdateStatement;
import hiro.yoshioka.ast.sql.oracle.ASTtableIdentifier;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParserTreeConstants;
import hiro.yoshioka.ast.sql.util.BindInfo;
import hiro.yoshioka.sql.resource.IDBTable;

import java.util.ArrayList;
import java.util.List;

public class BindCheckSQLNodeVisitor extends DefaultSQLNodeVisitor {
		/**
		 * Passed to each table-aware BindInfo, and null when the no-argument constructor is used.
		 */
		IDBTable table;
		/**
		 * First tokens of column identifiers, in the order visited, which the parameters are
		 * paired with by position.
		 */
		List<IToken> targetColumns = new ArrayList<IToken>();
		boolean bindInsert;
		boolean bindUpdate;
		boolean inSetup;
		/**
		 * Position in targetColumns for the next parameter.
		 */
		int targetColumnsIndex;

		public BindCheckSQLNodeVisitor(){
		}

		public BindCheckSQLNodeVisitor(IDBTable table){
				this.table = table;
		}

		@Override
				public Object visit(ASTUpdateStatement node, Object data){
				this.bindUpdate = true;
				for (int ord = 0; ord < node.jjtGetNumChildren(); ord++) {
						node.jjtGetChild(ord).jjtAccept(this, data);
				}
				// The structural visits return the collected list v, while the condition and
				// column visits return data unchanged.
				return this.v;
		}

		@Override
				public Object visit(ASTSetClause node, Object data){
				this.inSetup = true;
				for (int ord = 0; ord < node.jjtGetNumChildren(); ord++) {
						node.jjtGetChild(ord).jjtAccept(this, data);
						// Advances once per direct child, so in SET a = ?, b = ? the first
						// parameter pairs with a and the second with b.
						if (this.bindUpdate) targetColumnsIndex++;
				}
				this.inSetup = false;
				return this.v;
		}

		@Override
				public Object visit(ASTInsertColumns node, Object data){
				this.bindInsert = true;
				for (int ord = 0; ord < node.jjtGetNumChildren(); ord++) {
						node.jjtGetChild(ord).jjtAccept(this, data);
				}
				return this.v;
		}
		@Override
				/**
				 * INSERT の列指定、または UPDATE の SET 句の中でのみ対象カラムを記録する
				 */
				public Object visit(ASTtableIdentifier node, Object data){
				if (this.bindInsert || 
								(this.bindUpdate && this.inSetup)){
						targetColumns.add(node.getFirstToken());
				}
				for (int ord = 0; ord < node.jjtGetNumChildren(); ord++) {
						node.jjtGetChild(ord).jjtAccept(this, data);
				}
				return this.v;
		}

		@Override
				public Object visit(ASTExpressionList node, Object data){
				for (int ord = 0; ord < node.jjtGetNumChildren(); ord++) {
						node.jjtGetChild(ord).jjtAccept(this, data);
						// Only advances after an INSERT column list has been seen, so in INSERT
						// INTO t (a, b) VALUES (?, ?) the values pair with a, then b. Without a
						// column list, parameters fall back to generated names.
						if (this.bindInsert) targetColumnsIndex++;
				}
				return this.v;
		}

		@Override
				public Object doJob(SimpleNode node, Object data){
				for (int ord = 0; ord < node.jjtGetNumChildren(); ord++) {
						node.jjtGetChild(ord).jjtAccept(this, data);
				}
				return this.v;
		}

		@Override
				/**
				 * SELECT文の WHERE'以降に于いて、条件式ASTConditionElementノードに到達
				 */
				public Object visit(ASTConditionElement node, Object data){
				// 子ノードが2つで、片側だけにバインド変数が1つある場合は
				// 反対側のトークンで BindInfo を追加して終了する。
				// それ以外は子ノードを再帰的に訪問する。
				AbsSimpleNode[] children = node.getChildren();
				if (log.isInfoEnabled()) log.info(new StringBuilder("\u266a")
																																.append(" children.length=").append(children.length).toString());
				// Example: for col = ?, the left side has 0 parameters and the right side 1, so
				// the BindInfo is named by col's first token. Returning here skips the children,
				// so that parameter is not collected again by the ASTSchemaTableColumn visit.
				if (children.length == 2){
						int leftCount = this.countBind(children[0]);
						int rightCount = this.countBind(children[1]);
						if (log.isInfoEnabled()) log.info(new StringBuilder("\u266a")
																																		.append(" bind Count Left=").append(leftCount)
																																		.append(" bind Count right=").append(rightCount)
																																		.toString());
						if (leftCount == 1 && rightCount == 0){
								v.add(new BindInfo(this.table, children[1].getLastToken(), null));
								return data;
						}
						if (leftCount == 0 && rightCount == 1) {
								v.add(new BindInfo(this.table, children[0].getFirstToken(), null));
								return data;
						}
				}

				// Reached when both sides hold parameters, neither does, or the element does not
				// have exactly two children.
				for (int i=0;i < children.length;i++){
						((SimpleNode)children[i]).jjtAccept(this, data);
				}

				return data;
		}

		@Override
				/**
				 * SELECTステートメントの選択カラムノードリスト
				 */
				public Object visit(ASTSelectColumnsElement node, Object data){
				AbsSimpleNode[] children = node.getChildren();
				// The first child containing any parameter yields one BindInfo named by its first
				// token's image, and the search stops there.
				for (int i=0;i < children.length; i++) {
						int count = this.countBind(children[i]);
						if (count > 0){
								v.add(new BindInfo(children[i].getFirstToken().getImage()));
								return data;
						}
				}

				for (int i=0;i < children.length; i++) {
						((SimpleNode)children[i]).jjtAccept(this, data);
				}

				return data;
		}

		/**
		 * このノード配下で、最終トークンがPARAMトークンであるノードの数を数える
		 */
				private int countBind(AbsSimpleNode node){
				return this.sub_countBind(node, 0);
		}
		/**
		 * Counts the node itself as well as all descendants, threading the running sum through the
		 * recursion, so a lone ? leaf counts as 1.
		 */
		private int sub_countBind(AbsSimpleNode node, int sum){
				// PARAM トークン種別、対象ノードID: バインド変数は ASTSchemaTableColumn として解析される
				if (node.getLastToken().getKind() == WolfSQLParserConstants.PARAM &&
								node.getID() == WolfSQLParserTreeConstants.JJTSCHEMATABLECOLUMN) {
																if (log.isInfoEnabled()) log.info(new StringBuilder("\u266a\u266a node=").append(node).toString());
																sum = sum + 1;
												}

				AbsSimpleNode[] children = node.getChildren();
				for (int i=0;i < children.length; i++){
						sum = this.sub_countBind(children[i], sum);
				}
				return sum;
		}
		@Override
				public Object visit(ASTSchemaTableColumn node, Object data){
				IToken last = node.getLastToken();
				// PARAM トークン種別
				if (last.getKind() == WolfSQLParserConstants.PARAM) {
						// Without a column left at the current index, the name falls back to
						// "STRING" plus the current list size; with two entries already collected,
						// the parameter becomes STRING2.
						boolean ui = this.bindInsert || this.bindUpdate;
						if (ui && this.targetColumns.size() > this.targetColumnsIndex) {
								this.v.add(new BindInfo(this.table,
																		this.targetColumns.get(this.targetColumnsIndex),
																		last));
						} else {
								this.v.add(new BindInfo("STRING" + this.v.size(), null, last));
						}
				}
				return data;
		}

}
