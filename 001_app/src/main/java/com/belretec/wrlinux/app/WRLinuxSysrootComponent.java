package com.belretec.wrlinux.app;

import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 *
 * Wind River Multiple Directory Configuration Option Component Class
 */
public class WRLinuxSysrootComponent extends WRLinuxDirectoryOptionComponent
{
    
    public static final String getOptionKey()
    {             
        // Returned as the option key for this component, so it must be the exact option text
        // including the leading dashes.
        return "--with-sysroot";
    }
    /**
     * Constructor - Initializes WRLinux Multiple Directory Option Class
     * 
     * @param editPreferences
     *            - user interface flag allows user to select preference page
     * @param addDefaultsButton
     *            - user interface flag allows user to select restore defaults
     */
    public WRLinuxSysrootComponent(boolean editPreferences,
                                   boolean addDefaultsButton)
    {
        super(editPreferences,false,addDefaultsButton,false,IWRLinuxAppHelpContextIds.SYSROOT_SELECT_DIALOG); 
        fTableLabel=WRLinuxAppMessages.getString("WRLinuxSysrootComponent.0");
        fPrefKey = "sysroots";
   
    }

  
 
    
    /**
     * check selected Sysroot list to do
     * @param fullPathList - selected Sysroot list from Select Sysroot Library dialog
     */
    public void doOnFolderAdd(List<String> fullPathList)
    {
    	checkSysrootList(fullPathList);
    }
  
    /**
     * Special check for selected Sysroot List
     * @param fullPathList - selected Sysroot list
     */
    private void checkSysrootList(List<String> fullPathList)
    {
    	checkSysroot(fullPathList);
    }
    /**
     * check selected Sysroot list but no check tool autotools
     * @param fullPathList - selected Sysroot list
     */ 
    private void checkSysroot(List<String> fullPathList)
    {
    	// Every path is checked; one invalid entry does not stop the others from being checked.
    	Iterator<String> nextSysroot=fullPathList.iterator();
    	String sysroot=null;
    	StringBuffer failedSysroots= new StringBuffer();
        while(nextSysroot.hasNext())
        {
        	sysroot = nextSysroot.next();
        	if (false == WRLinuxProjectUtilsCoreManager.isValidSDKDir(new Path(sysroot))) 
            {
        		// Invalid entries are only collected for the notice; they stay in fullPathList.
        		failedSysroots.append(sysroot + "\n");
            }
        }
    	// An empty list, or one where every path is a valid SDK directory, shows no dialog.
    	if (0 != failedSysroots.length())
        {
            MessageDialog.openInformation(PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getShell(),
                    WRLinuxAppMessages.getString("WRLinuxSysrootComponent.2"),
                    WRLinuxAppMessages.getString("WRLinuxSysrootComponent.3") + failedSysroots
                            + WRLinuxAppMessages.getString("WRLinuxSysrootComponent.4"));

        }
    }

}
