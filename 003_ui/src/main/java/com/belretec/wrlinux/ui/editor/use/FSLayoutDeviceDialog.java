/*
 * Asks for a device node's type, name, major number and minor number in a resizable modal dialog.
 * Each edit runs `updateEnablement`, which checks the name with the supplied `IInputValidator` and
 * enables OK only when all three text fields are non-empty and the name is valid. `okPressed`
 * copies the widget values into fields, so the getters return the entered values only after the
 * dialog has closed with OK. Messages appear in a row above the fields, not in a standard dialog
 * title area.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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
 * A dialog prompting for device node properties.
 */
public class FSLayoutDeviceDialog extends SelectionDialog {
	
	// dialog properties
	private String fDeviceName;
	/**
	 * Stays at its default until `okPressed` has parsed both numbers without error.
	 */
	private int fMajorNumber = 0;
	private int fMinorNumber;
	// false = block device
	private boolean fCharDevice;
	
	// dialog UI
	private Button fDeviceTypeChar;
	private Button fDeviceTypeBlock;	
	private Text fDeviceNameText;
	private Text fMajorNumberText;
	private Text fMinorNumberText;
	private Button okButton;
	   
	/**
	 * Receives the device name on every edit; a non-null result is shown as the error and disables
	 * OK.
	 */
	private IInputValidator fValidator;
	 
	// message label at top of dialog.
	private Label messageLabel;
	private Label messageImageLabel;
	
	/**
	 * Re-laid out by `setErrorMessage` so that the message label resizes to fit new text.
	 */
	private Composite fMessageComponent;
	
	/**
	 * The caller supplies the validator, which decides which device names are acceptable; help is
	 * turned off, so the dialog shows no help button.
	 */
	protected FSLayoutDeviceDialog(Shell parentShell, IInputValidator validator) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle(WRLinuxUIMessages.getString("FSLayoutDeviceDialog.0")); //$NON-NLS-1$
		fValidator = validator;
		setHelpAvailable(false);
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
	}
	
	protected String getDeviceName() {
		return fDeviceName;
	}
	
	protected int getMajorNumber() {
		return fMajorNumber;
	}
	
	protected int getMinorNumber() {
		return fMinorNumber;
	}
	
	protected boolean isCharDevice() {
		return fCharDevice;
	}
	
	protected boolean isBlockDevice() {
		return !fCharDevice;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// Two-column row: the icon on the left and the message text filling the rest of the width.
		fMessageComponent = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		fMessageComponent.setLayout(layout);
		fMessageComponent.setLayoutData(data);
		
		// image is cached so no need to dispose
		messageImageLabel = new Label(fMessageComponent, SWT.CENTER);
		
		messageLabel = new Label(fMessageComponent, SWT.NONE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		messageLabel.setLayoutData(data);
		
		createClientArea(composite);

		applyDialogFont(composite);

		return composite;
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		updateEnablement();
	}
	
	/**
	 * Adds the UI components for the device node properties
	 * 
	 * @param parent an SWT <code>Composite</code> object container for
	 * the device node properties components
	 */
	private void createClientArea(Composite parent) {
		// Two-column grid: one caption label and one control in each row.
		Composite propertiesComponent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		propertiesComponent.setLayout(layout);
		propertiesComponent.setLayoutData(data);
		Label l;
		
		// device type
		l = new Label(propertiesComponent, SWT.NONE);
		l.setText(WRLinuxUIMessages.getString("FSLayoutDeviceDialog.1")); //$NON-NLS-1$
		
		// The two radio buttons share this inner composite, which makes them one group, so
		// selecting one clears the other.
		Composite type = new Composite(propertiesComponent, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		data = new GridData(GridData.FILL_HORIZONTAL);
		type.setLayout(layout);
		type.setLayoutData(data);
		fDeviceTypeChar = new Button(type, SWT.RADIO);
		fDeviceTypeChar.setText(WRLinuxUIMessages.getString("FSLayoutDeviceDialog.2")); //$NON-NLS-1$
		
		fDeviceTypeBlock = new Button(type, SWT.RADIO);
		fDeviceTypeBlock.setText(WRLinuxUIMessages.getString("FSLayoutDeviceDialog.3")); //$NON-NLS-1$
		
		// device name
		l = new Label(propertiesComponent, SWT.NONE);
		l.setText(WRLinuxUIMessages.getString("FSLayoutDeviceDialog.4")); //$NON-NLS-1$
		
		fDeviceNameText = new Text(propertiesComponent, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		fDeviceNameText.setLayoutData(data);
		// Each text field's modify listener calls `updateEnablement`. These fire only on user
		// edits: the fields start empty and are never set in code, so no event arrives before
		// `okButton` exists.
		fDeviceNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateEnablement();
			}
		});

		// major number
		l = new Label(propertiesComponent, SWT.NONE);
		l.setText(WRLinuxUIMessages.getString("FSLayoutDeviceDialog.5")); //$NON-NLS-1$
		
		fMajorNumberText = new Text(propertiesComponent, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		fMajorNumberText.setLayoutData(data);
		// Rejects the whole change if any inserted character is not a digit. Pasting "12a" inserts
		// nothing, while deletions carry empty text and are always allowed.
		fMajorNumberText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				for (int i = 0; i < e.text.length(); ++i) {
					if ('0'  <= e.text.charAt(i) && e.text.charAt(i) <= '9') {
						
					} else {
						e.doit = false;
						return;
					}
				}
			}
		});
		fMajorNumberText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateEnablement();
			}
		});

		l = new Label(propertiesComponent, SWT.NONE);
		l.setText(WRLinuxUIMessages.getString("FSLayoutDeviceDialog.6")); //$NON-NLS-1$
		fMinorNumberText = new Text(propertiesComponent, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		fMinorNumberText.setLayoutData(data);
		fMinorNumberText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				for (int i = 0; i < e.text.length(); ++i) {
					if ('0'  <= e.text.charAt(i) && e.text.charAt(i) <= '9') {
						
					} else {
						e.doit = false;
						return;
					}
				}
			}
		});
		fMinorNumberText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateEnablement();
			}
		});
		
		// Character device is the default type, so one radio button is always selected.
		fDeviceTypeChar.setSelection(true);
	}


	@Override
	protected void okPressed() {
		fDeviceName = fDeviceNameText.getText();
		// The verify listeners allow only digits, and OK is enabled only when both fields are
		// non-empty, so the text here is a run of digits; one too large for an int is refused.
		try {
			fMinorNumber = Integer.parseInt(fMinorNumberText.getText());
			fMajorNumber = Integer.parseInt(fMajorNumberText.getText());
		} catch (NumberFormatException e) {
			setErrorMessage(WRLinuxUIMessages.getString("FSLayoutDeviceDialog.7")); //$NON-NLS-1$
			return;
		}
		// Reads the radio state now; any choice the user made before OK is taken.
		fCharDevice = fDeviceTypeChar.getSelection();
		super.okPressed();
	}

	
	/**
	 * The error message is cleared first, so a fixed name removes the old message. Order of
	 * checks: the validator on the name decides first, then the three fields are tested for
	 * emptiness. An empty number field disables OK without showing a message.
	 */
	public void updateEnablement() {
		setErrorMessage(null);
		okButton.setEnabled(true);
		String errorMessage = fValidator.isValid(fDeviceNameText.getText());
		if (errorMessage == null) {
			okButton.setEnabled(!(fMinorNumberText.getText().length() == 0 || fMajorNumberText.getText().length() == 0 || fDeviceNameText.getText().length() == 0));
		} else {
			setErrorMessage(errorMessage);
			okButton.setEnabled(false);
			return;
		}
	}

	
	/**
	 * A null message clears the text and hides the icon; any other message shows the error icon.
	 * Error icons come from the JFace image registry.
	 */
	public void setErrorMessage(String newErrorMessage) {
		if (newErrorMessage == null) {
			messageLabel.setText(""); //$NON-NLS-1$
			messageImageLabel.setImage(JFaceResources
					.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
			messageImageLabel.setVisible(false);
		} else {
			messageLabel.setText(newErrorMessage);
			messageImageLabel.setImage(JFaceResources
					.getImage(Dialog.DLG_IMG_MESSAGE_ERROR));
			messageImageLabel.setVisible(true);
		}
		
		fMessageComponent.layout();
	}

}
