/*
 * Builds one composite that holds a search Text above a DBResourceTreeViewer, with single or
 * multiple selection as chosen at getInstance. A ViewerFilter on the tree reads the search text
 * each time the tree is filtered. Each change of the text refreshes the tree, so the filter runs
 * again, and it expands every node while any text is present. createControl must run before the
 * getters return anything but null.
 */
package hiro.yoshioka.sql.view;

import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.IDBResource;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Makes the resource tree with a search text above it: typing keeps the resources whose name or
 * comment matches the text (a regular expression, ignoring case), with what leads to them.
 */
public class DBResourceCompositeMaker {

	private final boolean fMultiSelection;

	private Composite fMainComposite;

	private Text fSearchText;

	private DBResourceTreeViewer fTreeViewer;

	private DBResourceCompositeMaker(boolean multiSelection) {
		fMultiSelection = multiSelection;
	}

	/**
	 * @param multiSelection whether several nodes may be selected at once
	 */
	public static DBResourceCompositeMaker getInstance(boolean multiSelection) {
		return new DBResourceCompositeMaker(multiSelection);
	}

	public Composite createControl(Composite parent) {
		fMainComposite = new Composite(parent, SWT.NONE);
		fMainComposite.setLayout(new GridLayout(1, false));
		fSearchText = new Text(fMainComposite, SWT.BORDER | SWT.SEARCH);
		fSearchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fTreeViewer = new DBResourceTreeViewer(fMainComposite, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL | (fMultiSelection ? SWT.MULTI : SWT.SINGLE));
		fTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Connections always pass, so each connection node stays visible even when nothing under
		// it matches.
		fTreeViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return fSearchText.getText().length() == 0
						|| element instanceof ConnectionProperties || matches(element);
			}
		});
		fSearchText.addModifyListener(e -> {
			// Refresh reruns the filter; expandAll then shows matches that sit deep in the tree.
			fTreeViewer.refresh();
			if (fSearchText.getText().length() > 0) {
				fTreeViewer.expandAll();
			}
		});
		return fMainComposite;
	}

	/**
	 * An element passes when it or any descendant contains the text, found by walking the content
	 * provider's children depth first; a table whose only match is one column is therefore kept.
	 * The cast assumes every element below a connection is an IDBResource.
	 */
	private boolean matches(Object element) {
		if (((IDBResource) element).contain(fSearchText.getText())) {
			return true;
		}
		for (Object child : ((ITreeContentProvider) fTreeViewer.getContentProvider())
				.getChildren(element)) {
			if (matches(child)) {
				return true;
			}
		}
		return false;
	}

	public Composite getMainComposite() {
		return fMainComposite;
	}

	public DBResourceTreeViewer getTreeViewer() {
		return fTreeViewer;
	}

	public Text getSearchText() {
		return fSearchText;
	}
}
