/*
 * Shows the given packages as a checklist, each labelled by its package label with the same
 * installed icon, and pre-checks the enabled ones. After OK, getResult returns the checked
 * packages as an RPMPackage array.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.core.rpm.RPMPackage;
import com.belretec.wrlinux.ui.WRLinuxUIImages;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Checks the packages whose files the layout page shows; OK gives the checked ones.
 */
public class FSLayoutPackageFilterDialog extends ListSelectionDialog {

	public FSLayoutPackageFilterDialog(Shell shell, FSLayoutPage page, List<RPMPackage> packages,
			List<RPMPackage> enabledPackages) {
		// ArrayContentProvider turns the packages list into the checklist rows, and the label
		// provider casts each row back to RPMPackage, so the list must hold only RPMPackage
		// objects.
		super(shell, packages, ArrayContentProvider.getInstance(), new LabelProvider() {
			public String getText(Object element) {
				return ((RPMPackage) element).getPackageLabel();
			}

			public Image getImage(Object element) {
				return WRLinuxUIImages.getImage("installed"); //$NON-NLS-1$
			}
		}, WRLinuxUIMessages.getString("FSLayoutPackageFilterDialog.0")); //$NON-NLS-1$
		setTitle(WRLinuxUIMessages.getString("FSLayoutPackageFilterDialog.1")); //$NON-NLS-1$
		setInitialElementSelections(enabledPackages);
	}

	public RPMPackage[] getResult() {
		Object[] result = super.getResult();
		// The base result is an Object array; copyOf with RPMPackage[].class re-types it and
		// throws ArrayStoreException for any element that is not an RPMPackage.
		return Arrays.copyOf(result, result.length, RPMPackage[].class);
	}
}
