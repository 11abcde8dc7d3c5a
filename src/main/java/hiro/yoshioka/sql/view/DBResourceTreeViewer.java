/*
 * Takes a collection of ConnectionProperties as its input and, through ResourceContentProvider,
 * shows under each connection the schemas of its DBRoot, then their tables, then the tables'
 * columns. Selection and double-click events are passed on to the registered listeners together
 * with the connection at the top of the selected path. The last non-null such connection is kept
 * in a volatile field, so other threads can read it. As an IRequestListener it ignores the
 * progress callbacks, and when a request is done it schedules a full refresh on the UI thread.
 */
package hiro.yoshioka.sql.view;

import hiro.yoshioka.sql.IRequestListener;
import hiro.yoshioka.sql.ITransactionSQL;
import hiro.yoshioka.sql.engine.Request;
import hiro.yoshioka.sql.engine.SQLOperationType;
import hiro.yoshioka.sql.engine.SQLServerThread;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.IDBColumn;
import hiro.yoshioka.sql.resource.IDBResource;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The connections, and under each the schemas, tables and columns that its capture found. It
 * refreshes itself when a request it listens to is done, from whatever thread.
 */
public class DBResourceTreeViewer extends TreeViewer implements IRequestListener {

	/**
	 * Listeners are called in the order they were added.
	 */
	private final List<IDBResourceTreeViewerListener> fListeners = new ArrayList<IDBResourceTreeViewerListener>();

	/**
	 * Written by the selection listener on the UI thread and read from any thread. An empty
	 * selection leaves the previous connection in place.
	 */
	private volatile ConnectionProperties fLatest;

	public DBResourceTreeViewer(Composite parent, int style) {
		super(parent, style);
		setContentProvider(new ResourceContentProvider());
		setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ConnectionProperties) {
					ConnectionProperties p = (ConnectionProperties) element;
					// Connections are labelled with their display string, plus a suffix while
					// connected, e.g. "local [connected]".
					return p.getDisplayString() + (p.isConnected() ? " [connected]" : "");
				}
				return element instanceof IDBColumn ? element.toString()
						: ((IDBResource) element).getNameWithComment();
			}
		});
		addSelectionChangedListener(e -> {
			Object selected = getFirstSelection();
			// For an empty selection both the owner and the selected object are null and fLatest
			// stays as it was; the listeners still hear of the change.
			ConnectionProperties owner = owner();
			if (owner != null) {
				fLatest = owner;
			}
			for (IDBResourceTreeViewerListener l : fListeners) {
				l.fireSelectionChanged(owner, selected);
			}
		});
		addDoubleClickListener(e -> {
			for (IDBResourceTreeViewerListener l : fListeners) {
				l.fireDoubleClick(owner(), getFirstSelection());
			}
		});
	}

	/**
	 * @return the connection that the selection is under, or null
	 */
	private ConnectionProperties owner() {
		ITreeSelection selection = (ITreeSelection) getSelection();
		// The first segment of a path is a root element, which is a connection because getElements
		// returns the input collection; with several nodes selected, only the first path counts.
		return selection.isEmpty() ? null : (ConnectionProperties) selection.getPaths()[0]
				.getFirstSegment();
	}

	public void addDBResourceTreeViewerListener(IDBResourceTreeViewerListener listener) {
		fListeners.add(listener);
	}

	/**
	 * @return the connection of the latest selection, which may be read from any thread
	 */
	public ConnectionProperties getLatestSelectedConnectionProperties() {
		return fLatest;
	}

	public Object getFirstSelection() {
		return ((IStructuredSelection) getSelection()).getFirstElement();
	}

	/**
	 * Refreshes the element, or the whole tree when the element is not in it, on the UI thread.
	 */
	public void refreshResourceLazy(final Object element) {
		// Disposal is checked again inside the runnable, since the control can be disposed between
		// scheduling and running.
		if (getControl().isDisposed()) {
			return;
		}
		getControl().getDisplay().asyncExec(() -> {
			if (getControl().isDisposed()) {
				return;
			}
			// testFindItem tells whether the element has an item now; if so, it and its labels are
			// refreshed, and otherwise the whole tree is.
			if (element != null && testFindItem(element) != null) {
				refresh(element, true);
			} else {
				refresh();
			}
		});
	}

	/**
	 * @return the captured root of the connection, or null
	 */
	static DBRoot getRoot(ConnectionProperties properties) {
		// Prefers the root stored on the properties, then the root of the connection's transaction
		// in the running SQLServerThread server, else null.
		if (properties.getDBRoot() != null) {
			return properties.getDBRoot();
		}
		ITransactionSQL sql = SQLServerThread.getSQLServer().getTransactionSQL(properties);
		return sql == null ? null : sql.getRoot();
	}

	@Override
	public void called_pre(Request request, SQLOperationType type) {
	}

	@Override
	public void begtinTask(String taskName, int totalWork) {
	}

	@Override
	public void called_done(Request request, SQLOperationType type, ConnectionProperties acc,
			Object trunkResult) {
		// Null always forces a full refresh, whatever the request type.
		refreshResourceLazy(null);
	}

	@Override
	public void subTask(String taskName) {
	}

	@Override
	public void worked(int work) {
	}

	/**
	 * Connections, schemas, tables and columns.
	 */
	static class ResourceContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			// The input must be a Collection.
			return ((Collection<?>) input).toArray();
		}

		@Override
		public Object[] getChildren(Object element) {
			if (element instanceof ConnectionProperties) {
				DBRoot root = getRoot((ConnectionProperties) element);
				// A connection with no captured root shows no children.
				return root == null ? new Object[0] : root.getSchemas();
			}
			if (element instanceof IDBSchema) {
				return ((IDBSchema) element).getTables();
			}
			if (element instanceof IDBTable) {
				return ((IDBTable) element).getColumns();
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			// Always null, so the viewer cannot walk up from an element; the owning connection is
			// taken from the selection's tree path instead.
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full child array to answer, so for a connection this may ask the SQL
			// server for its root each time.
			return getChildren(element).length > 0;
		}
	}
}
