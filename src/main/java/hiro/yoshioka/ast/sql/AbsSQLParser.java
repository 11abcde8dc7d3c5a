/*
 * Base for SQL parsers, where parse(DBRoot) stores the resource root and then runs the subclass's
 * parse(). Error state is read through one static exception field that subclasses set, so
 * hasException, getException and getExpectedTokens report whatever any parser instance last stored
 * there. open and close only toggle fOpen.
 */
package hiro.yoshioka.ast.sql;

import hiro.yoshioka.ast.sql.util.ASTAssist;
import hiro.yoshioka.sql.resource.DBRoot;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbsSQLParser {

	protected Log fLogger = LogFactory.getLog(getClass());

	/**
	 * Static, so it is shared by every parser instance and subclass rather than held per parse.
	 */
	public static IParserException _INTERNAL_EXCEPTION;

	protected int lastDML = 0;

	protected ASTAssist fAssist;
	protected DBRoot fDBRoot;

	protected boolean fOpen;

	protected boolean hasDBRoot() {
		if (fDBRoot != null) {
			return true;
		}
		return false;
	}

	public boolean parse(DBRoot root) {
		fDBRoot = root;
		return parse();
	}

	public abstract boolean parse();

	public boolean hasException() {
		if (_INTERNAL_EXCEPTION != null) {
			return true;
		} else {
			return false;
		}
	}

	public IParserException getException() {
		return _INTERNAL_EXCEPTION;
	}

	/**
	 * 期待するトークンイテレータ
	 * 
	 * @return
	 */
	public Iterator getExpectedTokens() {
		// Throws NullPointerException when no exception is recorded, so check hasException first.
		return _INTERNAL_EXCEPTION.getExpectedTokenIterator();
	}

	/**
	 * get JTJJTree ASTStart Node
	 * 
	 * @return
	 */
	abstract public AbsSimpleNode getRoot();

	/**
	 * Node構築できたかどうかの判定
	 * 
	 * @return
	 */
	abstract public boolean nodeCreated();

	protected void open() {
		fOpen = true;
	}

	protected void close() {
		fOpen = false;
	}

	/**
	 * IToken を Javadoc風に整形して output
	 * 
	 * @param t
	 * @return
	 */
	protected String printToken(IToken t) {
		return new StringBuilder("This Token [").append(t.getImage())
				.append("] [").append(t.getBeginLine()).append("/")
				.append(t.getBeginColumn()).append("]").toString();
	}

	/**
	 * JJTree trace有効
	 */
	public abstract void enable_tracing();

	/**
	 * JJTree trace無効
	 */
	public abstract void disable_tracing();
}
