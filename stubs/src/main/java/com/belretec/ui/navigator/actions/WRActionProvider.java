// Stand-in for the host IDE's navigator action provider base class.
package com.belretec.ui.navigator.actions;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.navigator.CommonActionProvider;

/** A navigator action provider that forwards to the action group its subclass sets. */
public class WRActionProvider extends CommonActionProvider {

	private ActionGroup fGroup;

	protected void setGroup(ActionGroup group) {
		fGroup = group;
	}

	@Override
	public void setContext(ActionContext context) {
		super.setContext(context);
		if (fGroup != null)
			fGroup.setContext(context);
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		if (fGroup != null)
			fGroup.fillContextMenu(menu);
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		if (fGroup != null)
			fGroup.fillActionBars(actionBars);
	}

	@Override
	public void updateActionBars() {
		if (fGroup != null)
			fGroup.updateActionBars();
	}

	@Override
	public void dispose() {
		if (fGroup != null)
			fGroup.dispose();
		super.dispose();
	}
}
