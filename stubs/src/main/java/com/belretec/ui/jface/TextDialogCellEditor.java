/*
 * Stand-in for the host IDE's text dialog cell editor: a dialog cell editor whose value shows in a
 * text field (editable unless read-only; Enter applies the typed text) beside the dialog button.
 */
package com.belretec.ui.jface;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public abstract class TextDialogCellEditor extends DialogCellEditor {

	private final boolean fReadOnly;
	private Text fText;

	public TextDialogCellEditor(Composite parent) {
		this(parent, false);
	}

	public TextDialogCellEditor(Composite parent, boolean readOnly) {
		fReadOnly = readOnly;
		create(parent);
	}

	@Override
	protected Control createContents(Composite cell) {
		fText = new Text(cell, fReadOnly ? SWT.READ_ONLY : SWT.NONE);
		fText.setFont(cell.getFont());
		fText.setBackground(cell.getBackground());
		fText.addListener(SWT.DefaultSelection, e -> {
			if (!fText.getText().equals(doGetValue())) {
				markDirty();
				doSetValue(fText.getText());
			}
			fireApplyEditorValue();
		});
		return fText;
	}

	@Override
	protected void updateContents(Object value) {
		if (fText != null)
			fText.setText(value == null ? "" : value.toString()); //$NON-NLS-1$
	}
}
