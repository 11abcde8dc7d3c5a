package hiro.yoshioka.ast.sql.oracle;

import hiro.yoshioka.ast.sql.IToken;

/**
 * A token of WolfSQLParser, with its position and the comments before it (its special tokens).
 */
public class Token implements IToken, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** The kind, one of WolfSQLParserConstants. */
	public int kind;

	public int beginLine;

	public int beginColumn;

	public int endLine;

	public int endColumn;

	public String image;

	/** The next regular token, once the parser has read it. */
	public Token next;

	/** The special token (comment) just before this one, or null. */
	public Token specialToken;

	public Token() {
	}

	public Token(int kind, String image) {
		this.kind = kind;
		this.image = image;
	}

	@Override
	public String getImage() {
		return image;
	}

	@Override
	public int getKind() {
		return kind;
	}

	@Override
	public int getBeginLine() {
		return beginLine;
	}

	@Override
	public int getBeginColumn() {
		return beginColumn;
	}

	@Override
	public int getEndLine() {
		return endLine;
	}

	@Override
	public int getEndColumn() {
		return endColumn;
	}

	@Override
	public IToken getNext() {
		return next;
	}

	@Override
	public String toString() {
		return image;
	}

	public static Token newToken(int ofKind, String image) {
		return new Token(ofKind, image);
	}
}
