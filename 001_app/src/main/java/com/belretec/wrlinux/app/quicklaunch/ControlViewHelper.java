/*
 * Asks the LTTng control view to add a remote connection by executing its "new connection" command
 * with the connection type id and the connection name as parameters. The command is fetched from
 * the workbench command service and used only when it declares both parameters. Execution is
 * posted to the display with asyncExec, so createConnection returns before the command runs, and
 * failures at either stage are logged rather than thrown.
 */
package com.belretec.wrlinux.app.quicklaunch;

import com.belretec.wrlinux.app.WRLinuxAppPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Create a new connection to the control view.
 *
 */
public class ControlViewHelper {
    /**
     * These ids must match the ones declared by the LTTng control plugin;
     * commandSupportsParameters checks the two parameter ids at runtime.
     */
    private static final String COMMAND_ID = "org.eclipse.linuxtools.internal.lttng2.ui.commands.control.newConnection";
    private static final String PARAM_RS_ID = "org.eclipse.linuxtools.lttng2.control.ui.remoteServicesIdParameter";
    private static final String PARAM_CONN_NAME = "org.eclipse.linuxtools.lttng2.control.ui.connectionNameParameter";

    /**
     * @param view the control view
     * @param connection the remote connection to add; nothing is done if null
     */
    public static void createConnection(IViewPart view, IRemoteConnection connection) {
        if (connection == null)
            return;

        // Launch the command with the appropriate parameters
        ICommandService cmdService = PlatformUI.getWorkbench().getService(
                ICommandService.class);
        // The command service hands back a command object even for an unknown id; an undefined
        // command shows up later as NotDefinedException from getParameter.
        final Command cmd = cmdService.getCommand(COMMAND_ID);

        try {
            if (commandSupportsParameters(cmd)) {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put(PARAM_RS_ID, connection.getConnectionType().getId());
                parameters.put(PARAM_CONN_NAME, connection.getName());

                // No trigger or application context is supplied; executeWithChecks throws when the
                // command has no enabled handler, which the inner catch logs.
                final ExecutionEvent event = new ExecutionEvent(cmd, parameters, null, null);

                IWorkbench wb = PlatformUI.getWorkbench();
                if (wb != null) {
                    // Because the command runs later on the UI thread, its exceptions reach the
                    // inner catch, not the outer one.
                    wb.getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cmd.executeWithChecks(event);
                            } catch (Exception e) {
                                WRLinuxAppPlugin.getDefault().logError("Cannot add connection to the Control View", e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            WRLinuxAppPlugin.getDefault().logError("Cannot add connection to the Control View", e);
        }
    }

    /**
     * True only when the command exists, is defined and declares both the remote services id and
     * the connection name parameters.
     */
    private static boolean commandSupportsParameters(Command cmd) {
        if (cmd == null)
            return false;
        try {
            if (cmd.getParameter(PARAM_RS_ID) == null)
                return false;
            if (cmd.getParameter(PARAM_CONN_NAME) == null)
                return false;
        } catch (NotDefinedException e) {
            return false;
        }
        return true;
    }
}
