package com.belretec.wrlinux.app.wizards;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.core.installregistry.WindUtils;
import com.belretec.wrlinux.app.IWRLinuxAppHelpContextIds;
import com.belretec.wrlinux.app.WRLinuxAppMessages;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardDataTransferPage;

/**
 * Import SDK wizard page - wizard to import a SDK into the workspace.
 * 
 */
public class WRLinuxImportSDKWizardPage extends WizardDataTransferPage {

	/* Tags for parsing the SDK check script output */
	private static final String KERNEL_VALUE_TAG = "kernel.value=";
	private static final String ROOTFS_VALUE_TAG = "rootfs.value=";
	private static final String CONFIG_VALUE_TAG = "config.value=";
	private static final String BOARD_VALUE_TAG = "board.value=";
	private static final String VERSION_VALUE_TAG = "version.value=";
	/* Tags for the display names reported by the SDK check script */
	private static final String KERNEL_NAME_TAG = "kernel.name=";
	private static final String ROOTFS_NAME_TAG = "rootfs.name=";
	private static final String CONFIG_NAME_TAG = "config.name=";
	private static final String BOARD_NAME_TAG = "board.name=";
	private static final String VERSION_NAME_TAG = "version.name=";
	/* Filename for toolchain info file */
	private static final String TC_PROPERTIES_FILE = "config.properties"; //$NON-NLS-1$
	/* Property keys for SDK specific data */
	private static final String CONFIGURE_CMD_TAG = "CONFIGURE_CMD"; //$NON-NLS-1$
	private static final String PACKAGE_EXTRAVERSION_TAG = "PACKAGE_EXTRAVERSION"; //$NON-NLS-1$
	private static final String PACKAGE_VERSION_TAG = "PACKAGE_VERSION"; //$NON-NLS-1$
	private static final String TARGET_KERNEL_TAG = "TARGET_KERNEL"; //$NON-NLS-1$
	private static final String TARGET_ROOTFS_TAG = "TARGET_ROOTFS"; //$NON-NLS-1$
	private static final String TARGET_BOARD_TAG = "TARGET_BOARD"; //$NON-NLS-1$

	protected Combo fSDKDirField;
	protected Button fSDKDirBrowseButton;

	private static final String STORE_IMPORT_SDK_DIRS = "WRLinuxImportSDKWizardPage.STORE_IMPORT_SDK_DIRS"; //$NON-NLS-1$

	private boolean fStartProjectWizard;
	private Button fProjectWizardButton;
	private Combo fProjectChoices;

	private Label fVersionLabel;
	private Label fBoardLabel;
	private Label fRootFSLabel;
	private Label fKernelLabel;
	private Text fConfigureCmd;
	private Group fSdkInfo;
	private Composite fContainer;
	private boolean fUseSDKCheckScript;

	private Label fVersion;
	private Label fConfigure;
	private Label fKernel;
	private Label fRootFS;
	private Label fBoard;

	/**
	 * Constructor.
	 */
	protected WRLinuxImportSDKWizardPage() {
		super(WRLinuxAppMessages.getString("WRLinuxImportSDKWizardPage_0")); //$NON-NLS-1$
		setTitle(WRLinuxAppMessages.getString("WRLinuxImportSDKWizardPage_1")); //$NON-NLS-1$
		setMessage(null);
		setErrorMessage(null);

		// Chosen once per page instance. The choice decides whether every later SDK check runs the
		// script or parses Makefile and config.properties.
		fUseSDKCheckScript = useSDKCheckScript();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		fContainer = new Composite(parent, SWT.NULL);
		fContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		setControl(fContainer);

		GridLayout layout = new GridLayout();
		fContainer.setLayout(layout);

		createSourceGroup(fContainer);

		// Group for SDK information
		fSdkInfo = new Group(fContainer, SWT.NONE);
		fSdkInfo.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two columns hold name and value pairs, in the order createSDKProperties adds them.
		fSdkInfo.setLayout(new GridLayout(2, false));
		fSdkInfo.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage_2")); //$NON-NLS-1$
		createSDKProperties();

		// Group for Project Generation options
		Group wizardInfo = new Group(fContainer, SWT.NONE);
		wizardInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		wizardInfo.setLayout(new GridLayout(1, false));
		wizardInfo.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage_6")); //$NON-NLS-1$
		// Properties
		fProjectWizardButton = new Button(wizardInfo, SWT.CHECK);
		fProjectWizardButton.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage_7")); //$NON-NLS-1$
		// fStartProjectWizard is false on a new page, so the box starts unchecked.
		fProjectWizardButton.setSelection(fStartProjectWizard);
		fProjectWizardButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fStartProjectWizard = fProjectWizardButton.getSelection();
				fProjectChoices.setEnabled(fStartProjectWizard);
			}
		});
		fProjectChoices = new Combo(wizardInfo, SWT.READ_ONLY);
		fProjectChoices.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fProjectChoices.add(WRLinuxAppMessages.getString("WRLinuxImportSDKWizardPage.5"), 0);
		fProjectChoices.add(WRLinuxAppMessages.getString("WRLinuxImportSDKWizardPage.6"), 1);
		fProjectChoices.select(0);
		// The project type can only be chosen once the check box is ticked.
		fProjectChoices.setEnabled(false);
		// don't attempt to personalize use control since we enable based on SDK

		updateEnablement();

		Dialog.applyDialogFont(fContainer);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(fContainer, IWRLinuxAppHelpContextIds.SDK_IMPORT_WIZARD_PAGE);
	}

	/**
	 * Update state of wizard based on current container. If the container is
	 * not a valid SDK, then error it.
	 */
	public void updateEnablement() {
		boolean valid = false;
		setErrorMessage(null);
		File sdkDir = getDirectory();
		if (sdkDir != null) {
			valid = WRLinuxProjectUtilsCoreManager.isValidSDKDir(new Path(sdkDir
					.getAbsolutePath()));
			if (!valid) {
				setErrorMessage(WRLinuxAppMessages
						.getString("WRLinuxImportSDKWizardPage_8")); //$NON-NLS-1$
				clearSDKInfo();
				// The check box is disabled but keeps its checked state, so fStartProjectWizard
				// can still be true for an invalid SDK.
				fProjectWizardButton.setEnabled(false);
			} else {
				setMessage(null);
				updateSDKInfo(sdkDir.getAbsolutePath());
				fProjectWizardButton.setEnabled(true);
			}
		} else {
			setMessage(WRLinuxAppMessages
					.getString("WRLinuxImportSDKWizardPage_9")); //$NON-NLS-1$
			clearSDKInfo();
			fProjectWizardButton.setEnabled(false);
		}
		// The page is complete only when the directory exists and passes the SDK check.
		setPageComplete(valid);
	}

	/**
	 * Get the SDK root directory
	 * 
	 * @return the absolute path of the SDK root directory. This is a String
	 */
	protected String getSDKRoot() {
		File sdkDir = getDirectory();
		if (sdkDir != null) {
			return sdkDir.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Indicates if the project wizard should start after SDK import. This may
	 * return true even if there is an invalid SDK.
	 * 
	 * @return true if wizard to start project results
	 */
	protected boolean getStartProjectWizardValue() {
		return fStartProjectWizard;
	}

	/**
	 * Indicates the type of project to be imported.
	 * 
	 * @return application if application project, user if user space and null if
	 *         there are no choices.
	 */
	protected String getProjectWizardType() {
		int index = fProjectChoices.getSelectionIndex();
		// The indexes follow the order the entries were added in createControl, so the two must
		// stay in sync. No selection gives -1, which returns null.
		if (index == 0) {
			return "ApplicationProject";
		}
		if (index == 1) {
			return "UserProject";
		}
		return null;
	}

	/**
	 * Saves the widget values
	 */
	protected void saveWidgetValues() {
		// Update history
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String[] directoryNames = settings
					.getArray(STORE_IMPORT_SDK_DIRS);
			// There is no stored array until the first successful save.
			if (directoryNames == null) {
				directoryNames = new String[0];
			}

			directoryNames = addToHistory(directoryNames, fSDKDirField
					.getText());
			settings.put(STORE_IMPORT_SDK_DIRS, directoryNames);
		}
	}

	/**
	 * Hook method for restoring widget values to the values that they held last
	 * time this wizard was used to completion.
	 */
	protected void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String[] directoryNames = settings
					.getArray(STORE_IMPORT_SDK_DIRS);
			// No stored array means no history, so the combo is left empty.
			if (directoryNames != null) {
				// Only populate the combo if we have stored data (the
				// store method will not create a new array with size zero)
				for (int i = 0; i < directoryNames.length; i++) {
					fSDKDirField.add(directoryNames[i]);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.dialogs.WizardDataTransferPage#allowNewContainerName()
	 */
	protected boolean allowNewContainerName() {
		// The import writes no new container, so no container name can be entered.
		return false;
	}

	/**
	 * Create the group for SDK selection.
	 */
	protected void createSourceGroup(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		// Three columns: label, directory combo, browse button.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// directory list
		Label projectFileLabel = new Label(composite, SWT.NONE);
		projectFileLabel.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage_15")); //$NON-NLS-1$

		fSDKDirField = new Combo(composite, SWT.SINGLE | SWT.DROP_DOWN);
		// Both events are routed to handleEvent, which filters them by widget and type.
		fSDKDirField.addListener(SWT.Modify, this);
		fSDKDirField.addListener(SWT.Selection, this);

		GridData projectFiledata = new GridData(GridData.FILL_HORIZONTAL);
		projectFiledata.widthHint = 250;
		fSDKDirField.setLayoutData(projectFiledata);

		fSDKDirBrowseButton = new Button(composite, SWT.PUSH);
		fSDKDirBrowseButton.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage_16")); //$NON-NLS-1$
		fSDKDirBrowseButton.addListener(SWT.Selection, this);
		fSDKDirBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		setButtonLayoutData(fSDKDirBrowseButton);
	}

	public void handleEvent(Event event) {
		if (event.widget == fSDKDirBrowseButton) {
			handleProjectBrowseButtonPressed();
		} else if (event.widget == fSDKDirField) {
			// Selecting a dropdown entry also changes the text, so reacting to Modify alone is
			// enough. Handling Selection as well would run the SDK check twice.
			if (event.type == SWT.Modify) {
				updateEnablement();
			}
		} else {
			updateEnablement();
		}
	}

	/**
	 * Return the current project folder
	 * 
	 * @return directory specified by the SDK widget
	 */
	public File getDirectory() {
		// Empty or non-existent text, or a path naming a file, gives null.
		File projectFile = new File(fSDKDirField.getText());
		if (projectFile.exists() && projectFile.isDirectory()) {
			return projectFile;
		}
		return null;
	}

	/**
	 * Opens a dialog to get the directory
	 */
	protected void handleProjectBrowseButtonPressed() {
		DirectoryDialog dialog = new DirectoryDialog(fSDKDirField.getShell(),
				SWT.OPEN);
		dialog.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage_17")); //$NON-NLS-1$

		String path = null;
		// The dialog opens at the current entry only if that path exists. Otherwise it opens at
		// the workspace root.
		if (fSDKDirField.getText() != null
				&& fSDKDirField.getText().length() != 0) {
			File file = new File(fSDKDirField.getText());
			if (file.exists()) {
				path = fSDKDirField.getText();
			}
		}
		if (path == null || path.length() == 0) {
			// set default path to be workspace
			path = ResourcesPlugin.getWorkspace().getRoot().getLocation()
					.toOSString();
		}
		dialog.setFilterPath(path);
		String selectedDir = dialog.open();
		// open() returns null when the dialog is cancelled, and the field is left unchanged.
		// Setting the text fires Modify, which revalidates.
		if (selectedDir != null) {
			fSDKDirField.setText(selectedDir);
		}
	}

	/**
	 * Parse SDK information and apply to Project Properties
	 * 
	 * @param sdkRootDir
	 */
	private void updateSDKInfo(String sdkRootDir) {
		// Cleanup in case user has updated SDK directory. Leftover
		// values/constraints should be flushed out.
		clearSDKInfo();

		Map<String, String> properties = null;
		if (fUseSDKCheckScript) {
			// Get SDK information by running a script
			properties = doPerformSDKCheck(sdkRootDir);
		} else {
			// Get SDK information by looking at Makefile and config.properties
			// in
			// the proper places in SDK
			properties = parseSDKInfo(sdkRootDir);
			// Runs after parseSDKInfo because it needs that method's TARGET_BOARD and
			// TARGET_ROOTFS values. Any key it finds in config.properties replaces the value taken
			// from the Makefile.
			parseSDKToolchainInfo(properties, getSDKRoot());
		}

		// The labels stay as clearSDKInfo left them when nothing was found.
		if (properties == null || properties.isEmpty()) {
			// Found nothing
			return;
		}

		if (properties.containsKey(CONFIGURE_CMD_TAG)) {
			fConfigureCmd.setText(properties.get(CONFIGURE_CMD_TAG));
		}
		if (properties.containsKey(CONFIG_NAME_TAG)) {
			fConfigure.setText(properties.get(CONFIG_NAME_TAG));
		}

		// The extra version is appended with no separator, so "3.0" and ".1" show as "3.0.1". The
		// script path never sets PACKAGE_EXTRAVERSION, so it shows PACKAGE_VERSION alone.
		if (properties.containsKey(PACKAGE_VERSION_TAG)
				&& properties.containsKey(PACKAGE_EXTRAVERSION_TAG)) {
			fVersionLabel.setText(properties.get(PACKAGE_VERSION_TAG)
					+ properties.get(PACKAGE_EXTRAVERSION_TAG));
		} else if (properties.containsKey(PACKAGE_VERSION_TAG)) {
			fVersionLabel.setText(properties.get(PACKAGE_VERSION_TAG));
		}
		if (properties.containsKey(VERSION_NAME_TAG)) {
			fVersion.setText(properties.get(VERSION_NAME_TAG));
		}
		if (properties.containsKey(TARGET_BOARD_TAG)) {
			fBoardLabel.setText(properties.get(TARGET_BOARD_TAG));
		}
		if (properties.containsKey(BOARD_NAME_TAG)) {
			fBoard.setText(properties.get(BOARD_NAME_TAG));
		}

		if (properties.containsKey(TARGET_ROOTFS_TAG)) {
			fRootFSLabel.setText(properties.get(TARGET_ROOTFS_TAG));
		}
		if (properties.containsKey(ROOTFS_NAME_TAG)) {
			fRootFS.setText(properties.get(ROOTFS_NAME_TAG));
		}

		if (properties.containsKey(TARGET_KERNEL_TAG)) {
			fKernelLabel.setText(properties.get(TARGET_KERNEL_TAG));
		}
		if (properties.containsKey(KERNEL_NAME_TAG)) {
			fKernel.setText(properties.get(KERNEL_NAME_TAG));
		}
	}

	/**
	 * Initialize SDK properties
	 */
	private void clearSDKInfo() {
		// Only the value widgets are reset. The name labels keep their text.
		fVersionLabel.setText("");
		fBoardLabel.setText("");
		fRootFSLabel.setText("");
		fKernelLabel.setText("");
		fConfigureCmd.setText("");
	}

	
	/**
	 * Parse the SDK information from the SDK Makefile located at the root of
	 * the SDK. The information found is returned in a key-value Map.
	 * 
	 * @param sdkRootDir
	 * @return a Map with the contents of the Makefile contents
	 */
	private Map<String, String> parseSDKInfo(String sdkRootDir) {
		Map<String, String> properties = new HashMap<String, String>();

		File file = new File(sdkRootDir, "Makefile");
		// A missing Makefile gives an empty map, not an error.
		if (!file.exists()) {
			return properties;
		}

		InputStream is = null;
		BufferedReader br = null;
		try {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				return properties;
			}

			Reader reader = new InputStreamReader(is);
			br = new BufferedReader(reader);

			String line;
			try {
				while ((line = br.readLine()) != null) {
					if (line.length() == 0) {
						continue;
					}
					// The cut takes the text after the prefix less its leading blanks, so
					// "PACKAGE_VERSION = 4.0" yields "4.0" and "PACKAGE_VERSION =" yields "".
					if (line.startsWith("PACKAGE_VERSION =")) {
						properties
								.put(
										PACKAGE_VERSION_TAG,
										line
												.substring(("PACKAGE_VERSION =")
														.length()).stripLeading());
					}
					if (line.startsWith("PACKAGE_EXTRAVERSION =")) {
						properties.put(
								PACKAGE_EXTRAVERSION_TAG,
								line
										.substring(("PACKAGE_EXTRAVERSION =")
												.length()).stripLeading());
					}
					if (line.startsWith("TARGET_KERNEL =")) {
						properties.put(TARGET_KERNEL_TAG, line
								.substring(("TARGET_KERNEL =").length()).stripLeading());
					}
					if (line.startsWith("TARGET_BOARD =")) {
						properties.put(TARGET_BOARD_TAG, line
								.substring(("TARGET_BOARD =").length()).stripLeading());
					}
					if (line.startsWith("TARGET_ROOTFS =")) {
						properties.put(TARGET_ROOTFS_TAG, line
								.substring(("TARGET_ROOTFS =").length()).stripLeading());
					}
				}
			} catch (IOException e) {
				// Assume end of file
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Don't care
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// Don't care
				}
			}
		}

		return properties;
	}

	/**
	 * Given a line of text, return a substring that is contained inside quotes.
	 * For example, BUILDSYSTEM="cmake" = cmake. If the line is too short to
	 * hold the expected prefix and quotes, make the assumption that this is
	 * not a valid input line and return empty string.
	 * 
	 * @param line
	 *            - the string to unstringify
	 * @param tag
	 *            - the string of characters that should reside in front of the
	 *            stringified string
	 * @return a non-stringified version of the input
	 */
	private String unStringify(String line, String tag) {
		try {
			// Drops the tag, the character right after it and the last character of the line, so
			// CONFIGURE_CMD="abc" (19 characters, tag of 14) yields substring(15, 18) = abc. A
			// line whose text is too short for those bounds makes substring throw, and that
			// becomes "".
			return line.substring(tag.length() + 1, line.length() - 1);
		} catch (IndexOutOfBoundsException e) {
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Parse the SDK toolchain information from the config.properties file located at either
	 * ${sysroot}/config.properties or ${sysroot}/${targetBoard}-${targetRootFS}/config.properties.
	 * The information found is added to the map of a key-value Map.
	 * 
	 * @param properties - the map to contain HashString key-value pairs
	 * @param sysrootDir - the string path to ${sysroot}
	 */
	private void parseSDKToolchainInfo(Map<String,String> properties, String sysrootDir) {
		File file = new File (sysrootDir, TC_PROPERTIES_FILE);
		// config.properties is looked for directly under the sysroot first, then in the
		// board-rootfs subdirectory.
		if (!file.exists()) {
			// Maybe the SDK has a secondary rootfs. Try to append target names to
			// the sysroot path string and see if we can find it.
			File secondaryRootDir = new File (sysrootDir, properties.get(TARGET_BOARD_TAG) + "-" + properties.get(TARGET_ROOTFS_TAG));
			file = new File (secondaryRootDir, TC_PROPERTIES_FILE);
			if (!file.exists()) {
				// Neither location exists, so the map is left as the Makefile parse filled it.
				return;
			}
		}
		
		InputStream is = null;
		BufferedReader br = null;
		
		try {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				return;
			}

			Reader reader = new InputStreamReader(is);
			br = new BufferedReader(reader);
			
			String line;
			try {
				while ((line = br.readLine()) != null) {
					if (line.length() == 0) {
						continue;
					}
					if (line.startsWith(CONFIGURE_CMD_TAG + "=")) {
						properties.put(CONFIGURE_CMD_TAG, unStringify(line, CONFIGURE_CMD_TAG + "="));
					}
					if (line.startsWith(PACKAGE_VERSION_TAG + "=")) {
						properties.put(PACKAGE_VERSION_TAG, unStringify(line, PACKAGE_VERSION_TAG + "="));
					}
					if (line.startsWith(PACKAGE_EXTRAVERSION_TAG + "=")) {
						properties.put(PACKAGE_EXTRAVERSION_TAG, unStringify(line, PACKAGE_EXTRAVERSION_TAG + "="));
					}
					if (line.startsWith(TARGET_KERNEL_TAG + "=")) {
						properties.put(TARGET_KERNEL_TAG, unStringify(line, TARGET_KERNEL_TAG + "="));
					}
					if (line.startsWith(TARGET_BOARD_TAG + "=")) {
						properties.put(TARGET_BOARD_TAG, unStringify(line, TARGET_BOARD_TAG + "="));
					}
					if (line.startsWith(TARGET_ROOTFS_TAG + "=")) {
						// These values are quoted in this file, unlike in the Makefile, hence
						// unStringify.
						properties.put(TARGET_ROOTFS_TAG, unStringify(line, TARGET_ROOTFS_TAG + "="));
					}
				}
			} catch (IOException e) {
				// assume end of file
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// If can't close don't care
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// If can't close don't care
				}
			}
		}
	}

	/**
	 * Return true if SDK validation is performed via a script. If this method
	 * returns false, then the Makefile is parsed for the information.
	 * 
	 * @return boolean
	 */
	private boolean useSDKCheckScript() {
		IWRInstallRegistry.IWRPlatform defaultPlatform = WRInstallRegistryFactory.getInstance()
				.getDefaultPlatform("wrlinux");

		// Check for SDK check script
		String scriptPath = WindUtils.expandPath(defaultPlatform,
				"$WIND_LINUX_SDK_VALIDATE");
		// The code treats a result equal to the literal variable token as the variable being
		// undefined.
		if (scriptPath != null
				&& !scriptPath.equals("$WIND_LINUX_SDK_VALIDATE")) {
			return true;
		}

		return false;
	}

	
	/**
	 * @param dir
	 * @return - map of all the SDK parameter values (PACKAGE_VERSION, TARGET_BOARD, etc.)
	 */
	private Map<String,String> doPerformSDKCheck(final String dir) {
		final Map<String, String> properties = new HashMap<String, String>();

		final IWRInstallRegistry.IWRPlatform platform = WRInstallRegistryFactory.getInstance()
				.getDefaultPlatform("wrlinux");

		// Check for SDK check script
		String scriptPath = WindUtils.expandPath(platform,
				"$WIND_LINUX_SDK_VALIDATE");
		// The same test as useSDKCheckScript. It is repeated because the platform is looked up
		// again here.
		if (scriptPath == null || scriptPath.equals("$WIND_LINUX_SDK_VALIDATE")) {
			return properties;
		}
		final String scriptName = scriptPath;

		// Run check script
		try {
			// fork=true runs the script outside the UI thread, and cancelable=false offers no
			// cancel. run() returns only when the runnable has finished, so the map is fully
			// written before it is read below.
			getContainer().run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor
							.beginTask(
									WRLinuxAppMessages
											.getString("WRLinuxImportSDKWizardPage.7"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
					monitor.worked(1);
					try {
						// Call script from current directory to be checked
						StringBuffer output = new StringBuffer();
						List<String> args = new ArrayList<String>();
						args.add(dir);
						// The script runs through sh with the SDK directory as both its single
						// argument and its working directory. Its console output is collected in
						// output.
						WRLinuxProjectUtilsCoreManager.execScript(platform,
								"sh " + scriptName, args, null, new File(dir),
								output, monitor);
						parseSDKCheckOutput(output, properties);
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
			// The map is still returned, holding whatever was parsed before the failure, which may
			// be nothing.
			setErrorMessage(WRLinuxAppMessages.getString("WRLinuxImportSDKWizardPage.8"));
		} catch (InterruptedException ignore) {
			// Ignore
		}

		return properties;
	}

	/**
	 * The SDK check script outputs the data in a well defined format of
	 * strings. This function pulls out the relevant data in the console output
	 * of the script and stores them in the given map.
	 * 
	 * @param output
	 *            - SDK check script output
	 * @param properties
	 *            - the map receiving the parsed values
	 */
	protected void parseSDKCheckOutput(StringBuffer output, Map<String,String> properties) {
		BufferedReader br = null;
		try {
			Reader reader = new StringReader(output.toString());
			br = new BufferedReader(reader);

			String line;
			while ((line = br.readLine()) != null) {
				// Blank lines and lines starting with '#' carry no data.
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Value tags are stored under the same keys the Makefile path uses, so
				// updateSDKInfo reads both sources the same way. Name tags are stored under their
				// own tag strings, with the trailing '=' included.
				if (line.startsWith(VERSION_VALUE_TAG)) {
					properties.put(PACKAGE_VERSION_TAG, line
							.substring(VERSION_VALUE_TAG.length()));
				}
				// Every tag is tested independently, and a later line with the same tag overwrites
				// an earlier one.
				if (line.startsWith(VERSION_NAME_TAG)) {
					properties.put(VERSION_NAME_TAG, line
							.substring(VERSION_NAME_TAG.length()));
				}
				if (line.startsWith(BOARD_VALUE_TAG)) {
					properties.put(TARGET_BOARD_TAG, line
							.substring(BOARD_VALUE_TAG.length()));
				}
				if (line.startsWith(BOARD_NAME_TAG)) {
					properties.put(BOARD_NAME_TAG, line
							.substring(BOARD_NAME_TAG.length()));
				}
				if (line.startsWith(CONFIG_VALUE_TAG)) {
					properties.put(CONFIGURE_CMD_TAG, line
							.substring(CONFIG_VALUE_TAG.length()));
				}
				if (line.startsWith(CONFIG_NAME_TAG)) {
					properties.put(CONFIG_NAME_TAG, line
							.substring(CONFIG_NAME_TAG.length()));
				}
				if (line.startsWith(ROOTFS_VALUE_TAG)) {
					properties.put(TARGET_ROOTFS_TAG, line
							.substring(ROOTFS_VALUE_TAG.length()));
				}
				if (line.startsWith(ROOTFS_NAME_TAG)) {
					properties.put(ROOTFS_NAME_TAG, line
							.substring(ROOTFS_NAME_TAG.length()));
				}
				if (line.startsWith(KERNEL_VALUE_TAG)) {
					properties.put(TARGET_KERNEL_TAG, line
							.substring(KERNEL_VALUE_TAG.length()));
				}
				if (line.startsWith(KERNEL_NAME_TAG)) {
					properties.put(KERNEL_NAME_TAG, line
							.substring(KERNEL_NAME_TAG.length()));
				}
			} // end while
		} catch (IOException e) {
			setErrorMessage(WRLinuxAppMessages
					.getString("WRLinuxImportSDKWizardPage.9")); //$NON-NLS-1$
			// After a read error no partial results are kept.
			properties.clear();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// If can't close don't care
				}
			}
		}
	}

	

	/**
	 * Create the SDK properties
	 */
	private void createSDKProperties() {
		// Version
		fVersion = new Label(fSdkInfo, SWT.NONE);
		fVersion.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage.0"));
		fVersionLabel = new Label(fSdkInfo, SWT.NONE);
		fVersionLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Board
		fBoard = new Label(fSdkInfo, SWT.NONE);
		fBoard.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage.1"));
		fBoardLabel = new Label(fSdkInfo, SWT.NONE);
		fBoardLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Rootfs types
		fRootFS = new Label(fSdkInfo, SWT.NONE);
		fRootFS.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage.2"));
		fRootFSLabel = new Label(fSdkInfo, SWT.NONE);
		fRootFSLabel
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Kernels
		fKernel = new Label(fSdkInfo, SWT.NONE);
		fKernel.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage.3"));
		fKernelLabel = new Label(fSdkInfo, SWT.NONE);
		fKernelLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Configure Command
		GridData gd = new GridData();
		// Keeps the label at the top of its row next to the multi-line command text.
		gd.verticalAlignment = SWT.TOP;

		fConfigure = new Label(fSdkInfo, SWT.NONE);
		fConfigure.setText(WRLinuxAppMessages
				.getString("WRLinuxImportSDKWizardPage.4")); //$NON-NLS-1$
		fConfigure.setLayoutData(gd);

		// A read-only Text with the widget background looks like a label. Unlike a label, it can
		// wrap, scroll and let the command be selected.
		fConfigureCmd = new Text(fSdkInfo, SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		fConfigureCmd.setBackground(fConfigureCmd.getDisplay().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));
		fConfigureCmd.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

}
