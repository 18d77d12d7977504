package com.apple.transporter.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the launcher.
 */
public final class StreamUtil {
	private StreamUtil() {
	}

	/** Copies the input to the output until the input ends; neither is closed. */
	public static long copy(InputStream is, OutputStream os) throws IOException {
		// Returns the number of bytes copied; the input is read to its end.
		return is.transferTo(os);
	}
}
