/*
 * Stand-in for the host IDE's typed command base class. The command shell server creates the
 * command, has it declare its parameters, binds the command line to them and calls execute, which
 * answers through the callback.
 */
package com.belretec.shell.core.commands;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

import com.belretec.core.license.LicenseUtility;
import com.belretec.core.license.interfaces.ILicenseLease;
import com.belretec.shell.core.interfaces.ICommand;

public abstract class AbstractCommand implements ICommand {

	protected abstract void declareParameters(CmdParameterFactory factory);

	protected abstract void execute(ICommand.DoneExecute callback);

	/** Declares the parameters and binds the words to them; returns an error text, or null. */
	public String bind(java.util.List<String> words) {
		CmdParameterFactory factory = new CmdParameterFactory();
		declareParameters(factory);
		return factory.bind(words);
	}

	/** Runs the command (after bind). */
	public void run(ICommand.DoneExecute callback) {
		execute(callback);
	}

	/** The licence option flags the command needs. */
	protected int getLicenseOptions() {
		return 0;
	}

	/** Asks the licence for getLicenseOptions(); a refusal is reported and gives false. */
	protected boolean checkLicense(ICommand.DoneExecute callback) {
		ILicenseLease lease = LicenseUtility.checkOptions(getLicenseOptions(), getClass().getSimpleName());
		if (!lease.isOk())
			reportError(callback, lease.getMessage());
		return lease.isOk();
	}

	protected void reportError(ICommand.DoneExecute callback, String message) {
		callback.done(false, message);
	}

	protected void reportError(ICommand.DoneExecute callback, Throwable t) {
		callback.done(false, t instanceof CoreException ? ((CoreException) t).getStatus().getMessage() : String.valueOf(t.getMessage()));
	}

	protected void reportSuccess(ICommand.DoneExecute callback, String message) {
		callback.done(true, message);
	}

	/** Saves the workspace, so that what the command changed is kept. */
	protected void saveWorkspace() {
		try {
			ResourcesPlugin.getWorkspace().save(false, null);
		} catch (CoreException e) {
			Platform.getLog(AbstractCommand.class).log(e.getStatus());
		}
	}
}
