// Stand-in for the maker's logging helper (not served): mutes and restores System.out and System.err.
package com.hirschmann.common.utils;

import java.io.OutputStream;
import java.io.PrintStream;

public class LogHelper {
	private static final PrintStream MUTED = new PrintStream(OutputStream.nullOutputStream());
	private static PrintStream out, err;

	public static synchronized void setOutStreamsState(boolean state) {
		if (!state && out == null) {
			out = System.out;
			err = System.err;
			System.setOut(MUTED);
			System.setErr(MUTED);
		} else if (state && out != null) {
			System.setOut(out);
			System.setErr(err);
			out = err = null;
		}
	}
}
