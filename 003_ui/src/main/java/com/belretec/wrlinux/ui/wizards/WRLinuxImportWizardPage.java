/*
 * Wizard page where the user picks an existing platform project directory and a name for the
 * imported project. A combo holds the directory; it is filled from a browse dialog or from a
 * history restored from dialog settings. A text field holds the project name. Widget events go
 * through handleEvent, which validates the directory with the core manager, fills in a default
 * name, records the result in fValidProjectFolder and then recomputes page completion. The wizard
 * reads the chosen values through getProjectName and getDirectory, and calls saveWidgetValues
 * after a successful finish.
 */
package com.belretec.wrlinux.ui.wizards;

import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardDataTransferPage;

/** Wizard page for selecting an existing platform project directory to import
 * 
 */
class WRLinuxImportWizardPage extends WizardDataTransferPage {
    /*
     * Constants
     */
    private static final String IMPORT_APPEND = "-import";

    /*
     * Fields
     */
    protected Combo fProjectFileNameField;

    protected Button fProjectFileNameBrowseButton;

    protected Text fProjectNameField;

    /**
     * This is set only by validation in the browse and combo handlers and starts false, so a
     * restored history alone never completes the page.
     */
    private boolean fValidProjectFolder;

    /*
     * Constants
     */
    private static final String STORE_IMPORT_DIRS = "WRLinuxImportWizardPage1.STORE_IMPORT_DIRS"; //$NON-NLS-1$

    /*
     * Public Methods
     */
    public WRLinuxImportWizardPage()
    {
        super("wrLinuxImportWizardPage1"); //$NON-NLS-1$

        setTitle(WRLinuxUIMessages.getString("WRLinuxImportWizardPage1.0")); //$NON-NLS-1$
        setDescription(WRLinuxUIMessages.getString("WRLinuxImportWizardPage1.1"));  //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public void handleEvent(Event event)
    {
        // The two checks run independently, and every event, plain typing included, ends in a
        // completion recheck.
        if (event.widget == fProjectFileNameBrowseButton)
            handleProjectBrowseButtonPressed();

        if (event.widget == fProjectFileNameField)
            handleComboSelect();

        // The inherited updatePageCompletion calls determinePageCompletion below to set the page
        // state.
        updatePageCompletion();
    }

    /** {@inheritDoc} */
    @Override
    public void createControl(Composite parent)
    {
        initializeDialogUnits(parent);

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);
        GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL
                | GridData.HORIZONTAL_ALIGN_FILL);
        composite.setLayoutData(data);

        composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        composite.setFont(parent.getFont());

        // Both groups must exist before restoreWidgetValues fills the combo and
        // updatePageCompletion reads it.
        createSourceGroup(composite);
        createDestinationGroup(composite);

        restoreWidgetValues();

        updatePageCompletion();

        setControl(composite);
        Dialog.applyDialogFont(composite);


        IWorkbench workbench = PlatformUI.getWorkbench();

        workbench.getHelpSystem().setHelp(composite, "com.belretec.wrlinux.ui.platform_project_import_wizard_page");
    }

    /*
     * Creates the project source specification controls
     */
    /**
     * @param parent The parent
     */
    protected void createSourceGroup(Composite parent) {
        //  source specification group
        Composite sourceSelectionGroup = new Composite(parent, SWT.NONE);
        // Three columns hold the label, the combo and the browse button.
        sourceSelectionGroup.setLayout(new GridLayout(3, false));
        GridData sourceGroupData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        sourceSelectionGroup.setLayoutData(sourceGroupData);

        Label projectFileLabel = new Label(sourceSelectionGroup, SWT.NONE);

        projectFileLabel.setText(WRLinuxUIMessages.getString("WRLinuxImportWizardPage1.2")); //$NON-NLS-1$

        // project location entry field
        fProjectFileNameField = new Combo(sourceSelectionGroup, SWT.SINGLE);
        // Listening for both Modify and Selection sends typed text and picked history entries
        // through handleEvent, so each keystroke revalidates the directory.
        fProjectFileNameField.addListener(SWT.Modify, this);
        fProjectFileNameField.addListener(SWT.Selection, this);
        GridData projectFiledata = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        projectFiledata.widthHint = 250;
        fProjectFileNameField.setLayoutData(projectFiledata);

        // project location browse button
        fProjectFileNameBrowseButton = new Button(sourceSelectionGroup, SWT.PUSH);
        fProjectFileNameBrowseButton.setText(WRLinuxUIMessages.getString("WRLinuxImportWizardPage1.3")); //$NON-NLS-1$

        fProjectFileNameBrowseButton.addListener(SWT.Selection, this);
        fProjectFileNameBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        // Gives the browse button the dialog's standard button sizing.
        setButtonLayoutData(fProjectFileNameBrowseButton);
    }



    /*
     * Creates the project destination specification controls
     */
    /**
     * @param parent The parent
     */
    protected void createDestinationGroup(Composite parent)
    {
        Composite destinationGroup = new Composite(parent, SWT.NONE);
        // Two columns hold the label and the name field.
        destinationGroup.setLayout(new GridLayout(2, false));
        GridData destinationGroupData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        destinationGroup.setLayoutData(destinationGroupData);

        Label projectFileLabel = new Label(destinationGroup, SWT.NONE);
        projectFileLabel.setText(WRLinuxUIMessages.getString("WRLinuxImportWizardPage1.8")); //$NON-NLS-1$

        // project name entry field
        fProjectNameField = new Text(destinationGroup, SWT.BORDER);
        // Typing a name rechecks completion, although determinePageCompletion never reads the
        // name.
        fProjectNameField.addListener(SWT.Modify, this);
        GridData projectFiledata = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        projectFiledata.widthHint = 250;
        fProjectNameField.setLayoutData(projectFiledata);
    }

    /** {@inheritDoc} */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // Focus goes to the directory combo each time the page is shown.
        if (visible)
            fProjectFileNameField.setFocus();
    }


    protected void handleProjectBrowseButtonPressed()
    {
        // Open a folder dialog
        
        
	DirectoryDialog dialog = new DirectoryDialog(fProjectFileNameField.getShell(), SWT.OPEN);

        dialog.setText(WRLinuxUIMessages.getString("WRLinuxImportWizardPage1.4")); //$NON-NLS-1$
        String absolutePath = null;

        // The current combo text sets the dialog's start folder only if it names something that
        // exists; otherwise the workspace root location is used.
        if ((fProjectFileNameField.getText() != null)
                && (fProjectFileNameField.getText().length() != 0))
        {
            File loc = new File(fProjectFileNameField.getText());
            if (loc.exists())
            {
               absolutePath = fProjectFileNameField.getText();
            }
        }

        if ((absolutePath == null) || (absolutePath.length() == 0))
        {
            absolutePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
        }

        dialog.setFilterPath(absolutePath);

	String selectedDirectory = dialog.open();

	// Null means the dialog was cancelled, and the fields and validity stay as they were.
	if (selectedDirectory != null) 
	{
	    // setText fires a Modify event, so handleComboSelect also runs for this directory through
	    // handleEvent.
	    fProjectFileNameField.setText(selectedDirectory);
	    String dir = getDirectory();
	    if(dir != null){
		// For example, choosing /opt/plat1 names the project plat1-import.
		fProjectNameField.setText(addImportPostfix((new Path(dir)).lastSegment()));
		// Validate the input
		IPath path = new Path(dir);
		// Validation is by location on disk. An error message set here is cleared by
		// determinePageCompletion only once the page is complete.
		if(!WRLinuxProjectUtilsCoreManager.isAPlatformProject(path)){
		    this.setErrorMessage(WRLinuxUIMessages.getString("WRLinuxImportWizardPage.0"));
		    fValidProjectFolder = false;
		} else {
		    this.setErrorMessage(null);
		    fValidProjectFolder = true;
		}
	    }
	}
    }

    protected void handleComboSelect()
    {
	// Get the selected directory
	String dir = getDirectory();
	if(dir != null){
	    // The name field is overwritten on every change to a valid directory, replacing any name
	    // the user typed.
	    fProjectNameField.setText(addImportPostfix((new Path(dir)).lastSegment()));
	    // Validate the input
	    IPath path = new Path(dir);
	    if(!WRLinuxProjectUtilsCoreManager.isAPlatformProject(path)){
		this.setErrorMessage(WRLinuxUIMessages.getString("WRLinuxImportWizardPage.1"));
		fValidProjectFolder = false;
	    } else {
		this.setErrorMessage(null);
		fValidProjectFolder = true;
	    }
	} else {
	    // The entered text no longer names an existing directory
	    fValidProjectFolder = false;
	}
    }

    private String addImportPostfix(String string){
	// String.valueOf turns a null segment, such as one from a root path, into the text null before
	// the suffix is added.
	StringBuilder sb = new StringBuilder(String.valueOf(string));
	sb.append(IMPORT_APPEND);
	return sb.toString();
    }

    public String getProjectName(){
	return fProjectNameField.getText();
    }

    public String getDirectory(){
	// Relative text resolves against the process working directory. An empty string does not
	// exist, so it yields null.
	File projectFile = new File(fProjectFileNameField.getText());
	if (projectFile.exists() && projectFile.isDirectory()) {
	    return projectFile.getAbsolutePath();
	}
	return null;
    }

    /**
     * Hook method for saving widget values for restoration by the next instance
     * of this class.
     */
    protected void saveWidgetValues()
    {
        // Settings can be null, and then nothing is saved.
        IDialogSettings settings = getDialogSettings();
        if (settings != null)
        {
            String[] directoryNames = settings.getArray(STORE_IMPORT_DIRS);
            if (directoryNames == null)
                directoryNames = new String[0];

            // The raw combo text is stored, merged into the earlier list by the inherited
            // addToHistory.
            directoryNames = addToHistory(directoryNames, fProjectFileNameField.getText());
            settings.put(STORE_IMPORT_DIRS, directoryNames);
        }
    }

    /**
     * Hook method for restoring widget values to the values that they held last
     * time this wizard was used to completion.
     */
    protected void restoreWidgetValues()
    {
        IDialogSettings settings = getDialogSettings();

        if (settings != null)
        {
            // Entries are only added as choices. The combo text stays empty, so the page starts
            // out incomplete.
            String[] directoryNames = settings.getArray(STORE_IMPORT_DIRS);
            if (directoryNames != null)
            {
                for (int i = 0; i < directoryNames.length; i++)
                    fProjectFileNameField.add(directoryNames[i]);
            }
        }
    }

    /**
     * @return true if the page is complete, false not
     */
    protected boolean determinePageCompletion() {
	boolean pageComplete = true;

	// Completion needs a non-empty combo and a successful last validation; the name field is not
	// checked.
	pageComplete = (fProjectFileNameField.getText().length() != 0)
	                && (fValidProjectFolder);

	setPageComplete(pageComplete);

	if (pageComplete) {
	    // Clears any error left by the handlers once the inputs pass.
	    setErrorMessage(null);
	}

	return pageComplete;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean allowNewContainerName()
    {
        // The page never offers to create a new container.
        return false;
    }
}
