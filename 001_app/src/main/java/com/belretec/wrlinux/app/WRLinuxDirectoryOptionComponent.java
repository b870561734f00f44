/*
 * Edits an ordered list of folder paths in a one-column SWT table, with buttons to add, remove,
 * move up or down, reset to a stored preference and reload, and converts that list to and from one
 * comma-separated option string. createControl builds the widgets that updateEnablement and
 * buttonPressed rely on, so it must run before them, and it calls initializeDialogUnits first so
 * button widths can use dialog font metrics. Each edit changes fDirectoryList, refreshes the
 * viewer bound to that same list and recomputes button state. It then calls the empty hook
 * doOnFolderChange, and additions first pass the new paths to doOnFolderAdd, so subclasses
 * override both.
 */
package com.belretec.wrlinux.app;

import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import com.belretec.pb.core.api.project.WRProjectStructureManager;
import com.belretec.ui.navigator.content.WRDecoratingLabelProvider;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public abstract class WRLinuxDirectoryOptionComponent {
	/**
	 * Joins entries in folderListToOption and splits them in optionToFolderList, so a path
	 * containing a comma comes back as two entries.
	 */
	public static final String OPTION_SEPARATOR = ",";

	/**
	 * Column property that links the cell modifier to the single column; canModify and getValue
	 * only answer for this name.
	 */
	private static final String FOLDER_COLUMN_PROPERTY = "Folder";

    private Button fRemoveDirectoryButton;

	protected TableViewer fDirectoryTable;

    /**
     * Backing list for the table. createControl passes this same instance as the viewer input, so
     * a change here shows after refresh(). Order matters, and the Add button skips paths already
     * present.
     */
    private List<String> fDirectoryList = new ArrayList<String>();

	protected Composite fDirectoryGroup;

	protected Composite fGeneralComposite;

	private Button fUpDirectoryButton;

	private Button fDownDirectoryButton;

	/**
	 * Created in createControl and released by dispose.
	 */
	private DirectoryDialogCellEditor fDirectoryEditor;

	/**
	 * Dialog-font metrics captured by initializeDialogUnits; while null,
	 * convertHorizontalDLUsToPixels returns 0.
	 */
	private FontMetrics fontMetrics;

	protected boolean fAddPreferencesLink = false;

	private Button fDefaultsButton;

	// This field must be set by child component
	protected String fTableLabel;

	// This field must be set by child component
	protected String fPrefKey;

	/**
	 * When true, Add picks projects through createProjectSelectionDialog instead of a file-system
	 * directory dialog.
	 */
	protected boolean fSupportProjectSelection = false;

	protected boolean fAddDefaultsButton = false;

	protected boolean fAddReloadButton = false;

	protected Button fReloadButton;

	protected String fContextId;

	/**
	 * Read by updateReloadEnablement: when false, the Reload button is always enabled whatever
	 * state is requested.
	 */
	protected boolean fReloadButtonEnablement = true;

	/**
	 * Button ids stored as widget data by createButton and dispatched in buttonPressed.
	 */
	protected static final int ADD_DIRECTORY_ID = 1025;

	protected static final int REMOVE_DIRECTORY_ID = 1026;

	protected static final int UP_DIRECTORY_ID = 1027;

	protected static final int DOWN_DIRECTORY_ID = 1028;

	protected static final int DEFAULT_DIRECTORY_ID = 1029;

	protected static final int RELOAD_ID = 1030;

	/**
	 * Preference page id opened by showPreferencePage from the link.
	 */
	private static final String LAYER_PREFS_PAGE = "com.belretec.wrlinux.app.WRLinuxPreferencePage";

	/**
	 * Only records the flags; no widgets exist until createControl.
	 */
	public WRLinuxDirectoryOptionComponent(boolean addPreferencesLink, boolean supportProjectSelection,
			boolean addDefaultsButton, boolean addReloadButton, String contextId) {
		this.fAddPreferencesLink = addPreferencesLink;
		this.fSupportProjectSelection = supportProjectSelection;
		this.fAddDefaultsButton = addDefaultsButton;
		this.fAddReloadButton = addReloadButton;
		this.fContextId = contextId;
	}

	/**
	 * Disposes only the cell editor; the other widgets are children of the composite passed to
	 * createControl and are disposed with it.
	 */
	public void dispose() {
		if (fDirectoryEditor != null) {
			fDirectoryEditor.dispose();
			fDirectoryEditor = null;
		}
	}

	public void createControl(Composite parent) {

    	// Must come before the createButton calls, whose width hint in setButtonLayoutData depends
    	// on these font metrics.
    	initializeDialogUnits(parent);
    	
    	// Item layer group
        fDirectoryGroup = new Composite(parent, SWT.NULL);
        fDirectoryGroup.setFont(parent.getFont());
        GridLayout layout = new GridLayout();
        // Two columns hold the table on the left and the button stack on the right; the title
        // label and the preferences row span both.
        layout.numColumns = 2;
        fDirectoryGroup.setLayout(layout);

        GridData data = new GridData(GridData.FILL_BOTH);
        fDirectoryGroup.setLayoutData(data);

        // Item title
        Label label = new Label(fDirectoryGroup, SWT.LEFT); // ensure we don't center multi-line text
        label.setText(fTableLabel);
        data = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
        data.horizontalSpan = 2;
        label.setLayoutData(data);

        // Item table
        Composite tableParent = new Composite(fDirectoryGroup, SWT.NULL);
        tableParent.setLayoutData(new GridData(GridData.FILL_BOTH));
        // SWT.SINGLE allows at most one selected row, which the single-selection checks in
        // buttonPressed assume.
        Table table = new Table(tableParent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        fDirectoryTable = new TableViewer(table);
        fDirectoryTable.setContentProvider(new ArrayContentProvider());

        // Create columns
        TableColumn option = new TableColumn(fDirectoryTable.getTable(), SWT.LEFT, 0);
        option.setText(WRLinuxAppMessages
				.getString("WRLinuxDirectoryOptionComponent.1")); //$NON-NLS-1$
        // Set the layout
        TableColumnLayout tlayout = new TableColumnLayout();
        // Weight 100 with a minimum of 200 pixels, resizable, so the only column fills the table
        // width.
        tlayout.setColumnData(option, new ColumnWeightData(100, 200, true));
	    tableParent.setLayout(tlayout);

	    fDirectoryTable.getTable().setLinesVisible(false);
	    // Cell edits replace a path in place rather than adding a row.
	    fDirectoryTable.setCellModifier(new ICellModifier() {
			public boolean canModify(Object element, String property) {
				if (property.equals(FOLDER_COLUMN_PROPERTY)) {
					return true;
				} else {
					return false;
				}
			}

			public Object getValue(Object element, String property) {
				if (property.equals(FOLDER_COLUMN_PROPERTY) && element instanceof String) {
					return element;
				} else {
					return ""; //$NON-NLS-1$
				}
			}

			public void modify(Object element, String property, Object value) {
				// 'element' is suppose to be the one owned by the widget. Use it
				// to determine which row to update.
				if (element instanceof Item) {
					element = ((Item)element).getData();
				}

				if (property.equals(FOLDER_COLUMN_PROPERTY) && element instanceof String) {
					// indexOf finds the row by equality, so if the list holds the same path twice,
					// the first match is replaced.
					int idx = fDirectoryList.indexOf(element);
					if (idx != -1) {
						String oldValue = fDirectoryList.get(idx);
						String valueString = (String) value;

						// Unchanged values are ignored so the hooks fire only on real edits; the
						// new path is reported as added, and the old one is not reported.
						if (oldValue == null || !oldValue.equals(value)) {
							List<String> addedFolder = new ArrayList<String>();
							addedFolder.add(valueString);

							fDirectoryList.set(idx, valueString);
							fDirectoryTable.refresh();

							updateEnablement();

							doOnFolderAdd(addedFolder);
							doOnFolderChange();
						}
					}
				}
			}
        });

        // One editor for the one column; the field keeps it so dispose can release it.
        fDirectoryTable.setCellEditors(new CellEditor[]{fDirectoryEditor = new DirectoryDialogCellEditor(fDirectoryTable.getTable(), true)});
        // Must equal FOLDER_COLUMN_PROPERTY, or canModify rejects every edit.
        fDirectoryTable.setColumnProperties(new String[]{FOLDER_COLUMN_PROPERTY});

        // Item right button
        Composite layerButtonsComposite = new Composite(fDirectoryGroup, SWT.NULL);
        layerButtonsComposite.setFont(parent.getFont());
        layout = new GridLayout();
        layout.numColumns = 1;
        layerButtonsComposite.setLayout(layout);
        layerButtonsComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));

        // Create the Add button for the layer paths
        Button addLayerButton = createButton(layerButtonsComposite, SWT.PUSH
                , ADD_DIRECTORY_ID, WRLinuxAppMessages
                .getString("WRLinuxDirectoryOptionComponent.3")); //$NON-NLS-1$

        addLayerButton.setEnabled(true);
        addLayerButton.setToolTipText(WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.4")); //$NON-NLS-1$

        // Create the Remove button for the layer paths
        fRemoveDirectoryButton = createButton(layerButtonsComposite, SWT.PUSH
                , REMOVE_DIRECTORY_ID, WRLinuxAppMessages
                .getString("WRLinuxDirectoryOptionComponent.5")); //$NON-NLS-1$

        // Remove, Up and Down start disabled until updateEnablement sees a selection.
        fRemoveDirectoryButton.setEnabled(false);
        fRemoveDirectoryButton.setToolTipText(WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.6")); //$NON-NLS-1$

        // Create the Up button for the layer path
        fUpDirectoryButton = createButton(layerButtonsComposite, SWT.PUSH, UP_DIRECTORY_ID,
        		WRLinuxAppMessages
                .getString("WRLinuxDirectoryOptionComponent.7")); //$NON-NLS-1$

        fUpDirectoryButton.setEnabled(false);
        fUpDirectoryButton.setToolTipText(WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.8")); //$NON-NLS-1$

        // Create the Down button for the layer paths
        fDownDirectoryButton = createButton(layerButtonsComposite, SWT.PUSH, DOWN_DIRECTORY_ID, WRLinuxAppMessages
                .getString("WRLinuxDirectoryOptionComponent.9")); //$NON-NLS-1$

        fDownDirectoryButton.setEnabled(false);
        fDownDirectoryButton.setToolTipText(WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.10")); //$NON-NLS-1$

        // Create Reload button
        if (fAddReloadButton) {
        	fReloadButton = createButton(layerButtonsComposite, SWT.PUSH, RELOAD_ID, WRLinuxAppMessages
        			.getString("WRLinuxDirectoryOptionComponent.0")); //$NON-NLS-1$
        	// Starts disabled unless setReloadDisableCheck(false) was called earlier, in which
        	// case it starts enabled.
        	updateReloadEnablement(false);
        	fReloadButton.setToolTipText(WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.2"));
        }

        // Create preferences link bars
        if (fAddPreferencesLink) {
        	Composite prefsComposite = new Composite(fDirectoryGroup, SWT.NULL);
            prefsComposite.setFont(parent.getFont());
            layout = new GridLayout();
            // A second column is needed only when a Defaults button sits beside the link.
            if (fAddDefaultsButton) {
            	layout.numColumns = 2;
            } else {
            	layout.numColumns = 1;
            }
            prefsComposite.setLayout(layout);
            data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
            data.horizontalSpan = 2;
            prefsComposite.setLayoutData(data);

            // Create the 'Defaults' button for the layer paths
            if (fAddDefaultsButton) {
            	fDefaultsButton = createButton(prefsComposite, SWT.PUSH, DEFAULT_DIRECTORY_ID,
            			WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.11")); //$NON-NLS-1$
            	fDefaultsButton.setToolTipText(WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.12"));
            }

            // Create the preferences page link
            Link prefsLink = new Link(prefsComposite, SWT.NONE);
            prefsLink.setText(WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.13")); //$NON-NLS-1$
            prefsLink.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					showPreferencePage();
				}
            });
        }

        // Selection changes drive button enablement and the table tooltip.
        fDirectoryTable.addSelectionChangedListener(new ISelectionChangedListener() {
		      public void selectionChanged(SelectionChangedEvent event) {
		    	  updateEnablement();
		      }
		 });
		 // Binds the viewer to the live list, so later edits only need refresh().
		 fDirectoryTable.setInput(fDirectoryList);
	}

	/**
	 * Example with three rows: index 0 enables Remove and Down but not Up, index 2 enables Remove
	 * and Up but not Down, and no selection disables all three and clears the tooltip.
	 */
	public void updateEnablement() {
		int idx = fDirectoryTable.getTable().getSelectionIndex();
		if (idx == -1) {
			fRemoveDirectoryButton.setEnabled(false);
			fUpDirectoryButton.setEnabled(false);
			fDownDirectoryButton.setEnabled(false);
			fDirectoryTable.getTable().setToolTipText(""); //$NON-NLS-1$
		} else {
			fRemoveDirectoryButton.setEnabled(true);
			if (idx != 0) {
				fUpDirectoryButton.setEnabled(true);
			} else {
				fUpDirectoryButton.setEnabled(false);
			}

			if (idx != fDirectoryTable.getTable().getItemCount() - 1) {
				fDownDirectoryButton.setEnabled(true);
			} else {
				fDownDirectoryButton.setEnabled(false);
			}

			// Shows the full selected path as the table tooltip, which helps when the column is
			// narrower than the path.
			String value = fDirectoryTable.getTable().getSelection()[0].getText();
			fDirectoryTable.getTable().setToolTipText(value);
		}
	}

	/**
	 * Reached through createButton's listener, with the id stored in the button's data.
	 */
	protected void buttonPressed(int buttonId) {
        switch (buttonId) {
             case ADD_DIRECTORY_ID: {
                 // Once asking the user for the folder, need to check whether there are duplicates or not.
                 if (fSupportProjectSelection) {
                	 List<String> addedFolder = new ArrayList<String>();
                     // Returns null when the dialog is cancelled.
                     String selectedPaths[] = createProjectSelectionDialog();
                     if (selectedPaths != null) {
                    	 boolean dirAdded = false;
                 		 for (int i=0; i<selectedPaths.length; i++) {
                             String selectedPath =  selectedPaths[i];
                             // Projects without a sysroot leave a null entry
                             if (selectedPath != null && !fDirectoryList.contains(selectedPath)) {
                                 fDirectoryList.add(selectedPath);
                                 addedFolder.add(selectedPath);
                                 dirAdded = true;
                             }
                 		 }
                 		 // The hooks run once for the whole batch, and not at all when every
                 		 // chosen path was already listed.
                 		 if (dirAdded) {
							 fDirectoryTable.refresh();
							 updateEnablement();
							 doOnFolderAdd(addedFolder);
							 doOnFolderChange();
                 		 }
                     }
                     break;
                 } else {
                	// !fSupportProjectSelection
            		 List<String> addedFolder = new ArrayList<String>();
                     DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
                     dialog.setText(WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.14")); //$NON-NLS-1$
                     // Subclasses may override getAddDirectoryStartingDir; its default null falls
                     // back to the workspace root location.
                     String filterPath = getAddDirectoryStartingDir();
                     if (filterPath == null) {
                    	 filterPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
                     }
                     dialog.setFilterPath(filterPath);

                     // open() returns null when the dialog is cancelled.
                     String selectedPath = dialog.open();
                     if(selectedPath != null) {
                         if (!fDirectoryList.contains(selectedPath)) {
                    		 addedFolder.add(selectedPath);
                             fDirectoryList.add(selectedPath);
							 fDirectoryTable.refresh();
							 updateEnablement();
							 doOnFolderAdd(addedFolder);
							 doOnFolderChange();
                         }
                     }
                 }
                 break;
             }
                
             case REMOVE_DIRECTORY_ID: {
                 IStructuredSelection sel = (IStructuredSelection) fDirectoryTable.getSelection();
                 // Nothing happens unless exactly one row is selected.
                 if (sel.isEmpty() || sel.size() != 1) {
                     break;
                 }

                 String folder = (String) sel.getFirstElement();
                 // Removal is by value through List.remove(Object); only doOnFolderChange runs,
                 // and nothing reports which path was removed.
                 fDirectoryList.remove(folder);
				 fDirectoryTable.refresh();
				 updateEnablement();
				 doOnFolderChange();
                 break;
             }

             case UP_DIRECTORY_ID: {
                 IStructuredSelection sel = (IStructuredSelection) fDirectoryTable.getSelection();
                 if (sel.isEmpty() || sel.size() != 1) {
                     break;
                 }

                 int idx = fDirectoryTable.getTable().getSelectionIndex();
                 if (idx == 0) {
                     break;
                 }
                 // Moves by removing and reinserting. With [a,b,c] and b selected at index 1,
                 // removing gives [a,c] and inserting at 0 gives [b,a,c]; the idx == 0 check keeps
                 // idx - 1 non-negative.
                 String folder = fDirectoryList.remove(idx);
                 fDirectoryList.add(idx - 1, folder);
                 fDirectoryTable.refresh();
                 updateEnablement();
                 doOnFolderChange();
                 break;
             }

             case DOWN_DIRECTORY_ID: {
                 IStructuredSelection sel = (IStructuredSelection) fDirectoryTable.getSelection();
                 if (sel.isEmpty() || sel.size() != 1) {
                     break;
                 }

                 int idx = fDirectoryTable.getTable().getSelectionIndex();
                 if (idx == fDirectoryTable.getTable().getItemCount() - 1) {
                     break;
                 }

                 // With [a,b,c] and b selected, removing index 1 gives [a,c] and inserting at 2
                 // gives [a,c,b]; the last-row check keeps idx + 1 within the list size.
                 String folder = fDirectoryList.remove(idx);
                 fDirectoryList.add(idx + 1, folder);
				 fDirectoryTable.refresh();
				 updateEnablement();
				 doOnFolderChange();
                 break;
             }

             case DEFAULT_DIRECTORY_ID: {
            	 // Acts only when the Defaults button was created.
            	 if (fDefaultsButton != null) {
                     // An empty list gives null, which becomes "" so it compares equal to a
                     // missing preference.
                     String old = folderListToOption();
                     if (old == null) {
                    	 old = ""; //$NON-NLS-1$
                     }        	 
                	 IEclipsePreferences prefs = WRLinuxCorePlugin.getPreferences();
                     String prefValue = prefs.get(fPrefKey, ""); //$NON-NLS-1$
                     if (!prefValue.equals(old)) {
                    	 // optionToFolderList replaces the whole list and refreshes the table;
                    	 // every folder from the preference is then reported as added, including
                    	 // ones already shown.
                    	 List<String> addedFolders = optionToFolderList(prefValue);
                		 updateEnablement();
                		 doOnFolderAdd(addedFolders);
                		 doOnFolderChange();
                     }
            	 }
            	 break;
             }
             
             case RELOAD_ID: {
            	 // Reloading is left entirely to subclasses.
            	 doOnReload();
            	 break;
             }
        }
    }

   	protected Button createButton(Composite parent, int type, int id, String label) {
        Button button = new Button(parent,type);
        // The id travels as widget data and is unboxed in the listener below.
        button.setData(new Integer(id));
        button.setText(label);

        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
				if (event.getSource() instanceof Button) {
					Button b = (Button) event.getSource();
					// Events from hidden buttons are ignored.
					if (b.isVisible()) {
						buttonPressed(((Integer) event.widget.getData()).intValue());
					}
				}
            }
        });
        button.setFont(parent.getFont());
        setButtonLayoutData(button);
        return button;
    }
   	
   	/**
   	 * Returns null or option value
   	 */
   	public String folderListToOption() {
   		// Returns null rather than "" for an empty list; the Defaults case and the preference page
   		// turn it into "".
   		if (fDirectoryList.size() == 0) {
   			return null;
   		}
   		
        StringBuffer layerOption = new StringBuffer();
        // The first entry is appended alone so there is no leading separator; [/a, /b] yields
        // "/a,/b".
        layerOption.append(fDirectoryList.get(0));
        for (int i=1; i<fDirectoryList.size(); i++)
        {
            layerOption.append(OPTION_SEPARATOR + fDirectoryList.get(i));
        }
        return layerOption.toString();
   	}
   	
   	/**
   	 * Replaces the current list with the split option and also returns those paths as a new list.
   	 * "/a,/b" gives [/a, /b], and null or "" leaves both empty. String.split drops trailing empty
   	 * strings, so "/a," gives [/a] but ",/a" gives ["", /a].
   	 */
   	public List<String> optionToFolderList(String option) {
   		List<String> addedFolder = new ArrayList<String>();
   		fDirectoryList.clear();
   		if (option != null && option.length() != 0) {
			String[] folders = option.split(OPTION_SEPARATOR);
			fDirectoryList.addAll(Arrays.asList(folders));
			addedFolder.addAll(Arrays.asList(folders));
   		} 
  		// May run before createControl or after the table is disposed; the list is still updated
  		// and only the refresh is skipped. Neither the hooks nor updateEnablement run here.
  		if (fDirectoryTable != null && !fDirectoryTable.getTable().isDisposed()) {
			fDirectoryTable.refresh();
  		}
  		return addedFolder;
   	}

    protected void initializeDialogUnits(Control testControl) {
        // Compute and store a font metric
        GC gc = new GC(testControl);
        gc.setFont(JFaceResources.getDialogFont());
        fontMetrics = gc.getFontMetrics();
        gc.dispose();
    }

    protected GridData setButtonLayoutData(Button button) {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        // Each button is at least the standard dialog button width, or wider if its label needs
        // it.
        int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        data.widthHint = Math.max(widthHint, minSize.x);
        button.setLayoutData(data);
        return data;
    }

    /**
     * Returns 0 if called before initializeDialogUnits.
     */
    protected int convertHorizontalDLUsToPixels(int dlus) {
        if (fontMetrics == null) {
            return 0;
        }
        return Dialog.convertHorizontalDLUsToPixels(fontMetrics, dlus);
    }

    /**
     * Empty hook called after an add, remove, move, cell edit or defaults reset.
     */
    public void doOnFolderChange() {
    };

    /**
     * Empty hook run by the Reload button.
     */
    public void doOnReload() {
    };
    
    public void setReloadDisableCheck(boolean value)
    {
    	fReloadButtonEnablement = value;
    }
    
    /**
     * Does nothing unless the Reload button was requested; with the disable check off, the button
     * stays enabled whatever value is passed.
     */
    public void updateReloadEnablement(boolean value) {
    	if (fAddReloadButton) {
        	if (fReloadButtonEnablement) {
        		fReloadButton.setEnabled(value);
        	}
        	else {
        		fReloadButton.setEnabled(true);
        	}
    	}
	}
    
    public void showPreferencePage() {
    	PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
    			LAYER_PREFS_PAGE, null, null).open();
    }

    /**
     * Offers the open projects whose type is "PlatformProject". The result array matches the
     * dialog result by position, holding each chosen project's sysroot or a String result as is. A
     * project without a sysroot shows an error and leaves its slot null. Returns null unless the
     * dialog closes with OK.
     */
    protected String[] createProjectSelectionDialog() {
        List<IProject> allPlatformProjects = new ArrayList<IProject>();
        List<IProject> allProjects = WRProjectStructureManager.getInstance().getAllProjects();
        Iterator<IProject> nextProject = allProjects.iterator();
        while (nextProject.hasNext())
        {
                IProject actProject = nextProject.next();
                if((actProject.isOpen()) &&
                        (WRProjectPropertyManager.getInstance().getProjectType(actProject).equals("PlatformProject"))) //$NON-NLS-1$
                {
                    allPlatformProjects.add(actProject);
                }
        }

        WRSelectionDialogWithBrowse projectDialog =
                new WRSelectionDialogWithBrowse(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        allPlatformProjects.toArray(), new ArrayContentProvider(),
                        new WRDecoratingLabelProvider(new WorkbenchLabelProvider(), PlatformUI.getWorkbench()
                                .getDecoratorManager().getLabelDecorator()),
                        WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.16"), fContextId); //$NON-NLS-1$

        projectDialog.setTitle(WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.17")); //$NON-NLS-1$
        if (projectDialog.open() == Window.OK)
        {
            Object result[] = projectDialog.getResult();
            String[] r = new String[result.length];
            for (int i = 0; i < result.length; i++)
            {
            	Object element = result[i];
                if (element instanceof IProject)
                {
                    IProject project = (IProject) element;
                    WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(project);
                    String sysRoot = attr.getSysrootValue();
                    if (sysRoot == null)
                    {
                        MessageDialog
                                .openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                        WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.19"), //$NON-NLS-1$
                                        WRLinuxAppMessages.getString("WRLinuxDirectoryOptionComponent.20") //$NON-NLS-1$
                                                + project.getName());
                    }
                    else
                    {
                    	r[i] = sysRoot;
                    }
                }
                else if (element instanceof String)
                {
                	r[i] = (String)element;
                }
            }
            return r;
        }
        return null;
    }
    
	/**
	 * Affects the layout only if called before createControl.
	 */
	public void addReloadButton(boolean addReloadButton) {
		this.fAddReloadButton = addReloadButton;
	}

	/**
	 * The default null makes the Add dialog start at the workspace root.
	 */
	public String getAddDirectoryStartingDir() {
		return null;
	}

	/**
	 * Empty hook that receives paths newly added through Add, a cell edit or the Defaults button.
	 */
	public void doOnFolderAdd(List<String> folders) {
    };

}
