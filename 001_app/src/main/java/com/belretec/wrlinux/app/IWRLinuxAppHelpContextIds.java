package com.belretec.wrlinux.app;

/**
 * Contains all the helpContexts ids used by the <code>com.belretec.wrlinux.app</code> plugin
 * 
 * 
 */
public interface IWRLinuxAppHelpContextIds {

	/**
	 * String that defines the prefix string that defines the help Context ids
	 */
	final public static String PREFIX = "com.belretec.wrlinux.app."; //$NON-NLS-1$

	/**
	 * This context id is for the sysroot select dialog
	 */
	final public static String SYSROOT_SELECT_DIALOG = PREFIX + "sysroot_select_dialog"; //$NON-NLS-1$

	/**
	 * This help context is for the IDE sdk import
	 */
	final public static String SDK_IMPORT_WIZARD_PAGE = PREFIX + "sdk_import_page"; //$NON-NLS-1$

}
