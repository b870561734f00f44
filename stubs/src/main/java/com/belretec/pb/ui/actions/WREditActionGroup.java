// Stand-in for the host IDE's navigator edit action group (copy, paste, delete).
package com.belretec.pb.ui.actions;

import com.belretec.ui.navigator.actions.WRActionGroup;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.navigator.ICommonMenuConstants;

/** Copy, paste and delete of the view's selection: resources through Eclipse, tree nodes on their files. */
public class WREditActionGroup extends WRActionGroup {

	private final Clipboard fClipboard;
	protected SelectionListenerAction fCopyAction;
	protected SelectionListenerAction fPasteAction;
	protected SelectionListenerAction fDeleteAction;

	public WREditActionGroup(IViewPart part) {
		super(part);
		fClipboard = new Clipboard(getSite().getShell().getDisplay());
		fCopyAction = new WRNodeActions.Copy(fClipboard);
		fCopyAction.setActionDefinitionId("org.eclipse.ui.edit.copy"); //$NON-NLS-1$
		fPasteAction = new WRNodeActions.Paste(getSite().getShell(), fClipboard, this::refreshView);
		fPasteAction.setActionDefinitionId("org.eclipse.ui.edit.paste"); //$NON-NLS-1$
		fDeleteAction = WRNodeActions.delete(getSite(), this::refreshView);
		fDeleteAction.setActionDefinitionId("org.eclipse.ui.edit.delete"); //$NON-NLS-1$
		addSelectionChangedListener(fCopyAction);
		addSelectionChangedListener(fPasteAction);
		addSelectionChangedListener(fDeleteAction);
	}

	/** The delete action this group adds to the menu. */
	public SelectionListenerAction getDeleteAction() {
		return fDeleteAction;
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		menu.appendToGroup(ICommonMenuConstants.GROUP_EDIT, fCopyAction);
		menu.appendToGroup(ICommonMenuConstants.GROUP_EDIT, fPasteAction);
		menu.appendToGroup(ICommonMenuConstants.GROUP_EDIT, fDeleteAction);
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), fCopyAction);
		actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), fPasteAction);
		actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), fDeleteAction);
	}

	@Override
	public void dispose() {
		fClipboard.dispose();
		super.dispose();
	}
}
