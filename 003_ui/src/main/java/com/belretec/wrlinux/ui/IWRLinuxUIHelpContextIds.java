package com.belretec.wrlinux.ui;

/**
 * Help context ids for this plugin. Each id is PREFIX plus a suffix, e.g.
 * "com.belretec.wrlinux.ui.layout_view". PREFIX matches WRLinuxUIPlugin.PLUGIN_ID.
 */
public interface IWRLinuxUIHelpContextIds {
	public static final String PREFIX 							= "com.belretec.wrlinux.ui."; //$NON-NLS-1$
	public static final String FSTREE_PROPERTY_PAGE				= PREFIX + "fstree_property_page"; //$NON-NLS-1$
	public static final String PLATFORM_PROJECT_IMPORT_WIZARD_PAGE 	= PREFIX + "platform_project_import_wizard_page"; //$NON-NLS-1$
	public static final String LAYOUT_VIEW_HELP 				= PREFIX + "layout_view";									//$NON-NLS-1$		
	public static final String LAYOUT_RESOURCE_FILTERS_DIALOG 	= PREFIX + "layout_view_resource_filters_dialog"; 			//$NON-NLS-1$
	public static final String LAYOUT_PACKAGE_FILTER_DIALOG		= PREFIX + "layout_view_package_filter_dialog"; 			//$NON-NLS-1$
	public static final String KERNEL_CONFIG_VIEW_HELP			= PREFIX + "kernel_config_view";							//$NON-NLS-1$
}
