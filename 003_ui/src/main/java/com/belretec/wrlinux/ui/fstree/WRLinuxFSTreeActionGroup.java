package com.belretec.wrlinux.ui.fstree;

import com.belretec.ui.navigator.actions.WRActionGroup;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonMenuConstants;

/**
 * Action group for the File System Tree View
 * 
 *
 */
public class WRLinuxFSTreeActionGroup extends WRActionGroup {

	/** Refresh Action */
	private WRLinuxFSTreeRefreshAction fRefreshAction;
	
	/** Open File Action */
	private WRLinuxFSTreeOpenFileAction fEditAction;
	
	/** Open Shell Action */
	private WRLinuxFSTreeOpenShellAction fOpenShellAction;
	
	/** Open Text Search Action */
	private WRLinuxFSTreeOpenTextSearchAction fOpenTextSearchAction;

	/**
	 * Constructor
	 * 
	 * @param viewPart
	 *            The associated viewPart
	 */
	public WRLinuxFSTreeActionGroup(IViewPart viewPart) {
		super(viewPart);
		makeActions(viewPart);
	}

	/**
	 * Creates the action (if available)
	 * 
	 * @param viewPart
	 *            The associated viewPart
	 */
	private void makeActions(IViewPart viewPart) {
		// Actions are created only for a CommonNavigator. The fill methods below use these fields
		// without null checks, so they assume this case.
		if(viewPart instanceof CommonNavigator) {
			// Get the Common Viewer 
			CommonViewer viewer = ((CommonNavigator)viewPart).getCommonViewer();
		
			// Open Refresh Action
			fRefreshAction = new WRLinuxFSTreeRefreshAction(getSite().getShell(), viewer);
			// Binding to the standard refresh command lets the workbench refresh key reach this
			// action.
			fRefreshAction.setActionDefinitionId("org.eclipse.ui.file.refresh"); //$NON-NLS-1$
			// Registered as a listener so its enablement follows the viewer selection.
			addSelectionChangedListener(fRefreshAction);

			// Selection Open File action
			fEditAction= new WRLinuxFSTreeOpenFileAction(getSite().getShell() , getViewPart().getSite().getPage());
			addSelectionChangedListener(fEditAction);
			
			// Open Shell Action
			fOpenShellAction = new WRLinuxFSTreeOpenShellAction();
			addSelectionChangedListener(fOpenShellAction);
			
			// Open Text Search Action
			fOpenTextSearchAction = new WRLinuxFSTreeOpenTextSearchAction();
			addSelectionChangedListener(fOpenTextSearchAction);
		}
	}

    /*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.actions.ActionGroup#dispose()
	 */
	public void dispose() {
		super.dispose();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.actions.ActionGroup#fillContextMenu(org.eclipse.jface.action.IMenuManager)
	 */
	public void fillContextMenu(IMenuManager manager) {
		super.fillContextMenu(manager);
		
		// Get the Common Viewer from the view part
		IViewPart part = getViewPart();
		// This cast assumes the same CommonNavigator that makeActions required.
		CommonViewer viewer = ((CommonNavigator)part).getCommonViewer();
		
		// Menu entries are added only for a structured selection.
		if (getContext().getSelection() instanceof IStructuredSelection) {
			// Get the selection
			IStructuredSelection selection = (IStructuredSelection) getContext()
					.getSelection();

			// fill the context menu from the selection
			fEditAction.selectionChanged(selection);
			if (fEditAction.isEnabled()) {
				// Verify this action is still enabled
				manager.appendToGroup(ICommonMenuConstants.GROUP_OPEN, fEditAction);
			}
			
			fOpenShellAction.selectionChanged(selection);
			if(fOpenShellAction.isEnabled()) {
				// Open shell and refresh share the build group and appear in this order.
				manager.appendToGroup(ICommonMenuConstants.GROUP_BUILD, fOpenShellAction);
			}
			
			fRefreshAction.selectionChanged(selection);
			if(fRefreshAction.isEnabled()) {
				manager.appendToGroup(ICommonMenuConstants.GROUP_BUILD, fRefreshAction);
			}
			
			fOpenTextSearchAction.selectionChanged(selection);
			if(fOpenTextSearchAction.isEnabled()) {
				manager.appendToGroup(ICommonMenuConstants.GROUP_SEARCH, fOpenTextSearchAction);
			}
			
			// contribute to the popup menu
			if(WRLinuxFSTreeMenuConfigManager.isMenuAvailable()) {
				WRLinuxFSTreeMenuConfigManager.fillMenu(manager, ICommonMenuConstants.GROUP_ADDITIONS, selection, viewer);
			}
		}
	}

	/**
	 * Updates all the action bars
	 * 
	 * @param bars
	 *            The action bars
	 */
	public void fillActionBars(IActionBars bars) {
		super.fillActionBars(bars);
		if (getContext().getSelection() instanceof IStructuredSelection) {
			// Fill the Refresh Button
			fRefreshAction.selectionChanged((IStructuredSelection) getContext()
					.getSelection());
			// A handler is set only for an enabled action. A disabled one leaves any earlier
			// handler in place.
			if (fRefreshAction.isEnabled()) {
				bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(),
						fRefreshAction);
			}
			
			fEditAction.selectionChanged((IStructuredSelection)getContext().getSelection());
			if(fEditAction.isEnabled()) {
				bars.setGlobalActionHandler(ICommonActionConstants.OPEN, fEditAction);
			}

			// Update actionBars
			bars.updateActionBars();
		}
	}
}
