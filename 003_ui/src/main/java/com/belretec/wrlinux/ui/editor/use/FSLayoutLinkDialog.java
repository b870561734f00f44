/*
 * The input field of the InputDialog holds the path of the new link. It starts as the parent
 * folder of the given target, so the user only types the name. createDialogArea adds a row with
 * the target text and a browse button that opens FSLayoutSelectDialog on the layout tree.
 * validateInput adds checks for empty fields after the validator. The target text is copied on OK,
 * since the widgets are gone once the dialog closes.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.core.fs.FSEntry;
import com.belretec.wrlinux.core.fs.FSTreeEntry;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the path of a new symbolic link (checked by the validator) and its target, which starts
 * as the selected entry and can be browsed in the layout tree.
 */
public class FSLayoutLinkDialog extends InputDialog {

	private final FSTreeEntry fRootNode;
	private final FSTreeEntry fParentEntry;
	private final Object[] fExpandedElements;
	private final FSLayoutPage fPage;
	private String fLinkTarget;
	private Text fTargetText;

	public FSLayoutLinkDialog(Shell shell, String target, FSTreeEntry rootNode, FSTreeEntry parentEntry,
			Object[] expandedElements, FSLayoutPage page, IInputValidator validator) {
		super(shell, WRLinuxUIMessages.getString("FSLayoutLinkDialog.0"), WRLinuxUIMessages.getString("FSLayoutLinkDialog.1"), //$NON-NLS-1$ //$NON-NLS-2$
				new Path(target).removeLastSegments(1).addTrailingSeparator().toString(), validator);
		fLinkTarget = target;
		fRootNode = rootNode;
		fParentEntry = parentEntry;
		fExpandedElements = expandedElements;
		fPage = page;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Composite target = new Composite(composite, SWT.NONE);
		target.setLayout(new GridLayout(3, false));
		target.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(target, SWT.NONE).setText(WRLinuxUIMessages.getString("FSLayoutLinkDialog.2")); //$NON-NLS-1$
		fTargetText = new Text(target, SWT.BORDER);
		fTargetText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fTargetText.setText(fLinkTarget);
		// Editing the target re-runs validation, so an empty target disables OK.
		fTargetText.addModifyListener(e -> validateInput());
		Button browse = new Button(target, SWT.PUSH);
		browse.setText(WRLinuxUIMessages.getString("FSLayoutLinkDialog.3")); //$NON-NLS-1$
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FSLayoutSelectDialog d = new FSLayoutSelectDialog(getShell(), fRootNode, fParentEntry, fExpandedElements, fPage);
				// The chosen entry's path replaces the target text.
				if (d.open() == Window.OK && d.getResult()[0] != null)
					fTargetText.setText(((FSEntry) d.getResult()[0]).getPath());
			}
		});
		return composite;
	}

	/**
	 * Runs the validator first, then lets the empty-source message, and then the empty-target
	 * message, override its result. fTargetText is null until createDialogArea has built the row,
	 * so these checks only apply once it exists. In InputDialog a non-null error message also
	 * disables the OK button.
	 */
	protected void validateInput() {
		super.validateInput();
		if (fTargetText != null && getValue().length() == 0)
			setErrorMessage(WRLinuxUIMessages.getString("FSLayoutLinkDialog.4")); //$NON-NLS-1$
		else if (fTargetText != null && fTargetText.getText().length() == 0)
			setErrorMessage(WRLinuxUIMessages.getString("FSLayoutLinkDialog.5")); //$NON-NLS-1$
	}

	protected void okPressed() {
		// Reads the text before super.okPressed closes the dialog and disposes the widget.
		fLinkTarget = fTargetText.getText();
		super.okPressed();
	}

	public String getLinkSource() {
		return getValue();
	}

	/**
	 * If the dialog was cancelled, this is still the target the dialog was opened with.
	 */
	public String getLinkTarget() {
		return fLinkTarget;
	}
}
