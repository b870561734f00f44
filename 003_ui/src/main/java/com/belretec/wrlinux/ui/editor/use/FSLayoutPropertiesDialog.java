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
 * Edits the permission bits, owner and group of one filesystem entry. The dialog listens to its
 * own checkboxes so that the mode string refreshes on every toggle.
 */
public class FSLayoutPropertiesDialog extends SelectionDialog implements
        SelectionListener {
    /**
     * Holds permission bits in octal layout: 0777 for read, write and execute, plus 04000 setuid,
     * 02000 setgid and 01000 sticky. Bits outside these twelve are never touched by updateData.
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

    private String fOwner;
    private String fGroup;

    private Text fOwnerText;
    private Text fGroupText;

    private Label fMessageLabel;

    private Button fApplyResursiveButton;
    private boolean fApplyRecursive = false;



    /**
     * Starts from the entry's current permissions, owner and group.
     */
    protected FSLayoutPropertiesDialog(Shell parentShell, FSEntry entry) {
        super(parentShell);
        setTitle(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.0")); //$NON-NLS-1$
        fMode = entry.getPermissions();
        fOwner = entry.getOwner();
        fGroup = entry.getGroup();
    }

    /**
     * Used for a new entry. Mode 0 and a null owner and group leave every box cleared and both
     * text fields empty.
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
        createMessageArea(composite);
        createPropertiesArea(composite);
        applyDialogFont(composite);
        // Must run after createPropertiesArea, because updatePerms writes into fMessageLabel,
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
    private void createPropertiesArea(Composite parent) {
        Composite propertiesComponent = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // The first column holds the row label, then read, write, execute and the special bit. The
        // mode string, owner, group and recursive rows span the last four columns.
        layout.numColumns = 5;
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        propertiesComponent.setLayout(layout);
        propertiesComponent.setLayoutData(data);

        Label l;
        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.2")); //$NON-NLS-1$

        fOwnerRead = new Button(propertiesComponent, SWT.CHECK);
        fOwnerRead.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.3")); //$NON-NLS-1$
        // Each box starts from its bit in fMode. For example, 0755 checks all three owner boxes
        // and read and execute for group and other.
        fOwnerRead.setSelection((fMode & 0400) == 0400);
        fOwnerRead.addSelectionListener(this);

        fOwnerWrite = new Button(propertiesComponent, SWT.CHECK);
        fOwnerWrite.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.4")); //$NON-NLS-1$
        fOwnerWrite.setSelection((fMode & 0200) == 0200);
        fOwnerWrite.addSelectionListener(this);

        fOwnerExecute = new Button(propertiesComponent, SWT.CHECK);
        fOwnerExecute.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.5")); //$NON-NLS-1$
        fOwnerExecute.setSelection((fMode & 0100) == 0100);
        fOwnerExecute.addSelectionListener(this);

        fSetUID = new Button(propertiesComponent, SWT.CHECK);
        fSetUID.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.6")); //$NON-NLS-1$
        fSetUID.setSelection((fMode & 04000) == 04000);
        fSetUID.addSelectionListener(this);

        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.7")); //$NON-NLS-1$

        fGroupRead = new Button(propertiesComponent, SWT.CHECK);
        fGroupRead.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.8")); //$NON-NLS-1$
        fGroupRead.setSelection((fMode & 040) == 040);
        fGroupRead.addSelectionListener(this);


        fGroupWrite = new Button(propertiesComponent, SWT.CHECK);
        fGroupWrite.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.9")); //$NON-NLS-1$
        fGroupWrite.setSelection((fMode & 020) == 020);
        fGroupWrite.addSelectionListener(this);

        fGroupExecute = new Button(propertiesComponent, SWT.CHECK);
        fGroupExecute.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.10")); //$NON-NLS-1$
        fGroupExecute.setSelection((fMode & 010) == 010);
        fGroupExecute.addSelectionListener(this);

        fSetGID = new Button(propertiesComponent, SWT.CHECK);
        fSetGID.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.11")); //$NON-NLS-1$
        fSetGID.setSelection((fMode & 02000) == 02000);
        fSetGID.addSelectionListener(this);

        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.12")); //$NON-NLS-1$

        fOtherRead = new Button(propertiesComponent, SWT.CHECK);
        fOtherRead.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.13")); //$NON-NLS-1$
        fOtherRead.setSelection((fMode & 04) == 04);
        fOtherRead.addSelectionListener(this);


        fOtherWrite = new Button(propertiesComponent, SWT.CHECK);
        fOtherWrite.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.14")); //$NON-NLS-1$
        fOtherWrite.setSelection((fMode & 02) == 02);
        fOtherWrite.addSelectionListener(this);

        fOtherExecute = new Button(propertiesComponent, SWT.CHECK);
        fOtherExecute.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.15")); //$NON-NLS-1$
        fOtherExecute.setSelection((fMode & 01) == 01);
        fOtherExecute.addSelectionListener(this);

        fSticky = new Button(propertiesComponent, SWT.CHECK);
        fSticky.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.16")); //$NON-NLS-1$
        fSticky.setSelection((fMode & 01000) == 01000);
        fSticky.addSelectionListener(this);

        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.17")); //$NON-NLS-1$
        fMessageLabel = new Label(propertiesComponent, SWT.NULL);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 4;
        fMessageLabel.setLayoutData(data);


        l = new Label(propertiesComponent, SWT.NULL);
        l.setText(WRLinuxUIMessages.getString("FSLayoutPropertiesDialog.18")); //$NON-NLS-1$
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 4;
        fOwnerText = new Text(propertiesComponent, SWT.BORDER);
        fOwnerText.setLayoutData(data);
        // The null check keeps the field empty when no owner is known, since SWT Text rejects a
        // null string.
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
        fApplyResursiveButton = new Button(propertiesComponent, SWT.CHECK);
        fApplyResursiveButton.setLayoutData(data);
        // Always false at this point, because fApplyRecursive changes only in updateData. This box
        // has no selection listener, so its state is read only through updateData.
        fApplyResursiveButton.setSelection(fApplyRecursive);

    }

    /**
     * Only valid once createPropertiesArea has created fMessageLabel.
     */
    private void updatePerms() {
        fMessageLabel.setText(getModeLabel());
    }

    /*
     * (non-Javadoc)
     *
     * Method declared on Dialog.
     */
    protected void okPressed() {
        // Copies the widget state into fields before super.okPressed closes the dialog. The
        // getters read these fields after the widgets are gone.
        updateData();
        super.okPressed();
    }

    /**
     * Writes the widget state back into the fields. An empty owner or group text becomes null, so
     * callers never get "". Each of the twelve bits is set or cleared on its own, so any other
     * bits of fMode survive.
     */
    private void updateData() {
        fOwner = fOwnerText.getText();
        if(fOwner.length()== 0){
            fOwner = null;
        }

        fGroup = fGroupText.getText();
        if(fGroup.length()== 0){
            fGroup= null;
        }

        if (fOwnerRead.getSelection())
            fMode |= 0400;
        else
            fMode &= ~0400;
        if (fOwnerWrite.getSelection())
            fMode |= 0200;
        else
            fMode &= ~0200;
        if (fOwnerExecute.getSelection())
            fMode |= 0100;
        else
            fMode &= ~0100;
        if (fSetUID.getSelection())
            fMode |= 04000;
        else
            fMode &= ~04000;

        if (fGroupRead.getSelection())
            fMode |= 040;
        else
            fMode &= ~040;
        if (fGroupWrite.getSelection())
            fMode |= 020;
        else
            fMode &= ~020;
        if (fGroupExecute.getSelection())
            fMode |= 010;
        else
            fMode &= ~010;
        if (fSetGID.getSelection())
            fMode |= 02000;
        else
            fMode &= ~02000;

        if (fOtherRead.getSelection())
            fMode |= 04;
        else
            fMode &= ~04;
        if (fOtherWrite.getSelection())
            fMode |= 02;
        else
            fMode &= ~02;
        if (fOtherExecute.getSelection())
            fMode |= 01;
        else
            fMode &= ~01;
        if (fSticky.getSelection())
            fMode |= 01000;
        else
            fMode &= ~01000;


        // Called from widgetSelected as well, so this picks up the box on any permission toggle,
        // not only on OK.
        fApplyRecursive = fApplyResursiveButton.getSelection();
    }
    /**
     * Builds a ten-character ls-style string. Index 0 always stays '-'. A set special bit replaces
     * the execute character whether or not execute is set: setuid gives 's' at 3, setgid 's' at 6
     * and sticky 't' at 9. For example, 04755 gives "-rwsr-xr-x" and 01777 gives "-rwxrwxrwt".
     */
    private String getModeLabel() {
        StringBuffer perms = new StringBuffer();
        perms.append("----------"); //$NON-NLS-1$
        if ((fMode & 0400) == 0400) // owner read
            perms.setCharAt(1, 'r');
        if ((fMode & 0200) == 0200) // owner write
            perms.setCharAt(2, 'w');
        if ((fMode & 04000) == 04000) // setuid
            perms.setCharAt(3, 's');
        else if ((fMode & 0100) == 0100) // owner
                                            // execute
            perms.setCharAt(3, 'x');
        if ((fMode & 040) == 040) // group read
            perms.setCharAt(4, 'r');
        if ((fMode & 020) == 020) // group write
            perms.setCharAt(5, 'w');
        if ((fMode & 02000) == 02000) // setgid
            perms.setCharAt(6, 's');
        else if ((fMode & 010) == 010) // group execute
            perms.setCharAt(6, 'x');
        if ((fMode & 04) == 04) // other read
            perms.setCharAt(7, 'r');
        if ((fMode & 02) == 02) // other write
            perms.setCharAt(8, 'w');
        if ((fMode & 01000) == 01000) // sticky bit
            perms.setCharAt(9, 't');
        else if ((fMode & 01) == 01) // other execute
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
        // fMode must be refreshed from the boxes before the label is rebuilt, or the label would
        // show the previous state. This also re-reads the owner and group texts.
        updateData();
        updatePerms();
    }
}
