package com.belretec.wrlinux.app;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/** Drives dialogs for the tests: buttons by their id (their data), texts, table rows. */
public class UI {

	public static void press(Control c, int id) {
		for (Control b : all(c))
			if (b instanceof Button && Integer.valueOf(id).equals(b.getData()))
				b.notifyListeners(SWT.Selection, null);
	}

	/** The texts of the labels under the control. */
	public static String texts(Control c) {
		StringBuilder s = new StringBuilder();
		for (Control l : all(c))
			if (l instanceof Label)
				s.append(((Label) l).getText()).append('\n');
		return s.toString();
	}

	/** Types the text into the first text field under the control. */
	public static void setText(Control c, String text) {
		for (Control t : all(c))
			if (t instanceof Text) {
				((Text) t).setText(text);
				return;
			}
	}

	public static void selectRow(Control c, int row) {
		for (Control t : all(c))
			if (t instanceof Table) {
				((Table) t).setSelection(row);
				t.notifyListeners(SWT.Selection, null);
			}
	}

	private static List<Control> all(Control c) {
		List<Control> result = new ArrayList<>();
		result.add(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				result.addAll(all(child));
		return result;
	}
}
