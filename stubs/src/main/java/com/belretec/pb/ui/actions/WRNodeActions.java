// Stand-in for the host IDE's copy, paste, delete, move and rename actions of navigator elements:
// workspace resources go through Eclipse's resource operations, other nodes through their files.
package com.belretec.pb.ui.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.actions.CopyFilesAndFoldersOperation;
import org.eclipse.ui.actions.DeleteResourceAction;
import org.eclipse.ui.actions.MoveResourceAction;
import org.eclipse.ui.actions.RenameResourceAction;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.part.ResourceTransfer;

final class WRNodeActions {

	private WRNodeActions() {
	}

	/** The file behind an element: a resource's location, or the location (an IPath) a node gives. */
	static File fileOf(Object element) {
		Object location = null;
		if (element instanceof IResource) {
			location = ((IResource) element).getLocation();
		} else if (element != null) {
			try {
				location = element.getClass().getMethod("getLocation").invoke(element); //$NON-NLS-1$
			} catch (ReflectiveOperationException | RuntimeException e) {
				return null;
			}
		}
		return location instanceof IPath ? ((IPath) location).toFile() : null;
	}

	/** The files of a selection made only of non-resource nodes, else null. */
	static List<File> nodeFiles(IStructuredSelection selection) {
		if (selection.isEmpty())
			return null;
		List<File> files = new ArrayList<>();
		for (Object o : selection.toList()) {
			File f = o instanceof IResource ? null : fileOf(o);
			if (f == null || !f.exists())
				return null;
			files.add(f);
		}
		return files;
	}

	static void copyTree(File source, File targetDir) throws IOException {
		Path from = source.toPath(), to = targetDir.toPath().resolve(source.getName());
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()));
		}
	}

	static void deleteTree(File file) throws IOException {
		try (Stream<Path> paths = Files.walk(file.toPath())) {
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		}
	}

	interface FileOperation {
		void run(File file) throws IOException;
	}

	/** Runs the operation on each file, reports the first failure and refreshes the view. */
	static void apply(Shell shell, String title, List<File> files, FileOperation op, Runnable refresh) {
		try {
			for (File f : files)
				op.run(f);
		} catch (IOException e) {
			MessageDialog.openError(shell, title, e.toString());
		}
		refresh.run();
	}

	static class Copy extends SelectionListenerAction {
		private final Clipboard fClipboard;

		Copy(Clipboard clipboard) {
			super("&Copy"); //$NON-NLS-1$
			fClipboard = clipboard;
		}

		@Override
		protected boolean updateSelection(IStructuredSelection selection) {
			return nodeFiles(getStructuredSelection()) != null || (!selection.isEmpty() && getSelectedNonResources().isEmpty());
		}

		@Override
		public void run() {
			List<File> files = nodeFiles(getStructuredSelection());
			List<Object> data = new ArrayList<>();
			List<Transfer> types = new ArrayList<>();
			if (files == null) {
				data.add(getSelectedResources().toArray(new IResource[0]));
				types.add(ResourceTransfer.getInstance());
				files = new ArrayList<>();
				for (Object r : getSelectedResources())
					if (fileOf(r) != null)
						files.add(fileOf(r));
			}
			if (!files.isEmpty()) {
				data.add(files.stream().map(File::getAbsolutePath).toArray(String[]::new));
				types.add(FileTransfer.getInstance());
				data.add(String.join("\n", files.stream().map(File::getName).toArray(String[]::new))); //$NON-NLS-1$
				types.add(TextTransfer.getInstance());
			}
			fClipboard.setContents(data.toArray(), types.toArray(new Transfer[0]));
		}
	}

	static class Paste extends SelectionListenerAction {
		private final Shell fShell;
		private final Clipboard fClipboard;
		private final Runnable fRefresh;

		Paste(Shell shell, Clipboard clipboard, Runnable refresh) {
			super("&Paste"); //$NON-NLS-1$
			fShell = shell;
			fClipboard = clipboard;
			fRefresh = refresh;
		}

		private Object target() {
			Object o = getStructuredSelection().getFirstElement();
			if (o instanceof IResource)
				return o instanceof IContainer ? o : ((IResource) o).getParent();
			File f = fileOf(o);
			return f == null ? null : f.isDirectory() ? f : f.getParentFile();
		}

		@Override
		protected boolean updateSelection(IStructuredSelection selection) {
			return selection.size() == 1 && target() != null
					&& (fClipboard.getContents(ResourceTransfer.getInstance()) != null
							|| fClipboard.getContents(FileTransfer.getInstance()) != null);
		}

		@Override
		public void run() {
			Object target = target();
			IResource[] resources = (IResource[]) fClipboard.getContents(ResourceTransfer.getInstance());
			String[] paths = (String[]) fClipboard.getContents(FileTransfer.getInstance());
			if (target instanceof IContainer) {
				CopyFilesAndFoldersOperation op = new CopyFilesAndFoldersOperation(fShell);
				if (resources != null)
					op.copyResources(resources, (IContainer) target);
				else if (paths != null)
					op.copyFiles(paths, (IContainer) target);
			} else if (target instanceof File && paths != null) {
				List<File> files = new ArrayList<>();
				for (String p : paths)
					files.add(new File(p));
				apply(fShell, getText(), files, f -> copyTree(f, (File) target), fRefresh);
			}
		}
	}

	/** Eclipse's resource action on resources, the node operation on a selection of nodes. */
	static class Either extends SelectionListenerAction {
		private final SelectionListenerAction fResourceAction;
		private final boolean fSingle;
		private final Consumer<List<File>> fNodeOperation;

		Either(SelectionListenerAction resourceAction, boolean single, Consumer<List<File>> nodeOperation) {
			super(resourceAction.getText());
			setId(resourceAction.getId());
			setImageDescriptor(resourceAction.getImageDescriptor());
			fResourceAction = resourceAction;
			fSingle = single;
			fNodeOperation = nodeOperation;
		}

		@Override
		protected boolean updateSelection(IStructuredSelection selection) {
			fResourceAction.selectionChanged(selection);
			List<File> files = nodeFiles(selection);
			return files != null ? !fSingle || files.size() == 1 : fResourceAction.isEnabled();
		}

		@Override
		public void run() {
			List<File> files = nodeFiles(getStructuredSelection());
			if (files == null)
				fResourceAction.run();
			else
				fNodeOperation.accept(files);
		}
	}

	static SelectionListenerAction delete(IWorkbenchPartSite site, Runnable refresh) {
		Shell shell = site.getShell();
		return new Either(new DeleteResourceAction(site), false, files -> {
			if (MessageDialog.openConfirm(shell, "Delete", "Delete " + files.size() + " selected file(s) from disk?")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				apply(shell, "Delete", files, WRNodeActions::deleteTree, refresh); //$NON-NLS-1$
		});
	}

	static SelectionListenerAction move(IWorkbenchPartSite site, Runnable refresh) {
		Shell shell = site.getShell();
		return new Either(new MoveResourceAction(site), false, files -> {
			DirectoryDialog dialog = new DirectoryDialog(shell);
			dialog.setFilterPath(files.get(0).getParent());
			String dir = dialog.open();
			if (dir != null)
				apply(shell, "Move", files, f -> Files.move(f.toPath(), new File(dir, f.getName()).toPath()), refresh); //$NON-NLS-1$
		});
	}

	static SelectionListenerAction rename(IWorkbenchPartSite site, Runnable refresh) {
		Shell shell = site.getShell();
		return new Either(new RenameResourceAction(site), true, files -> {
			File file = files.get(0);
			InputDialog dialog = new InputDialog(shell, "Rename", "New name:", file.getName(), //$NON-NLS-1$ //$NON-NLS-2$
					name -> name.isEmpty() || new File(file.getParentFile(), name).exists() ? "The name is empty or taken." : null); //$NON-NLS-1$
			if (dialog.open() == InputDialog.OK)
				apply(shell, "Rename", files, f -> Files.move(f.toPath(), new File(f.getParentFile(), dialog.getValue()).toPath()), refresh); //$NON-NLS-1$
		});
	}
}
