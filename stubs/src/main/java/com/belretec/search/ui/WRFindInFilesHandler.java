// Stand-in for the host IDE's "find in files" search command on an external location.
package com.belretec.search.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;

/** Asks for a text and lists the files under the command's location that contain it. */
public class WRFindInFilesHandler extends AbstractHandler {

	public static final String LOCATION = "com.belretec.search.ui.externalSearchLocation"; //$NON-NLS-1$

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String location = event.getParameter(LOCATION);
		if (location == null)
			throw new ExecutionException("No search location"); //$NON-NLS-1$
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		InputDialog input = new InputDialog(shell, "Search Text", "Text to find in " + location + ":", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				t -> t.isEmpty() ? "Enter a text." : null); //$NON-NLS-1$
		if (input.open() != InputDialog.OK)
			return null;
		List<String> hits;
		try (Stream<Path> files = Files.walk(Paths.get(location))) {
			hits = files.filter(Files::isRegularFile).filter(p -> contains(p, input.getValue()))
					.map(Path::toString).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new ExecutionException("Cannot search " + location, e); //$NON-NLS-1$
		}
		ListDialog result = new ListDialog(shell);
		result.setTitle("Search Text"); //$NON-NLS-1$
		result.setMessage(hits.size() + " file(s) contain \"" + input.getValue() + "\":"); //$NON-NLS-1$ //$NON-NLS-2$
		result.setContentProvider(ArrayContentProvider.getInstance());
		result.setLabelProvider(new LabelProvider());
		result.setInput(hits);
		result.open();
		return hits;
	}

	private static boolean contains(Path file, String text) {
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(text);
		} catch (IOException e) {
			return false;
		}
	}
}
