/*
 * Supplies texts and images for the layout tree. An element is first checked for being a package
 * node; otherwise getEntry unwraps it into an FSEntry, and an element that is neither gives empty
 * text and no image. Sizes are asked of the page, which knows the folder and package totals.
 * Images appear in column 0 only.
 */
package com.belretec.wrlinux.ui.editor.use;

import com.belretec.wrlinux.core.fs.FSEntry;
import com.belretec.wrlinux.core.fs.FSTreeEntry;
import com.belretec.wrlinux.core.fs.FSTreePackageEntry;
import com.belretec.wrlinux.ui.WRLinuxUIImages;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Texts of the layout tree's columns: 0 file, 1 mode, 2 size in kB (a plain number, as the
 * changes bar and the size sorter parse it), 3 changes (drawn), 4 type, 5 owner/group, 6 package,
 * 7 location of an added file's source. Elements are tree nodes, package nodes or entries.
 */
public class FSLayoutLabelProvider extends LabelProvider implements ITableLabelProvider {

	private final FSLayoutPage fPage;

	public FSLayoutLabelProvider(FSLayoutPage page) {
		fPage = page;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex != 0)
			return null;
		// Package nodes are handled before unwrapping, because getEntry only knows tree nodes and
		// entries.
		if (element instanceof FSTreePackageEntry)
			return WRLinuxUIImages.getImage("installed"); //$NON-NLS-1$
		FSEntry entry = getEntry(element);
		if (entry == null)
			return null;
		// The order decides the icon when flags overlap: a removed link shows as removed, and an
		// added link shows as a link.
		if (entry.isRemoved())
			return WRLinuxUIImages.getImage("removed"); //$NON-NLS-1$
		if (entry.isLink())
			return WRLinuxUIImages.getImage("link"); //$NON-NLS-1$
		if (entry.isAdded())
			return WRLinuxUIImages.getImage("added"); //$NON-NLS-1$
		return PlatformUI.getWorkbench().getSharedImages().getImage(entry.isDir() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof FSTreePackageEntry) {
			FSTreePackageEntry pkg = (FSTreePackageEntry) element;
			// A package node shows only its label in column 0 and its size from the page in column
			// 2; every other column is empty.
			return columnIndex == 0 ? pkg.getLabel() : columnIndex == 2 ? Long.toString(fPage.getPackageSize(pkg)) : ""; //$NON-NLS-1$
		}
		FSEntry entry = getEntry(element);
		if (entry == null)
			return ""; //$NON-NLS-1$
		switch (columnIndex) {
		case 0:
			return entry.getLabel();
		case 1:
			return entry.getModeLabel();
		case 2:
			// Tree nodes show the folder total from the page, with packages included in package
			// mode.
			if (element instanceof FSTreeEntry)
				return Long.toString(fPage.isPkgMode() ? fPage.getFolderSizeWithPackage((FSTreeEntry) element)
						: fPage.getFolderSize((FSTreeEntry) element));
			// Plain entries show bytes divided by 1024 with integer division, so 1536 bytes gives
			// 1 and 1000 bytes gives 0. Column 3 falls to the default and stays empty.
			return Long.toString(entry.getRealSize() / 1024);
		case 4:
			String type = fPage.getFileType(entry);
			return type != null ? type : ""; //$NON-NLS-1$
		case 5:
			return entry.getOwnerLabel();
		case 6:
			return entry.getPackageLabel();
		case 7:
			return entry.getAbsoluteSourceLocation() != null ? entry.getAbsoluteSourceLocation().toOSString() : ""; //$NON-NLS-1$
		default:
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Gives the entry a tree node wraps, the element itself if it is an entry, and null otherwise.
	 */
	private static FSEntry getEntry(Object element) {
		if (element instanceof FSTreeEntry)
			return ((FSTreeEntry) element).getEntry();
		return element instanceof FSEntry ? (FSEntry) element : null;
	}
}
