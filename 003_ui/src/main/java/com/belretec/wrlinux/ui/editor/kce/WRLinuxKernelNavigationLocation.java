/*
 * History entry for the kernel page that stores a menu; restoring it asks the page to reselect
 * that menu from history.
 */
package com.belretec.wrlinux.ui.editor.kce;

import com.belretec.kcl.core.Menu;
import com.belretec.kcl.ui.editor.KclNavigationLocation;

public class WRLinuxKernelNavigationLocation extends KclNavigationLocation {

	public WRLinuxKernelNavigationLocation(WRLinuxKernelPage editor,Menu m) {
		super(editor, m);
	}

	public WRLinuxKernelNavigationLocation(WRLinuxKernelPage editor){
		super(editor);	
	}
	
    public void restoreLocation(){
    	((WRLinuxKernelPage)fEditor).setSelectionFromHistory(fMenu);
    }
		
}
