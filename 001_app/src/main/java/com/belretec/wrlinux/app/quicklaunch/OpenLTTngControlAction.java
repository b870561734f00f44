package com.belretec.wrlinux.app.quicklaunch;

import com.belretec.te.tcf.core.wrl.WRLinuxUtils;
import com.belretec.ui.jface.WROptionalMessageDialog;
import com.belretec.wrlinux.app.WRLinuxAppPlugin;

import java.text.MessageFormat;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.tcf.te.runtime.services.ServiceManager;
import org.eclipse.tcf.te.tcf.locator.interfaces.nodes.IPeerNode;
import org.eclipse.tcf.te.tcf.locator.interfaces.services.IDefaultContextService;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Open the LTTng Control View for the selected connection.
 *
 */
public class OpenLTTngControlAction extends Action {
    private static final String LTTNG_KERNEL_PERSPECTIVE_ID = "org.eclipse.linuxtools.lttng2.kernel.ui.perspective";
    private static final String LTTNG_CONTROL_VIEW_ID = "org.eclipse.linuxtools.internal.lttng2.ui.views.control";
    private static final String TCF_ADAPTER_ID = "org.eclipse.tcf.te.tcf.remote";

    /**
     * Static cache shared by all instances. Once the perspective is found it is never looked up
     * again; while it is not found, every call scans the registry again.
     */
    private static IPerspectiveDescriptor fPerspective;

    private final ISelectionService fSelectionService;

    public OpenLTTngControlAction() {
        // With no selection service, the peer always comes from the default context.
        this(null);
    }

    /**
     * @param selectionService
     *            the selection service to take the peer from, or null to use the default context
     */
    public OpenLTTngControlAction(ISelectionService selectionService) {
        setText(Messages.OpenLTTngControlAction_openLTTngControl_text);
        // The icon comes from the LTTng perspective; if that perspective is not installed, the
        // action has no image.
        IPerspectiveDescriptor p = getLTTngPerspective();
        if (p != null)
            setImageDescriptor(p.getImageDescriptor());
        fSelectionService = selectionService;
    }

    @Override
    public void run() {
        try {
            // The connection may be null; the view is still opened, and createConnection then does
            // nothing.
            IRemoteConnection connection = updateRemoteConnection();
            openControlView(connection);
        } catch (OperationCanceledException e) {
            // should never get there
        }
    }

    /**
     * Looks up the remote connection of the selected peer in the remote services
     * manager.
     *
     * @return the connection, or null if none is found
     */
    private IRemoteConnection updateRemoteConnection() throws OperationCanceledException {

        IPeerNode node = getSelectedPeer();
        if (node == null) {
            return null;
        }

        IRemoteServicesManager rsm = WRLinuxAppPlugin.getService(IRemoteServicesManager.class);
        if (rsm != null) {
            IRemoteConnectionType ct = rsm.getConnectionType(TCF_ADAPTER_ID);
            if (ct != null) {
                // Looked up by the peer's name among TCF remote connections; null if none has that
                // name.
                return ct.getConnection(node.getName());
            }
        }
        return null;
    }

    /**
     * Get the PeerNode corresponding to the action selection that is active. If more than one
     * node is selected, the first one is returned. Invalid peer nodes are ignored.
     * 
     * @return the selected peer node. May be null.
     */
    public IPeerNode getSelectedPeer() {
        if (fSelectionService == null)
            return getSelectedConnectedLinuxPeer();

        ISelection selection = fSelectionService.getSelection();
        if (selection instanceof IStructuredSelection) {
            // Only the first element is examined; if it is not a valid peer, null is returned
            // without looking at the rest.
            Object o = ((IStructuredSelection) selection).getFirstElement();
            if (o instanceof IPeerNode) {
                IPeerNode node = (IPeerNode) o;
                if (isValidPeerNode(node))
                    return node;
            }
        }
        return null;
    }

    private void openControlView(IRemoteConnection connection) {
        IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        IWorkbenchPage page = ww.getActivePage();
        // The prompt appears only outside the kernel perspective and only if that perspective is
        // installed. Any answer but Yes keeps the current perspective, and the view is still shown
        // there.
        if (!LTTNG_KERNEL_PERSPECTIVE_ID.equals(page.getPerspective().getId())) {
            IPerspectiveDescriptor p = getLTTngPerspective();
            if (p != null) {
                int answer = WROptionalMessageDialog.openYesNoDialog(ww.getShell(), getText(),
                        MessageFormat.format(Messages.OpenLTTngControlAction_SwitchLTTngPerspective_question, p.getLabel()),
                        "switch-to-LTTNG-perspective", null);
                if (answer == IDialogConstants.YES_ID) {
                    page.setPerspective(p);
                }
            }
        }

        try {
            // Opens the view, or brings it to the front if it is already open.
            IViewPart view = page.showView(LTTNG_CONTROL_VIEW_ID);
            ControlViewHelper.createConnection(view, connection);
        } catch (PartInitException e) {
            // The failure is both shown to the user and logged.
            MessageDialog.openError(ww.getShell(),
                    getText(),
                    Messages.OpenLTTngControlAction_error_openView);
            WRLinuxAppPlugin.getDefault().logError(Messages.OpenLTTngControlAction_error_openView, e);
        }
    }

    /**
     * Returns the descriptor for the LTTng perspective.
     *
     * @return the descriptor or null if the perspective is not installed.
     */
    public IPerspectiveDescriptor getLTTngPerspective() {
        if (fPerspective == null) {
            for (IPerspectiveDescriptor p : PlatformUI.getWorkbench().getPerspectiveRegistry()
                    .getPerspectives()) {
                if (LTTNG_KERNEL_PERSPECTIVE_ID.equals(p.getId())) {
                    fPerspective = p;
                    break;
                }
            }
        }
        return fPerspective;
    }

    /**
     * Get the default selected connected linux peer node or null if none.
     *
     * @return the selected connected linux peer node if valid. null otherwise
     */
    public static IPeerNode getSelectedConnectedLinuxPeer() {
        IDefaultContextService selectionSvc = ServiceManager.getInstance().getService(
                IDefaultContextService.class);
        if (selectionSvc != null) {
            // The cast assumes the default context is an IPeerNode or null; any other type throws
            // ClassCastException.
            IPeerNode result = (IPeerNode) selectionSvc.getDefaultContext(null);
            return isValidPeerNode(result) ? result : null;
        }
        return null;
    }

    /**
     * Checks if the specific node is a connected peer that is a WRLinux peer node,
     * or whose name matches the _WRS_FAKE_WRLINUX_PEER_NODE_ system property.
     *
     * @param node
     *            PeerNode to be checked
     * @return true if node is valid Linux peer, false if not
     */
    public static boolean isValidPeerNode(IPeerNode node) {
        // 11 is the connected state
        if (node != null && node.getConnectState() == 11
                && (WRLinuxUtils.isWRLinuxPeerNode(node)
                        || node.getName().equals(System.getProperty("_WRS_FAKE_WRLINUX_PEER_NODE_")))) {
            // Reached only for a node in state 11 that is a WRLinux peer, or whose name equals the
            // system property; if the property is unset, the name never matches.
            return true;
        }
        return false;
    }

}
