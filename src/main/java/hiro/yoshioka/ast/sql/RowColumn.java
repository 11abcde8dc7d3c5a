package hiro.yoshioka.ast.sql;

/**
 * A cursor position in a statement: row and column count from 1, like token positions, and the
 * cursor stands before the character at the column.
 */
public class RowColumn {

	protected final int fRow;

	protected final int fColumn;

	private BackWord fBackWord;

	public RowColumn(int row, int column) {
		fRow = row;
		fColumn = column;
	}

	public int getRow() {
		return fRow;
	}

	public int getColumn() {
		return fColumn;
	}

	/**
	 * @return whether the position comes before the token's first character
	 */
	public boolean isBefore(IToken token) {
		return fRow < token.getBeginLine()
				|| (fRow == token.getBeginLine() && fColumn <= token.getBeginColumn());
	}

	/**
	 * @return whether the position comes after the token's last character
	 */
	public boolean isAfter(IToken token) {
		return fRow > token.getEndLine()
				|| (fRow == token.getEndLine() && fColumn > token.getEndColumn());
	}

	/**
	 * @return the word left of the cursor, once the statement has given it
	 */
	public BackWord backWord() {
		return fBackWord;
	}

	/**
	 * Takes the word left of the cursor from the statement: the letters, digits, '_', '$', '#'
	 * and '.' before it.
	 */
	public void setStatement(String statement) {
		String[] lines = statement.split("\r\n|\r|\n", -1);
		String line = fRow <= lines.length ? lines[fRow - 1] : "";
		int end = Math.min(fColumn - 1, line.length());
		int start = end;
		while (start > 0 && isWordPart(line.charAt(start - 1))) {
			start--;
		}
		fBackWord = new BackWord(fRow, start + 1, line.substring(start, end));
	}

	/**
	 * @return the offset of the position in the statement
	 */
	public int getOffset(String statement) {
		int offset = 0;
		for (int row = 1; row < fRow && offset < statement.length(); offset++) {
			char c = statement.charAt(offset);
			if (c == '\n' || c == '\r' && !statement.startsWith("\n", offset + 1)) {
				row++;
			}
		}
		return Math.min(offset + fColumn - 1, statement.length());
	}

	private static boolean isWordPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.';
	}

	@Override
	public String toString() {
		return "[" + fRow + "/" + fColumn + "]";
	}

	/**
	 * The word being typed left of the cursor, and where it starts. The visitors that take it
	 * leave the word out.
	 */
	public static class BackWord extends RowColumn {

		private final String fWord;

		public BackWord(int row, int column, String word) {
			super(row, column);
			fWord = word;
		}

		public String getWord() {
			return fWord;
		}

		/**
		 * @return whether the cursor follows a blank or a separator, so that no word is typed
		 */
		public boolean isFollow() {
			return fWord.length() == 0;
		}

		/**
		 * @return whether no word is typed or one of the keys starts with it, ignoring case
		 */
		public boolean startsWithOrFollow(String[] keys) {
			if (isFollow()) {
				return true;
			}
			for (String key : keys) {
				if (key.toUpperCase().startsWith(fWord.toUpperCase())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String toString() {
			return super.toString() + fWord;
		}
	}
}
