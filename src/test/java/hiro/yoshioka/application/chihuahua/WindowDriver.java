package hiro.yoshioka.application.chihuahua;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives a real window on the UI thread as a user does: events for the presses and choices, and
 * the event loop run until the result shows. The window tests are skipped without a display,
 * unless WOLF_TEST_SERVERS is "required", as in CI.
 */
public class WindowDriver {

	public static void assumeDisplay() {
		assumeTrue("no display", System.getenv("DISPLAY") != null
				|| "required".equals(System.getenv("WOLF_TEST_SERVERS")));
	}

	/**
	 * Runs the event loop until the condition holds.
	 */
	public static void waitUntil(Display display, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("in time", System.currentTimeMillis() < end);
			display.timerExec(50, () -> {
			});
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	public static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	public static void choose(TreeItem item) {
		item.getParent().setSelection(item);
		item.getParent().notifyListeners(SWT.Selection, event(item));
	}

	/**
	 * Chooses the item, then double-clicks it.
	 */
	public static void doubleClick(TreeItem item) {
		choose(item);
		item.getParent().notifyListeners(SWT.DefaultSelection, event(item));
	}

	private static Event event(Widget item) {
		Event event = new Event();
		event.item = item;
		return event;
	}

	/**
	 * @return the first control of the type under the composite whose text is the text, or any of
	 *         the type when the text is null
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Control> T find(Composite composite, Class<T> type, String text) {
		for (Control control : composite.getChildren()) {
			if (type.isInstance(control) && (text == null || text.equals(textOf(control)))) {
				return (T) control;
			}
			if (control instanceof Composite) {
				T found = find((Composite) control, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String textOf(Control control) {
		return control instanceof Button ? ((Button) control).getText()
				: control instanceof Label ? ((Label) control).getText() : null;
	}

	/**
	 * @return the shell beside the main one whose label holds the text, or null
	 */
	public static Shell shellWith(Display display, String text) {
		for (Shell shell : display.getShells()) {
			for (Label label : labels(shell)) {
				if (label.getText().contains(text)) {
					return shell;
				}
			}
		}
		return null;
	}

	private static java.util.List<Label> labels(Composite composite) {
		java.util.List<Label> list = new java.util.ArrayList<Label>();
		for (Control control : composite.getChildren()) {
			if (control instanceof Label) {
				list.add((Label) control);
			} else if (control instanceof Composite) {
				list.addAll(labels((Composite) control));
			}
		}
		return list;
	}

	/**
	 * @return the row's cells joined by '|'
	 */
	public static String row(Table table, int index) {
		TableItem item = table.getItem(index);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < table.getColumnCount(); i++) {
			buf.append(i > 0 ? "|" : "").append(item.getText(i));
		}
		return buf.toString();
	}

	/**
	 * @return the child of the item whose text starts with the text, expanding it first
	 */
	public static TreeItem child(TreeItem item, String text) {
		item.setExpanded(true);
		item.getParent().notifyListeners(SWT.Expand, event(item));
		for (TreeItem child : item.getItems()) {
			if (child.getText().startsWith(text)) {
				return child;
			}
		}
		return null;
	}

	public static TreeItem top(Tree tree, String text) {
		for (TreeItem item : tree.getItems()) {
			if (item.getText().startsWith(text)) {
				return item;
			}
		}
		return null;
	}
}
