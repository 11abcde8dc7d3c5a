/*
 * Stand-in for lotus.domino.NotesException.
 */
package lotus.domino;

/**
 * Carries no error id, unlike Notes.
 */
public class NotesException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotesException(String message) {
		super(message);
	}
}
