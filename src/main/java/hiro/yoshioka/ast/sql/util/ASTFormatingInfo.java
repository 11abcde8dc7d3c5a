package hiro.yoshioka.ast.sql.util;

/**
 * The settings of CodeFormatingVisitor.
 */
public class ASTFormatingInfo {

	/** What a level of indentation is. */
	public String indent = "  ";

	/** Whether keywords are written in upper case. */
	public boolean upperKeyWords = true;
}
