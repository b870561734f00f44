/*
 * Shows a resizable dialog with a single-column tree of a filesystem layout and returns the one
 * entry the user picks. A content provider serves the root under a hidden placeholder input, so
 * the root itself shows as the single top node. Selection changes store the picked FSEntry,
 * unwrapping a tree node if needed, and update the OK button. okPressed hands back that entry as
 * the dialog's single result. The tree can open with given nodes expanded and a parent entry
 * already selected.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.core.fs.FSEntry;
import com.belretec.wrlinux.core.fs.FSTreeEntry;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.dialogs.SelectionDialog;

public class FSLayoutSelectDialog extends SelectionDialog {
    private TreeViewer treeViewer;

    /** indicate filesystem root node */
    private FSTreeEntry fRootNode;

    /** a dummy root node, used by tree viewer to display a list of root nodes */
    private Object fDummyRoot = new Object();

    /** indicate current selected entry */
    private FSEntry fSelectedEntry;

    /** indicate parent entry for creating new entry. */
    private FSTreeEntry fParentEntry;

    /**
     * Nodes to expand when the tree is first built. Null leaves the tree collapsed apart from the
     * parent-entry reveal.
     */
    private Object[] fExpandedElements;

    /**
     * Passed only to the label provider, which uses it to render each node.
     */
    private FSLayoutPage fLayoutPage;


    protected FSLayoutSelectDialog(Shell parentShell, FSTreeEntry rootNode,
    		FSTreeEntry parentEntry, Object[] expandedElements,
    		FSLayoutPage layoutPage) {
        super(parentShell);
        // RESIZE is added to the default shell style so the tree area, which fills both
        // directions, grows with the window.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        setTitle(WRLinuxUIMessages.getString("FSLayoutSelectDialog.0")); //$NON-NLS-1$
        fRootNode = rootNode;
        fParentEntry = parentEntry;
        fExpandedElements = expandedElements;
        fLayoutPage = layoutPage;
    }

    /*
     * (non-Javadoc) Method declared on Window.
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
    }

    /**
     * Sets a 500 by 400 size hint, installs the content and label providers and listeners, then
     * sets the input. Expansion and preselection happen only after the input is set, because the
     * viewer needs its content to find those elements.
     */
    private void createTreeViewer(Composite parent) {
        Composite treeComponent = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 400;
        data.widthHint = 500;

        treeComponent.setLayout(layout);
        treeComponent.setLayoutData(data);

        treeViewer = new TreeViewer(treeComponent, SWT.BORDER
                | SWT.V_SCROLL | SWT.H_SCROLL);
        data = new GridData(GridData.FILL_BOTH);
        treeViewer.getTree().setLayoutData(data);
        // With hash lookup on, the viewer maps elements using their equals and hashCode, so the
        // expanded elements and parent entry must match tree nodes by those methods.
        treeViewer.setUseHashlookup(true);
        treeViewer.setContentProvider(new ITreeContentProvider() {
            public Object[] getChildren(Object parentElement) {
                // The placeholder input's only child is the real root.
                if (parentElement == fDummyRoot)
                    return new Object[] { fRootNode };
                if (parentElement instanceof FSTreeEntry) {
                    FSTreeEntry entry = (FSTreeEntry) parentElement;
                    List<Comparable<Object>> children = entry.getChildren();
                    // Sorts the list returned by getChildren in place, so the children must be
                    // mutually Comparable.
                    Collections.sort(children);
                    return children.toArray();
                }
                return new Object[0];
            }

            public Object getParent(Object element) {
                if (element instanceof FSTreeEntry) {
                    FSTreeEntry entry = (FSTreeEntry) element;

                    return entry.getParent();
                }
                return null;
            }

            // Builds and sorts the full child array just to test whether it is empty.
            public boolean hasChildren(Object element) {
               if (getChildren(element).length == 0)
                    return false;
                return true;
            }

            public Object[] getElements(Object inputElement) {
                return getChildren(inputElement);
            }

            public void dispose() {
                // do nothing
            }

            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
                // do nothing
            }
        });

        treeViewer.getTree().setHeaderVisible(true);
        TreeColumn fileColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT);
        fileColumn.setText("File"); //$NON-NLS-1$
        fileColumn.setWidth(200);
        fileColumn.setResizable(true);
        treeViewer.setLabelProvider(new FSLayoutLabelProvider(fLayoutPage));
        treeViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // do nothing
            }
        });

        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Cleared first, so any selection that is not exactly one FSEntry or FSTreeEntry
                // leaves no entry.
                fSelectedEntry = null;
                IStructuredSelection sel = (IStructuredSelection) treeViewer
                        .getSelection();

                // The tree is created without SWT.MULTI, so at most one element can be selected.
                if (sel.size() == 1) {
                    if (sel.getFirstElement() instanceof FSEntry)
                        fSelectedEntry = (FSEntry) sel.getFirstElement();
                    else if (sel.getFirstElement() instanceof FSTreeEntry)
                        fSelectedEntry = ((FSTreeEntry) sel.getFirstElement()).getEntry();
                }
                updateEnablement();

            }
        });

        // Setting the input makes getElements return the placeholder's only child, the root node.
        treeViewer.setInput(fDummyRoot);

        if (fExpandedElements != null)
            treeViewer.setExpandedElements(fExpandedElements);

        // The parent entry is expanded one level and selected with reveal on. This fires the
        // selection listener, which sets fSelectedEntry before the user does anything.
        if (fParentEntry != null) {
            treeViewer.expandToLevel(fParentEntry, 1);
            StructuredSelection sel = new StructuredSelection(fParentEntry);
            treeViewer.setSelection(sel, true);
        }
    }


    /*
     * (non-Javadoc) Method declared on Dialog.
     */
    protected Control createDialogArea(Composite parent) {
        // create composite
        Composite composite = (Composite) super.createDialogArea(parent);
        createTreeViewer(composite);
        applyDialogFont(composite);
        return composite;
    }

    // No message area is needed.
    protected Label createMessageArea(Composite composite) {
        return null;
    }

    protected void createButtonsForButtonBar(Composite parent) {
       createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
        // Run again now that OK exists, so the button matches the preselection made while the tree
        // was built.
        updateEnablement();
    }


    /*
     * (non-Javadoc)
     *
     * Method declared on Dialog.
     */
    protected void okPressed() {
    	// The list always has one element, and it is null if the selection yielded no entry.
    	List<Object> result = new ArrayList<Object>();
    	// only allow to select one item
    	result.add(fSelectedEntry);
    	setResult(result);
    	super.okPressed();
    }

    protected void updateEnablement() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer
                .getSelection();
        // OK is enabled for any non-empty selection, even one that yields no entry. The button
        // does not exist yet while the tree is built and its parent entry selected.
        if (getOkButton() != null)
            getOkButton().setEnabled(! sel.isEmpty());
    }



}
