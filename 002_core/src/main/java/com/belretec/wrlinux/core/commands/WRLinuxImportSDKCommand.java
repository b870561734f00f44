/*
 * Registers an SDK root folder. execute checks the folder given as the <sdk> parameter, then
 * appends it to the comma-separated "sysroots" preference unless an equal path is already listed,
 * flushes the preferences and saves the workspace. execute reads fSysroot, which only
 * declareParameters assigns.
 */
package com.belretec.wrlinux.core.commands;

import com.belretec.shell.core.commands.AbstractCommand;
import com.belretec.shell.core.commands.CmdParameter;
import com.belretec.shell.core.commands.CmdParameterFactory;
import com.belretec.shell.core.interfaces.ICommand;
import com.belretec.wrlinux.core.WRLinuxCorePlugin;
import com.belretec.wrlinux.core.model.WRLinuxProjectUtilsCoreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class WRLinuxImportSDKCommand extends AbstractCommand {

	private CmdParameter fSysroot;

	@Override
	protected int getLicenseOptions() {
		return super.getLicenseOptions() | 2;
	}
	
	@Override
	protected void declareParameters(CmdParameterFactory factory) {
		fSysroot=factory.parameter("<sdk>",true,"root folder of SDK");
		
	}

	@Override
	public final void execute(ICommand.DoneExecute callback) {
		if (!WRLinuxProjectUtilsCoreManager.isValidSDKDir(new Path(fSysroot
				.getValue()))) {
			reportError(callback,
					"This folder does not contain a valid Wind River Linux SDK");
			return;
		}

		IEclipsePreferences prefs = WRLinuxCorePlugin.getPreferences();
		String prefValue = prefs.get("sysroots", "");
		if (prefValue != null && prefValue.length() != 0){
			List<String> sysrootValues = Arrays.asList(prefValue.split(","));
			List<IPath> sysrootValuesPath = new ArrayList<IPath>();
			for (String sr : sysrootValues){
				sysrootValuesPath.add(new Path(sr));
			}
			IPath sysrootPath = new Path(fSysroot.getValue());
			// Duplicates are found by IPath equality on the parsed entries, not by raw string
			// comparison.
			if(sysrootValuesPath.contains(sysrootPath)){
				reportError(callback,"This Wind River Linux SDK has already been imported");
				return;
			}
			// Appending keeps the list comma-separated: a stored "/opt/a" plus "/opt/b" becomes
			// "/opt/a,/opt/b".
			prefValue += "," + sysrootPath.toString();
		} else {
			// The first entry is stored as given, without the IPath round trip used when
			// appending.
			prefValue = fSysroot.getValue();
		}

		prefs.put("sysroots", prefValue);

		try {
			// Persists the new value; if this fails, the change stays only in the in-memory
			// preferences.
			prefs.flush();
		} catch (BackingStoreException e) {
			// a failed flush is ignored
		}

		saveWorkspace();

		reportSuccess(callback, "");
	}
}
