/*
 * Registers copy-only drops of workspace resources and operating-system files on an FS layout
 * viewer, handled by an `FSLayoutDropAdapter` bound to the page.
 */
package com.belretec.wrlinux.ui.editor.use;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.part.ResourceTransfer;

public class FSLayoutDragAndDropManager {

	public static void initDragAndDrop(FSLayoutPage page, StructuredViewer viewer) {
		int ops = DND.DROP_COPY;
		
		Transfer[] dropTransfers = new Transfer[] {
				ResourceTransfer.getInstance(),
				FileTransfer.getInstance()
		};
		FSLayoutDropAdapter dropAdapter = new FSLayoutDropAdapter(page, viewer);
		// `DROP_DEFAULT` is offered along with copy, and the adapter turns every drag into a copy
		// through `event.detail`.
		viewer.addDropSupport(ops | DND.DROP_DEFAULT, dropTransfers, dropAdapter);
	}

}
