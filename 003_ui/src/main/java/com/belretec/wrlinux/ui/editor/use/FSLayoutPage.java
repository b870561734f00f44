/*
 * Runs an editor page that shows a target file system as a tree, with size columns, change bars,
 * filters and a context menu for editing it. FSLayoutManager builds the file system from the
 * installed packages. createFormContent builds the widgets, restores the saved view mode, loads
 * the data through fillTree, and then restores the expanded nodes and splitter weights. Each edit
 * goes through the manager and is followed by updateFilteredTree. That call recomputes fAllFiles
 * from the pattern, flag, mode and package filters and rebuilds either the flat tree (fRootNode)
 * or the package tree (fRootNodes) under the shared fDummyRoot input. doSave commits pending
 * manager changes with endChange and revert drops them with undoChange.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.runtime.jni.FileUtilities;
import com.belretec.runtime.utils.GlobMatcher;
import com.belretec.ui.jface.WROptionalMessageDialog;
import com.belretec.wrlinux.core.build.WRLinuxBuiltTarget;
import com.belretec.wrlinux.core.fs.FSEntry;
import com.belretec.wrlinux.core.fs.FSLayoutManager;
import com.belretec.wrlinux.core.fs.FSTreeEntry;
import com.belretec.wrlinux.core.fs.FSTreePackageEntry;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;
import com.belretec.wrlinux.core.rpm.AbstractPackageManager;
import com.belretec.wrlinux.core.rpm.ErrorHandler;
import com.belretec.wrlinux.core.rpm.RPMPackage;
import com.belretec.wrlinux.ui.WRLinuxUIImages;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;
import com.belretec.wrlinux.ui.WRLinuxUIPlugin;
import com.belretec.wrlinux.ui.editor.use.FSLayoutFilterDialog.FilterElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.ide.IDE;

/**
 * The page registers itself as error listener on both the layout manager and the package manager,
 * so addError and addMessage can be called while those managers work, including from the worker
 * threads of the progress dialogs below.
 */
public class FSLayoutPage extends FormPage implements ErrorHandler.IErrorListener  {

    /**
     * Passed to the FormPage constructor as this page's id within the editor.
     */
    public static final String FORM_ID = "layout"; //$NON-NLS-1$

    /**
     * Key of the expanded-node list in the editor's settings section; saveState writes it and
     * restoreState reads it back after the first tree is built.
     */
    protected static final String EXPANDED = "FSLayoutPage.expanded"; //$NON-NLS-1$
    /**
     * Key of the two sash weights (tree pane, log pane), stored as strings and parsed back with
     * Integer.parseInt.
     */
    protected static final String SPLITTER_WEIGHTS = "FSLayoutPage.splitter"; //$NON-NLS-1$
	/**
	 * Key of the boolean view mode; restoreEarlyState reads it before the first tree is built so
	 * the first tree already has the saved shape.
	 */
	protected static final String PKG_VIEW_MODE = "FSLayoutPage.pkgViewMode"; //$NON-NLS-1$

    /**
     * Keys for the optional warning dialogs; each key lets the user turn off one kind of warning
     * independently of the others.
     */
    private static final String DONT_SHOW_AGAIN_KEY_PARENT_REMOVE = "WRLinuxUIPlugin.FSLayoutPage.ParentRemovedDialog"; //$NON-NLS-1$
    private static final String DONT_SHOW_AGAIN_KEY_REMOVE_FILTERED = "WRLinuxUIPlugin.FSLayoutPage.RemoveFilteredDialog"; //$NON-NLS-1$
	private static final String DONT_SHOW_AGAIN_KEY_PROPERTIES_FILTERED = "WRLinuxUIPlugin.FSLayoutPage.PropertiesFilteredDialog"; //$NON-NLS-1$
    /**
     * Make target that pkglistReload runs before the package data is loaded again.
     */
    private static final String PKGLIST_RELOAD = "pkglist_reload"; //$NON-NLS-1$

    private String fRootDir;
    private FSLayoutManager fFsManager;
    private TreeViewer fTreeViewer;
    private SashForm fSplitter;
    private Text fLogText;
    /**
     * Set by the selection listener only when exactly one element is selected and it is a file
     * entry; at most one of fSelectedEntry, fSelectedDir and fPackageEntry is non-null at a time.
     */
    private FSEntry fSelectedEntry;
    /**
     * Holds the single selected directory node; used as the destination for the New and Add
     * actions and as the node to expand after an add.
     */
    private FSTreeEntry fSelectedDir;
    protected Listener dragDetectListener;
    protected boolean dragDetected;

    private FSTreeEntry fRootNode;
    /**
     * Constant viewer input; the content provider maps it to fRootNode in flat mode or to
     * fRootNodes in package mode, so switching modes only needs setInput with the same object.
     */
    private Object fDummyRoot = new Object();
    private MenuItem fSaveMenuItem;
    private MenuItem fRevertMenuItem;
    private MenuItem fPropertiesMenuItem;
    private MenuItem fRemoveEntry;
    private MenuItem fAddDirEntry;
    private MenuItem fAddEntry;
    private MenuItem fNewMenuItem;

    /**
     * All filter elements the filter dialog offers, built once in createFilterList.
     */
    private List<FilterElement> fFilters;
    /**
     * The filter elements in effect; updateFilteredTree folds the non-mode ones into a bitmask and
     * copies the mode ones into a fixed six-slot array.
     */
    private List<FilterElement> fEnabledFilters;
    /**
     * Glob applied to file names; an empty pattern is replaced by "*", which matches everything.
     */
    private String fPatternFilter = "*"; //$NON-NLS-1$
    private Combo fPatternFilterCombo;


    private MenuItem fPkgTreeMenuItem;

    /**
     * Package nodes shown as top-level rows in package mode; fRootNode is null while this is set,
     * and updateTree sets this back to null.
     */
    private List<FSTreePackageEntry> fRootNodes;
    /**
     * The current filtered file set. loadFSData first fills it with every file, then
     * updateFilteredTree replaces it. Recursive edits are limited to it, and isFiltered compares
     * its size with the manager's full set.
     */
    private Set<FSEntry> fAllFiles;
    private boolean fPkgMode = false;
    private MenuItem fFlatTreeMenuItem;
    /**
     * Every package the manager knows after the last build; resetFilter enables all of them again.
     */
    private List<RPMPackage> fPackageList;
    /**
     * The enabled packages. loadFSData creates it once as a full copy, and applyFilter replaces
     * its contents in place. When its size equals fPackageList's size, no package restriction is
     * applied.
     */
    private List<RPMPackage> fEnabledPackageList;
    private IAction fViewFlatAction;
    private IAction fViewPackagesAction;
    private Image fFilterImage;
    private Image fViewImage;
    /**
     * Set by packagesChanged and consumed, then cleared, by handlePackagesChanged, so a burst of
     * package changes leads to a single reload question.
     */
    private boolean fPackagesChanged;
    private FSTreePackageEntry fPackageEntry;
    private Label fTotalSizeLabel;
    private Label fSelectedSizeLabel;
    private Image fCollapseAllImage;

    private FilterElement fAddedFilterElement;
    private FilterElement fRemovedFilterElement;
    private FilterElement fChangedFilterElement;
    private FilterElement fBrokenLinksFilterElement;
    private List<FilterElement> fDefaultFilters;

    /**
     * Mirror of the viewer's expanded elements, kept current by the tree listener and resynced
     * after each rebuild or expand call; saveState serializes it, so it must hold live tree nodes.
     */
    private List<Object> fExpanded = new ArrayList<Object>();

	/**
	 * Last known sash weights, {tree, log}; starts at 80/20 and is refreshed whenever the log pane
	 * is resized, which is also what happens when the sash is dragged.
	 */
	private int[] fSplitterWeights;
    private MenuItem fOpenMenuEntry;

    private MenuItem fResetEntry;
    private MenuItem fImportMenuItem;
    private MenuItem fExportMenuItem;
    private Label fAddedSizeTotalLabel;
    private Label fRemovedSizeTotalLabel;
    private Label fAddedSizeSelLabel;
    private Label fRemovedSizeSelLabel;

	private Label fTouchedSizeTotalLabel;
    private Label fTouchedSizeSelLabel;

	private Composite fSizeStatusComposite;
	private Label fAddedSizeTotalImage;
	private Label fRemovedSizeTotalImage;
	private Label fAddedSizeSelImage;
	private Label fRemovedSizeSelImage;
    private Label fTouchedSizeSelImage;
    private Label fTouchedSizeTotalImage;
	private MenuItem fShowDepsMenuItem;
	private MenuItem fImportProfileData;
	private FilterElement fTouchedFilesFilterElement;
	private FilterElement fNotTouchedFilesFilterElement;
	private MenuItem fExportProfileData;
	/**
	 * Parent folder of the last batch of added files; the Add Files dialog opens there instead of
	 * at the workspace root.
	 */
	private String fLastAddFolder;
    private MenuItem fDeleteLocalFileCopy;

    /**
     * Sort state for one column, cycled by header clicks. When no comparator is installed, or
     * another column's sorter is, a click switches to ASC. When this sorter is installed, a click
     * goes from ASC to DESC and from DESC to NONE, which removes the comparator. Three clicks on
     * the same header therefore go ascending, descending, unsorted.
     */
    private abstract class ColumnViewerSorter extends ViewerComparator {
        public static final int ASC = 1;
        public static final int NONE = 0;
        public static final int DESC = -1;

        /**
         * Multiplies doCompare's result: 1 keeps the natural order, -1 reverses it, and 0 is never
         * used while this sorter is installed, because NONE removes the comparator.
         */
        private int direction = NONE;

        protected TreeViewerColumn column;
        private ColumnViewer viewer;

        /**
         * The constructor wires the header listener itself, so creating an anonymous subclass is
         * enough to make a column sortable; the instance needs no other reference.
         */
        public ColumnViewerSorter(ColumnViewer viewer, TreeViewerColumn column) {
            this.column = column;
            this.viewer = viewer;

            this.column.getColumn().addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    if (ColumnViewerSorter.this.viewer.getComparator() != null) {
                        if (ColumnViewerSorter.this.viewer.getComparator() == ColumnViewerSorter.this) {
                            // Only ASC and DESC are handled here; a NONE direction cannot reach
                            // this branch because setSorter(NONE) uninstalls the comparator.
                            int tdirection = ColumnViewerSorter.this.direction;

                            if (tdirection == ASC) {
                                setSorter(ColumnViewerSorter.this, DESC);
                            } else if (tdirection == DESC) {
                                setSorter(ColumnViewerSorter.this, NONE);
                            }
                        } else {
                            setSorter(ColumnViewerSorter.this, ASC);
                        }
                    } else {
                        setSorter(ColumnViewerSorter.this, ASC);
                    }
                }
            });
        }

        /**
         * The sort indicator, the direction and the comparator must change together. NONE clears
         * the indicator and the comparator. Other directions set the indicator on this column and
         * store the direction on the given sorter before the viewer sorts.
         */
        public void setSorter(final ColumnViewerSorter sorter, int direction) {
            if (direction == NONE) {
                column.getColumn().getParent().setSortColumn(null);
                column.getColumn().getParent().setSortDirection(SWT.NONE);
                viewer.setComparator(null);
            } else {
                column.getColumn().getParent().setSortColumn(column.getColumn());
                sorter.direction = direction;

                // ASC is drawn with SWT.DOWN and DESC with SWT.UP; only the header arrow depends
                // on this, not the order itself.
                if (direction == ASC) {
                    column.getColumn().getParent().setSortDirection(SWT.DOWN);
                } else {
                    column.getColumn().getParent().setSortDirection(SWT.UP);
                }

                // ViewerComparator - install the comparator
                BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
                    public void run() {
                        // When this sorter is already installed, only its direction changed, so a
                        // refresh re-sorts with it; otherwise installing it starts the sort with
                        // the new direction.
                        if (ColumnViewerSorter.this.viewer.getComparator() == sorter) {
                            ColumnViewerSorter.this.viewer.refresh();
                        } else {
                            ColumnViewerSorter.this.viewer.setComparator(sorter);
                        }
                    }
                });
            }
        }

        /**
         * Applying the sign here lets each doCompare be written for ascending order only; for
         * example, a raw result of 3 becomes -3 under DESC.
         */
        public int compare(Viewer viewer, Object e1, Object e2) {
            return direction * doCompare(viewer, e1, e2);
        }

        /**
         * Reads the displayed size text of column 2 (kB) back through the shared label provider
         * and parses it as a decimal number, so sorting always follows what the user sees; null
         * means the label provider shows no size.
         */
        protected Long getSize(Object element) {
            String size = fLabelProvider.getColumnText(element, 2);
            if (size != null) {
                return Long.valueOf(size);
            }

            return null;
        }

        /**
         * Must order elements ascending; the direction sign is applied by compare.
         */
        protected abstract int doCompare(Viewer viewer, Object e1, Object e2);
    }

    /**
     * The owner-drawn change-bar column. It is hidden by width 0 rather than removed, so column
     * index 3 stays stable for the label provider.
     */
    private TreeViewerColumn fSumSizeColumn;
    /**
     * Exposed through isSumSizeColumnVisible and switched by the check button together with the
     * column width.
     */
    private boolean fSumSizeColumnVisible = false;

    private Button fSwitchColumnButton;

    /**
     * Shared by every column adapter and by ColumnViewerSorter.getSize; created in
     * createTreeViewer with this page as its data source.
     */
    private FSLayoutLabelProvider fLabelProvider;
    
    private MenuItem fTouchEntry;

	private TreeViewerColumn fSizeColumn;

	/**
	 * The filter lists are built in the constructor, so fFilters, fEnabledFilters and
	 * fDefaultFilters exist before any widget or the first updateFilteredTree uses them.
	 */
	public FSLayoutPage(FormEditor editor) {
		super(editor, FORM_ID, WRLinuxUIMessages.getString("FSLayoutPage.1")); //$NON-NLS-1$
        createFilterList(null);
	}

	/**
	 * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
	 */
	protected void createFormContent(IManagedForm managedForm) {
		// Lays out a vertical sash: the upper pane holds the toolbar, the tree and the size status
		// row; the lower pane holds a tab with the read-only log. The state restore and data load
		// at the end depend on every widget created before them.
		super.createFormContent(managedForm);
		Composite body = managedForm.getForm().getBody();
		body.setLayout(new GridLayout());
	    body.setLayoutData(new GridData(GridData.FILL_BOTH));

		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();

        form.setText(WRLinuxUIMessages.getString("FSLayoutPage.2")); //$NON-NLS-1$

		Composite treeContainer = toolkit.createComposite(body, SWT.NONE);
		GridLayout layout = new GridLayout();
	    layout.marginWidth = 0;
	    layout.marginHeight = 0;
		treeContainer.setLayout(layout);
	    GridData data = new GridData(GridData.FILL_BOTH);
	    data.heightHint = 300;
	    data.widthHint = 500;
	    treeContainer.setLayoutData(data);
	    // Children of the sash become its panes in creation order, so treeComposite must be
	    // created before tabFolder for the tree to be on top.
	    fSplitter = new SashForm(treeContainer, SWT.VERTICAL|SWT.BORDER);
	    layout = new GridLayout();
	    layout.numColumns = 1;
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
	    data = new GridData(GridData.FILL_BOTH);
	    fSplitter.setLayout(layout);
	    fSplitter.setLayoutData(data);

    Composite treeComposite = new Composite(fSplitter, SWT.NONE);
    layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.numColumns = 1;
    treeComposite.setLayout(layout);
    data = new GridData(GridData.FILL_BOTH);
    treeComposite.setLayoutData(data);

    // A toolbar holding, from left to right, the pattern field, the filter drop-down, the view
    // drop-down and the change-column switch.
    ToolBar t = new ToolBar(treeComposite, SWT.FLAT);
    data = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
    t.setLayoutData(data);

    // A separator tool item can host an arbitrary control; its width is set from the composite's
    // preferred size once the composite is filled.
    ToolItem tiPattern = new ToolItem(t, SWT.SEPARATOR);
    {
    Composite patternComposite = new Composite(t, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 2;
    layout.verticalSpacing = 0;
    layout.marginHeight = 0;
    patternComposite.setLayout(layout);
    data = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
    patternComposite.setLayoutData(data);

    Label l = new Label(patternComposite, SWT.NONE);
    l.setText(WRLinuxUIMessages.getString("FSLayoutPage.4")); //$NON-NLS-1$

    fPatternFilterCombo = new Combo(patternComposite, SWT.NONE);
    data = new GridData();
    data.widthHint = 200;
    fPatternFilterCombo.setLayoutData(data);
    fPatternFilterCombo.setText(fPatternFilter);
    fPatternFilterCombo.setToolTipText(WRLinuxUIMessages.getString("FSLayoutPage.5")); //$NON-NLS-1$
    fPatternFilterCombo.addSelectionListener(new SelectionAdapter() {
        // Shared by selection and Enter. An empty field becomes "*". A pattern that GlobMatcher
        // rejects shows an error and leaves both fPatternFilter and the tree unchanged. Only a
        // valid pattern is added to the history and applied.
        private void filter() {
            String pattern = fPatternFilterCombo.getText();
            if (pattern.length() == 0) {
                pattern = "*"; //$NON-NLS-1$
            }
            try {
                // The matcher is built only to validate; updateFilteredTree builds its own matcher
                // from fPatternFilter.
                new GlobMatcher(pattern, false);
            } catch (PatternSyntaxException ex) {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        WRLinuxUIMessages.getString("FSLayoutPage.0"), ex.getMessage()); //$NON-NLS-1$
                return;
            }
            // The history skips "*", so choosing match-all never pushes real patterns out of the
            // ten-entry list.
            addToHistory(fPatternFilterCombo, pattern);
            fPatternFilter = pattern;
            updateFilteredTree();
        }

        // Fires when an entry is picked from the history list.
        public void widgetSelected(SelectionEvent event) {
            filter();
        }

        public void widgetDefaultSelected(SelectionEvent event) {
            filter();
        }
    });

	tiPattern.setControl(patternComposite);
	// Uses the composite's preferred width so the label and the 200-pixel combo are not clipped by
	// the separator item.
	tiPattern.setWidth(patternComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    }

    // create tool item for filter functions
	{
    ImageDescriptor newDescriptor = ImageDescriptor.createFromURL(
	        Platform.getBundle("org.eclipse.ui.ide").getEntry("icons/full/elcl16/filter_ps.png")); //$NON-NLS-1$ //$NON-NLS-2$
	// The same shared image also decorates the Filters cascade in the context menu.
	fFilterImage = WRLinuxUIImages.getSharedImage(newDescriptor);

	ToolItem tiFilter = new ToolItem(t, SWT.DROP_DOWN);
	tiFilter.setImage(fFilterImage);
	tiFilter.setToolTipText(WRLinuxUIMessages.getString("FSLayoutPage.9")); //$NON-NLS-1$
	tiFilter.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
	        // A new MenuManager per click means each menu shows the current action states, and
	        // nothing leaks because the manager is disposed after the menu hides.
	        MenuManager menuManager = new MenuManager();
	        menuManager.add(new Action(WRLinuxUIMessages.getString("FSLayoutPage.10")) { //$NON-NLS-1$
	            public void run() {
	                openResourceFilter();
	            }
	        });
	        menuManager.add(new Action(WRLinuxUIMessages.getString("FSLayoutPage.11")) { //$NON-NLS-1$
	            public void run() {
	                openPackageFilter();
	            }
	        });
	        menuManager.add(new Separator());
            menuManager.add(new Action(WRLinuxUIMessages.getString("FSLayoutPage.76")) { //$NON-NLS-1$
	                public void run() {
	                    resetFilter();
	                }
	            });
	        // The drop-down menu is built on every click, opened just below the tool item, at the
	        // display coordinates of its bottom-left corner, and disposed once hidden.
	        Menu menu = menuManager.createContextMenu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
	        // The dispose is deferred with asyncExec because the hide event can arrive before the
	        // chosen item's selection event; disposing at once would drop the action that was just
	        // clicked.
	        menu.addListener(SWT.Hide, ev -> ev.display.asyncExec(menuManager::dispose));
	        Rectangle b = tiFilter.getBounds();
	        // Converts the item's bottom-left corner from toolbar coordinates to display
	        // coordinates, which Menu.setLocation expects.
	        Point p = tiFilter.getParent().toDisplay(new Point(b.x, b.y + b.height));
	        menu.setLocation(p.x, p.y);
	        menu.setVisible(true);
	    }
	});
	}

	{
	ImageDescriptor newDescriptor = ImageDescriptor.createFromURL(
	        Platform.getBundle("org.eclipse.ui.ide").getEntry("icons/full/elcl16/hierarchicalLayout.png")); //$NON-NLS-1$ //$NON-NLS-2$
	fViewImage = WRLinuxUIImages.getSharedImage(newDescriptor);

	ToolItem tiView = new ToolItem(t, SWT.DROP_DOWN);
	tiView.setImage(fViewImage);
	tiView.setToolTipText(WRLinuxUIMessages.getString("FSLayoutPage.14")); //$NON-NLS-1$
    // Radio actions run for both the newly checked and the unchecked action, so the isChecked test
    // lets only the newly chosen one act. fPkgMode must be set before updateFilteredTree, which
    // picks the tree kind from it. The matching context-menu radio items are then updated to
    // match.
    fViewFlatAction = new Action(WRLinuxUIMessages.getString("FSLayoutPage.15"), IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
        public void run() {
            if (fViewFlatAction.isChecked()) {
                fPkgMode = false;
                updateFilteredTree();
                fViewPackagesAction.setChecked(false);
                fViewFlatAction.setChecked(true);
                fFlatTreeMenuItem.setSelection(true);
                fPkgTreeMenuItem.setSelection(false);
            }
        }
    };
    // Flat view is the default until restoreEarlyState applies the saved mode.
    fViewFlatAction.setChecked(true);

    // Same pattern as the flat action; both action instances are reused by every drop-down menu
    // built below.
    fViewPackagesAction = new Action(WRLinuxUIMessages.getString("FSLayoutPage.16"), IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
        public void run() {
            if (fViewPackagesAction.isChecked()) {
                fPkgMode = true;
                updateFilteredTree();
                fViewFlatAction.setChecked(false);
                fViewPackagesAction.setChecked(true);
				fPkgTreeMenuItem.setSelection(true);
				fFlatTreeMenuItem.setSelection(false);
            }
        }
    };

	// The view drop-down adds the two persistent actions to a throw-away manager each time, so
	// their checked state carries over between openings.
	tiView.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
	        MenuManager menuManager = new MenuManager();
	        menuManager.add(fViewFlatAction);
	        menuManager.add(fViewPackagesAction);
	        Menu menu = menuManager.createContextMenu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
	        menu.addListener(SWT.Hide, ev -> ev.display.asyncExec(menuManager::dispose));
	        Rectangle b = tiView.getBounds();
	        Point p = tiView.getParent().toDisplay(new Point(b.x, b.y + b.height));
	        menu.setLocation(p.x, p.y);
	        menu.setVisible(true);
	    }
	});
	}

    // Second separator-hosted control: the check button that shows or hides the change-bar column.
    ToolItem tiColumnSwitch = new ToolItem(t, SWT.SEPARATOR);
    {
    Composite columnComposite = new Composite(t, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    columnComposite.setLayout(layout);
    data = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
    columnComposite.setLayoutData(data);

    // Toggling sets the column width to 100 or 0 and flips fSumSizeColumnVisible; the button text
    // also changes with the state.
    fSwitchColumnButton = new Button(columnComposite, SWT.CHECK);
    fSwitchColumnButton.setText(WRLinuxUIMessages.getString("FSLayoutPage.34")); //$NON-NLS-1$
    fSwitchColumnButton.setToolTipText(WRLinuxUIMessages.getString("FSLayoutPage.75")); //$NON-NLS-1$
    fSwitchColumnButton.setSelection(fSumSizeColumnVisible);
    fSwitchColumnButton.addSelectionListener(new SelectionListener() {

        public void widgetSelected(SelectionEvent e) {
            if (fSwitchColumnButton.getSelection()) {
                fSumSizeColumn.getColumn().setWidth(100);
                fSumSizeColumnVisible = true;
                fSwitchColumnButton.setText(WRLinuxUIMessages.getString("FSLayoutPage.55")); //$NON-NLS-1$
            } else {
                fSumSizeColumn.getColumn().setWidth(0);
                fSumSizeColumnVisible = false;
                fSwitchColumnButton.setText(WRLinuxUIMessages.getString("FSLayoutPage.56")); //$NON-NLS-1$
            }

            // A full refresh makes the owner-drawn column paint for every visible row now that it
            // has a width.
            BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
                public void run() {
                    fTreeViewer.refresh();
                }
            });
        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }
    });

	tiColumnSwitch.setControl(columnComposite);
	tiColumnSwitch.setWidth(columnComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    }


	// Creating the tree after the toolbar and before the status row fixes their vertical order in
	// treeComposite's single-column grid. This call also creates the context-menu radio items that
	// restoreEarlyState sets.
	createTreeViewer(treeComposite);

	// One status row: the total label, then image/label pairs for added, removed and touched
	// bytes, then the same four parts for the current selection.
	fSizeStatusComposite = new Composite(treeComposite, SWT.NONE);
	layout = new GridLayout();
	layout.numColumns = 14;
	fSizeStatusComposite.setLayout(layout);
    data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
    fSizeStatusComposite.setLayoutData(data);
    // The GC is used only to measure the font's average character width, then disposed. Icon cells
    // get two characters of width and number cells ten, so changing numbers do not shift the row.
    GC gc = new GC(fSizeStatusComposite);
    gc.setFont(fSizeStatusComposite.getFont());
    FontMetrics fontMetrics = gc.getFontMetrics();
    int charWidth = fontMetrics.getAverageCharWidth();
    gc.dispose();

    // Shows the estimated whole file system size; updateTotalSize fills it.
    fTotalSizeLabel = new Label(fSizeStatusComposite, SWT.NONE);
	data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
	fTotalSizeLabel.setLayoutData(data);
	fTotalSizeLabel.setToolTipText(WRLinuxUIMessages.getString("FSLayoutPage.88")); //$NON-NLS-1$

    fAddedSizeTotalImage = new Label(fSizeStatusComposite, SWT.NONE);
    data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
    data.widthHint = charWidth * 2;
    fAddedSizeTotalImage.setLayoutData(data);

    fAddedSizeTotalLabel = new Label(fSizeStatusComposite, SWT.NONE);
    data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
    data.widthHint = charWidth * 10;
    fAddedSizeTotalLabel.setLayoutData(data);

	fRemovedSizeTotalImage = new Label(fSizeStatusComposite, SWT.NONE);
	data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
	data.widthHint = charWidth * 2;
    fRemovedSizeTotalImage.setLayoutData(data);

    fRemovedSizeTotalLabel = new Label(fSizeStatusComposite, SWT.NONE);
    data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
    data.widthHint = charWidth * 10;
    fRemovedSizeTotalLabel.setLayoutData(data);

	fTouchedSizeTotalImage = new Label(fSizeStatusComposite, SWT.NONE);
	data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
	data.widthHint = charWidth * 2;
    fTouchedSizeTotalImage.setLayoutData(data);

    fTouchedSizeTotalLabel = new Label(fSizeStatusComposite, SWT.NONE);
    data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
    data.widthHint = charWidth * 10;
    fTouchedSizeTotalLabel.setLayoutData(data);

    // First of the selection parts, aligned to the end of the row; updateTreeSize fills or clears
    // them.
    fSelectedSizeLabel = new Label(fSizeStatusComposite, SWT.NONE);
	data = new GridData(GridData.HORIZONTAL_ALIGN_END);
	fSelectedSizeLabel.setLayoutData(data);
	fSelectedSizeLabel.setToolTipText(WRLinuxUIMessages.getString("FSLayoutPage.89")); //$NON-NLS-1$

    fAddedSizeSelImage = new Label(fSizeStatusComposite, SWT.NONE);
    data = new GridData(GridData.HORIZONTAL_ALIGN_END);
    data.widthHint = charWidth * 2;
    fAddedSizeSelImage.setLayoutData(data);

	fAddedSizeSelLabel = new Label(fSizeStatusComposite, SWT.NONE);
	data = new GridData(GridData.HORIZONTAL_ALIGN_END);
	data.widthHint = charWidth * 10;
	fAddedSizeSelLabel.setLayoutData(data);

	fRemovedSizeSelImage = new Label(fSizeStatusComposite, SWT.NONE);
	data = new GridData(GridData.HORIZONTAL_ALIGN_END);
	data.widthHint = charWidth * 2;
    fRemovedSizeSelImage.setLayoutData(data);

    fRemovedSizeSelLabel = new Label(fSizeStatusComposite, SWT.NONE);
    data = new GridData(GridData.HORIZONTAL_ALIGN_END);
    data.widthHint = charWidth * 10;
    fRemovedSizeSelLabel.setLayoutData(data);

	fTouchedSizeSelImage = new Label(fSizeStatusComposite, SWT.NONE);
	data = new GridData(GridData.HORIZONTAL_ALIGN_END);
	data.widthHint = charWidth * 2;
    fTouchedSizeSelImage.setLayoutData(data);

    fTouchedSizeSelLabel = new Label(fSizeStatusComposite, SWT.NONE);
    data = new GridData(GridData.HORIZONTAL_ALIGN_END);
    data.widthHint = charWidth * 10;
    fTouchedSizeSelLabel.setLayoutData(data);


    // Second pane of the sash; a tab folder with one tab that holds the log.
    TabFolder tabFolder = new TabFolder(fSplitter, SWT.BORDER);
    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
    tabFolder.setLayoutData(data);

    Composite infoComponent = new Composite(tabFolder, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    layout.horizontalSpacing = 5;
    layout.verticalSpacing = 5;
    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
    infoComponent.setLayout(layout);
    infoComponent.setLayoutData(data);
    
	// When the sash is dragged the lower pane resizes, so recording the weights here keeps
	// fSplitterWeights current for saveState.
	infoComponent.addControlListener(new ControlListener() {

			public void controlMoved(ControlEvent e) {
			}

			public void controlResized(ControlEvent e) {
				fSplitterWeights = fSplitter.getWeights();
			}});

    TabItem item = new TabItem(tabFolder, SWT.NONE);
    item.setText(WRLinuxUIMessages.getString("FSLayoutPage.17")); //$NON-NLS-1$
    item.setControl(infoComponent);

    // Read-only log that receives manager errors and messages through addError and addMessage,
    // plus the package manager's earlier errors copied in by fillTree.
    fLogText = new Text(infoComponent, SWT.MULTI|SWT.V_SCROLL|SWT.BORDER|SWT.READ_ONLY);
    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
    data.widthHint = 200;
    data.horizontalSpan = 2;
    fLogText.setLayoutData(data);
    fLogText.setCursor(null);
    
	// The default 80/20 split is applied before restoreState, which overrides it with saved
	// weights when there are any.
	fSplitterWeights = new int[] { 80, 20 };
	fSplitter.setWeights(fSplitterWeights);

	// The order matters: restoreEarlyState sets fPkgMode so fillTree builds the right tree kind;
	// restoreState runs last because the saved expanded paths can only be resolved against nodes
	// that already exist.
	restoreEarlyState();
	fillTree();
	restoreState();

	// Drag and drop is wired only after the tree and its data exist.
	initDragAndDrop();
    PlatformUI.getWorkbench().getHelpSystem()
    .setHelp(getPartControl(), "com.belretec.wrlinux.ui.layout_view"); //$NON-NLS-1$
	}

    /**
     * False until fillTree has created the manager; afterwards dirty simply means the manager
     * holds uncommitted changes.
     */
    @Override
    public boolean isDirty() {
        if(fFsManager != null) {
            return fFsManager.isModified();
        }
        return false;
    }

    public String getKernelRootDir() {
        return fRootDir;
    }

    /**
     * Only this editor input type carries a project; any other input trips the assertion when
     * assertions are enabled and otherwise yields null.
     */
    public IProject getProject() {
        IEditorInput ei = getEditor().getEditorInput();
        if (ei instanceof WRLinuxUSEEditorInput) {
            return ((WRLinuxUSEEditorInput)ei).getProject();
        } else {
            assert(false);
        }
        return null;
    }
    
    /**
     * Same lookup as getProject; the package manager comes from the editor input, so every page of
     * the editor shares it.
     */
    private AbstractPackageManager getPackageManager() {
	    IEditorInput ei = getEditor().getEditorInput();
	    if (ei instanceof WRLinuxUSEEditorInput) {
	        return ((WRLinuxUSEEditorInput)ei).getPackageManager();
	    } else {
	        assert(false);
	    }
	    return null;
    }
    
    /**
     * Does nothing when there are no changes. The monitor may be null, since the Save menu item
     * and checkModified pass none. When endChange returns false the monitor is marked cancelled
     * and the tree is left as it was, so the pending changes remain.
     */
    public void doSave(IProgressMonitor monitor) {
        if (isDirty()) {
            if(null != monitor) {
                monitor.beginTask(WRLinuxUIMessages.getString("FSLayoutPage.32"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
            }
            try {
                // endChange gets the workbench shell, which suggests it may open dialogs; it runs
                // on the calling thread.
                if (!fFsManager.endChange(monitor, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())) {
                    if(null != monitor) {
                        monitor.setCanceled(true);
                    }
                    return;
                }
                ((WRLinuxUSE)getEditor()).updateDirtyState();
                // Rebuilt after commit so the change markers in the tree reflect the committed
                // state.
                updateFilteredTree();
            } finally {
                if(null != monitor) {
                    monitor.done();
                }
            }
        }
    }
    
    /**
     * Shows a failure in a modal error dialog with the throwable's message; the progress-dialog
     * callers pass the target exception unwrapped from InvocationTargetException.
     */
    public void handleError(Throwable e) {
        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                WRLinuxUIMessages.getString("FSLayoutPage.95"), e.getMessage()); //$NON-NLS-1$
    }

    /**
     * Returns true only when the user confirms the reload question.
     */
    public boolean askForReload() {
        return MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                WRLinuxUIMessages.getString("FSLayoutPage.18"), //$NON-NLS-1$
                WRLinuxUIMessages.getString("FSLayoutPage.19")); //$NON-NLS-1$
    }

    /**
     * Offers to save uncommitted changes before a reload; saving goes through doSave with no
     * monitor.
     */
    public void checkModified() {
        if (isDirty()) {
            if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    WRLinuxUIMessages.getString("FSLayoutPage.86"), //$NON-NLS-1$
                    WRLinuxUIMessages.getString("FSLayoutPage.87"))) { //$NON-NLS-1$
                doSave(null);
            }
        }
    }

    /**
     * undoChange drops every pending change in the manager; the editor's dirty flag, the tree and
     * the totals are then refreshed to match.
     */
    public void revert() {
		if(fFsManager != null) {
		    // No-op until the manager exists, so revert before the first load is harmless.
		    fFsManager.undoChange();
			((WRLinuxUSE)getEditor()).updateDirtyState();
			updateFilteredTree();
			updateTotalSize();
		}
    }

    /**
     * Skipped before the first load. Otherwise the reload runs the make target first; the actual
     * data reload happens in that target's after-make hook.
     */
    public void reload() {
        if (fFsManager != null) {
			pkglistReload();
        }
    }
    
    /**
     * Called from reloadRPMData after the package manager is reinitialized. It rebuilds the data
     * and resets every filter, because the old enabled package list may name packages that no
     * longer exist.
     */
    private void postReload() {
        loadFSData();
		((WRLinuxUSE)getEditor()).updateDirtyState();
        resetFilter();
        updateFilteredTree();
        updateTotalSize();
    }
    
	/**
	 * Does nothing before the tree exists. Expanded nodes are saved as strings: entry paths in
	 * flat mode; in package mode, a package's query name for package nodes and the tree path for
	 * directories. restoreState splits those back into one or two parts.
	 */
	protected void saveState() {
        if (fTreeViewer == null) {
            return;
        }
		IDialogSettings settings = ((WRLinuxUSE)getEditor()).getSettingsSection();
		if (settings != null) {
			// An empty list is written as an empty array so nodes saved earlier are not restored.
			if(fExpanded.size() != 0) {
				List<String> savedNodes = new ArrayList<String>();
				// Each mode serializes its own node kinds; objects of other types in fExpanded are
				// skipped.
				if(fPkgMode) {
					Iterator<Object> nextNode = fExpanded.iterator();
					while (nextNode.hasNext()) {
						Object o = nextNode.next();
						if(o instanceof FSTreePackageEntry) {
							savedNodes.add(((FSTreePackageEntry)o).getPackage().getQueryName());
						} else if (o instanceof FSTreeEntry) {
							savedNodes.add(((FSTreeEntry)o).getTreePath());
						}
					}
				} else {
					// In flat mode only directory nodes can be expanded, so only FSTreeEntry is
					// written.
					Iterator<Object> nextNode = fExpanded.iterator();
					while (nextNode.hasNext()) {
						Object o = nextNode.next();
						if(o instanceof FSTreeEntry) {
							savedNodes.add(((FSTreeEntry)o).getEntry().getPath());
						}
					}
				}
				// IDialogSettings stores string arrays, hence the conversion.
				String[] expandedNodes = savedNodes.toArray(new String[savedNodes.size()]);
				settings.put(EXPANDED, expandedNodes);
			} else {
				// Written even when empty, so restoreState sees a present key with no nodes.
				settings.put(EXPANDED, new String[0]);
			}
			// The weights are written as two strings; restoreState reads exactly indexes 0 and 1.
			String[] splitterString = new String[] {Integer.toString(fSplitterWeights[0]), Integer.toString(fSplitterWeights[1])};
			settings.put(SPLITTER_WEIGHTS, splitterString);
			// Saved as a boolean; restoreEarlyState reads it back with getBoolean.
			if(fPkgMode) {
				settings.put(PKG_VIEW_MODE, true);
			} else {
				settings.put(PKG_VIEW_MODE, false);
			}
		}
	}

	/**
	 * Must run before the first tree is built. IDialogSettings.getBoolean yields false for a
	 * missing key, so a page without saved settings opens in flat mode. Both the toolbar actions
	 * and the context-menu radio items are synced to the loaded mode.
	 */
	protected void restoreEarlyState() {
        if (fTreeViewer == null) {
            return;
        }
		IDialogSettings settings = ((WRLinuxUSE)getEditor()).getSettingsSection();
		if (settings != null) {
			// Only the flag is set here; the tree itself is built later by fillTree.
			fPkgMode = settings.getBoolean(PKG_VIEW_MODE);
	        fViewFlatAction.setChecked(!fPkgMode);
	        fViewPackagesAction.setChecked(fPkgMode);
			fPkgTreeMenuItem.setSelection(fPkgMode);
			fFlatTreeMenuItem.setSelection(!fPkgMode);
		}
	}

	/**
	 * Resolves each saved string against the freshly built tree. Entries that no longer resolve
	 * are skipped, so a changed file system only loses those expansions. fExpanded is then
	 * replaced with the nodes that were found.
	 */
	protected void restoreState() {
        if (fTreeViewer == null) {
            return;
        }
		IDialogSettings settings = ((WRLinuxUSE)getEditor()).getSettingsSection();
		if (settings != null) {
			// getArray returns null when nothing was saved; in that case the expansion from
			// updateTree stays.
			String[] storedNodes = settings.getArray(EXPANDED);
			if (storedNodes != null) {
				List<Object> nodes = new ArrayList<Object>();
				// Package-mode strings are tree paths. One part is a package query name; two parts
				// are the package name plus a directory path inside that package's tree; any other
				// count is ignored.
				if(fPkgMode) {
					for (int i=0; i<storedNodes.length; i++) {
						String path = storedNodes[i];
						// For example, a string saved for a directory under a package splits into
						// the package's query name and the directory's path within that package
						// tree.
						String[] parts = FSTreeEntry.readTreePath(path);
						if (parts.length == 1) {
							FSTreePackageEntry pkgNode = findPackageOfName(parts[0]);
							if (pkgNode != null) {
									nodes.add(pkgNode);
							}
						} else if (parts.length == 2) {
								// The directory is looked up only inside the named package's own
								// tree, since the same path can exist under several packages.
								FSTreePackageEntry pkgNode = findPackageOfName(parts[0]);
								if (pkgNode != null) {
									FSTreeEntry entry = getTreeEntryOfPath(pkgNode.getRootNode(), parts[1]);
									if (entry != null) {
											nodes.add(entry);
									}
								}
						}
					}
				} else {
					// In flat mode each string is an entry path, resolved against the single root
					// by a depth-first search.
					for (int i=0; i<storedNodes.length; i++) {
						String path = storedNodes[i];
						FSTreeEntry entry = getTreeEntryOfPath(path);
						if (entry != null) {
							nodes.add(entry);
						}
					}
				}
				// Elements are expanded in one call; the viewer ignores none of the resolved nodes
				// because they come from the current tree.
				Object[] nodeArray = nodes.toArray(new Object[nodes.size()]);
                fTreeViewer.setExpandedElements(nodeArray);
                // fExpanded is replaced, not merged, so it holds exactly the restored nodes.
                fExpanded.clear();				
                fExpanded.addAll(nodes);
			}
			// Splitter weights are restored only when saved; otherwise the 80/20 default remains.
			String[] splitterString = settings.getArray(SPLITTER_WEIGHTS);
			if (splitterString != null) {
				// Assumes the two-element string array written by saveState.
				int splitter[] = new int[] {Integer.parseInt(splitterString[0]), Integer.parseInt(splitterString[1])};
				fSplitter.setWeights(splitter);
			}
		}
	}

	/**
	 * Public entry for other pages and for openFile; it just reapplies the filters and rebuilds
	 * the tree.
	 */
	public void refresh() {
		updateFilteredTree();
	}

	/**
	 * Runs the manager build in a forked, non-cancelable progress dialog. fAllFiles is reset to
	 * every file and fPackageList is refreshed. On failure the error is shown and the method
	 * returns, so callers still rebuild the tree from whatever data they already had.
	 */
	private void loadFSData() {
        ProgressMonitorDialog d = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                monitor.beginTask(WRLinuxUIMessages.getString("FSLayoutPage.33"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
                try {
					// The installed package set comes from the package manager that belongs to the
					// editor input.
					fFsManager.buildFS(monitor, getPackageManager().getInstalled(), false);
	                // Copies the manager's full set, so later filtering never changes the
	                // manager's own collection through this field.
	                fAllFiles = new HashSet<FSEntry>(fFsManager.getAllFiles());

					fPackageList = fFsManager.getPackageList();
					// The enabled package list is created only on the first load. Later loads keep
					// the user's package filter unless resetFilter replaces it.
					if (fEnabledPackageList == null) {
						fEnabledPackageList = new ArrayList<RPMPackage>(fPackageList);
					}
				} finally {
                    monitor.done();
                }
            }
        };
        try {
            // fork=true runs the build off the UI thread, and cancelable=false means the user
            // cannot stop it halfway.
            d.run(true, false, op);
        } catch (InvocationTargetException e1) {
            handleError(e1.getTargetException());
            return;
        } catch (InterruptedException e3) {
        }
	}

    /**
     * The manager is created once, and this page is registered as its error listener before the
     * first build, and as the package manager's, after showing what the package load recorded.
     * undoChange, the same call revert uses, drops pending edits before loading.
     */
    private void fillTree() {
        // The null check makes the listener registration happen only once even though fillTree
        // could be called again.
        if(fFsManager == null) {
            fFsManager = new FSLayoutManager(getPackageManager());
            fFsManager.addErrorListener(this);
            getPackageManager().getErrors().forEachRemaining(e -> fLogText.append(e.getMsg() + "\n")); //$NON-NLS-1$
            getPackageManager().addErrorListener(this);
        }
		// Dropping pending changes before the build means the tree always starts from the
		// unmodified file system.
		fFsManager.undoChange();
		loadFSData();
        // The first tree goes through the normal filter path, so the default mode filters and the
        // current pattern apply from the start.
        updateFilteredTree();
		updateTotalSize();
	}

    /**
     * Rebuilds the flat tree without flicker. It saves the expanded elements and the selection,
     * swaps in a new root from the filtered files, then reapplies both. fExpanded is resynced at
     * the end from what the viewer actually expanded.
     */
    private void updateTree() {
        fTreeViewer.getTree().setRedraw(false);
        // Read before the rebuild; afterwards the viewer matches these old nodes to the new ones
        // through hash lookup on equal elements.
        Object[] expanded = fTreeViewer.getExpandedElements();
        ISelection sel = fTreeViewer.getSelection();
        // A selected directory is replaced by a clone of itself so that it can be selected again
        // in the newly built tree.
        if (fSelectedDir  != null) {
            FSTreeEntry d = fSelectedDir.cloneEntry();
            sel = new StructuredSelection(d);
        }

        // The new root covers only the filtered files in fAllFiles; fRootNodes is cleared so the
        // content provider returns the flat root.
        fRootNode = fFsManager.getTree(fAllFiles);
        fRootNodes = null;
        fTreeViewer.setInput(fDummyRoot);
		// On the first build nothing is expanded yet, so the root is opened one level; later
		// builds restore the user's expansion.
		if(expanded.length == 0) {
			fTreeViewer.expandToLevel(fRootNode, 1);
		} else {
			fTreeViewer.setExpandedElements(expanded);
		}
        if (!sel.isEmpty()) {
            fTreeViewer.setSelection(sel, true);
        }
        // Redraw is turned back on only after expansion and selection are applied, so the user
        // sees one final state.
        fTreeViewer.getTree().setRedraw(true);
        // Resynced from the viewer because nodes from the old tree that no longer exist are not
        // expanded again.
        fExpanded.clear();
        fExpanded.addAll(Arrays.asList(fTreeViewer.getExpandedElements()));
    }

	/**
	 * Rebuilds the package tree and keeps the expansion and selection as updateTree does. A
	 * selected directory is rewrapped under a new package node for its own package, since in this
	 * view directories hang below package nodes.
	 */
	private void updatePackageTree() {
		fTreeViewer.getTree().setRedraw(false);
		Object[] expanded = fTreeViewer.getExpandedElements();
		ISelection sel = fTreeViewer.getSelection();
		// When the selected directory's entry has no package, the original selection is kept
		// unchanged.
		if (fSelectedDir != null) {
			RPMPackage p = fSelectedDir.getEntry().getPackage();
			if (p != null) {
				FSTreePackageEntry pd = new FSTreePackageEntry(p);
				FSTreeEntry d = fSelectedDir.cloneEntry(pd);
				sel = new StructuredSelection(d);
			}
		}

		// Package nodes are built from the filtered files only, so a package with no visible files
		// is expected to produce no node.
		fRootNodes = fFsManager.getPackageTree(fAllFiles);
		fRootNode = null;

		// Sorted by the package nodes' natural order so the top-level rows are stable between
		// rebuilds.
		Collections.sort(fRootNodes);
		// fRootNode is already null here, so the dummy root yields the package list.
		fTreeViewer.setInput(fDummyRoot);
		fRootNode = null;
		// No first-build special case here; with nothing expanded the package rows simply stay
		// closed.
		fTreeViewer.setExpandedElements(expanded);
		if (!sel.isEmpty()) {
			fTreeViewer.setSelection(sel, true);
		}
		fTreeViewer.getTree().setRedraw(true);
        fExpanded.clear();
        fExpanded.addAll(Arrays.asList(fTreeViewer.getExpandedElements()));
	}

	/**
	 * Shows whole-system totals from the manager. The map is expected to hold "size", "added",
	 * "removed" and "touched" in bytes, shown in kB by integer division: 5000 bytes shows as 4 and
	 * 1023 as 0. A zero value clears both its label and its icon.
	 */
	public void updateTotalSize() {
        Map<String,Long> sizes = fFsManager.collectSizes();
        // Unboxing into long requires the key to be present in the map.
        long added = sizes.get("added"); //$NON-NLS-1$
        long removed = sizes.get("removed"); //$NON-NLS-1$
        long touched = sizes.get("touched"); //$NON-NLS-1$

        // The total line is always shown, even when it computes 0 kB.
        String msg = "Estimated Filesystem (kB): " + sizes.get("size")/1024; //$NON-NLS-1$ //$NON-NLS-2$
        // A value under 1024 bytes is non-zero, so its icon appears while the number shows 0.
        if (added != 0) {
			fAddedSizeTotalLabel.setText(Long.toString(added/1024));
			fAddedSizeTotalImage.setImage(WRLinuxUIImages.getImageRegistry().get("added")); //$NON-NLS-1$
        } else {
            fAddedSizeTotalLabel.setText(""); //$NON-NLS-1$
            fAddedSizeTotalImage.setImage(null);
        }
        if (removed != 0) {
            fRemovedSizeTotalLabel.setText(Long.toString(removed/1024));
            fRemovedSizeTotalImage.setImage(WRLinuxUIImages.getImageRegistry().get("removed")); //$NON-NLS-1$
        } else {
            fRemovedSizeTotalLabel.setText(""); //$NON-NLS-1$
            fRemovedSizeTotalImage.setImage(null);
        }
        if (touched != 0) {
            fTouchedSizeTotalLabel.setText(Long.toString(touched/1024));
            fTouchedSizeTotalImage.setImage(WRLinuxUIImages.getImageRegistry().get("touched")); //$NON-NLS-1$
        } else {
            fTouchedSizeTotalLabel.setText(""); //$NON-NLS-1$
            fTouchedSizeTotalImage.setImage(null);
        }

        fTotalSizeLabel.setText(msg);
		// Re-layout so the labels take widths that fit their new texts.
		fSizeStatusComposite.layout();
	}

    /**
     * A selected file wins; otherwise a selected directory node yields its entry. Null means a
     * package node, nothing or several elements are selected.
     */
    private FSEntry getSelectedEntry() {
        if (fSelectedEntry != null) {
            return fSelectedEntry;
        }
        if (fSelectedDir != null) {
            return fSelectedDir.getEntry();
        }
        return null;
    }
    
	/**
	 * Sums over every selected element, so it also works for multi-selection, unlike the
	 * single-element fields. Sizes are limited to the filtered files in fAllFiles. Package mode
	 * uses the package-aware variant so a directory counts only its own package's files.
	 */
	private void updateTreeSize() {
		Map<String,Long> sizes = null;
		// The viewer's selection is read directly instead of the single-selection fields, so
		// several selected rows are summed.
		IStructuredSelection sel = (IStructuredSelection) fTreeViewer.getSelection();
		if (!sel.isEmpty()) {
			List<Object> rootEntries = new ArrayList<Object>();
			rootEntries.addAll(sel.toList());
			// The same element can mean different file sets in the two modes, hence the two
			// manager calls.
			if (fPkgMode) {
				sizes = fFsManager.collectTreeSizesWithPackage(rootEntries, fAllFiles);
			} else {
				sizes = fFsManager.collectTreeSizes(rootEntries, fAllFiles);
			}
		}

        // Same kB display rules as updateTotalSize, applied to the selection part of the status
        // row.
        if (sizes != null) {
            long added = sizes.get("added"); //$NON-NLS-1$
            long removed = sizes.get("removed"); //$NON-NLS-1$
            long touched = sizes.get("touched"); //$NON-NLS-1$

            String msg = "Selection (kB): "+sizes.get("size")/1024; //$NON-NLS-1$ //$NON-NLS-2$
            if (added != 0) {
                fAddedSizeSelLabel.setText(Long.toString(added/1024));
                fAddedSizeSelImage.setImage(WRLinuxUIImages.getImageRegistry().get("added")); //$NON-NLS-1$
            } else {
                fAddedSizeSelLabel.setText(""); //$NON-NLS-1$
                fAddedSizeSelImage.setImage(null);
            }
            if (removed != 0) {
                fRemovedSizeSelLabel.setText(Long.toString(removed/1024));
                fRemovedSizeSelImage.setImage(WRLinuxUIImages.getImageRegistry().get("removed")); //$NON-NLS-1$
            } else {
                fRemovedSizeSelLabel.setText(""); //$NON-NLS-1$
                fRemovedSizeSelImage.setImage(null);
            }
            if (touched != 0) {
                fTouchedSizeSelLabel.setText(Long.toString(touched/1024));
                fTouchedSizeSelImage.setImage(WRLinuxUIImages.getImageRegistry().get("touched")); //$NON-NLS-1$
            } else {
                fTouchedSizeSelLabel.setText(""); //$NON-NLS-1$
                fTouchedSizeSelImage.setImage(null);
            }

            fSelectedSizeLabel.setText(msg);
        } else {
            // An empty selection clears every selection part, icons included.
            fSelectedSizeLabel.setText(""); //$NON-NLS-1$
            fAddedSizeSelLabel.setText(""); //$NON-NLS-1$
            fAddedSizeSelImage.setImage(null);
            fRemovedSizeSelLabel.setText(""); //$NON-NLS-1$
            fRemovedSizeSelImage.setImage(null);
            fTouchedSizeSelLabel.setText(""); //$NON-NLS-1$
            fTouchedSizeSelImage.setImage(null);
        }
		fSizeStatusComposite.layout();
	}
    
    /**
     * Shows one line for a single selection: a file or directory label that includes the manager's
     * file type, or a package label. The line is cleared first so that a multi-selection leaves it
     * empty.
     */
    private void updateStatusLine() {
        String msg = null;
        Image image = null;

        // remove previous status line text
        ((WRLinuxUSE)getEditor()).clearStatusLine();
        // getSelectedEntry is called again for each value; it returns the same entry each time
        // because the fields do not change in between.
        if(getSelectedEntry() != null) {
            String type = getFileType(getSelectedEntry());
            image = fLabelProvider.getColumnImage(getSelectedEntry(), 0);
            msg = getSelectedEntry().getStatusLineLabel(type);    
        } else if (fPackageEntry != null) {
            // Package nodes use their own label instead of an entry status label.
            image = fLabelProvider.getColumnImage(fPackageEntry, 0);
            msg = fPackageEntry.getLabel();
        }
        // msg stays null for multi-selection, so nothing is written after the clear.
        if (msg != null) {
            ((WRLinuxUSE)getEditor()).setStatusLine(image, msg);
        } 
    }

	/**
	 * Builds the tree, its columns with label adapters and sorters, the owner-drawn change-bar
	 * column, and the listeners that keep selection fields, size labels, the status line and
	 * fExpanded in step with the viewer. It also builds the whole context menu.
	 */
	private void createTreeViewer(Composite parent) {
        fTreeViewer = new TreeViewer(parent, SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
	    fTreeViewer.getTree().setLayoutData(data);
        // Hash lookup makes the viewer find items through the elements' equals and hashCode. The
        // rebuilds depend on this to match new nodes to expanded and selected old ones.
        fTreeViewer.setUseHashlookup(true);

	    // Serves two shapes from one input. The dummy root yields the flat root or the package
	    // list. A directory yields its children, and a package node yields its single root
	    // directory. Anything else is a leaf.
	    fTreeViewer.setContentProvider(new ITreeContentProvider() {

	        public Object[] getChildren(Object parentElement) {
                // fRootNode is checked first; the update methods keep exactly one of fRootNode and
                // fRootNodes non-null.
                if (parentElement == fDummyRoot) {
                    if (fRootNode != null) {
	                    return new Object[] { fRootNode };
                    } else if (fRootNodes != null) {
                        return fRootNodes.toArray();
                    }
                } else if (parentElement instanceof FSTreeEntry) {
                    FSTreeEntry node = (FSTreeEntry) parentElement;
	                return node.getChildren().toArray();
				} else if (parentElement instanceof FSTreePackageEntry) {
					FSTreePackageEntry node = (FSTreePackageEntry) parentElement;
					return new Object[] {node.getRootNode()};
	            }
	            return new Object[0];
	        }

	        // Parents are needed by expandToLevel, setSelection and reveal. A root directory
	        // belongs to its package node when it has one, otherwise to the dummy root. Package
	        // nodes sit directly below the dummy root.
	        public Object getParent(Object element) {
	            if (element instanceof FSTreeEntry) {
	                // isRoot marks the top directory of a tree; every other directory reports its
	                // real parent.
	                if (((FSTreeEntry) element).isRoot()) {
						 if (((FSTreeEntry)element).getPackageParent() == null) {
	        	                return fDummyRoot;
						 }
	        			  return ((FSTreeEntry) element).getPackageParent();
				    }
	                return ((FSTreeEntry) element).getParent();
				} else if (element instanceof FSTreePackageEntry) {
	    	        return fDummyRoot;
	            }
	            return null;
	        }

	        // Directory nodes answer from their own data; other elements fall back to getChildren,
	        // so a package node always shows an expander and a file entry never does.
	        public boolean hasChildren(Object element) {
	            if (element instanceof FSTreeEntry) {
	                return ((FSTreeEntry) element).hasChildren();
	            }

	            if (getChildren(element).length != 0) {
	                return true;
	            }

	            return false;
	        }

	        // The top-level elements are the dummy root's children.
	        public Object[] getElements(Object inputElement) {
	            return getChildren(inputElement);
	        }

	        public void dispose() { }

	        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
	    });

	    // Columns read their text and image through this provider by index: 0 file, 1 mode, 2
	    // size, 4 type, 5 owner, 6 package, 7 location. Index 3 is the owner-drawn change-bar
	    // column.
	    fLabelProvider = new FSLayoutLabelProvider(this);
        fTreeViewer.getTree().setHeaderVisible(true);

		// File column; it carries the name sorter.
		TreeViewerColumn fileColumn = new TreeViewerColumn(fTreeViewer,SWT.LEFT);
		fileColumn.getColumn().setText("File"); //$NON-NLS-1$
		fileColumn.getColumn().setWidth(300);
		fileColumn.getColumn().setResizable(true);

    // Adapts the index-based label provider to one column, so every column shares one label
    // source.
    class FSLayoutTreeColumnLabelProvider extends ColumnLabelProvider {
        private int fColumn;

        FSLayoutTreeColumnLabelProvider(int column)
        {
            fColumn = column;
        }

        public String getText(Object element) {
            return fLabelProvider.getColumnText(element, fColumn);
        }

        public Image getImage(Object element) {
            return fLabelProvider.getColumnImage(element, fColumn);
        }
    }

	// The file column sorter relies on the elements' natural order.
	fileColumn.setLabelProvider(new FSLayoutTreeColumnLabelProvider(0));
	new ColumnViewerSorter(fTreeViewer,fileColumn) {
        protected int doCompare(Viewer viewer, Object e1, Object e2) {
            // Both elements must be mutually Comparable, or the cast or compareTo throws.
            return ((Comparable)e1).compareTo(e2);
        }
    };

	TreeViewerColumn modeColumn = new TreeViewerColumn(fTreeViewer,SWT.LEFT);
	modeColumn.getColumn().setText("Mode"); //$NON-NLS-1$
	modeColumn.getColumn().setWidth(100);
	modeColumn.getColumn().setResizable(true);

	modeColumn.setLabelProvider(new FSLayoutTreeColumnLabelProvider(1));

    // Right-aligned because it shows numbers; ColumnViewerSorter.getSize reads its text back by
    // index 2.
    fSizeColumn = new TreeViewerColumn(fTreeViewer,SWT.RIGHT);
	fSizeColumn.getColumn().setText("Size (kB)"); //$NON-NLS-1$
	fSizeColumn.getColumn().setWidth(90);
	fSizeColumn.getColumn().setResizable(true);

    class FSLayoutTreeSizeColumnLabelProvider extends FSLayoutTreeColumnLabelProvider {
        FSLayoutTreeSizeColumnLabelProvider(int column) {
            super(column);
        }

    }

	// Index 2 must stay the size column, because both getSize and UsageLabelProvider.paint read
	// column 2's text.
	fSizeColumn.setLabelProvider(new FSLayoutTreeSizeColumnLabelProvider(2));
	// Compares the displayed kB values of two elements of the same kind. The mixed branches put a
	// directory node after a file entry in ascending order, and before it when DESC multiplies by
	// -1; other mixes compare equal.
	new ColumnViewerSorter(fTreeViewer,fSizeColumn) {
        protected int doCompare(Viewer viewer, Object e1, Object e2) {
            // normal dir and file handling
            if (e1 instanceof FSTreeEntry && e2 instanceof FSTreeEntry) {
                // getSize returns a boxed Long, so both elements must show a number in column 2
                // for compareTo to succeed.
                return getSize(e1).compareTo(getSize(e2));
            } else if(e1 instanceof FSEntry && e2 instanceof FSEntry) {
                return getSize(e1).compareTo(getSize(e2));
            } else if(e1 instanceof FSTreePackageEntry && e2 instanceof FSTreePackageEntry) {
            	return getSize(e1).compareTo(getSize(e2));
            } else if(e1 instanceof FSTreeEntry && e2 instanceof FSEntry) {
                // 1 sorts a directory after a file, and DESC turns it into -1.
                return 1;
            } else if(e1 instanceof FSEntry && e2 instanceof FSTreeEntry) {
                return -1;
            }
            // Unrelated element types keep their relative order.
            return 0;
        }
	};

	// Starts hidden at width 0; the toolbar check button sets it to 100 to show it.
	fSumSizeColumn = new TreeViewerColumn(fTreeViewer,SWT.RIGHT);
	fSumSizeColumn.getColumn().setText("Changes (kB)"); //$NON-NLS-1$
	fSumSizeColumn.getColumn().setWidth(0);
	fSumSizeColumn.getColumn().setResizable(true);
	fSumSizeColumnVisible = false;

	TreeViewerColumn typeColumn = new TreeViewerColumn(fTreeViewer,SWT.LEFT);
	typeColumn.getColumn().setText("Type"); //$NON-NLS-1$
	typeColumn.getColumn().setWidth(100);
	typeColumn.getColumn().setResizable(true);

    typeColumn.setLabelProvider(new FSLayoutTreeColumnLabelProvider(4));

	TreeViewerColumn ownerColumn = new TreeViewerColumn(fTreeViewer,SWT.LEFT);
	ownerColumn.getColumn().setText("Owner/Group"); //$NON-NLS-1$
	ownerColumn.getColumn().setWidth(100);
	ownerColumn.getColumn().setResizable(true);

    ownerColumn.setLabelProvider(new FSLayoutTreeColumnLabelProvider(5));

	TreeViewerColumn pkgColumn = new TreeViewerColumn(fTreeViewer,SWT.LEFT);
	pkgColumn.getColumn().setText("Package"); //$NON-NLS-1$
	pkgColumn.getColumn().setWidth(100);
	pkgColumn.getColumn().setResizable(true);

    pkgColumn.setLabelProvider(new FSLayoutTreeColumnLabelProvider(6));

	TreeViewerColumn sourceLocationColumn = new TreeViewerColumn(fTreeViewer,SWT.LEFT);
	sourceLocationColumn.getColumn().setText("Location"); //$NON-NLS-1$
	sourceLocationColumn.getColumn().setWidth(200);
	sourceLocationColumn.getColumn().setResizable(true);

    sourceLocationColumn.setLabelProvider(new FSLayoutTreeColumnLabelProvider(7));

    // Draws a bar per row scaled to the whole file system, with thin stripes for added, removed
    // and touched bytes; it also provides a tooltip with the change sizes of directories and
    // packages.
    class UsageLabelProvider extends OwnerDrawLabelProvider {
        /**
         * Row height is left to the tree, so measure does nothing.
         */
        protected void measure(Event event, Object element) {
        }

        /**
         * Files get no tooltip. A directory or package gets the manager's formatted sizes,
         * computed the package-aware way in package mode.
         */
        public String getToolTipText(Object element) {
            if(!(element instanceof FSTreeEntry) && !(element instanceof FSTreePackageEntry)) {
                return null;
            }

			List<Object> rootEntries = new ArrayList<Object>();
			rootEntries.add(element);
			if (fPkgMode) {
                return getStyledEntryTreeSizesWithPackage(rootEntries);
            } else {
                return getStyledEntryTreeSizes(rootEntries);
            }
        }

        /**
         * Paints the change bar for one cell. It skips elements that are neither directories,
         * entries nor packages, and it stops before any drawing when the system total is zero, so
         * there is no division by zero.
         */
        protected void paint(Event event, Object element) {
            if(!(element instanceof FSTreeEntry) && !(element instanceof FSEntry)
            		&& !(element instanceof FSTreePackageEntry)) {
                return;
            }

            // The cell is shrunk by one pixel at the top and one at the bottom, so bars on
            // neighbouring rows do not touch.
            Rectangle bounds = ((TreeItem)event.item).getBounds(event.index);
                    bounds.y += 1;
            bounds.height -= 2;

            // Column 2 holds the size in kB as shown, so the bar matches the size column.
            String size = ((TreeItem)event.item).getText(2);

            // -1 marks an unknown size; together with zero it skips the main bar.
            long elementVal = -1;
            if(size != null) {
                elementVal = Long.parseLong(size);
            } else {
                // Without size text the size comes from getFolderSize, which covers directories
                // and files.
                elementVal = getFolderSize(element);
            }

            // The bar is scaled to the whole file system in kB, and painting stops before any fill
            // when the total is 0. Each bar's length is value * cell width / total. With a total
            // of 100000 kB and a 100 pixel cell, a 25000 kB entry draws 25 pixels.
            long totalVal = fFsManager.getTotalSize()/1024;
            if(totalVal == 0) {
                return;
            }

            // Fills the cell with the current background first, clearing whatever the row had
            // drawn there.
            event.gc.fillRectangle(bounds);

            // Example: a 100-pixel cell, a 100000 kB total and a 500 kB entry give 500*100/100000
            // = 0, so small entries can draw an empty bar.
            if(elementVal != 0 && elementVal != -1) {
                // Multiplying before dividing keeps precision in long arithmetic; intValue then
                // truncates to whole pixels.
                int ratio = new Long(elementVal * bounds.width / totalVal).intValue();
                event.gc.setBackground(event.display.getSystemColor(SWT.COLOR_BLUE));
                event.gc.fillRectangle(bounds.x, bounds.y, ratio, bounds.height);
            }

            // The cell is split into three stripes; with an 18-pixel row, the height is 16 after
            // shrinking and each stripe is 5 pixels. The stripes start at y+1, y+6 and y+11.
            int subHeight = bounds.height / 3;

            // Unlike updateTreeSize, null is passed instead of fAllFiles, so these stripes are
            // computed without the current file restriction.
            Map<String,Long> sizes = null;
            List<Object> rootEntries = new ArrayList<Object>();
            rootEntries.add(element);
            // Package mode measures the element within its package, matching the tooltip.
            if (fPkgMode) {
                sizes = fFsManager.collectTreeSizesWithPackage(rootEntries, null);
            } else {
                sizes = fFsManager.collectTreeSizes(rootEntries, null);
            }
            if (sizes != null) {
                // Bytes become kB before scaling, the same unit as totalVal.
                long added = sizes.get("added") / 1024; //$NON-NLS-1$
                if(added != 0) {
                    int addedRatio = new Long(added * bounds.width / totalVal).intValue();
                    event.gc.setBackground(event.display.getSystemColor(SWT.COLOR_GREEN));
                    event.gc.fillRectangle(bounds.x, bounds.y + 1, addedRatio, subHeight);
                }

                long removed = sizes.get("removed")/ 1024; //$NON-NLS-1$
                if(removed != 0) {
                    int removedRatio = new Long(removed * bounds.width / totalVal).intValue();
                    event.gc.setBackground(event.display.getSystemColor(SWT.COLOR_RED));
                    event.gc.fillRectangle(bounds.x, bounds.y + 1 + subHeight, removedRatio, subHeight);
                }

                long touched = sizes.get("touched") / 1024; //$NON-NLS-1$
                if(touched != 0) {
                    int touchedRatio = new Long(touched * bounds.width / totalVal).intValue();
                    event.gc.setBackground(event.display.getSystemColor(SWT.COLOR_YELLOW));
                    event.gc.fillRectangle(bounds.x, bounds.y + 1 + subHeight + subHeight, touchedRatio, subHeight);
                }
            }
        }

        /**
         * Picks the size source for the main bar: a directory uses the manager (package-aware in
         * package mode), a file uses its own bytes in kB, and anything else yields -1, which draws
         * no main bar.
         */
        private long getFolderSize(Object element) {
            if(element instanceof FSTreeEntry) {
                if(fPkgMode) {
                    return getFolderSizeWithPackage((FSTreeEntry)element);
                }
                return FSLayoutPage.this.getFolderSize((FSTreeEntry)element);
            } else if(element instanceof FSEntry) {
                return ((FSEntry)element).getSize()/1024;
            }
            // Package nodes land here, so they get no main bar, only change stripes.
            return -1;
        }
    }

	// Only this column is owner-drawn; its text stays empty.
	fSumSizeColumn.setLabelProvider(new UsageLabelProvider());
	// Without this call the getToolTipText results would never be shown.
	ColumnViewerToolTipSupport.enableFor(fTreeViewer);

	fTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
	        public void doubleClick(DoubleClickEvent event) {
	            handleDoubleClick(event);
	        }
	    });

        // Clears all three single-selection fields, then sets at most one of them, and only when
        // exactly one element is selected. The size labels and the status line are then recomputed
        // from the new state.
        fTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
	        public void selectionChanged(SelectionChangedEvent event) {
	            fSelectedEntry = null;
	            fSelectedDir = null;
	            fPackageEntry = null;
	            IStructuredSelection sel = (IStructuredSelection)fTreeViewer.getSelection();
	            // With several rows selected, all three fields stay null; actions that need one
	            // target then find nothing.
	            if (sel.size() == 1) {
	                if (sel.getFirstElement() instanceof FSEntry) {
	                    fSelectedEntry = (FSEntry) sel.getFirstElement();
                    } else if (sel.getFirstElement() instanceof FSTreeEntry) {
	                    fSelectedDir = (FSTreeEntry) sel.getFirstElement();
                    } else if (sel.getFirstElement() instanceof FSTreePackageEntry) {
                        fPackageEntry = (FSTreePackageEntry) sel.getFirstElement();
                    }
                    
            	}
	            // Runs for every selection change, including an empty selection, which clears the
	            // labels.
	            updateTreeSize();
                updateStatusLine();
	        }
	    });

        fTreeViewer.getControl().addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent event) {
                return;
            }
            public void keyReleased(KeyEvent event) {
                return;
            }
        });


		// Keeps fExpanded in step with user expansion so saveState has it; the contains test
		// prevents duplicates when an element is expanded again.
		fTreeViewer.addTreeListener(new ITreeViewerListener() {
		    public void treeCollapsed(TreeExpansionEvent event) {
		        fExpanded.remove(event.getElement());
			}

            public void treeExpanded(TreeExpansionEvent event) {
				// Expanding a node whose ancestor is collapsed can fire again for the same
				// element, so only new ones are added.
				if(!fExpanded.contains(event.getElement())) {
					fExpanded.add(event.getElement());
				}
            }
        });

	    // A single menu on the workbench shell, installed on the tree at the end of this method;
	    // menuShown recomputes enablement each time it opens.
	    Menu contextMenu = new Menu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() , SWT.POP_UP);
	    // Opens a single selected file in an editor; enabled only when the manager allows opening
	    // it.
	    fOpenMenuEntry = new MenuItem(contextMenu, SWT.PUSH);
	    fOpenMenuEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.77")); //$NON-NLS-1$
	    fOpenMenuEntry.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            if (fSelectedEntry != null) {
	                openFile(fSelectedEntry);
	            }
	        }
	    });
        // Deletes a file's local configuration copy; enabled only for a single entry that has such
        // a copy.
        fDeleteLocalFileCopy = new MenuItem(contextMenu, SWT.PUSH);
        fDeleteLocalFileCopy.setText(WRLinuxUIMessages.getString("FSLayoutPage.59")); //$NON-NLS-1$
        fDeleteLocalFileCopy.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (fSelectedEntry != null) {
                    deleteLocalFileCopy(fSelectedEntry);
                }
            }
        });

	    new MenuItem(contextMenu, SWT.SEPARATOR);


	    // Cascade for creating empty things: folder, link, device and fifo. It is enabled only
	    // when the single selection allows adding.
	    fNewMenuItem = new MenuItem(contextMenu, SWT.CASCADE);
	    fNewMenuItem.setText("New"); //$NON-NLS-1$
		
	    Menu newMenu = new Menu(fNewMenuItem);
	    fNewMenuItem.setMenu(newMenu);

	    MenuItem addNewDirEntry = new MenuItem(newMenu, SWT.PUSH);
	    addNewDirEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.35")); //$NON-NLS-1$
	    // For a selected file the destination is its parent folder, so /etc/passwd gives /etc. A
	    // selected directory node gives its own path. A selected entry that is itself a directory
	    // leaves the destination null, and nothing happens.
	    addNewDirEntry.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            String destination = null;
	            if (fSelectedEntry != null) {
                    String path = fSelectedEntry.getPath();
	                if (!fSelectedEntry.isDir()) {
                        IPath parent = new Path(path).removeLastSegments(1);
	                    destination = parent.toString();
	                }
	            } else if (fSelectedDir != null) {
	                destination = fSelectedDir.getEntry().getPath();
	            }
	            if (destination != null) {

					// Checked before the dialog opens, so a destination where nothing may be added
					// does not prompt for a name.
					if (!checkAddDirEntry(destination)) {
						return;
					}
                    String newFolderName = null;
                    final String destFinal = destination;
	                InputDialog i = new InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), WRLinuxUIMessages.getString("FSLayoutPage.36"), WRLinuxUIMessages.getString("FSLayoutPage.37"), null, new IInputValidator() { //$NON-NLS-1$ //$NON-NLS-2$
	                    // The validator checks the full new path while the user types;
	                    // checkAddEntry returns false for a path that already exists, which
	                    // disables OK and shows the message.
	                    public String isValid(String newText) {
	                        if (newText.length() != 0) {
	                            // The path is built with Path.append, so the name "bin" under
	                            // "/usr" is checked as "/usr/bin".
	                            boolean addValid = fFsManager.checkAddEntry(new Path(destFinal).append(newText).toString());
	                            if (addValid) {
	                                return null;
	                            }
                                return "Folder already exists"; //$NON-NLS-1$
                            }
	                        return null;
	                    }
	                });
	                if (i.open() != Window.OK) {
	                    return;
                    }
	                newFolderName = i.getValue();

                    IPath destPath = new Path(destination).append(newFolderName);
                    // A null source creates an empty folder, whereas Add Folder passes a chosen
                    // directory to copy; the selected directory is expanded afterwards so the new
                    // folder shows.
                    addDir(destPath.toString(), null, fSelectedDir);
	            }
	        }
	    });

        // Captured because the link dialog needs the page itself, and inside the anonymous
        // listener this refers to the listener.
        final FSLayoutPage page = this;

	    MenuItem addNewLinkEntry = new MenuItem(newMenu, SWT.PUSH);
	    addNewLinkEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.38")); //$NON-NLS-1$
	    addNewLinkEntry.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            // The selected entry's path is offered to the dialog as the starting value; the
	            // dialog gets the flat root and the current expansion so it can show its own tree.
	            FSEntry linkTargetEntry = getSelectedEntry();
				if (linkTargetEntry != null) {
					FSTreeEntry parentEntry = null;
					String destination = linkTargetEntry.getPath();
					// The validator here receives a full path and checks it directly, unlike the
					// other dialogs, which append a name to the destination.
					FSLayoutLinkDialog d = new FSLayoutLinkDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), destination, fRootNode, parentEntry, fTreeViewer.getExpandedElements(), page, new IInputValidator() {
						public String isValid(String newText) {
	                        if (newText.length() != 0) {
	                            boolean addValid = fFsManager.checkAddEntry(newText);
	                            if (addValid) {
	                                return null;
	                            }
                                return "Resource already exists"; //$NON-NLS-1$
                            }
	                        return null;
	                    }
	                });
					if (d.open() == Window.OK) {
						String linkTarget = d.getLinkTarget();
						String linkSource = d.getLinkSource();
	                    if(linkTarget != null && linkSource != null) {
	                        // Both ends must be set; null is passed for the directory to expand,
	                        // so the tree is only rebuilt.
	                        addFreeLink(linkSource, linkTarget, null);
	                    }
					}
				}
			}
	    });

	    // Device entries use the same destination rule as New Folder; the dialog supplies the
	    // name, the major and minor numbers, and whether the device is character or block.
	    MenuItem addNewCharDeviceEntry = new MenuItem(newMenu, SWT.PUSH);
	    addNewCharDeviceEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.39")); //$NON-NLS-1$
	    addNewCharDeviceEntry.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
	            String destination = null;
	            if (fSelectedEntry != null) {
	                String path = fSelectedEntry.getPath();
	                if (!fSelectedEntry.isDir()) {
	                    IPath parent = new Path(path).removeLastSegments(1);
	                    destination = parent.toString();
	                }
	            } else if (fSelectedDir != null) {
	                destination = fSelectedDir.getEntry().getPath();
	            }

	            if (destination != null) {
	                if (!checkAddDirEntry(destination)) {
	                    return;
	                }

	                String deviceName = null;
	                int majorNumber = 0;
	                int minorNumber = 0;
	                boolean charDevice = false;
	                final String destFinal = destination;
	                // The validator joins the typed name to the destination, as New Folder does.
	                FSLayoutDeviceDialog d = new FSLayoutDeviceDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new IInputValidator() {
	                    public String isValid(String newText) {
	                        if (newText.length() != 0) {
	                            boolean addValid = fFsManager.checkAddEntry(new Path(destFinal).append(newText).toString());
	                            if (addValid) {
	                                return null;
                                }
                                return "Resource already exists"; //$NON-NLS-1$
                            }
	                        return null;
	                    }
	                });
	                if (d.open() != Window.OK) {
	                    return;
	                }

	                deviceName = d.getDeviceName();
	                majorNumber = d.getMajorNumber();
	                minorNumber = d.getMinorNumber();
	                charDevice = d.isCharDevice();

	                // A null name is treated like a cancel even after OK.
	                if (deviceName == null) {
	                    return;
	                }

	                IPath destPath = new Path(destination).append(deviceName);
	                // addDevice chooses the character or block manager call from the dialog's
	                // flag.
	                addDevice(destPath.toString(), majorNumber, minorNumber, charDevice);
	            }
	        }
	    });

	    // Fifo creation uses the same destination rule and validator as New Folder, then expands
	    // fSelectedDir.
	    MenuItem addNewFifoEntry = new MenuItem(newMenu, SWT.PUSH);
	    addNewFifoEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.40")); //$NON-NLS-1$
	    addNewFifoEntry.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            String destination = null;
	            if (fSelectedEntry != null) {
                    String path = fSelectedEntry.getPath();
	                if (!fSelectedEntry.isDir()) {
                        IPath parent = new Path(path).removeLastSegments(1);
	                    destination = parent.toString();
	                }
	            } else if (fSelectedDir != null) {
	                destination = fSelectedDir.getEntry().getPath();
	            }
	            if (destination != null) {

					if (!checkAddDirEntry(destination)) {
						return;
					}
                    String newFolderName = null;
                    final String destFinal = destination;
	                // Reuses the name dialog and the "already exists" check; only the messages
	                // differ from New Folder.
	                InputDialog i = new InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), WRLinuxUIMessages.getString("FSLayoutPage.41"), WRLinuxUIMessages.getString("FSLayoutPage.42"), null, new IInputValidator() { //$NON-NLS-1$ //$NON-NLS-2$
	                    public String isValid(String newText) {
	                        if (newText.length() != 0) {
	                            boolean addValid = fFsManager.checkAddEntry(new Path(destFinal).append(newText).toString());
	                            if (addValid) {
	                                return null;
	                            }
                                return "Resource already exists"; //$NON-NLS-1$
	                        }
	                        return null;
	                    }
	                });
	                if (i.open() != Window.OK) {
	                    return;
                    }
	                newFolderName = i.getValue();

                    IPath destPath = new Path(destination).append(newFolderName);
                    // addFifo expands the directory in fSelectedDir itself, so no node is passed.
                    addFifo(destPath.toString());
	            }
	        }
	    });

	    // Copies host files into the destination folder. The dialog allows several files; each
	    // name is combined with the folder of the first result to give absolute paths.
	    fAddEntry = new MenuItem(contextMenu, SWT.PUSH);
	    fAddEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.43")); //$NON-NLS-1$
	    fAddEntry.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
                String destination = null;
	            if (fSelectedEntry != null) {
                    String path = fSelectedEntry.getPath();
	                if (!fSelectedEntry.isDir()) {
                        IPath parent = new Path(path).removeLastSegments(1);
	                    destination = parent.toString();
	                }
	            } else if (fSelectedDir != null) {
	                destination = fSelectedDir.getEntry().getPath();
	            }

	            if (destination != null) {
					if (!checkAddDirEntry(destination)) {
						return;
					}
                    // SWT.MULTI lets getFileNames return every chosen file name, without folders.
                    FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN | SWT.MULTI);
                    String path = null;
                    // The dialog opens at the workspace root the first time and at the last used
                    // folder afterwards.
                    if(fLastAddFolder == null) {
                         path = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
                    } else {
                        path = fLastAddFolder;
                    }
                    dialog.setFilterPath(path);
                    dialog.setText(WRLinuxUIMessages.getString("FSLayoutPage.83")); //$NON-NLS-1$
                    // open returns the full path of the first chosen file, or null when cancelled.
                    String sourceLocation = dialog.open();

                    if (sourceLocation != null) {
                        String[] files = dialog.getFileNames();
                        // Example: if open returns /src/x/a.txt and the names are a.txt and b.txt,
                        // the list becomes /src/x/a.txt and /src/x/b.txt, and /src/x is
                        // remembered.
                        if(files.length != 0) {
                            List<String> filesList = new ArrayList<String>(Arrays.asList(files));
                            List<String> absFilesList = new ArrayList<String>();
                            Iterator<String> nextFile = filesList.iterator();
                            // Only the folder part of the returned path is kept; every name is
                            // appended to it.
                            IPath p = new Path(sourceLocation).removeLastSegments(1);
                            fLastAddFolder = p.toString();
                            while(nextFile.hasNext()) {
                                String file = nextFile.next();

                                IPath p1 = p.append(file);
                                absFilesList.add(p1.toString());
                            }
                            // addFiles rebuilds the tree, expands the destination and refreshes
                            // the totals.
                            addFiles(destination, absFilesList, fSelectedDir);
                        }
                    }
	            }
	        }
	    });

	    // Copies a whole host directory into the destination. It always starts at the workspace
	    // root and does not reuse fLastAddFolder.
	    fAddDirEntry = new MenuItem(contextMenu, SWT.PUSH);
	    fAddDirEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.44")); //$NON-NLS-1$
	    fAddDirEntry.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
                String destination = null;
	            if (fSelectedEntry != null) {
                    String path = fSelectedEntry.getPath();
	                if (!fSelectedEntry.isDir()) {
                        IPath parent = new Path(path).removeLastSegments(1);
	                    destination = parent.toString();
	                }
	            } else if (fSelectedDir != null) {
	                destination = fSelectedDir.getEntry().getPath();
	            }

	            if (destination != null) {
					if (!checkAddDirEntry(destination)) {
						return;
					}
                    // DirectoryDialog returns the chosen directory path or null on cancel.
                    DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
                    String path = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
                    dialog.setFilterPath(path);
					dialog.setText("Add Folder"); //$NON-NLS-1$
					String sourceLocation = dialog.open();
					if (sourceLocation != null) {
						// addDir runs in a cancelable progress dialog because a directory copy can
						// be large.
						addDir(destination, sourceLocation, fSelectedDir);
					}
	            }
	        }
	    });

	    // Removes the selection. When the view is filtered, a dismissible warning appears first,
	    // but the removal goes on: recursive removal only covers the files in the filtered set.
	    fRemoveEntry = new MenuItem(contextMenu, SWT.PUSH);
	    fRemoveEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.45")); //$NON-NLS-1$
	    fRemoveEntry.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
                // Package mode always counts as filtered, since each directory then shows only one
                // package's files.
                if (isFiltered()) {
					WROptionalMessageDialog.openWarningDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), WRLinuxUIMessages.getString("FSLayoutPage.6"), //$NON-NLS-1$
							WRLinuxUIMessages.getString("FSLayoutPage.7"), FSLayoutPage.DONT_SHOW_AGAIN_KEY_REMOVE_FILTERED, null); //$NON-NLS-1$
                }
                // removeDir reads the selection itself, so it covers single and multiple
                // selections.
                removeDir();
            }
	    });

	    // Edits mode, owner and group, optionally recursively. A single selection opens the dialog
	    // prefilled from that entry; several rows open an empty dialog and apply its values to
	    // each row. The tree and dirty flag are refreshed only when something changed.
	    fPropertiesMenuItem = new MenuItem(contextMenu, SWT.PUSH);
	    fPropertiesMenuItem.setText(WRLinuxUIMessages.getString("FSLayoutPage.46")); //$NON-NLS-1$
	    fPropertiesMenuItem.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
                if (isFiltered()) {
					WROptionalMessageDialog.openWarningDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), WRLinuxUIMessages.getString("FSLayoutPage.8"), //$NON-NLS-1$
							WRLinuxUIMessages.getString("FSLayoutPage.12"), FSLayoutPage.DONT_SHOW_AGAIN_KEY_PROPERTIES_FILTERED, null); //$NON-NLS-1$
                }
                // A non-null entry means single selection; the list below is built only when this
                // is null.
                FSEntry destEntry = getSelectedEntry();
                
                List<Object> selectedEntries = null;
                IStructuredSelection sel = (IStructuredSelection) fTreeViewer.getSelection();
                // Only used when the single-selection fields are empty, such as for
                // multi-selection.
                if (destEntry == null && !sel.isEmpty()) {
                    selectedEntries = new ArrayList<Object>();
                    selectedEntries.addAll(sel.toList());
                }
                
    			int perms = 0;
    			String owner = null;
    			String group = null;
    			FSLayoutPropertiesDialog d = null;
                boolean applyRecursive = false;
                
                // The two constructors differ only in whether the dialog starts from an entry's
                // current values.
                if (destEntry != null) {
                    d = new FSLayoutPropertiesDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), destEntry);
    			} else {
	                d = new FSLayoutPropertiesDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
    			}
                if(d.open() == Dialog.OK){
    				perms = d.getPermissions();
    				owner = d.getOwner();
    				group = d.getGroup();
                    applyRecursive = d.applyRecursive();
                    
    				boolean changed = false;
                    if (destEntry != null) {
				        // A single entry the manager refuses to modify ends the action silently,
				        // even after the dialog was confirmed.
				        if (!fFsManager.checkModifyEntry(destEntry)) {
							return;
						}
                        // Recursive changes are always counted as a change, while a single apply
                        // reports whether anything actually differed.
                        if (applyRecursive) {
			                // In package mode, recursion is limited to the selected directory's
			                // package files; elsewhere to the filtered set.
			                if(fPkgMode) {
			                    Collection<FSEntry> pkgFiles =  getPackageFilteredFiles(fSelectedDir);
	    				        fFsManager.applyPropertiesRecursive(destEntry, perms, owner, group, pkgFiles);
			                } else {
	    				        fFsManager.applyPropertiesRecursive(destEntry, perms, owner, group, fAllFiles);
			                }
	                        changed = true;
			            } else {
                            changed = fFsManager.applyProperties(destEntry, perms, owner, group);
                        }
		            } else if (selectedEntries != null) {
						// Each selected row is checked on its own; rows the manager refuses are
						// skipped and the rest are still changed.
						Iterator<Object> nextSel = selectedEntries.iterator();
						while (nextSel.hasNext()) {
							Object o = nextSel.next();
							if (o instanceof FSTreeEntry) {
				                destEntry = ((FSTreeEntry) o).getEntry();
							} else if (o instanceof FSEntry) {
				                destEntry = (FSEntry) o;
							}
                            // Recursion for multi-selection always uses fAllFiles, even in package
                            // mode.
                            if (destEntry != null && fFsManager.checkModifyEntry(destEntry)) {
						        if (applyRecursive) {
	    				            fFsManager.applyPropertiesRecursive(destEntry, perms, owner, group, fAllFiles);
	    				            changed = true;
                                } else {
		                            boolean c = fFsManager.applyProperties(destEntry, perms, owner, group);
		                            if(c && !changed) {
		                                changed = true;
		                            }
                                }
				            }
				        }
				    }
	                // The refresh is skipped when no property actually changed.
	                if (changed) {
	                    updateFilteredTree();
						((WRLinuxUSE)getEditor()).updateDirtyState();
	                }
    			}
	        }
	    });
	    
		// Marks the selected entry as touched. For a directory the user chooses between just the
		// directory and the whole subtree, which is limited to the package's files in package
		// mode. The default touch type is always used.
		fTouchEntry = new MenuItem(contextMenu, SWT.PUSH);
		fTouchEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.29")); //$NON-NLS-1$
		fTouchEntry.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            FSEntry selectedEntry = getSelectedEntry();
	            if (selectedEntry != null) {
                    if (isFiltered()) {
                        WROptionalMessageDialog.openWarningDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), WRLinuxUIMessages.getString("FSLayoutPage.8"), //$NON-NLS-1$
                                WRLinuxUIMessages.getString("FSLayoutPage.12"), FSLayoutPage.DONT_SHOW_AGAIN_KEY_PROPERTIES_FILTERED, null); //$NON-NLS-1$
                    }

                    // A menu-driven touch always uses the default type; other types are not
                    // offered here.
                    int touchType = FSEntry.TOUCH_TYPE_DEFAULT;

                    // Only a directory prompts; a file is touched directly.
                    if (selectedEntry.isDir()) {
                        if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                WRLinuxUIMessages.getString("FSLayoutPage.30"), //$NON-NLS-1$
                                WRLinuxUIMessages.getString("FSLayoutPage.31"))) { //$NON-NLS-1$
                            // The recursive touch follows the same package limit as properties and
                            // reset.
                            if(fPkgMode) {
                                Collection<FSEntry> pkgFiles =  getPackageFilteredFiles(fSelectedDir);
                                fFsManager.touchEntryRecursive(getSelectedEntry(), pkgFiles, touchType);
                            } else {
                                fFsManager.touchEntryRecursive(getSelectedEntry(), fAllFiles, touchType);
                            }
                        } else {
                            fFsManager.touchEntry(getSelectedEntry(), touchType);
                        }
                    } else {
	                    fFsManager.touchEntry(getSelectedEntry(), touchType);
                    }
                    updateFilteredTree();
					((WRLinuxUSE)getEditor()).updateDirtyState();
					updateTotalSize();
	            }
	        }
	    });
		
	    new MenuItem(contextMenu, SWT.SEPARATOR);

	    fRevertMenuItem = new MenuItem(contextMenu, SWT.PUSH);
	    fRevertMenuItem.setText(WRLinuxUIMessages.getString("FSLayoutPage.47")); //$NON-NLS-1$
	    fRevertMenuItem.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            revert();
	        }
	    });

	    // Undoes changes to the selected entry. It is allowed for directories and for removed,
	    // changed or touched entries, and warns when the view is filtered or when the parent is
	    // removed. A directory can be reset alone or together with its subtree.
	    fResetEntry = new MenuItem(contextMenu, SWT.PUSH);
	    fResetEntry.setText(WRLinuxUIMessages.getString("FSLayoutPage.78")); //$NON-NLS-1$
	    fResetEntry.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            FSEntry selectedEntry = getSelectedEntry();
	            // The same condition as the menu enablement in menuShown, checked again because
	            // the selection can change.
	            if (selectedEntry != null && (selectedEntry.isDir() || selectedEntry.isRemoved()
	                    || selectedEntry.isChanged() || selectedEntry.isTouched())) {
                    if (isFiltered()) {
						WROptionalMessageDialog.openWarningDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), WRLinuxUIMessages.getString("FSLayoutPage.8"), //$NON-NLS-1$
								WRLinuxUIMessages.getString("FSLayoutPage.12"), FSLayoutPage.DONT_SHOW_AGAIN_KEY_PROPERTIES_FILTERED, null); //$NON-NLS-1$
		            }
                    // The parent-removed warning only informs; the reset still runs.
                    FSEntry parent = fFsManager.getParentEntry(getSelectedEntry());
                    if(parent != null && parent.isRemoved()) {
                        WROptionalMessageDialog.openWarningDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), WRLinuxUIMessages.getString("FSLayoutPage.90"), //$NON-NLS-1$
                                WRLinuxUIMessages.getString("FSLayoutPage.91"), FSLayoutPage.DONT_SHOW_AGAIN_KEY_PARENT_REMOVE, null); //$NON-NLS-1$
    	            }
                    // Recursion uses the same file sets as the touch action.
                    if (selectedEntry.isDir()) {
                        if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                WRLinuxUIMessages.getString("FSLayoutPage.13"), //$NON-NLS-1$
                                WRLinuxUIMessages.getString("FSLayoutPage.20"))) { //$NON-NLS-1$
                            if(fPkgMode) {
                                Collection<FSEntry> pkgFiles =  getPackageFilteredFiles(fSelectedDir);
                                fFsManager.resetEntryRecursive(getSelectedEntry(), pkgFiles);
                            } else {
                                fFsManager.resetEntryRecursive(getSelectedEntry(), fAllFiles);
                            }
                        } else {
                            fFsManager.resetEntry(getSelectedEntry());
                        }
                    } else {
	                    fFsManager.resetEntry(getSelectedEntry());
                    }
                    updateFilteredTree();
					((WRLinuxUSE)getEditor()).updateDirtyState();
					updateTotalSize();
	            }
	        }
	    });

	    new MenuItem(contextMenu, SWT.SEPARATOR);

	    // Offers to save first, then runs the make target and reloads the package data; without
	    // the save, pending changes meet the reload unsaved.
	    MenuItem reloadMenuItem = new MenuItem(contextMenu, SWT.PUSH);
	    reloadMenuItem.setText(WRLinuxUIMessages.getString("FSLayoutPage.48")); //$NON-NLS-1$
	    reloadMenuItem.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
                // checkModified may call doSave, so any commit happens before reload starts
                // rebuilding.
                checkModified();
                reload();
            }
	    });

	    // Commits pending changes with no progress monitor.
	    fSaveMenuItem = new MenuItem(contextMenu, SWT.PUSH);
	    fSaveMenuItem.setText(WRLinuxUIMessages.getString("FSLayoutPage.49")); //$NON-NLS-1$
	    fSaveMenuItem.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            doSave(null);
	        }
	    });

	    new MenuItem(contextMenu, SWT.SEPARATOR);

        // Imports a change list file into the manager on a worker thread, with no cancel. The
        // tree, dirty flag and totals are refreshed afterwards even when the import failed.
        fImportMenuItem = new MenuItem(contextMenu, SWT.PUSH);
        fImportMenuItem.setText(WRLinuxUIMessages.getString("FSLayoutPage.80")); //$NON-NLS-1$
        fImportMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
                String path = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
                dialog.setFilterPath(path);
                dialog.setText(WRLinuxUIMessages.getString("FSLayoutPage.84")); //$NON-NLS-1$
                final String importLocation = dialog.open();

                if (importLocation != null) {
                    ProgressMonitorDialog d = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                    IRunnableWithProgress op = new IRunnableWithProgress() {
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            try {
                                fFsManager.importChangeListFile(monitor, importLocation);
                            } finally {
                                monitor.done();
                            }
                        }
                    };
                    try {
                        // fork=true keeps the UI responsive while the file is read.
                        d.run(true, false, op);
                    } catch (InvocationTargetException e1) {
                        handleError(e1.getTargetException());
                    } catch (InterruptedException e1) {
                    }
                    ((WRLinuxUSE)getEditor()).updateDirtyState();
                    // Runs after errors as well, so the tree shows whatever part of the import was
                    // applied.
                    updateFilteredTree();
                    updateTotalSize();
                }
            }
        });

        // Writes the pending changes to a file.
        fExportMenuItem = new MenuItem(contextMenu, SWT.PUSH);
        fExportMenuItem.setText(WRLinuxUIMessages.getString("FSLayoutPage.81")); //$NON-NLS-1$
        fExportMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.SAVE);
                String path = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
                dialog.setFilterPath(path);
                dialog.setText(WRLinuxUIMessages.getString("FSLayoutPage.85")); //$NON-NLS-1$
                final String exportLocation = dialog.open();
                if (exportLocation != null) {
                    ProgressMonitorDialog d = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                    IRunnableWithProgress op = new IRunnableWithProgress() {
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            try {
                                fFsManager.exportChangeListFile(monitor, exportLocation, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                            } finally {
                                monitor.done();
                            }
                        }
                    };
                    try {
                        // fork=false runs the export on the UI thread. The runnable looks up the
                        // active workbench window's shell, which the workbench only provides on
                        // that thread.
                        d.run(false, false, op);
                    } catch (InvocationTargetException e1) {
                        handleError(e1.getTargetException());
                    } catch (InterruptedException e1) {
                    }
                }
            }
        });

	    new MenuItem(contextMenu, SWT.SEPARATOR);

	    // Imports touch data in writable mode; importTouchDataFile is also public for other
	    // callers that need readOnly.
	    fImportProfileData = new MenuItem(contextMenu, SWT.PUSH);
	    fImportProfileData.setText(WRLinuxUIMessages.getString("FSLayoutPage.21")); //$NON-NLS-1$
	    fImportProfileData.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
	            String path = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
	            dialog.setFilterPath(path);
	            dialog.setText(WRLinuxUIMessages.getString("FSLayoutPage.22")); //$NON-NLS-1$
	            final String importLocation = dialog.open();

	            if (importLocation != null) {
	                // readOnly=false lets the imported touch marks become editable changes.
	                importTouchDataFile(importLocation, false);
	            }
	        }
	    });

		// Exports touch data on the UI thread for the same shell-lookup reason as the change list
		// export.
		fExportProfileData = new MenuItem(contextMenu, SWT.PUSH);
		fExportProfileData.setText(WRLinuxUIMessages.getString("FSLayoutPage.23")); //$NON-NLS-1$
		fExportProfileData.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.SAVE);
	            String path = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
	            dialog.setFilterPath(path);
	            dialog.setText(WRLinuxUIMessages.getString("FSLayoutPage.24")); //$NON-NLS-1$
	            final String exportLocation = dialog.open();
	            if (exportLocation != null) {
					ProgressMonitorDialog d = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		            IRunnableWithProgress op = new IRunnableWithProgress() {
	                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	                        try {
	                            fFsManager.exportProfileFile(monitor, exportLocation, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
						    } finally {
	                            monitor.done();
	                        }
		            	}
	                };
	                try {
	                    // Not forked, like the change list export.
	                    d.run(false, false, op);
		            } catch (InvocationTargetException e1) {
	                    handleError(e1.getTargetException());
	                } catch (InterruptedException e1) {
	                }
	            }
	        }
	    });

        new MenuItem(contextMenu, SWT.SEPARATOR);

        // Context-menu copy of the toolbar filter drop-down, calling the same three methods.
        MenuItem filterMenuItemContext = new MenuItem(contextMenu, SWT.CASCADE);
        filterMenuItemContext.setText(WRLinuxUIMessages.getString("FSLayoutPage.73")); //$NON-NLS-1$
        filterMenuItemContext.setImage(fFilterImage);

        Menu filterContextMenu = new Menu(filterMenuItemContext);
        filterMenuItemContext.setMenu(filterContextMenu);

        MenuItem filterWithDialog = new MenuItem(filterContextMenu, SWT.PUSH);
        filterWithDialog.setText(WRLinuxUIMessages.getString("FSLayoutPage.50")); //$NON-NLS-1$
        filterWithDialog.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openResourceFilter();
            }
        });

        MenuItem pkgFilterWithDialog = new MenuItem(filterContextMenu, SWT.PUSH);
        pkgFilterWithDialog.setText(WRLinuxUIMessages.getString("FSLayoutPage.51")); //$NON-NLS-1$
        pkgFilterWithDialog.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openPackageFilter();
            }
        });

        new MenuItem(filterContextMenu, SWT.SEPARATOR);

        MenuItem resetFilter = new MenuItem(filterContextMenu, SWT.PUSH);
        resetFilter.setText(WRLinuxUIMessages.getString("FSLayoutPage.76")); //$NON-NLS-1$
        resetFilter.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                resetFilter();
            }
        });

	    // Context-menu copy of the view drop-down, using radio menu items instead of the two
	    // actions.
	    MenuItem viewMenuItemContext = new MenuItem(contextMenu, SWT.CASCADE);
        viewMenuItemContext.setText(WRLinuxUIMessages.getString("FSLayoutPage.74")); //$NON-NLS-1$
        viewMenuItemContext.setImage(fViewImage);

	    Menu viewContextMenu = new Menu(viewMenuItemContext);
        viewMenuItemContext.setMenu(viewContextMenu);

        // SWT sends a selection event to both the newly selected and the deselected radio item, so
        // each handler checks getSelection before switching.
        fFlatTreeMenuItem = new MenuItem(viewContextMenu, SWT.RADIO);
        fFlatTreeMenuItem.setText(WRLinuxUIMessages.getString("FSLayoutPage.52")); //$NON-NLS-1$
        fFlatTreeMenuItem.setSelection(true);
        fFlatTreeMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Sets the mode first, then rebuilds the tree, then syncs the toolbar actions, in
                // the same order the actions use.
                if(fFlatTreeMenuItem.getSelection()) {
                    fPkgMode = false;
                    updateFilteredTree();
                    fViewFlatAction.setChecked(true);
                    fViewPackagesAction.setChecked(false);
                }
            }
        });

		fPkgTreeMenuItem = new MenuItem(viewContextMenu, SWT.RADIO);
		fPkgTreeMenuItem.setText(WRLinuxUIMessages.getString("FSLayoutPage.53")); //$NON-NLS-1$
		fPkgTreeMenuItem.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            if(fPkgTreeMenuItem.getSelection()) {
	                    fPkgMode = true;
	                    updateFilteredTree();
	                    fViewFlatAction.setChecked(false);
	                    fViewPackagesAction.setChecked(true);
	                }
	            }
	        });

	    new MenuItem(contextMenu, SWT.SEPARATOR);

	    // Works on a selected package node or directory. expandToLevel with 2 opens the element
	    // and its direct children, not the whole subtree; fExpanded is then resynced.
	    MenuItem expandAll = new MenuItem(contextMenu, SWT.PUSH);
	    expandAll.setText(WRLinuxUIMessages.getString("FSLayoutPage.54")); //$NON-NLS-1$
	    expandAll.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	            
                if (fPackageEntry != null || fSelectedDir != null) {
                    if (fPackageEntry != null) {
                        // The package node takes priority when both fields could be set; the
                        // selection listener only ever sets one of them.
                        fTreeViewer.expandToLevel(fPackageEntry, 2);
                    } else if (fSelectedDir != null) {
	                    fTreeViewer.expandToLevel(fSelectedDir, 2);
	                }
					// Rebuilt from the viewer rather than added to, because expandToLevel fires no
					// expand events for fExpanded to track.
					fExpanded.clear();
					fExpanded.addAll(Arrays.asList(fTreeViewer.getExpandedElements()));
	            }
	        }
	    });

		ImageDescriptor newDescriptor = ImageDescriptor.createFromURL(
		        Platform.getBundle("org.eclipse.ui.ide").getEntry("icons/full/elcl16/collapseall.png")); //$NON-NLS-1$ //$NON-NLS-2$
		fCollapseAllImage = WRLinuxUIImages.getSharedImage(newDescriptor);
		
	    MenuItem collapseAll = new MenuItem(contextMenu, SWT.PUSH);
	    collapseAll.setText(WRLinuxUIMessages.getString("FSLayoutPage.57")); //$NON-NLS-1$
	    collapseAll.setImage(fCollapseAllImage);
	    collapseAll.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
                // Same targets as expand; fExpanded is resynced afterwards for the same reason.
                if (fPackageEntry != null || fSelectedDir !=  null) {
                    if (fPackageEntry != null) {
                        fTreeViewer.collapseToLevel(fPackageEntry, 2);
                    } else if (fSelectedDir != null) {
						fTreeViewer.collapseToLevel(fSelectedDir, 2);
					}
					fExpanded.clear();
					fExpanded.addAll(Arrays.asList(fTreeViewer.getExpandedElements()));
				}
			}
	    });

	    // Recomputes every item's enablement each time the menu opens, from the single-selection
	    // entry and from every selected row.
	    contextMenu.addMenuListener(new MenuListener() {
	        public void menuHidden(MenuEvent e) {
	        }

	        public void menuShown(MenuEvent e) {
                boolean removed = false;
                boolean single = false;
                boolean multi = false;
                boolean multiChange = false;
                boolean singleChange = false;
                boolean addAllow = false;
                boolean openAllow = false;
                boolean changed = false;
                boolean allowRemove = false;
                boolean multiRemove = false;
                boolean touched = false;
                boolean isDir = false;
				boolean deleteAllow = false;
				boolean touchAllow = false;

                // The single-entry flags come only from getSelectedEntry, so with a package or
                // several rows selected they stay false.
                FSEntry selectedEntry = getSelectedEntry();
	            if (selectedEntry != null) {
                    removed = selectedEntry.isRemoved();
                    changed = selectedEntry.isChanged();
                    singleChange = fFsManager.checkModifyEntry(selectedEntry);
	                addAllow = checkAddDirEntry(selectedEntry.getPath());
	                openAllow = fFsManager.checkOpen(selectedEntry);
	                allowRemove = fFsManager.checkRemove(selectedEntry);
                    touched = selectedEntry.isTouched();
                    isDir = selectedEntry.isDir();
                    deleteAllow = fFsManager.isFileInLocalFSLocation(selectedEntry);
					touchAllow = !removed;
	            } 

                IStructuredSelection sel = (IStructuredSelection) fTreeViewer.getSelection();
                // Multi and single are mutually exclusive; an empty selection leaves both false.
                multi = sel.size() > 1;
                single = sel.size() == 1;

                // The multi flags are true when at least one selected row permits the action, not
                // all of them.
                Iterator<Object> nextSel = sel.iterator();
				while (nextSel.hasNext()) {
					Object o = nextSel.next();
                    FSEntry selEntry = null;
					if (o instanceof FSTreeEntry) {
		                selEntry = ((FSTreeEntry) o).getEntry();
					} else if (o instanceof FSEntry) {
		                selEntry = (FSEntry) o;
					}
                    if(selEntry != null) {
                        if(fFsManager.checkModifyEntry(selEntry)) {
                            multiChange = true;
                        }
                        if (fFsManager.checkRemove(selEntry)) {
                            multiRemove = true;
                        }
                        
                    }
				}
                // Save and Revert follow the manager's dirty state only.
                fSaveMenuItem.setEnabled(isDirty());
	            fRevertMenuItem.setEnabled(isDirty());

                // Remove and Properties use the single-entry checks for zero or one rows and the
                // any-row checks for several.
                if (!multi) {
		            fRemoveEntry.setEnabled(allowRemove && (single && !removed));
                    fPropertiesMenuItem.setEnabled(singleChange);
                } else {
                    fRemoveEntry.setEnabled(multiRemove);
                    fPropertiesMenuItem.setEnabled(multiChange);
                }
	            // Adding needs exactly one row whose path allows adding.
	            fAddDirEntry.setEnabled(single && addAllow);
	            fAddEntry.setEnabled(single && addAllow);
	            fNewMenuItem.setEnabled(single && addAllow);

	            fOpenMenuEntry.setEnabled(single && openAllow);

	            // Matches the condition the Reset handler checks again when it runs.
	            fResetEntry.setEnabled(single && (removed || changed || touched || isDir));

                fImportMenuItem.setEnabled(true);
                fExportMenuItem.setEnabled(true);

                if(fImportProfileData != null) {
                	fImportProfileData.setEnabled(true);
                }
                if(fExportProfileData != null) {
                	fExportProfileData.setEnabled(true);
                }
                if(fShowDepsMenuItem != null) {
					fShowDepsMenuItem.setEnabled(single && selectedEntry != null && selectedEntry.getPackage() != null);
                }

                // Deleting a local copy and touching need a single entry; touching is blocked for
                // removed entries.
                fDeleteLocalFileCopy.setEnabled(single && deleteAllow);
                fTouchEntry.setEnabled(single && touchAllow);
	        }
	    });

	    // Attached to the tree control only, so the menu opens only on the tree.
	    fTreeViewer.getTree().setMenu(contextMenu);
	}

    /**
     * Can be called from the manager while it works on a worker thread, so all widget access goes
     * through asyncExec. The message is always logged, and a modal error dialog is added only when
     * errorDialog is true.
     */
    public void addError(final String msg,final boolean errorDialog) {

        // asyncExec returns at once; messages are appended in the order they were posted.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                fLogText.append(msg + "\n"); //$NON-NLS-1$
                if(errorDialog) {
                    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            WRLinuxUIMessages.getString("FSLayoutPage.58"), msg); //$NON-NLS-1$
                }
            }
        });
    }

    /**
     * Logs without a dialog, using the same thread handling as addError.
     */
    public void addMessage(final String msg) {

        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                fLogText.append(msg + "\n"); //$NON-NLS-1$
            }
        });
    }

    /**
     * Unregisters from both managers only if fillTree created the layout manager, since the two
     * registrations happen together there. The drag listener is removed only from a live control.
     */
    public void dispose() {
		// Both listeners were added in the same block of fillTree, so one null check covers both
		// removals.
		if (fFsManager != null) {
			fFsManager.removeErrorListener(this);
			getPackageManager().removeErrorListener(this);
		}
		// The control may already be disposed when the editor closes, hence the isDisposed test.
		if (fTreeViewer != null) {
			Control control= fTreeViewer.getControl();
			if (dragDetectListener != null) {
				if (control != null && !control.isDisposed())
					control.removeListener(SWT.DragDetect, dragDetectListener);
			}
		}
		super.dispose();
    }

    /**
     * Initializes drag and drop for the view's tree viewer
     */
    protected void initDragAndDrop() {
        StructuredViewer viewer = fTreeViewer;

        // FSLayoutDragAndDropManager wires the drop handling; this method only adds the drag-start
        // flag listener.
        FSLayoutDragAndDropManager.initDragAndDrop(this, viewer);

        // The dragDetect listener is added to detect DragStart
        dragDetectListener = new Listener() {
            public void handleEvent(Event event) {
                dragDetected = true;
            }
        };
        viewer.getControl().addListener(SWT.DragDetect, dragDetectListener);
    }

    /**
     * Looks up a file system entry by its target path through the manager; used by helpers such as
     * the drag and drop code.
     */
    protected FSEntry getEntryOfPath(String path) {
        return fFsManager.getEntryOfPath(path);
    }

	/**
	 * Flat-mode lookup of a directory node by path: "/" is the root itself, and anything else is
	 * searched depth-first. In package mode, or before the first build, it returns null.
	 */
	private FSTreeEntry getTreeEntryOfPath(String path) {
		// Guards against searching a tree that is not shown; package-mode lookups go through the
		// two-argument version.
		if (fPkgMode || fRootNode == null) {
			return null;
		}

		if (path.equals("/")) { //$NON-NLS-1$
			return fRootNode;
		}

		return findEntryOfPath(fRootNode, path);
	}

	/**
	 * Package-mode counterpart that searches a given package's root; it returns null in flat mode.
	 */
	private FSTreeEntry getTreeEntryOfPath(FSTreeEntry rootNode, String path) {
		if (fPkgMode == false) {
			return null;
		}

		if (path.equals("/")) { //$NON-NLS-1$
			return rootNode;
		}

		return findEntryOfPath(rootNode, path);
	}

	/**
	 * Depth-first search over directory children only, so file paths never match. Each child is
	 * compared before its subtree is searched, and the first hit wins. The starting node itself is
	 * not compared, which is why callers handle "/" first.
	 */
	private FSTreeEntry findEntryOfPath(FSTreeEntry actNode, String path) {
		// A node without subdirectories ends this branch.
		if (actNode.getDirs() == null || actNode.getDirs().size() == 0) {
            return null;
        }

		Iterator<FSTreeEntry> nextChild = actNode.getDirs().iterator();

        while (nextChild.hasNext()) {
            FSTreeEntry dir = nextChild.next();

            // Paths are compared with equals, so "/usr/" does not match "/usr".
            if (dir.getPath().equals(path)) {
                return dir;
            }
			FSTreeEntry found = findEntryOfPath(dir, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

	/**
	 * Linear search of the package rows by query name, the same string saveState writes; it
	 * returns null outside package mode or before the package tree exists.
	 */
	private FSTreePackageEntry findPackageOfName(String pkgName) {
		if (fPkgMode == false || fRootNodes == null) {
			return null;
		}

		Iterator<FSTreePackageEntry> nextPackage = fRootNodes.iterator();

		while (nextPackage.hasNext()) {
			FSTreePackageEntry node = nextPackage.next();

			if (node.getPackage().getQueryName().equals(pkgName)) {
				return node;
			}
		}
		return null;
    }

    /**
     * Adds one host file, then rebuilds the tree. Expansion is applied after the rebuild because
     * the rebuild replaces the nodes. The dirty flag and totals are refreshed last.
     */
    public void addFile(String destination, String sourceLocation, FSTreeEntry destDir) {
        fFsManager.addFile(destination, sourceLocation);
        updateFilteredTree();
        expandNode(destDir);
		((WRLinuxUSE)getEditor()).updateDirtyState();
		updateTotalSize();
	}
    
    public void addFiles(String destination, List<String> sourceLocations, FSTreeEntry destDir) {
        fFsManager.addFiles(destination, sourceLocations);
        updateFilteredTree();
        expandNode(destDir);
		((WRLinuxUSE)getEditor()).updateDirtyState();
		updateTotalSize();
	}

    /**
     * Copies a host directory, or creates an empty one when sourceLocation is null, in a forked,
     * cancelable progress dialog. A failure or cancel returns before the tree, dirty flag and
     * totals are refreshed.
     */
    public void addDir(final String destination,final String sourceLocation,final FSTreeEntry destDir) {
        ProgressMonitorDialog d = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        IRunnableWithProgress op = new IRunnableWithProgress() {

            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                try {
                    monitor.beginTask(WRLinuxUIMessages.getString("FSLayoutPage.60") + sourceLocation, IProgressMonitor.UNKNOWN); //$NON-NLS-1$
                    fFsManager.addDir(destination, sourceLocation, monitor);
                } finally {
                    monitor.done();
                }
            }
        };
        try {
            // fork=true and cancelable=true; a cancel arrives here as InterruptedException.
            d.run(true, true, op);
        } catch (InvocationTargetException e1) {
            handleError(e1.getTargetException());
            return;
        } catch (InterruptedException e1) {
            return;
        }

        // Reached only after the operation finished without error or cancel.
        updateFilteredTree();
        expandNode(destDir);
		((WRLinuxUSE)getEditor()).updateDirtyState();
		updateTotalSize();
	}

    public void addFreeLink(String linkSource, String linkTarget, FSTreeEntry destDir) {
        fFsManager.addFreeLink(linkSource, linkTarget);
        updateFilteredTree();
        expandNode(destDir);
		((WRLinuxUSE)getEditor()).updateDirtyState();
        updateTotalSize();
    }

    /**
     * Expands the current selection rather than a passed node, because the New Fifo action creates
     * the fifo in that directory.
     */
    public void addFifo(final String destPath) {
        fFsManager.addFifo(destPath);
        updateFilteredTree();
        expandNode(fSelectedDir);
        ((WRLinuxUSE)getEditor()).updateDirtyState();
		updateTotalSize();
	}

    /**
     * Creates a character or block device node, then refreshes like addFifo.
     */
    public void addDevice(final String destPath, int majorNumber, int minorNumber, boolean charDevice) {
        if (charDevice) {
            fFsManager.addCharDevice(destPath, majorNumber, minorNumber);
        } else {
            fFsManager.addBlockDevice(destPath, majorNumber, minorNumber);
        }
        updateFilteredTree();
        expandNode(fSelectedDir);
        ((WRLinuxUSE)getEditor()).updateDirtyState();
		updateTotalSize();
	}

    /**
     * Opens a directory one level and resyncs fExpanded, because programmatic expansion sends no
     * tree events; a null node is ignored.
     */
    private void expandNode(FSTreeEntry dir) {
		if (dir != null) {
            fTreeViewer.expandToLevel(dir, 1);
			fExpanded.clear();
			fExpanded.addAll(Arrays.asList(fTreeViewer.getExpandedElements()));
		}
    }

    /**
     * Builds the six change filters, all off by default, and the six file-type filters, all on by
     * default. The defaults are exactly the six type filters, so a reset shows every file type and
     * hides nothing by change state.
     */
    private void createFilterList(List<String> touchTypeList) {
        fFilters = new ArrayList<FilterElement>();

        fAddedFilterElement = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.61"), FSEntry.OPT_ADDED, false); //$NON-NLS-1$
        fFilters.add(fAddedFilterElement);
        fRemovedFilterElement = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.62"), FSEntry.OPT_REMOVED, false); //$NON-NLS-1$
        fFilters.add(fRemovedFilterElement);
        fChangedFilterElement = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.63"), FSEntry.OPT_CHANGED, false); //$NON-NLS-1$
        fFilters.add(fChangedFilterElement);
        fBrokenLinksFilterElement = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.64"), FSEntry.OPT_BROKEN_LINK, false); //$NON-NLS-1$
        fFilters.add(fBrokenLinksFilterElement);
        fTouchedFilesFilterElement = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.26"), //$NON-NLS-1$
                FSEntry.OPT_TOUCHED, false);
        fFilters.add(fTouchedFilesFilterElement);
        fNotTouchedFilesFilterElement = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.27"), //$NON-NLS-1$
                FSEntry.OPT_NOT_TOUCHED, false);
        fFilters.add(fNotTouchedFilesFilterElement);

        // The type filters are the only ones enabled at start, and updateFilteredTree stores them
        // in its six-slot array.
        fEnabledFilters = new ArrayList<FilterElement>();
        FilterElement modeFilter = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.65"), FSEntry.S_IFREG, true); //$NON-NLS-1$
        fFilters.add(modeFilter);
        fEnabledFilters.add(modeFilter);
        modeFilter = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.66"), FSEntry.S_IFDIR, true); //$NON-NLS-1$
        fFilters.add(modeFilter);
        fEnabledFilters.add(modeFilter);
        modeFilter = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.67"), FSEntry.S_IFLNK, true); //$NON-NLS-1$
        fFilters.add(modeFilter);
        fEnabledFilters.add(modeFilter);
        modeFilter = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.68"), FSEntry.S_IFCHR, true); //$NON-NLS-1$
        fFilters.add(modeFilter);
        fEnabledFilters.add(modeFilter);
        modeFilter = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.69"), FSEntry.S_IFBLK, true); //$NON-NLS-1$
        fFilters.add(modeFilter);
        fEnabledFilters.add(modeFilter);
        modeFilter = new FilterElement(WRLinuxUIMessages.getString("FSLayoutPage.70"), FSEntry.S_IFIFO, true); //$NON-NLS-1$
        fFilters.add(modeFilter);
        fEnabledFilters.add(modeFilter);

        // Copies every filter and removes the change filters, leaving only the six type filters.
        fDefaultFilters = new ArrayList<FilterElement>();
        fDefaultFilters.addAll(fFilters);
        fDefaultFilters.remove(fAddedFilterElement);
        fDefaultFilters.remove(fRemovedFilterElement);
        fDefaultFilters.remove(fChangedFilterElement);
        fDefaultFilters.remove(fBrokenLinksFilterElement);

        if(fTouchedFilesFilterElement != null) {
            fDefaultFilters.remove(fTouchedFilesFilterElement);
        }
        if( fNotTouchedFilesFilterElement != null) {
                fDefaultFilters.remove(fNotTouchedFilesFilterElement);
        }

    }

    /**
     * Null arguments leave that part unchanged. openResourceFilter passes only the filter list,
     * openPackageFilter only the package list, and resetFilter all three. The tree is then rebuilt
     * and fExpanded resynced.
     */
    protected void applyFilter(List<FilterElement> filters, String pattern, List<RPMPackage> pkgList) {
        // The enabled list object is kept and refilled, so the filter dialog, which received this
        // list, sees the new contents.
        if (filters != null) {
            fEnabledFilters.clear();
            fEnabledFilters.addAll(filters);
        }
        if (pattern != null) {
            fPatternFilter = pattern;
            fPatternFilterCombo.setText(fPatternFilter);
        }

		// fEnabledPackageList must already exist, which loadFSData ensures before any filter can
		// be applied.
		if (pkgList != null) {
			fEnabledPackageList.clear();
			fEnabledPackageList.addAll(pkgList);
		}

        updateFilteredTree();
        // Resynced because the rebuild can drop expanded nodes that are no longer visible.
        fExpanded.clear();
        fExpanded.addAll(Arrays.asList(fTreeViewer.getExpandedElements()));
    }

    /**
     * Folds the filters into the manager's query and rebuilds the current tree kind, all under a
     * busy cursor. The result replaces fAllFiles, so every later size and recursive edit works on
     * the filtered set.
     */
    public void updateFilteredTree() {
        BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
            public void run() {
                Set<RPMPackage> pkgFilter = null;
                // Only the sizes are compared. If all 40 of 40 packages are enabled, no package
                // set is passed; with 39 of 40, the 39 are passed.
                if (fEnabledPackageList != null && fEnabledPackageList.size() !=  fPackageList.size()) {
                    pkgFilter = new HashSet<RPMPackage>(fEnabledPackageList);
                }

                int filter = 0;
                // Six slots match the six type filters; unused slots stay 0, so at most six type
                // filters can be enabled.
                int[] modeFilter = new int[6];
                if (fEnabledFilters != null) {
                    int i = 0;
                    Iterator<FilterElement> nextFilter = fEnabledFilters.iterator();
                    while (nextFilter.hasNext()) {
                        FilterElement filterEntry = nextFilter.next();
                        // Change filters are OR-ed into one bitmask; type filters are collected in
                        // order.
                        if (!filterEntry.isModeFilter()) {
                            if(filterEntry.getTouchType() != FSEntry.TOUCH_TYPE_DEFAULT) {
                                // A filter with a touch type has its value shifted left by that
                                // type before the OR; value 1 with touch type 2 sets the bit 1<<2
                                // = 4.
                                filter |= (filterEntry.getValue() << filterEntry.getTouchType());
                            } else {
                                filter |= filterEntry.getValue();
                            }
                        } else {
                            // The type value is stored as-is, in the order the filters appear in
                            // fEnabledFilters.
                            modeFilter[i] = filterEntry.getValue();
                            i++;
                        }
                    }
                }

                // An empty pattern is normalized to "*" here as well, since applyFilter can set
                // any string.
                GlobMatcher matcher = null;
                if(fPatternFilter == null || fPatternFilter.length() == 0) {
                    fPatternFilter = "*"; //$NON-NLS-1$
                }

                try {
                    matcher = new GlobMatcher(fPatternFilter, false);
                } catch (PatternSyntaxException e) {
                    // A pattern that does not compile falls back to match-all instead of failing
                    // the rebuild.
                    matcher = new GlobMatcher("*", false); //$NON-NLS-1$
                }

                // The query covers every file; the tree methods then build nodes only from this
                // set.
                fAllFiles = fFsManager.getFilteredFiles(filter, matcher, pkgFilter, modeFilter);
				// The mode chooses the tree shape; the file set is the same in both modes.
				if (fPkgMode) {
		            updatePackageTree();
				} else {
	                updateTree();
				}
                updateStatusLine();
            }
        });
    }
    
    /**
     * Builds the same filter query as updateFilteredTree but limits it to the package that owns
     * the given directory node. A null node, or a node without a package, falls back to the whole
     * filtered set.
     */
    private Collection<FSEntry> getPackageFilteredFiles(FSTreeEntry entry) {
        if (entry == null) {
            return fAllFiles;
        }
        RPMPackage p = null;
        // The package comes from the node's root package node, so this only finds one in package
        // mode.
        if (entry.getRootPackage() != null) {
            p = entry.getRootPackage().getPackage();
        }
        if (p == null) {
            return fAllFiles;
        }
        
        // Only this one package is allowed, instead of the enabled package list.
        Set<RPMPackage> pkgFilter = new HashSet<RPMPackage>();
        pkgFilter.add(p);
        
        int filter = 0;
        int[] modeFilter = new int[6];
        if (fEnabledFilters != null) {
            int i = 0;
            Iterator<FilterElement> nextFilter = fEnabledFilters.iterator();
            while (nextFilter.hasNext()) {
                FilterElement filterEntry = nextFilter.next();
                if (!filterEntry.isModeFilter()) {
                    if(filterEntry.getTouchType() != FSEntry.TOUCH_TYPE_DEFAULT) {
                        filter |= (filterEntry.getValue() << filterEntry.getTouchType());
                    } else {
                        filter |= filterEntry.getValue();
                    }
                } else {
                    modeFilter[i] = filterEntry.getValue();
                    i++;
                }
            }
        }

        GlobMatcher matcher = null;
        if(fPatternFilter == null || fPatternFilter.length() == 0) {
            fPatternFilter = "*"; //$NON-NLS-1$
        }

        try {
            matcher = new GlobMatcher(fPatternFilter, false);
        } catch (PatternSyntaxException e) {
            matcher = new GlobMatcher("*", false); //$NON-NLS-1$
        }

        // Returns a new set from the manager; fAllFiles is left unchanged.
        return fFsManager.getFilteredFiles(filter, matcher, pkgFilter, modeFilter);
    }

    /**
     * Stores a pattern in the combo's history, ignoring empty strings and "*". The combo's items
     * are rebuilt from the reordered list, and the newest entry is selected.
     */
    protected void addToHistory(Combo combo, String newEntry) {
        if (newEntry == null || newEntry.length() == 0) {
            return;
        }
        // Match-all is the default and is never stored.
        if (newEntry.equals("*")) { //$NON-NLS-1$
            return;
        }
        String[] oldHistory = combo.getItems();
        int length = oldHistory.length;

        List<String> l = new ArrayList<String>(Arrays.asList(oldHistory));
        addToHistory(l, newEntry);

        // Removes the old items by index range before the reordered list is added back.
        combo.remove(0, length-1);
        Iterator<String> nextHistory = l.iterator();
        while (nextHistory.hasNext()) {
            String h = nextHistory.next();
            combo.add(h);
        }
        // Selecting index 0 shows the pattern that was just applied.
        combo.select(0);
    }

    /**
     * Moves an entry to the front and keeps at most ten. For example, [a, b, c] plus b gives [b,
     * a, c], and an eleventh entry pushes out the one at index 10.
     */
    protected void addToHistory(List<String> history, String newEntry) {
        history.remove(newEntry);
        history.add(0, newEntry);

        // Only one item needs dropping, because each call adds at most one new entry.
        if (history.size() > 10) {
            history.remove(10);
        }
    }

    /**
     * Opens the resource filter dialog with every filter, the enabled ones and the pattern. OK
     * replaces only the enabled filters; the pattern field stays as it was.
     */
    public void openResourceFilter() {
        FSLayoutFilterDialog d = new FSLayoutFilterDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), this, fFilters,
                fEnabledFilters, fPatternFilter);
        d.open();
        // Any other return code leaves the filters unchanged.
        if (d.getReturnCode() == Dialog.OK) {
            List<FilterElement> filterList = new ArrayList<FilterElement>(Arrays.asList(d.getResult()));
            applyFilter(filterList, null, null);
        }
    }

	/**
	 * Opens the package filter dialog with every package and the enabled ones; OK replaces only
	 * the package list.
	 */
	public void openPackageFilter() {
		FSLayoutPackageFilterDialog d = new FSLayoutPackageFilterDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), this, fPackageList, fEnabledPackageList);
		d.open();
		if(d.getReturnCode() == Dialog.OK){
			List<RPMPackage> filterList = new ArrayList<RPMPackage>(Arrays.asList(d.getResult()));
			applyFilter(null, null, filterList);
		}
	}

	/**
	 * Only records the change once data has been loaded, so notifications before the first load
	 * are dropped.
	 */
	public void packagesChanged() {
		if(fFsManager != null) {
		    fPackagesChanged = true;
		}
	}

	/**
	 * Asks at most once per batch of changes, and clears the flag whatever the answer, so
	 * declining is not asked again until the next change.
	 */
	public void handlePackagesChanged() {
		if(fPackagesChanged) {
			if(askForReload()) {
                checkModified();
                reload();
            }
			// Cleared after the reload too, so a reload triggered here is not asked for twice.
			fPackagesChanged = false;
		}
	}

    /**
     * A double-click on an expandable row toggles it. On a file it opens the file when the manager
     * allows, like the Open menu item.
     */
    public void handleDoubleClick(DoubleClickEvent event) {
	    IStructuredSelection selection= (IStructuredSelection) event.getSelection();
	    Object element= selection.getFirstElement();
	    TreeViewer viewer = fTreeViewer;
	    // Directories and package rows return here, so double-clicking them never opens an editor.
	    if (viewer.isExpandable(element)) {
	        viewer.setExpandedState(element, !viewer.getExpandedState(element));
	        return;
	    }
        if (element instanceof FSEntry) {
            FSEntry entry = (FSEntry)element;
            // Files the manager refuses to open are ignored without a message.
            if (fFsManager.checkOpen(entry)) {
                openFile(entry);
            }
        }
	}
    /**
     * Null before the manager exists; the label provider calls this while drawing, and that can
     * happen before the first load.
     */
    public String getFileType(FSEntry entry) {
        if(fFsManager == null) {
            return null;
        }
		return fFsManager.getFileType(entry);
    }

	/**
	 * False before the manager exists, which disables every add action.
	 */
	public boolean checkAddDirEntry(String destination) {
        if(fFsManager == null) {
            return false;
        }
		return fFsManager.checkAddDirEntry(destination);
	}

	/**
	 * Restores the six type filters, match-all and every package, then rebuilds through
	 * applyFilter.
	 */
	public void resetFilter() {
        applyFilter(fDefaultFilters, "*", fPackageList); //$NON-NLS-1$
	}

	/**
	 * Returns the live default list, not a copy.
	 */
	protected List<FilterElement> getDefaultResourceFilter() {
		return fDefaultFilters;
	}

    /**
     * Picks the workbench's default editor for the host file by name and sniffed content type, and
     * falls back to the default text editor id.
     */
    private String getEditorId(File file) {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IEditorRegistry editorRegistry = workbench.getEditorRegistry();
        // The content type may be null, in which case the registry matches by file name only.
        IEditorDescriptor descriptor = editorRegistry.getDefaultEditor(file.getName(), getContentType(file));
        if (descriptor != null) {
            return descriptor.getId();
        }
        return "org.eclipse.ui.DefaultTextEditor";//$NON-NLS-1$
    }

    /**
     * Sniffs the file's content to find a content type. It returns null for a null file or when
     * reading fails, and always closes the stream.
     */
    private IContentType getContentType(File file) {
        if (file == null) {
            return null;
        }
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            // findContentTypeFor reads from the stream's start, so a fresh stream is opened on
            // each call.
            return Platform.getContentTypeManager().findContentTypeFor(stream, file.getName());
        } catch (IOException x) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

	/**
	 * Only regular files can be opened. The host file comes from the first source that applies: an
	 * explicit absolute source location, an existing local configuration copy, a copy made from
	 * the local distribution tree after confirmation, or an extraction from the entry's package by
	 * script after confirmation. The file then opens in the workbench's default editor.
	 */
	private void openFile(FSEntry entry) {

        try {

            // Directories, links and device nodes return here without a message.
            if (!entry.isFile()) {
                return;
            }

            IPath source = null;

            // A file added from the host keeps its absolute source and opens in place.
            if (entry.getAbsoluteSourceLocation() != null) {
                source = entry.getAbsoluteSourceLocation();
            } else if (fFsManager.isFileInLocalFSLocation(entry)) {
                source = fFsManager.getLocalFSConfigLocation(entry);
            } else if (fFsManager.isFileInLocalDistLocation(entry)) {

                // Copying from the distribution tree creates a local copy that the editor then
                // works on, so the user confirms first.
                if(!MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        WRLinuxUIMessages.getString("FSLayoutPage.92"), //$NON-NLS-1$
                        WRLinuxUIMessages.getString("FSLayoutPage.93") + entry.getPath() //$NON-NLS-1$
                        + WRLinuxUIMessages.getString("FSLayoutPage.94") + fFsManager.getLocalFSConfigRoot().toString() + "?")) { //$NON-NLS-1$ //$NON-NLS-2$
                    return;
                }

                try {
                    // A failed copy only shows an error; source stays null, and the method returns
                    // at the null check below.
                    source = fFsManager.copyEntryToLocalFSConfigLocation(entry);
                    refresh();
                    ((WRLinuxUSE)getEditor()).updateDirtyState();
                } catch (IOException e) {
                    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            WRLinuxUIMessages.getString("FSLayoutPage.96"), //$NON-NLS-1$
                            WRLinuxUIMessages.getString("FSLayoutPage.97") + entry.getPath() + "\n" + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                }

            } else { // extract file from rpm

				// The extraction path needs the package's archive file and a configured script.
				RPMPackage p = entry.getPackage();
				String rpmFile = null;
				// The assignment inside the condition fills rpmFile only when a package exists.
				if (p == null || (rpmFile = p.getRPMFile()) == null) { 
					MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
						WRLinuxUIMessages.getString("FSLayoutPage.109"), //$NON-NLS-1$
							WRLinuxUIMessages.getString("FSLayoutPage.110") //$NON-NLS-1$
								+ entry.getPath() 
								+ WRLinuxUIMessages.getString("FSLayoutPage.111") //$NON-NLS-1$
								+ fFsManager.getLocalDistRoot().toString()
								+ WRLinuxUIMessages.getString("FSLayoutPage.112")); //$NON-NLS-1$
					return;
				}
				File f = new File(rpmFile);
				// A missing archive file, or a script variable that does not expand, gives an
				// information message instead of extraction.
				if (f.exists() == false || getRPMExtractScriptValue() == null) {
					MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
							WRLinuxUIMessages.getString("FSLayoutPage.105"), //$NON-NLS-1$
								WRLinuxUIMessages.getString("FSLayoutPage.106") //$NON-NLS-1$
									+ entry.getPath() 
									+ WRLinuxUIMessages.getString("FSLayoutPage.107") //$NON-NLS-1$
									+ fFsManager.getLocalDistRoot().toString()
									+ WRLinuxUIMessages.getString("FSLayoutPage.108")); //$NON-NLS-1$
	            	return;
	            }

                // The extraction writes into the local configuration root, so the user confirms
                // first.
                if(!MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        WRLinuxUIMessages.getString("FSLayoutPage.99"), //$NON-NLS-1$
                        WRLinuxUIMessages.getString("FSLayoutPage.100") + entry.getPath() //$NON-NLS-1$
                        + WRLinuxUIMessages.getString("FSLayoutPage.101") + fFsManager.getLocalFSConfigRoot().toString() + "?")) { //$NON-NLS-1$ //$NON-NLS-2$
                    return;
                }

                // False on script failure or cancel; source then stays null and the method
                // returns.
                boolean result = execRPMExtractFileScript(entry);
                if (result) {

                    // A script that succeeds but leaves no local copy is reported as an error.
                    if (!fFsManager.isFileInLocalFSLocation(entry)) {
                        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                WRLinuxUIMessages.getString("FSLayoutPage.103"), //$NON-NLS-1$
                                WRLinuxUIMessages.getString("FSLayoutPage.104") + entry.getPath()); //$NON-NLS-1$
                        return;
                    }

                    source = fFsManager.getLocalFSConfigLocation(entry);
                    // The extracted file is made writable so the editor can save it; the entry's
                    // permissions are then carried over by the manager.
                    FileUtilities.setWritable(source.toString());
					// The manager copies the entry's permissions for the new local copy before the
					// tree is refreshed.
					fFsManager.cloneEntryPermissions(entry);
                    refresh();
                    ((WRLinuxUSE)getEditor()).updateDirtyState();
                }
            }

            // Every branch that could not produce a file ends here.
            if (source == null) {
                return;
            }

            // A source that does not exist on disk is reported instead of opening an empty editor.
            File f = source.toFile();
            if (f == null || !f.exists()) {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        "Problems Opening Editor",//$NON-NLS-1$
                        WRLinuxUIMessages.getString("FSLayoutPage.82") + source); //$NON-NLS-1$
                return;
            }

            // The file is opened by URI and activated; editor startup failures arrive as
            // PartInitException.
            IDE.openEditor (getSite().getPage(), URIUtil.toURI(f.toString()),
                    getEditorId(f), true);
        } catch (PartInitException e) {
            IStatus status = e.getStatus();
            ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    "Problems Opening Editor",//$NON-NLS-1$
            e.getMessage(), status);
        }

	}

    /**
     * Package mode always counts as filtered. Otherwise the view is filtered when the filtered set
     * is smaller than the manager's full set; for example, 800 of 1000 files means filtered.
     */
    private boolean isFiltered() {
        return fPkgMode||(fAllFiles.size() != fFsManager.getAllFiles().size());
    }

	/**
	 * Removes the selection in a forked, cancelable progress dialog. A single directory is removed
	 * recursively within the filtered or package file set, and a single file directly. With
	 * several rows, each directory or file row is removed the same way, and package rows are
	 * skipped.
	 */
	private void removeDir() {
        ProgressMonitorDialog d = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        // The selection is read on the UI thread before forking, because the viewer must not be
        // touched from the worker thread.
        final IStructuredSelection sel = (IStructuredSelection) fTreeViewer.getSelection();
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                try {
                    monitor.beginTask(WRLinuxUIMessages.getString("FSLayoutPage.28"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
                    monitor.worked(1);
                    // fSelectedDir is tested first; for a directory node getSelectedEntry returns
                    // its entry because fSelectedEntry is null then.
                    if (fSelectedDir != null) {
                        if(fPkgMode) {
                            Collection<FSEntry> pkgFiles =  getPackageFilteredFiles(fSelectedDir);
                            fFsManager.removeDir(monitor, getSelectedEntry(), true, true, pkgFiles);
                        } else {
                            fFsManager.removeDir(monitor, getSelectedEntry(), true, true, fAllFiles);
                        }
                    } else if (fSelectedEntry != null) {
                        // Single files go straight to removeFile; no file set limits them.
                        fFsManager.removeFile(fSelectedEntry, true, true);
                    } else if(sel.size() > 1) {
                            // Each directory row is limited to its own package's files in package
                            // mode, or to the filtered set otherwise.
                            Iterator<?> nextSel = sel.iterator();
                            FSEntry destEntry  = null;
                            while (nextSel.hasNext()) {
                                Object o = nextSel.next();
                                if (o instanceof FSTreeEntry) {
                                    if(fPkgMode){
                                        Collection<FSEntry> pkgFiles =  getPackageFilteredFiles((FSTreeEntry)o);
                                        fFsManager.removeDir(monitor, ((FSTreeEntry)o).getEntry(), true, true, pkgFiles);
                                    } else {
                                        fFsManager.removeDir(monitor, ((FSTreeEntry)o).getEntry(), true, true, fAllFiles);
                                    }
                               } else if (o instanceof FSEntry) {
                                    destEntry = (FSEntry) o;
                                    fFsManager.removeFile(destEntry, true, true);
                                }
                            }
                    }
                } finally {
                    monitor.done();
                }
            }
        };
        // Refreshing runs after success, failure and cancel alike, since a partial removal may
        // already have changed the manager.
        try {
            d.run(true, true, op);
        } catch (InvocationTargetException e1) {
            handleError(e1.getTargetException());
        } catch (InterruptedException e3) {
        }
        // Rebuilt so removed entries show their new state.
        updateFilteredTree();
		((WRLinuxUSE)getEditor()).updateDirtyState();
		updateTotalSize();
	}

    /**
     * Imports touch data in a forked, non-cancelable progress dialog, then refreshes the dirty
     * flag and the tree even if the import failed. readOnly is passed to the manager unchanged.
     */
    public void importTouchDataFile(final String importLocation, final boolean readOnly) {
        if (importLocation != null) {
            ProgressMonitorDialog d = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
            IRunnableWithProgress op = new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        fFsManager.importTouchDataFile(monitor, importLocation, readOnly);
                    } finally {
                        monitor.done();
                    }
                }
            };
            try {
                // fork=true and cancelable=false.
                d.run(true, false, op);
            } catch (InvocationTargetException e1) {
                handleError(e1.getTargetException());
            } catch (InterruptedException e3) {
            }
            ((WRLinuxUSE)getEditor()).updateDirtyState();
            updateFilteredTree();
        }
	}

    /**
     * Used by the label provider to mark directories that contain touched entries.
     */
    public boolean containsTouchedChild(FSTreeEntry entry) {
        return fFsManager.containsTouchedChild(entry);
    }

    /**
     * Full directory size from the manager, used for the change bars in flat mode.
     */
    public long getFolderSize(FSTreeEntry entry) {
        return fFsManager.getFolderSize(entry);
    }

    public long getFolderSizeWithPackage(FSTreeEntry entry) {
        return fFsManager.getFolderSizeWithPackage(entry);
    }

	public long getPackageSize(FSTreePackageEntry entry) {
		return fFsManager.getPackageSize(entry);
	}

    /**
     * Confirms, deletes the local configuration copy, and resets the entry so it no longer shows
     * as changed; it does nothing when no local copy exists.
     */
    private void deleteLocalFileCopy(FSEntry entry) {
        if (fFsManager.isFileInLocalFSLocation(entry)) {
            if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    WRLinuxUIMessages.getString("FSLayoutPage.114"), //$NON-NLS-1$
                    WRLinuxUIMessages.getString("FSLayoutPage.115") + entry.getPath() + " ?")) { //$NON-NLS-1$ //$NON-NLS-2$
                // The local copy is deleted before the reset, so resetEntry sees the entry without
                // it.
                fFsManager.deleteLocalFSConfigLocation(entry);
				fFsManager.resetEntry(entry);
                refresh();
				((WRLinuxUSE)getEditor()).updateDirtyState();
			}
        }
    }

    /**
     * Extracts one file from the entry's package with the configured script. The arguments are
     * -action=add, -rpm=<archive> and -file=<target path>. It runs in the project root when that
     * is known, otherwise in no specific directory, and returns false when no script is
     * configured.
     */
    private boolean execRPMExtractFileScript(FSEntry entry) {

    	 boolean ret = false;
         final String scriptPath = getRPMExtractScriptValue();

         if (scriptPath != null) {

			// Project attributes give the working directory for the script.
			WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(getProject());
			IPath projectDir = attr.getRootDir();
			final File projectDirFile;
			if (projectDir != null) {
				projectDirFile = projectDir.toFile();
			} else {
				projectDirFile = null;
			}

			final StringBuffer resultBuffer = new StringBuffer();

			// Each argument is a single "-name=value" string, so paths with spaces stay one
			// argument.
			final List<String> args = new ArrayList<String>();
	        args.add("-action=add"); //$NON-NLS-1$
			args.add("-rpm=" + entry.getPackage().getRPMFile()); //$NON-NLS-1$
     		args.add("-file=" + entry.getPath()); //$NON-NLS-1$

			ret = execScript(scriptPath, args, projectDirFile, resultBuffer);
     	 }

		return ret;
	}

	/**
	 * Returns the expanded script path, or null when the variable is not set.
	 */
	private String getRPMExtractScriptValue() {
		IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(getProject());
		// expandPath resolves the variable against the project's platform.
		String scriptPath = WindUtils.expandPath(platform, "$WIND_WRLINUX_RPMEXTRACT_SCRIPT"); //$NON-NLS-1$
		// An unexpanded variable comes back unchanged, which means it is not configured.
		if (scriptPath == null || scriptPath.equals("$WIND_WRLINUX_RPMEXTRACT_SCRIPT")) { //$NON-NLS-1$
			return null;
		}
		return scriptPath;	
	}

	/**
	 * Forked and cancelable. A script failure is logged, shown to the user, and returns false; a
	 * cancel returns false too.
	 */
	private boolean execScript(final String scriptPath, final List<String> args, final File projectDirFile,
			final StringBuffer resultBuffer) {

		try {
			final ProgressMonitorDialog dialog = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			dialog.run(true, true, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {						
					monitor.beginTask(WRLinuxUIMessages.getString("FSLayoutPage.98") + scriptPath, IProgressMonitor.UNKNOWN); //$NON-NLS-1$
					monitor.worked(1);
					try {
						// The platform is looked up inside the worker with the same project as the
						// caller; resultBuffer receives the script's output.
						WRLinuxProjectUtilsCoreManager.execScript(
							WRProjectPropertyManager.getInstance().getPlatform(getProject()), 
							scriptPath, args, null, projectDirFile, resultBuffer, monitor);
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			WRLinuxUIPlugin.getDefault().logError(WRLinuxUIMessages.getString("FSLayoutPage.102") + scriptPath, e); //$NON-NLS-1$
	        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                    WRLinuxUIMessages.getString("FSLayoutPage.116"), //$NON-NLS-1$
                    WRLinuxUIMessages.getString("FSLayoutPage.117") + scriptPath + "\n" + e.getTargetException().getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}
	
	/**
	 * Tooltip text for a directory's change sizes, formatted by the manager.
	 */
	protected String getStyledEntryTreeSizes(List<Object> rootEntries) {
       return fFsManager.getStyledEntryTreeSizes(rootEntries);
	}
	
	protected String getStyledEntryTreeSizesWithPackage(List<Object> rootEntries) {
        return fFsManager.getStyledEntryTreeSizesWithPackage(rootEntries);
	}

    /**
     * Exposes whether the change-bar column is shown; the button listener keeps it in step with
     * the column width.
     */
    public boolean isSumSizeColumnVisible() {
        return fSumSizeColumnVisible;
    }

	public boolean isPkgMode() {
		return fPkgMode;
	}

    /**
     * Resolves a target path through the manager.
     */
    public IPath getResolvedPath(String destination) {
        return fFsManager.getResolvedPath(destination);
    }
    
 	/**
 	 * Runs the pkglist_reload make target; the hook then reloads package data when make finishes.
 	 */
 	private void pkglistReload() {

		WRLinuxBuiltTarget targetBuild = new WRLinuxBuiltTarget(getProject());

		// The hook runs after make finishes.
		WRLinuxBuiltTarget.IWRLinuxBuildTargetHook hook = new WRLinuxBuiltTarget.IWRLinuxBuildTargetHook() {

			public void doAfterMake() {
				// syncExec runs the reload on the display thread and blocks the caller until it is
				// done, because reloadRPMData opens dialogs and rebuilds widgets.
				WRLinuxUIPlugin.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run() {
						reloadRPMData();
					}
				});
			}

		};
		// The build runs the target; this page only supplies the after-make hook.
		targetBuild.runMakeTarget(PKGLIST_RELOAD, hook);
	}
     
	/**
	 * Reinitializes the package manager and then rebuilds the page through postReload, on the UI
	 * thread (fork=false). An IOException is wrapped so it is shown by handleError. Returns true
	 * only when both steps finished.
	 */
	public boolean reloadRPMData() {
		ProgressMonitorDialog d = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		IRunnableWithProgress op = new IRunnableWithProgress() {

			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				monitor.beginTask("Loading", IProgressMonitor.UNKNOWN); //$NON-NLS-1$
				try {
					// The true flag is passed unchanged to init.
					getPackageManager().init(monitor, true);
					// postReload opens its own progress dialog and updates widgets, so it must run
					// on the UI thread, which fork=false provides.
					postReload();
				} catch (IOException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Neither forked nor cancelable; the UI stays blocked until the reload completes.
			d.run(false, false, op);
			return true;
		} catch (InvocationTargetException e1) {
			handleError(e1.getTargetException());
			return false;
		} catch (InterruptedException e1) {
			return false;
		}
	}

}
