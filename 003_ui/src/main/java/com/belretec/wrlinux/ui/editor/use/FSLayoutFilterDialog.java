package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.core.fs.FSEntry;
import com.belretec.wrlinux.ui.WRLinuxUIMessages;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Checks the change-status and file-type filters of the layout page; OK gives the checked ones.
 */
public class FSLayoutFilterDialog extends ListSelectionDialog {

	/**
	 * A status filter is a bit of the layout manager's filter mask, a mode filter a file type
	 * (S_IFMT value).
	 */
	public static class FilterElement {
		private final String fLabel;
		private final int fValue;
		private final boolean fModeFilter;

		public FilterElement(String label, int value, boolean modeFilter) {
			fLabel = label;
			fValue = value;
			fModeFilter = modeFilter;
		}

		public String getLabel() {
			return fLabel;
		}

		public int getValue() {
			return fValue;
		}

		public boolean isModeFilter() {
			return fModeFilter;
		}

		/** Every filter is of the default touch type. */
		public int getTouchType() {
			return FSEntry.TOUCH_TYPE_DEFAULT;
		}
	}

	public FSLayoutFilterDialog(Shell shell, FSLayoutPage page, List<FilterElement> filters,
			List<FilterElement> enabledFilters, String pattern) {
		super(shell, filters, ArrayContentProvider.getInstance(), new LabelProvider() {
			public String getText(Object element) {
				return ((FilterElement) element).getLabel();
			}
		}, WRLinuxUIMessages.getString("FSLayoutFilterDialog.0")); //$NON-NLS-1$
		setTitle(WRLinuxUIMessages.getString("FSLayoutFilterDialog.1")); //$NON-NLS-1$
		setInitialElementSelections(enabledFilters);
	}

	public FilterElement[] getResult() {
		Object[] result = super.getResult();
		return Arrays.copyOf(result, result.length, FilterElement[].class);
	}
}
