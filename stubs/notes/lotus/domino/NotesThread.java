/*
 * Stand-in for lotus.domino.NotesThread: a Notes thread needs no set-up here.
 */
package lotus.domino;

public class NotesThread {

	public static void sinitThread() {
	}

	public static void stermThread() {
	}
}
