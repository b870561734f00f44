/*
 * Stand-in for the host IDE's process monitor: waits for a process while draining its output.
 */
package com.belretec.runtime.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProcessMonitor {

	/** Told of each piece of output as it arrives. */
	public interface ICallback {
		void output(String text);
	}

	/**
	 * Writes input (if any) to the process, collects stdout and stderr into the buffers until the
	 * process ends and returns its exit code; on cancel the process is destroyed and -1 returned.
	 */
	public static int monitorProcess(Process p, IProgressMonitor monitor, String input, StringBuffer output,
			StringBuffer error, ICallback callback) {
		Thread out = drain(p.getInputStream(), output, callback);
		Thread err = drain(p.getErrorStream(), error, callback);
		try (OutputStream in = p.getOutputStream()) {
			if (input != null)
				in.write(input.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the process does not read its input
		}
		try {
			while (!p.waitFor(50, TimeUnit.MILLISECONDS)) {
				if (monitor != null && monitor.isCanceled()) {
					p.destroy();
					return -1;
				}
			}
			out.join();
			err.join();
		} catch (InterruptedException e) {
			p.destroy();
			Thread.currentThread().interrupt();
			return -1;
		}
		return p.exitValue();
	}

	private static Thread drain(final InputStream stream, final StringBuffer buffer, final ICallback callback) {
		Thread t = new Thread(() -> {
			char[] chars = new char[4096];
			try (Reader r = new InputStreamReader(stream)) {
				for (int n; (n = r.read(chars)) > 0;) {
					String s = new String(chars, 0, n);
					if (buffer != null)
						buffer.append(s);
					if (callback != null)
						callback.output(s);
				}
			} catch (IOException e) {
				// the stream closed with the process
			}
		}, "process output"); //$NON-NLS-1$
		t.setDaemon(true);
		t.start();
		return t;
	}
}
