package com.belretec.wrlinux.ui.editor.use;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;

/**
 * This class holds and provides all IActions that are
 * registered with {@link #registerAction(String, IAction)}.
 * It is used by plugins to post actions that would be executed for a given target
 * (or a list of targets).
 *
 */
public class FSTargetActionManager {

    /**
     * A static map shared by every caller, with no synchronization. Registering an id again
     * replaces the earlier action.
     */
    private static Map<String, IAction> fTargetActionMap = new HashMap<String, IAction>();

    /**
     * This API allows other plugins to post actions that could be executed on a given
     * target.
     * @param actionId a target id that represents the action
     * @param action an IAction to be executed
     */
    public static void registerAction(String actionId, IAction action) {
        fTargetActionMap.put(actionId, action);
    }

    /**
     * Returns the action registered with
     * {@link #registerAction(String, IAction)} for the given id.
     * @param actionId the id the action was registered with
     * @return the IAction registered with the actionId
     */
    public static IAction getAction(String actionId) {
        // Returns null for an id that was never registered.
        return fTargetActionMap.get(actionId);
    }
}
