/*
 * Lets the user pick which top-level entries of a platform project's root directory make up its FS
 * tree list. createContents finds the project from an FS tree node or from a project whose type is
 * "PlatformProject", splits the root listing into folder and file names, and shows them sorted in
 * a checkbox table, pre-checked from the stored list or the default resources. A separate "show
 * root" check box stands for the one-entry list "ROOT" and disables the table, while toggling any
 * table item leaves that mode. performOk writes either that marker list or the checked names into
 * the "wrlinux" attributes and saves them.
 */
package com.belretec.wrlinux.ui.fstree;

import com.belretec.pb.core.api.project.IWRAttributesStore;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.api.project.WRResourcePropertyManager;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

public class WRLinuxFSTreeConfigPropertyPage extends PropertyPage {
	/**
	 * Names checked when the stored list is empty and again by Restore Defaults.
	 */
	private List<String> fDefaultResources;
	private Button fShowRootButton;
	/**
	 * Mirrors the show-root check box; when true, performOk stores only "ROOT" and ignores the
	 * table.
	 */
	private boolean fShowRootButtonValue;

	/**
	 * Stored FS tree names, or a copy of the defaults when none are stored; only read to set the
	 * initial check states.
	 */
	private List<String> fFSTreeList;
	/**
	 * Sorted root names as an array, handed to the viewer as its input.
	 */
	private Object inputElement;
	private ILabelProvider labelProvider;
	private IStructuredContentProvider contentProvider;
	private CheckboxTableViewer fCheckboxViewer;

	// Sizing constants
	private static final int SIZING_SELECTION_WIDGET_HEIGHT = 250;
	private static final int SIZING_SELECTION_WIDGET_WIDTH = 300;

	// Hold Platform Project
	private IProject fPlatformProject;

	// Hold a list of all elements in root
	private List<String> fAllFoldersInRoot;
	/**
	 * Directory and non-directory names of the root listing; the comparator uses the file list to
	 * push files below folders, and the label provider uses both lists to pick an icon.
	 */
	private List<String> fAllFilesInRoot;
	/**
	 * Folders followed by files, then sorted in place by the comparator below.
	 */
	private List<String> fAllInRoot;

	@Override
	protected Control createContents(Composite parent) {
		// create the top level composite for the page
		initializeDialogUnits(parent);
		Composite composite = new Composite(parent, SWT.NONE);

		composite.setFont(parent.getFont());

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Retrieve Platform project attributes
		fPlatformProject = null;
		// The page may be opened on an FS tree node, which knows its project, or on something that
		// adapts to a project resource.
		IAdaptable element = getElement();
		if (element instanceof WRLinuxFSTreeNode) {
			fPlatformProject = ((WRLinuxFSTreeNode) element).getProject();
		} else {
			IResource resource = getElement().getAdapter(
					IResource.class);
			if (resource instanceof IProject) {
				IProject p = (IProject) resource;
				// Any other project type leaves fPlatformProject null, which shows the second
				// error message below.
				if (WRProjectPropertyManager.getInstance().getProjectType(p)
						.equals("PlatformProject")) { //$NON-NLS-1$
					fPlatformProject = p;
				}
			}
		}
		if (fPlatformProject != null) {
			WRLinuxProjectAttributes wrLinuxAttr = new WRLinuxProjectAttributes(
					fPlatformProject);
			IPath rootDirPath = wrLinuxAttr.getRootDir();
			// No root directory: the page stays empty and the viewer is never created, so
			// performOk and performDefaults do nothing.
			if (rootDirPath == null) {
				setErrorMessage(WRLinuxUIMessages
						.getString("WRLinuxFSTreePropertyPage.0")); //$NON-NLS-1$
				return composite;
			}

			fFSTreeList = wrLinuxAttr.getFSTreeList();
			fDefaultResources = WRLinuxProjectUtilsCoreManager
					.getDefaultResources();
			fAllFoldersInRoot = new ArrayList<String>();
			fAllFilesInRoot = new ArrayList<String>();
			fAllInRoot = new ArrayList<String>();

			// listFiles gives null when the path is not a readable directory; then all three lists
			// stay empty and the table shows nothing.
			File[] files = rootDirPath.toFile().listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; ++i) {
					File f = files[i];
					if (f.isDirectory()) {
						fAllFoldersInRoot.add(f.getName());
					} else {
						fAllFilesInRoot.add(f.getName());
					}
				}
			}
			fAllInRoot.addAll(fAllFoldersInRoot);
			fAllInRoot.addAll(fAllFilesInRoot);

			// Sort alphabetically however files are below directories
			Collections.sort(fAllInRoot, new Comparator<String>() {
				// Folders sort before files, and each group is ordered ignoring case; for example
				// folders "bin" and "Etc" and file "a.txt" come out as bin, Etc, a.txt.
				public int compare(String o1, String o2) {
					boolean o1IsFile = fAllFilesInRoot.contains(o1);
					boolean o2IsFile = fAllFilesInRoot.contains(o2);
					if (o1IsFile == false && o2IsFile == false) {
						return o1.compareToIgnoreCase(o2);
					} else if ((o1IsFile == true && o2IsFile == true)) {
						return o1.compareToIgnoreCase(o2);
					} else if (o1IsFile == false) {
						return -1;
					} else {
						return 1;
					}
				}
			});

			// With nothing stored the defaults are used, so a first-time page starts with the
			// default names checked.
			if ((fFSTreeList == null) || (fFSTreeList.size() == 0)) {
				fFSTreeList = new ArrayList<String>(fDefaultResources);
			}

			// Setup the content and label provider
			inputElement = fAllInRoot.toArray();
			contentProvider = new ArrayContentProvider();
			labelProvider = new LabelProvider() {
				// Shared workbench images belong to the workbench, so this provider does not
				// dispose them.
				private final Image IMG_FOLDER = PlatformUI.getWorkbench()
						.getSharedImages()
						.getImage(ISharedImages.IMG_OBJ_FOLDER);
				private final Image IMG_FILE = PlatformUI.getWorkbench()
						.getSharedImages()
						.getImage(ISharedImages.IMG_OBJ_FILE);

				public String getText(Object element) {
					return (String) element;
				}

				public Image getImage(Object element) {
					if (fAllFoldersInRoot.contains(element)) {
						return IMG_FOLDER;
					}
					if (fAllFilesInRoot.contains(element)) {
						return IMG_FILE;
					}
					return null;
				}

			};
		}

		// If we had an error with not having the platform project then dont look
		// any further
		if (fPlatformProject == null) {
			setErrorMessage(WRLinuxUIMessages
					.getString("WRLinuxFSTreePropertyPage.1")); //$NON-NLS-1$
			return composite;
		}

		// Show Root Directory button
		addShowRootButton(composite);

		// Add the label
		Label header = new Label(composite, SWT.NONE);
		header.setText(WRLinuxUIMessages
				.getString("WRLinuxFSTreePropertyPage.3")); //$NON-NLS-1$

		setCheckboxViewer(CheckboxTableViewer
				.newCheckList(composite, SWT.BORDER));
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = SIZING_SELECTION_WIDGET_HEIGHT;
		data.widthHint = SIZING_SELECTION_WIDGET_WIDTH;
		getCheckboxViewer().getTable().setLayoutData(data);
		getCheckboxViewer().setLabelProvider(labelProvider);
		getCheckboxViewer().setContentProvider(contentProvider);

		// A user toggle in the table can only happen while the table is enabled, that is, outside
		// root mode; it also clears the flag and the box so the next save stores the checked
		// names.
		ICheckStateListener checkListener = new ICheckStateListener() {
			public void checkStateChanged(final CheckStateChangedEvent event) {
				setShowRootButtonValue(false);
				getShowRootButton().setSelection(false);
			}
		};
		getCheckboxViewer().addCheckStateListener(checkListener);

		// Input must be set first: setChecked only affects elements already in the viewer, so
		// stored names no longer present in the root are skipped.
		initializeViewer();
		checkInitialSelections();
		// In root mode the table is disabled so its checks cannot be changed.
		if (isShowRootButtonValue()) {
			getCheckboxViewer().getTable().setEnabled(false);
		} else {
			getCheckboxViewer().getTable().setEnabled(true);
		}

		Dialog.applyDialogFont(composite);

		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(parent, "com.belretec.wrlinux.ui.fstree_property_page"); //$NON-NLS-1$

		return composite;

	}

	/**
	 * Save entries; always returns true.
	 */
	@Override
	public boolean performOk() {
		// Nothing to save when the page could not be set up
		if (fPlatformProject == null || getCheckboxViewer() == null) {
			return true;
		}

		WRLinuxProjectAttributes wrLinuxAttr = new WRLinuxProjectAttributes(
				fPlatformProject);

		if (isShowRootButtonValue()) {
			List<String> newFSTreeList = new ArrayList<String>();
			newFSTreeList.add("ROOT"); //$NON-NLS-1$
			wrLinuxAttr.setFSTreeList(newFSTreeList);
		} else {
			List<String> newFSTreeList = new ArrayList<String>();
			// Checked names are collected in table order, which is the sorted order.
			for (Object element : getCheckboxViewer().getCheckedElements())
				newFSTreeList.add((String) element);
			// With nothing checked the stored list is kept unchanged, unless it is root mode, which
			// is left; the attributes are still written and saved below.
			if (newFSTreeList.size() != 0 || "ROOT".equals(wrLinuxAttr.getFSTreeListValue())) { //$NON-NLS-1$
				wrLinuxAttr.setFSTreeList(newFSTreeList);
			}
		}

		// The result of the save decides whether the dialog may close.
		return saveAttributes(wrLinuxAttr);
	}

	@Override
	protected void performDefaults() {
		if (getCheckboxViewer() == null) {
			super.performDefaults();
			return;
		}
		// setCheckedElements checks exactly the default names and unchecks the rest; leaving root
		// mode means the table is always enabled here.
		getCheckboxViewer().setCheckedElements(fDefaultResources.toArray());
		setShowRootButtonValue(false);
		getShowRootButton().setSelection(false);
		if (isShowRootButtonValue()) {
			getCheckboxViewer().getTable().setEnabled(false);
		} else {
			getCheckboxViewer().getTable().setEnabled(true);
		}
		super.performDefaults();
	}

	@Override
	public boolean performCancel() {
		// Nothing is written before performOk, so cancelling has nothing to undo.
		return true;
	}

	private void addShowRootButton(Composite composite) {
		Composite buttonComposite = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		// Spacing is given in dialog units and converted to pixels for the current font.
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		buttonComposite.setLayout(layout);
		buttonComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true,
				false));
		setShowRootButton(new Button(buttonComposite, SWT.CHECK));
		getShowRootButton().setText(
				WRLinuxUIMessages
						.getString("WRLinuxFSTreePropertyPage.2"));

		SelectionListener listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				setShowRootButtonValue(getShowRootButton().getSelection());
				if (isShowRootButtonValue()) {
					getCheckboxViewer().getTable().setEnabled(false);
				} else {
					getCheckboxViewer().getTable().setEnabled(true);
				}
			}
		};
		getShowRootButton().addSelectionListener(listener);

		// Root mode is on only when the stored list is exactly one entry equal to "ROOT".
		if ((fFSTreeList.size() == 1)
				&& fFSTreeList.get(0).equals("ROOT")) { //$NON-NLS-1$
			setShowRootButtonValue(true);
			getShowRootButton().setSelection(true);
		}
	}

	/**
	 * Initialize the viewer with the possible selection elements.
	 */
	private void initializeViewer() {
		getCheckboxViewer().setInput(inputElement);
	}

	/**
	 * Check those elements that are in the initial collection
	 */
	private void checkInitialSelections() {
		// Each stored name is checked; names missing from the table have no effect.
		Iterator<String> itemsToCheck = fFSTreeList.iterator();
		while (itemsToCheck.hasNext()) {
			getCheckboxViewer().setChecked(itemsToCheck.next(), true);
		}
	}

	/**
	 * Writes the whole wrlinux attribute map back under the "wrlinux" key and then persists it; a
	 * CoreException from save is shown on the page and gives false.
	 */
	private boolean saveAttributes(WRLinuxProjectAttributes wrLinuxAttr) {
		IWRAttributesStore attr = WRResourcePropertyManager.getInstance()
				.getAttributes(fPlatformProject);
		attr.setAttribute("wrlinux", //$NON-NLS-1$
				wrLinuxAttr.getAttributes());
		// The changed store is set back on the project before save, so save persists the new
		// "wrlinux" map.
		WRResourcePropertyManager.getInstance().setAttributes(
				fPlatformProject, attr);
		try {
			WRResourcePropertyManager.getInstance().save(fPlatformProject, getShell(),
					new NullProgressMonitor());
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
		return true;
	}

	public boolean isShowRootButtonValue() {
		return fShowRootButtonValue;
	}

	public void setShowRootButtonValue(boolean showRootButtonValue) {
		this.fShowRootButtonValue = showRootButtonValue;
	}

	public Button getShowRootButton() {
		return fShowRootButton;
	}

	public void setShowRootButton(Button showRootButton) {
		this.fShowRootButton = showRootButton;
	}

	public CheckboxTableViewer getCheckboxViewer() {
		return fCheckboxViewer;
	}

	public void setCheckboxViewer(CheckboxTableViewer checkboxViewer) {
		this.fCheckboxViewer = checkboxViewer;
	}

}
