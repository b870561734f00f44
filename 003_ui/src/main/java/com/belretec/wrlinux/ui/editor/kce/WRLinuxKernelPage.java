/*
 * Shows a project's kernel configuration as a tree inside a form-editor page, and lets the user
 * save it, revert it and move around it. `initDataPre` takes the tree component from the editor
 * input, binds it to the project's kernel directories and a hooks object, and sets
 * `fInitDataDone`. `createFormContent` lays out the tree and toolbar only after that flag is set.
 * Nearly every other method first checks that `getTree()` is non-null and then delegates to the
 * tree. Selected menus feed the workbench navigation history through
 * `WRLinuxKernelNavigationLocation`.
 */
package com.belretec.wrlinux.ui.editor.kce;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.ui.KclTreeComponent;
import com.belretec.kcl.ui.activator.KclUIPlugin;
import com.belretec.kcl.ui.editor.AbstractKclConfigEditor;
import com.belretec.kcl.ui.editor.AbstractKclTreePage;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class WRLinuxKernelPage extends AbstractKclTreePage implements
		INavigationLocationProvider {

	/**
	 * Page id passed to the base page; it names this page inside its `FormEditor`.
	 */
	public static final String FORM_ID = "kernel";
	
	/**
	 * Set in `initDataPre` from the project's kernel root directory; null until that has run.
	 */
	protected IPath fRootDir;
	/**
	 * Kernel build root directory, or `fRootDir` when the project has no build root.
	 */
	protected IPath fConfigDir;
	
	/**
	 * Always "kernel" once `initDataPre` succeeds; null before then.
	 */
	protected String fConfigType;
	

	public WRLinuxKernelPage(FormEditor editor) {
		super(editor, FORM_ID, WRLinuxUIMessages.getString("KernelPage.0")); //$NON-NLS-1$
		
	}

	protected void createFormContent(IManagedForm managedForm) {
		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();
		form.setText(WRLinuxUIMessages.getString("KernelPage.0")); //$NON-NLS-1$
		
		Composite body = managedForm.getForm().getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Content
		Composite treeContainer = toolkit.createComposite(body, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		treeContainer.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 300;
		data.widthHint = 500;
		treeContainer.setLayoutData(data);
		// If `initDataPre` has not succeeded, the page keeps only the empty container: there is no
		// tree, toolbar or help context.
		if (fInitDataDone == false) {
			return;
		}
		if (initData() == false) {
			return;
		}
		// The tree must be initialised in the container before `restoreState` and the toolbar
		// actions, because both work on the tree's selection and show-all value.
		getTree().init(treeContainer, getEditor());
		restoreState();

		// set the help context here
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getPartControl(), "com.belretec.wrlinux.ui.kernel_config_view"); //$NON-NLS-1$
		
		// fire menu action pane updates
		((WRLinuxKernelEditor) getEditor()).fireMenuUpdate();

		// update the toolbar
		createToolBarActions(managedForm);
		updateActions();
	}

	/**
	 * Returns false when the editor has no project or when its input carries no tree component,
	 * and sets up nothing in either case. On success it records the directories, installs the
	 * hooks, sets `fInitDataDone` and hands the tree to the base class.
	 */
	protected boolean initDataPre() {
		if (getProject() == null) {
			return false;
		}

		KclTreeComponent tree = null;
		IEditorInput ei = getEditor().getEditorInput();
		// Only a `WRLinuxKernelEditorInput` supplies a tree; with any other input `tree` stays
		// null and the method falls through to the false return.
		if (ei instanceof WRLinuxKernelEditorInput) {
			tree = ((WRLinuxKernelEditorInput) ei).getKclTreeComponent();
		}
		
		// get the WRLinux project attributes
		WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(getProject());
		
		// init the kernel component
		if (tree != null) {
			fRootDir = attr.getKernelRootDir();
			fConfigDir = attr.getKernelBuildRootDir();
			// A project with no separate build directory configures the kernel in place, so the
			// config directory falls back to the root directory.
			if (fConfigDir == null) {
				fConfigDir = fRootDir;
			}
			fConfigType = "kernel"; //$NON-NLS-1$
			
			String targetArch = attr.getKernelArchValue();
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put("ARCH", targetArch); //$NON-NLS-1$
			
			// The hooks are installed, then the old error markers are cleared, then the parser
			// messages are handled. This order means the markers reflect the current parse only.
			WRLinuxKernelHooks hooks = new WRLinuxKernelHooks(this, (AbstractKclConfigEditor) getEditor());
			tree.setHooks(hooks);
			hooks.clearErrorMarkers();
			hooks.handleParserMessages();
			
			// Set before `setTree` so the flag already reports success while the base class takes
			// the tree.
			fInitDataDone = true;
			// hand off the tree component to the base class
			setTree(tree);
			return fInitDataDone;
		} 
		
		assert (false);
		return false;
	}

	/**
	 * Reports the flag set by `initDataPre`; it does no loading of its own.
	 */
	private boolean initData() {
		return fInitDataDone;
	}


	/**
	 * A page with no tree is never dirty, so the editor does not offer to save it.
	 */
	public boolean isDirty() {
		if (getTree() == null) {
			return false;
		}
		return getTree().isModified();
	}

	public IPath getRootDir() {
		return fRootDir;
	}
	
	protected IProject getProject() {
		return ((AbstractKclConfigEditor) getEditor()).getProject();
	}

	/**
	 * Writes the configuration only when the tree reports changes. An `IOException` is shown in an
	 * error dialog and not thrown further, so the tree keeps its modified state.
	 */
	public void doSave(IProgressMonitor monitor) {
		if (getTree() == null) {
			return;
		}
		if (!isDirty()) {
			return;
		}
		try {
			getTree().saveConfig();
		} catch (IOException e) {
			handleError(e);
		}
	}
	
	/**
	 * Unlike `doSave`, this runs without checking `isDirty`, so an unchanged configuration can
	 * still be saved under a new name.
	 */
	public void doSaveAs() {
		if (getTree() == null) {
			return;
		}
		try {
			getTree().saveAsConfig();
		} catch (IOException e) {
			handleError(e);
		}
	}
	
	/**
	 * Shows the exception message in a modal dialog on the active workbench window's shell.
	 */
	protected void handleError(Exception e) {
		MessageDialog
				.openError(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(),
						"Error", e.getMessage()); //$NON-NLS-1$
	}

	 protected boolean getShowAllCheckState() { 
		 if (getTree() == null) {
			 return false;
		 }
		 return getTree().getShowAll(); 
	 }
	 
	protected void revert(boolean updateMarkers) {
		if (getTree() == null) {
			return;
		}
		getTree().revert(updateMarkers);
	}
	
	protected void findOption() {
		if (getTree() == null) {
			return;
		}
		getTree().findOption();
	}
	
	/**
	 * Finds the menu whose prompt matches `text` through the tree driver's menu manager; returns
	 * null when there is no tree.
	 */
	protected Menu findMenuWithPrompt(String text) {
		if (getTree() == null) {
			return null;
		}
		return getTree().getDriver().getMenuManager()
				.findMenuWithPrompt(text);
	}

	/**
	 * Restores a selection taken from navigation history; a null menu is ignored, so the current
	 * selection stays.
	 */
	protected void setSelectionFromHistory(Menu menu) {
		if (getTree() == null || menu == null) {
			return;
		}
		getTree().setSelection(menu);
	}

	protected Menu getSelection() {
		if (getTree() == null) {
			return null;
		}
		return getTree().getSelection();
	}
	
	public String getConfigType() {
		return fConfigType;
	}

	public INavigationLocation createEmptyNavigationLocation() {
		return new WRLinuxKernelNavigationLocation(this);
	}

	/**
	 * Returns null when nothing is selected, so no entry is added to the navigation history.
	 */
	public INavigationLocation createNavigationLocation() {
		if (getSelection() != null) {
			return new WRLinuxKernelNavigationLocation(this, getSelection());
		}
		return null;
	}

	/**
	 * The workbench navigation history asks this page, as an `INavigationLocationProvider`, for a
	 * location and records whatever `createNavigationLocation` returns.
	 */
	protected void markInNavigationHistory() {
		getSite().getPage().getNavigationHistory().markLocation(this); 
	}
	
	public String getConfigFile() {
		if (getTree() != null) {
			return getTree().getConfigFile();
		}
		return null;
	}

	/**
	 * Returns 0 when there is no tree, meaning no save time is known.
	 */
	public long getLastSavedDate() {
		if (getTree() != null) {
			return getTree().getLastSavedDate();
		}
		return 0;
	}

	protected Action fCollapse;
	protected Action fExpand;
	protected Action fToggleFilterAction;
	
	/**
	 * Adds five toolbar buttons: collapse and expand the selected menu, collapse all, expand all,
	 * and a "Hide Unavailable" check box. The collapse and expand buttons are kept in fields so
	 * `updateActions` can enable them according to the selection.
	 */
	protected void createToolBarActions(IManagedForm managedForm) {
		IToolBarManager toolBarManager = managedForm.getForm().getToolBarManager();
		fCollapse = new Action(null, IAction.AS_PUSH_BUTTON) {
			public void run() {
				if (getTree() == null) {
					return;
				}
				Menu menu = getTree().getSelection();
				if (menu != null) {
					getTree().collapse(menu);
				}
			}
		};
		fCollapse.setToolTipText("Collapse");
		fCollapse.setImageDescriptor(KclUIPlugin.getDefault().getImageDescriptor("collapse.png"));
		toolBarManager.add(fCollapse);

		fExpand = new Action(null, IAction.AS_PUSH_BUTTON) {
			public void run() {
				if (getTree() == null) {
					return;
				}
				Menu menu = getTree().getSelection();
				if (menu != null) {
					getTree().expand(menu);
				}
			}
		};
		fExpand.setToolTipText("Expand");
		fExpand.setImageDescriptor(KclUIPlugin.getDefault().getImageDescriptor("expand.png"));
		toolBarManager.add(fExpand);

		Action action = new Action(null, IAction.AS_PUSH_BUTTON) {
			public void run() {
				if (getTree() == null) {
					return;
				}
				getTree().collapseAll();
			}
		};
		action.setToolTipText("Collapse All");
		action.setImageDescriptor(KclUIPlugin.getDefault().getImageDescriptor("collapse_all.png"));
		toolBarManager.add(action);
		
		action = new Action(null, IAction.AS_PUSH_BUTTON) {
			public void run() {
				if (getTree() == null) {
					return;
				}
				getTree().expandAll();
			}
		};
		action.setToolTipText("Expand All");
		action.setImageDescriptor(KclUIPlugin.getDefault().getImageDescriptor("expand_all.png"));
		toolBarManager.add(action);
		
		// The check box is kept in a field so `updateToggleFilter` can sync its checked state when
		// the show-all value changes elsewhere.
		fToggleFilterAction = new Action(null, IAction.AS_CHECK_BOX) {
			 public void run() {
			     getTree().setHideUnavailableMenuAction(getTree().getShowAllValue());
			     updateToggleFilter(getTree().getShowAllValue());
			 }
		};
		fToggleFilterAction.setImageDescriptor(KclUIPlugin.getDefault().getImageRegistry().getDescriptor("filter.gif"));
		fToggleFilterAction.setToolTipText("Hide Unavailable");
		// Sets the initial checked state from the tree before the button is added, so the button
		// opens in line with the current filter.
		updateToggleFilter(getTree().getShowAllValue());
		toolBarManager.add(fToggleFilterAction);

		// Passing true forces the form's toolbar to be rebuilt, so the buttons just added appear.
		toolBarManager.update(true);
	}

	/**
	 * The check box means "hide", so it is the inverse of show-all: show-all true leaves it
	 * unchecked, and false checks it.
	 */
	public void updateToggleFilter(boolean bShowAll) {
		if (fToggleFilterAction != null) {
			fToggleFilterAction.setChecked(!bShowAll);
		}
	}

	/**
	 * Enables collapse and expand only while a menu is selected. The null checks on the fields
	 * cover calls made before `createToolBarActions` has run.
	 */
	public void updateActions() {
		if (getTree() == null) {
			return;
		}
		Menu menu = getTree().getSelection();
		
		if (fCollapse != null) {
			fCollapse.setEnabled(menu != null);
		}
		if (fExpand != null) {
			fExpand.setEnabled(menu != null);
		}
	}

}
