/*
 * Shows a modal dialog for editing a file entry's permission bits, owner, group and an
 * apply-recursively flag. The dialog starts from an FSEntry's values, or from zero permissions and
 * no owner or group. The checkboxes, text fields and mode label are built in createDialogArea.
 * Every checkbox toggle copies the widgets back into the fields and redraws the mode string.
 * Pressing OK copies them one last time, so callers read getPermissions, getOwner, getGroup and
 * applyRecursive after the dialog closes.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.core.fs.FSEntry;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * The dialog listens to its own permission checkboxes, so widgetSelected is the single path that
 * keeps fMode and the mode label in step with the boxes.
 */
public class FSLayoutPropertiesDialog extends SelectionDialog implements
        SelectionListener {
    /**
     * The permission word being edited. updateData only sets or clears the twelve flags shown as
     * checkboxes, so any other bits taken from the entry pass through unchanged.
     */
    private int fMode = 0;

    private Button fOwnerRead;

    private Button fOwnerWrite;

    private Button fOwnerExecute;

    private Button fSetUID;

    private Button fGroupRead;

    private Button fGroupWrite;

    private Button fGroupExecute;

    private Button fSetGID;

    private Button fOtherRead;

    private Button fOtherWrite;

    private Button fOtherExecute;

    private Button fSticky;

    /**
     * Null means no owner. updateData turns an empty text field into null, so a caller never gets
     * back an empty string from getOwner or getGroup.
     */
    private String fOwner;
    private String fGroup;

    private Text fOwnerText;
    private Text fGroupText;

    /**
     * Shows the ls-style string built by getModeLabel. updatePerms rewrites it after every toggle.
     */
    private Label fModeLabel;

    private Button fApplyRecursiveButton;
    /**
     * Only updateData changes this, when a checkbox is toggled or OK is pressed. It starts false,
     * so the recursive box always opens unchecked.
     */
    private boolean fApplyRecursive = false;



    /**
     * Seeds mode, owner and group from the entry so that the checkboxes and text fields open
     * showing its current values.
     */
    protected FSLayoutPropertiesDialog(Shell parentShell, FSEntry entry) {
        super(parentShell);
        setTitle(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.0")); //$NON-NLS-1$
        fMode = entry.getPermissions();
        fOwner = entry.getOwner();
        fGroup = entry.getGroup();
    }

    /**
     * Used when there is no existing entry: every permission box opens unchecked and both text
     * fields open empty.
     */
    protected FSLayoutPropertiesDialog(Shell parentShell) {
        super(parentShell);
        setTitle(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.1")); //$NON-NLS-1$
        fMode = 0;
        fOwner = null;
        fGroup = null;
    }

    /*
     * (non-Javadoc) Method declared on Window.
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
    }

    /**
     * Reflects the checkboxes only after a toggle or OK has run updateData. Before the dialog is
     * opened it is just the starting value.
     */
    protected int getPermissions() {
        return fMode;
    }

    protected String getOwner() {
        return fOwner;
    }

    protected String getGroup() {
        return fGroup;
    }

    protected boolean applyRecursive() {
        return fApplyRecursive;
    }

    /*
     * (non-Javadoc) Method declared on Dialog.
     */
    protected Control createDialogArea(Composite parent) {
        // create composite
        Composite composite = (Composite) super.createDialogArea(parent);
        // The message area comes before the properties grid, so any message set on the dialog
        // appears above the controls.
        createMessageArea(composite);
        createPropertiesArea(composite);
        applyDialogFont(composite);
        // Must run after createPropertiesArea, because updatePerms writes into fModeLabel,
        // which is created there.
        updatePerms();
        return composite;
    }

    protected void createButtonsForButtonBar(Composite parent) {
       createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }
    /**
     * Builds a five-column grid. Each permission row is a label followed by four checkboxes: read,
     * write, execute and that row's special bit. The mode, owner, group and recursive rows put one
     * control spanning the last four columns after their label.
     */
    private void createPropertiesArea(Composite parent) {
        Composite propertiesComponent = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 5;
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        propertiesComponent.setLayout(layout);
        propertiesComponent.setLayoutData(data);

        Label l;
        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.2")); //$NON-NLS-1$

        fOwnerRead = new Button(propertiesComponent, SWT.CHECK);
        fOwnerRead.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.3")); //$NON-NLS-1$
        // The mask is compared with equality rather than tested for non-zero, so a box is checked
        // only when every bit of its constant is set in fMode.
        fOwnerRead.setSelection((fMode & FSEntry.S_IRUSR) == FSEntry.S_IRUSR);
        fOwnerRead.addSelectionListener(this);

        fOwnerWrite = new Button(propertiesComponent, SWT.CHECK);
        fOwnerWrite.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.4")); //$NON-NLS-1$
        fOwnerWrite.setSelection((fMode & FSEntry.S_IWUSR) == FSEntry.S_IWUSR);
        fOwnerWrite.addSelectionListener(this);

        fOwnerExecute = new Button(propertiesComponent, SWT.CHECK);
        fOwnerExecute.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.5")); //$NON-NLS-1$
        fOwnerExecute.setSelection((fMode & FSEntry.S_IXUSR) == FSEntry.S_IXUSR);
        fOwnerExecute.addSelectionListener(this);

        // The fourth column holds the special bit of each row: setuid for the owner, setgid for
        // the group and sticky for others.
        fSetUID = new Button(propertiesComponent, SWT.CHECK);
        fSetUID.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.6")); //$NON-NLS-1$
        fSetUID.setSelection((fMode & FSEntry.S_ISUID) == FSEntry.S_ISUID);
        fSetUID.addSelectionListener(this);

        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.7")); //$NON-NLS-1$

        fGroupRead = new Button(propertiesComponent, SWT.CHECK);
        fGroupRead.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.8")); //$NON-NLS-1$
        fGroupRead.setSelection((fMode & FSEntry.S_IRGRP) == FSEntry.S_IRGRP);
        fGroupRead.addSelectionListener(this);


        fGroupWrite = new Button(propertiesComponent, SWT.CHECK);
        fGroupWrite.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.9")); //$NON-NLS-1$
        fGroupWrite.setSelection((fMode & FSEntry.S_IWGRP) == FSEntry.S_IWGRP);
        fGroupWrite.addSelectionListener(this);

        fGroupExecute = new Button(propertiesComponent, SWT.CHECK);
        fGroupExecute.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.10")); //$NON-NLS-1$
        fGroupExecute.setSelection((fMode & FSEntry.S_IXGRP) == FSEntry.S_IXGRP);
        fGroupExecute.addSelectionListener(this);

        fSetGID = new Button(propertiesComponent, SWT.CHECK);
        fSetGID.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.11")); //$NON-NLS-1$
        fSetGID.setSelection((fMode & FSEntry.S_ISGID) == FSEntry.S_ISGID);
        fSetGID.addSelectionListener(this);

        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.12")); //$NON-NLS-1$

        fOtherRead = new Button(propertiesComponent, SWT.CHECK);
        fOtherRead.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.13")); //$NON-NLS-1$
        fOtherRead.setSelection((fMode & FSEntry.S_IROTH) == FSEntry.S_IROTH);
        fOtherRead.addSelectionListener(this);


        fOtherWrite = new Button(propertiesComponent, SWT.CHECK);
        fOtherWrite.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.14")); //$NON-NLS-1$
        fOtherWrite.setSelection((fMode & FSEntry.S_IWOTH) == FSEntry.S_IWOTH);
        fOtherWrite.addSelectionListener(this);

        fOtherExecute = new Button(propertiesComponent, SWT.CHECK);
        fOtherExecute.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.15")); //$NON-NLS-1$
        fOtherExecute.setSelection((fMode & FSEntry.S_IXOTH) == FSEntry.S_IXOTH);
        fOtherExecute.addSelectionListener(this);

        fSticky = new Button(propertiesComponent, SWT.CHECK);
        fSticky.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.16")); //$NON-NLS-1$
        fSticky.setSelection((fMode & FSEntry.S_ISVTX) == FSEntry.S_ISVTX);
        fSticky.addSelectionListener(this);

        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.17")); //$NON-NLS-1$
        // The text is left empty here and filled in later by updatePerms from createDialogArea.
        fModeLabel = new Label(propertiesComponent, SWT.NULL);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 4;
        fModeLabel.setLayoutData(data);


        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.18")); //$NON-NLS-1$
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 4;
        fOwnerText = new Text(propertiesComponent, SWT.BORDER);
        fOwnerText.setLayoutData(data);
        // SWT Text.setText rejects null, so the field is left empty when there is no owner.
        if (fOwner != null)
        	fOwnerText.setText(fOwner);

        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.19")); //$NON-NLS-1$
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 4;
        fGroupText = new Text(propertiesComponent, SWT.BORDER);
        fGroupText.setLayoutData(data);
        if (fGroup != null)
        	fGroupText.setText(fGroup);

        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.20")); //$NON-NLS-1$
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 4;
        // This box has no selection listener. Its state reaches fApplyRecursive only when
        // updateData runs from another toggle or from OK.
        fApplyRecursiveButton = new Button(propertiesComponent, SWT.CHECK);
        fApplyRecursiveButton.setLayoutData(data);
        fApplyRecursiveButton.setSelection(fApplyRecursive);

    }

    /**
     * Only valid once createPropertiesArea has created fModeLabel.
     */
    private void updatePerms() {
        fModeLabel.setText(getModeLabel());
    }

    /*
     * (non-Javadoc)
     *
     * Method declared on Dialog.
     */
    protected void okPressed() {
        // updateData must run before super.okPressed, because the base method closes the dialog
        // and disposes the widgets it reads.
        updateData();
        super.okPressed();
    }

    /**
     * Copies every widget into the fields. Each flag is set or cleared on its own, so the result
     * does not depend on the previous fMode for those twelve bits.
     */
    private void updateData() {
        fOwner = fOwnerText.getText();
        // An empty field maps to null, which matches the no-entry constructor's "no owner" state.
        if(fOwner.length()== 0){
            fOwner = null;
        }

        fGroup = fGroupText.getText();
        if(fGroup.length()== 0){
            fGroup= null;
        }

        // Each box either ORs its flag in or masks it out. Bits not tied to any box are left as
        // they were.
        if (fOwnerRead.getSelection())
            fMode |= FSEntry.S_IRUSR;
        else
            fMode &= ~FSEntry.S_IRUSR;
        if (fOwnerWrite.getSelection())
            fMode |= FSEntry.S_IWUSR;
        else
            fMode &= ~FSEntry.S_IWUSR;
        if (fOwnerExecute.getSelection())
            fMode |= FSEntry.S_IXUSR;
        else
            fMode &= ~FSEntry.S_IXUSR;
        if (fSetUID.getSelection())
            fMode |= FSEntry.S_ISUID;
        else
            fMode &= ~FSEntry.S_ISUID;

        if (fGroupRead.getSelection())
            fMode |= FSEntry.S_IRGRP;
        else
            fMode &= ~FSEntry.S_IRGRP;
        if (fGroupWrite.getSelection())
            fMode |= FSEntry.S_IWGRP;
        else
            fMode &= ~FSEntry.S_IWGRP;
        if (fGroupExecute.getSelection())
            fMode |= FSEntry.S_IXGRP;
        else
            fMode &= ~FSEntry.S_IXGRP;
        if (fSetGID.getSelection())
            fMode |= FSEntry.S_ISGID;
        else
            fMode &= ~FSEntry.S_ISGID;

        if (fOtherRead.getSelection())
            fMode |= FSEntry.S_IROTH;
        else
            fMode &= ~FSEntry.S_IROTH;
        if (fOtherWrite.getSelection())
            fMode |= FSEntry.S_IWOTH;
        else
            fMode &= ~FSEntry.S_IWOTH;
        if (fOtherExecute.getSelection())
            fMode |= FSEntry.S_IXOTH;
        else
            fMode &= ~FSEntry.S_IXOTH;
        if (fSticky.getSelection())
            fMode |= FSEntry.S_ISVTX;
        else
            fMode &= ~FSEntry.S_ISVTX;


        // Read here as well as in OK, so a box toggle also picks up the current recursive choice.
        fApplyRecursive = fApplyRecursiveButton.getSelection();
    }
    /**
     * Fills a ten-character template position by position. For example, owner read, write and
     * execute, group read and execute, and other read give "-rwxr-xr-x".
     */
    private String getModeLabel() {
        StringBuffer perms = new StringBuffer();
        // Index 0 is never written, so it always stays '-'. Indices 1 to 9 hold the owner, group
        // and other triplets.
        perms.append("----------"); //$NON-NLS-1$
        if ((fMode & FSEntry.S_IRUSR) == FSEntry.S_IRUSR) // owner read
            perms.setCharAt(1, 'r');
        if ((fMode & FSEntry.S_IWUSR) == FSEntry.S_IWUSR) // owner write
            perms.setCharAt(2, 'w');
        // The special bit takes precedence over execute in the third slot of its triplet. With
        // setuid set, position 3 shows 's' whether or not owner execute is set. Setgid and sticky
        // work the same way at positions 6 and 9.
        if ((fMode & FSEntry.S_ISUID) == FSEntry.S_ISUID) // setuid
            perms.setCharAt(3, 's');
        else if ((fMode & FSEntry.S_IXUSR) == FSEntry.S_IXUSR) // owner
                                            // execute
            perms.setCharAt(3, 'x');
        if ((fMode & FSEntry.S_IRGRP) == FSEntry.S_IRGRP) // group read
            perms.setCharAt(4, 'r');
        if ((fMode & FSEntry.S_IWGRP) == FSEntry.S_IWGRP) // group write
            perms.setCharAt(5, 'w');
        if ((fMode & FSEntry.S_ISGID) == FSEntry.S_ISGID) // setgid
            perms.setCharAt(6, 's');
        else if ((fMode & FSEntry.S_IXGRP) == FSEntry.S_IXGRP) // group execute
            perms.setCharAt(6, 'x');
        if ((fMode & FSEntry.S_IROTH) == FSEntry.S_IROTH) // other read
            perms.setCharAt(7, 'r');
        if ((fMode & FSEntry.S_IWOTH) == FSEntry.S_IWOTH) // other write
            perms.setCharAt(8, 'w');
        if ((fMode & FSEntry.S_ISVTX) == FSEntry.S_ISVTX) // sticky bit
            perms.setCharAt(9, 't');
        else if ((fMode & FSEntry.S_IXOTH) == FSEntry.S_IXOTH) // other execute
            perms.setCharAt(9, 'x');

        return perms.toString();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        //do nothing default selected
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent e) {
        // updateData must come first, because getModeLabel reads fMode rather than the checkboxes.
        updateData();
        updatePerms();
    }
}
