package hiro.yoshioka.ast.sql.oracle;

import hiro.yoshioka.ast.sql.AbsSimpleNode;
import hiro.yoshioka.ast.sql.IToken;
import hiro.yoshioka.ast.sql.util.ASTAssist;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the nodes that WolfSQLParser builds: JJTree's node, with the tokens it spans, the
 * completion that applies inside it and the error tokens met in it.
 */
public class SimpleNode extends AbsSimpleNode implements Node {

	protected Node parent;

	protected Node[] children;

	protected int id;

	protected WolfSQLParser parser;

	protected Token firstToken;

	protected Token lastToken;

	/** The completion that applies inside this node, or null. */
	public ASTAssist fASTAssist;

	private List<IToken> fErrorTokens;

	public SimpleNode(int i) {
		id = i;
	}

	public SimpleNode(WolfSQLParser p, int i) {
		this(i);
		parser = p;
	}

	@Override
	public void jjtOpen() {
	}

	@Override
	public void jjtClose() {
	}

	@Override
	public void jjtSetParent(Node n) {
		parent = n;
	}

	@Override
	public Node jjtGetParent() {
		return parent;
	}

	@Override
	public void jjtAddChild(Node n, int i) {
		if (children == null) {
			children = new Node[i + 1];
		} else if (i >= children.length) {
			Node[] c = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
	}

	@Override
	public Node jjtGetChild(int i) {
		return children[i];
	}

	@Override
	public int jjtGetNumChildren() {
		return children == null ? 0 : children.length;
	}

	public Token jjtGetFirstToken() {
		return firstToken;
	}

	public void jjtSetFirstToken(Token token) {
		firstToken = token;
	}

	public Token jjtGetLastToken() {
		return lastToken;
	}

	public void jjtSetLastToken(Token token) {
		lastToken = token;
	}

	@Override
	public Object jjtAccept(WolfSQLParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * Has the visitor visit every child.
	 */
	public Object childrenAccept(WolfSQLParserVisitor visitor, Object data) {
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			children[i].jjtAccept(visitor, data);
		}
		return data;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public AbsSimpleNode[] getChildren() {
		AbsSimpleNode[] ret = new AbsSimpleNode[jjtGetNumChildren()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (AbsSimpleNode) children[i];
		}
		return ret;
	}

	@Override
	public IToken getFirstToken() {
		return firstToken;
	}

	@Override
	public IToken getLastToken() {
		return lastToken;
	}

	/**
	 * @return whether the node holds no token: one that an error left empty
	 */
	public boolean isEmpty() {
		return firstToken == null || lastToken == null || lastToken.next == firstToken;
	}

	public void addErrorToken(IToken token) {
		if (fErrorTokens == null) {
			fErrorTokens = new ArrayList<IToken>();
		}
		fErrorTokens.add(token);
	}

	/**
	 * @return the tokens where an error was met in this node
	 */
	public List<IToken> getErrorTokens() {
		return fErrorTokens == null ? new ArrayList<IToken>() : fErrorTokens;
	}

	/**
	 * @return the node and the text it spans, for the logs
	 */
	public String infomation() {
		return toString() + "[" + getText() + "]";
	}

	/**
	 * @return the tokens of the node joined by single spaces
	 */
	public String getText() {
		StringBuilder buf = new StringBuilder();
		if (!isEmpty()) {
			for (Token t = firstToken; t != null; t = t.next) {
				if (buf.length() > 0) {
					buf.append(' ');
				}
				buf.append(t.image);
				if (t == lastToken) {
					break;
				}
			}
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return WolfSQLParserTreeConstants.jjtNodeName[id];
	}
}
