/*
 * Parses SQL with the Oracle WolfSQLParser and turns its single statement into Mongo driver
 * objects: the collection, a query document from WHERE, return fields, a sort order, and an insert
 * document or a $set update. parse walks the statement's children and fills the fields, and
 * createTransactionRequest later copies them into a MongoTransactionRequest, so parse must run
 * first. condition and element recurse through parentheses, while field and value turn node text
 * into keys and Java values.
 */
package hiro.yoshioka.ast.sql.mongo.util;

import static hiro.yoshioka.ast.sql.oracle.WolfSQLParserConstants.*;

import hiro.yoshioka.ast.sql.AbsSQLParser;
import hiro.yoshioka.ast.sql.AbsSimpleNode;
import hiro.yoshioka.ast.sql.oracle.ASTDeleteStatement;
import hiro.yoshioka.ast.sql.oracle.ASTFrom;
import hiro.yoshioka.ast.sql.oracle.ASTInsertColumns;
import hiro.yoshioka.ast.sql.oracle.ASTInsertStatement;
import hiro.yoshioka.ast.sql.oracle.ASTLiteral;
import hiro.yoshioka.ast.sql.oracle.ASTOrderByClause;
import hiro.yoshioka.ast.sql.oracle.ASTParenthesis;
import hiro.yoshioka.ast.sql.oracle.ASTQueryTableExpressionClause;
import hiro.yoshioka.ast.sql.oracle.ASTSelectBase;
import hiro.yoshioka.ast.sql.oracle.ASTSelectColumnsElement;
import hiro.yoshioka.ast.sql.oracle.ASTSelectStatement;
import hiro.yoshioka.ast.sql.oracle.ASTSetClause;
import hiro.yoshioka.ast.sql.oracle.ASTUpdateStatement;
import hiro.yoshioka.ast.sql.oracle.ASTWhere;
import hiro.yoshioka.ast.sql.oracle.SimpleNode;
import hiro.yoshioka.ast.sql.oracle.Token;
import hiro.yoshioka.ast.sql.oracle.WolfSQLParser;
import hiro.yoshioka.ast.sql.oracle.util.TableListFindSQLNodeVisitor;
import hiro.yoshioka.ast.sql.util.ASTEditorTableListHolder;
import hiro.yoshioka.ast.sql.util.ASTFormatingInfo;
import hiro.yoshioka.ast.sql.util.ParserUtil;
import hiro.yoshioka.sql.engine.MongoTransactionRequest;
import hiro.yoshioka.sql.engine.MongoTransactionRequest.SqlType;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.DBSchema;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/**
 * Reads SQL over collections as the objects of the Mongo driver: SELECT fields FROM [db.]coll
 * WHERE ... ORDER BY ..., INSERT INTO coll (fields) VALUES (...), UPDATE coll SET ... WHERE ...
 * and DELETE FROM coll WHERE .... A dotted field names a nested one.
 */
public class WolfMongoParserUtil extends ParserUtil {

	/**
	 * Stays null for statement kinds other than SELECT, INSERT, UPDATE and DELETE, and parse then
	 * returns false.
	 */
	private SqlType fSqlType;

	private IDBTable fTable;

	/**
	 * Starts empty so that a statement without WHERE matches every document.
	 */
	private DBObject fQuery = new BasicDBObject();

	private DBObject fReturnFields;

	private DBObject fOrderBy;

	private DBObject fInsertObject;

	private DBObject fUpdateObject;

	public WolfMongoParserUtil(String sql) {
		super(sql);
	}

	public WolfMongoParserUtil(File file) throws FileNotFoundException {
		super(file);
	}

	@Override
	public AbsSQLParser createParser(StringReader reader) {
		return new WolfSQLParser(reader);
	}

	/**
	 * @return whether the text is one statement on a collection, without a syntax error
	 */
	@Override
	public boolean parse() {
		// Fails on a syntax error and on text with zero or several statements, because only the
		// root's single child is read.
		if (!super.parse() || getRoot() == null || getRoot().getChildren().length != 1) {
			return false;
		}
		SimpleNode statement = (SimpleNode) getRoot().getChildren()[0];
		for (AbsSimpleNode n : statement.getChildren()) {
			SimpleNode node = (SimpleNode) n;
			// A table reference that is a direct child of the statement; for a SELECT, readSelect
			// finds it inside FROM instead.
			if (node instanceof ASTQueryTableExpressionClause) {
				fTable = toTable(TableListFindSQLNodeVisitor.createHolder(node));
			} else if (node instanceof ASTWhere) {
				fQuery = condition(node);
			} else if (node instanceof ASTOrderByClause) {
				fOrderBy = new BasicDBObject();
				for (AbsSimpleNode element : node.getChildren()) {
					// The first child of each element is the field, and a DESC last token gives
					// -1, otherwise 1; for example, ORDER BY age DESC, name gives {age: -1, name:
					// 1}.
					fOrderBy.put(field(element.getChildren()[0]),
							element.getLastToken().getKind() == DESC ? -1 : 1);
				}
			} else if (node instanceof ASTSetClause) {
				DBObject set = new BasicDBObject();
				for (AbsSimpleNode element : node.getChildren()) {
					// Child 0 of each element is the field and child 1 its value; for example, SET
					// a.b = 5 gives {$set: {a.b: 5}}.
					set.put(field(element.getChildren()[0]), value(element.getChildren()[1]));
				}
				fUpdateObject = new BasicDBObject("$set", set);
			} else if (node instanceof ASTInsertColumns) {
				// The values list is taken as the statement's third child and paired with the
				// columns by position.
				AbsSimpleNode values = statement.getChildren()[2];
				fInsertObject = new BasicDBObject();
				for (int i = 0; i < node.getChildren().length; i++) {
					fInsertObject.put(field(node.getChildren()[i]), value(values.getChildren()[i]));
				}
			} else if (node instanceof ASTSelectBase) {
				readSelect(node);
			}
		}
		fSqlType = statement instanceof ASTSelectStatement ? SqlType.Select
				: statement instanceof ASTInsertStatement ? SqlType.Insert
						: statement instanceof ASTUpdateStatement ? SqlType.Update
								: statement instanceof ASTDeleteStatement ? SqlType.Delete : null;
		// Also false when no table reference was found.
		return fSqlType != null && fTable != null;
	}

	private void readSelect(SimpleNode base) {
		for (AbsSimpleNode node : base.getChildren()) {
			if (node instanceof ASTSelectColumnsElement && node.getChildren().length > 0) {
				if (fReturnFields == null) {
					fReturnFields = new BasicDBObject();
				}
				// Each selected column adds field: 1, an inclusion projection; fReturnFields stays
				// null when no column element has children.
				fReturnFields.put(field(node.getChildren()[0]), 1);
			} else if (node instanceof ASTFrom && node.getChildren().length > 0) {
				// The first child of FROM names the collection.
				fTable = toTable(TableListFindSQLNodeVisitor.createHolder((SimpleNode) node
						.getChildren()[0]));
			} else if (node instanceof ASTWhere) {
				fQuery = condition((SimpleNode) node);
			}
		}
	}

	/**
	 * With a schema name, the table gets a schema of that name that is attached to no DBRoot;
	 * otherwise its schema is null.
	 */
	private static IDBTable toTable(ASTEditorTableListHolder holder) {
		IDBSchema schema = null;
		if (holder.getSchemaName() != null) {
			schema = new DBSchema((DBRoot) null);
			schema.setName(holder.getSchemaName());
		}
		DBTable table = new DBTable(schema);
		table.setName(holder.getTableName());
		return table;
	}

	/**
	 * The conditions of a WHERE or of parentheses: AND binds before OR, and NOT negates the
	 * condition it stands before.
	 */
	private static DBObject condition(SimpleNode parent) {
		// Each inner list is one AND group, and a new group starts at every OR between sibling
		// conditions.
		List<List<DBObject>> ors = new ArrayList<List<DBObject>>();
		ors.add(new ArrayList<DBObject>());
		AbsSimpleNode[] children = parent.getChildren();
		Token before = parent.jjtGetFirstToken();
		for (int i = 0; i < children.length; i++) {
			SimpleNode child = (SimpleNode) children[i];
			if (i > 0) {
				// The token right after the previous condition is the connective between the two
				// conditions.
				before = ((SimpleNode) children[i - 1]).jjtGetLastToken().next;
				if (before.kind == OR) {
					ors.add(new ArrayList<DBObject>());
				}
			}
			boolean not = false;
			// Counts the NOT tokens between the connective, or the parent's first token for the
			// first child, and the condition; an odd count negates it, so NOT NOT a = 1 is left as
			// is.
			for (Token t = before.next; t != child.jjtGetFirstToken(); t = t.next) {
				not ^= t.kind == NOT;
			}
			DBObject element = element(child);
			// A negated condition is wrapped in $nor over a one-element list, which matches the
			// documents that fail it.
			ors.get(ors.size() - 1).add(not ? new BasicDBObject("$nor", list(Arrays
					.asList(element))) : element);
		}
		BasicDBList or = new BasicDBList();
		for (List<DBObject> and : ors) {
			// One-member groups are used as they stand; for example, a = 1 AND b = 2 OR c = 3
			// gives {$or: [{$and: [{a: 1}, {b: 2}]}, {c: 3}]}.
			or.add(and.size() == 1 ? and.get(0) : new BasicDBObject("$and", list(and)));
		}
		return or.size() == 1 ? (DBObject) or.get(0) : new BasicDBObject("$or", or);
	}

	private static BasicDBList list(List<?> values) {
		BasicDBList list = new BasicDBList();
		list.addAll(values);
		return list;
	}

	private static DBObject element(SimpleNode element) {
		AbsSimpleNode[] c = element.getChildren();
		// A parenthesized group is built by recursing into condition.
		if (c.length == 1 && c[0] instanceof ASTParenthesis) {
			return condition((SimpleNode) c[0]);
		}
		String field = field(c[0]);
		// The token after the left operand is the operator itself, or NOT or IS.
		Token op = ((SimpleNode) c[0]).jjtGetLastToken().next;
		boolean not = op.kind == NOT;
		if (not || op.kind == IS) {
			Token next = op.next.kind == NOT ? op.next.next : op.next;
			if (op.kind == IS) {
				// IS NULL gives {field: null}, and IS NOT NULL gives {field: {$ne: null}}.
				return new BasicDBObject(field, op.next.kind == NOT ? new BasicDBObject("$ne",
						null) : null);
			}
			// For x NOT IN, op moves from NOT to IN and not stays true.
			op = next;
		}
		switch (op.kind) {
		case EQ:
			return new BasicDBObject(field, value(c[1]));
		case IN:
			List<Object> values = new ArrayList<Object>();
			// Every child after the field is one listed value.
			for (int i = 1; i < c.length; i++) {
				values.add(value(c[i]));
			}
			return new BasicDBObject(field, new BasicDBObject(not ? "$nin" : "$in", list(values)));
		case LIKE:
			String like = (String) value(c[1]);
			StringBuilder regex = new StringBuilder("^");
			for (char ch : like.toCharArray()) {
				// % becomes .*, _ becomes ., and every other character is quoted, with the result
				// anchored at both ends; for example, 'ab%' gives ^\Qa\E\Qb\E.*$.
				regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
			}
			return new BasicDBObject(field, Pattern.compile(regex.append('$').toString()));
		case BETWEEN:
			// Both bounds are inclusive, as in SQL.
			return new BasicDBObject(field, new BasicDBObject("$gte", value(c[1])).append("$lte",
					value(c[2])));
		default:
			// The two arrays are parallel, so the entries must stay in the same order.
			String[] ops = { "$ne", "$lt", "$lte", "$gt", "$gte" };
			int[] kinds = { NE, LT, LE, GT, GE };
			for (int i = 0; i < kinds.length; i++) {
				if (op.kind == kinds[i]) {
					return new BasicDBObject(field, new BasicDBObject(ops[i], value(c[1])));
				}
			}
			throw new IllegalArgumentException("not a condition: " + element.getText());
		}
	}

	private static String field(AbsSimpleNode node) {
		// getText joins tokens with spaces, so removing them turns a . b into a.b; double quotes
		// are dropped too, so "Name" becomes Name.
		return ((SimpleNode) node).getText().replace(" ", "").replace("\"", "");
	}

	/**
	 * @return a number, a string, a boolean or null
	 */
	private static Object value(AbsSimpleNode node) {
		String text = ((SimpleNode) node).getText().replace(" ", "");
		if (!(node instanceof ASTLiteral)) {
			// A non-literal such as TRUE becomes a Boolean; any other text, such as an identifier,
			// is kept as a string.
			return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) ? Boolean
					.valueOf(text) : text;
		}
		switch (node.getFirstToken().getKind()) {
		case STRING:
			// Strips the outer quotes and undoubles inner ones: 'it''s' becomes it's.
			return text.substring(1, text.length() - 1).replace("''", "'");
		case NULL:
			return null;
		default:
			if (text.matches("-?\\d+")) {
				long l = Long.parseLong(text);
				// A whole number that fits in an int becomes an Integer, so 5 gives 5 and
				// 3000000000 gives a Long; any other number is read as a Double.
				return l == (int) l ? (Object) (int) l : (Object) l;
			}
			return Double.valueOf(text);
		}
	}

	@Override
	public IDBTable getFirstTable() {
		return fTable;
	}

	public DBObject getQueryUsesedToSearch() {
		return fQuery;
	}

	public DBObject getReturnFields() {
		return fReturnFields;
	}

	public DBObject getOrderBy() {
		return fOrderBy;
	}

	/**
	 * @return a find for a SELECT, else an insert, an update or a remove
	 */
	@Override
	public TransactionRequest createTransactionRequest(ConnectionProperties properties) {
		// Only a SELECT runs as a query; the other statement kinds run as plain executes.
		MongoTransactionRequest request = new MongoTransactionRequest(
				fSqlType == SqlType.Select ? SQLOperationType.PREPARED_EXECUTE_QUERY
						: SQLOperationType.PREPARED_EXECUTE, properties, getSQLStatement(), fTable,
				fSqlType);
		request.setQueryUsesedToSearch(fQuery);
		request.setReturnFields(fReturnFields);
		request.setOrderBy(fOrderBy);
		request.setInsertObject(fInsertObject);
		request.setUpdateObject(fUpdateObject);
		// An UPDATE changes every matching document, as SQL's does, and inserts none.
		request.setUpsert(false);
		request.setMulti(true);
		return request;
	}

	@Override
	public String getSpecialTokenString() {
		return "";
	}

	@Override
	public String getFormattedString(ASTFormatingInfo info) {
		// The statement text is returned unchanged, without formatting.
		return fSQL_Statement;
	}
}
