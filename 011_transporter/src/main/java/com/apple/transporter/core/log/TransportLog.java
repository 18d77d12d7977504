/*
 * Wraps an extra transport log as a web service argument, holding either inline text or a file.
 * The string factory picks its key by form: gzip plus Base64 text unless the system property
 * disableParameterCompression is set or compression fails, otherwise raw text. The file factory
 * accepts only existing, non-empty, non-directory files. addToArgumentsMap then puts the string,
 * or the server path of the streamed file, under the chosen key.
 */
package com.apple.transporter.core.log;

import com.apple.transporter.core.streaming.StreamingUtil;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.webservice.WebServiceArgument;
import com.apple.transporter.streaming.api.StreamableContent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public class TransportLog implements WebServiceArgument {

	/**
	 * Map key used by addToArgumentsMap; each constructor sets exactly one of logString and
	 * logFile and leaves the other null.
	 */
	private final String argKey;
	private final String logString;
	private final File logFile;

	TransportLog(final String argKey, final String logString ) {
		this.argKey = argKey;
		this.logString = logString;
		this.logFile = null;
	}

	TransportLog(final String argKey, final File logFile ) {
		this.argKey = argKey;
		this.logString = null;
		this.logFile = logFile;
	}

	public @Nullable String getLogString() {
		return logString;
	}

	public @Nullable File getLogFile() {
		return logFile;
	}

	@Override
	public void addToArgumentsMap(final Map<String, Object> args) {
		// The string form is checked first, so a string-built instance never touches the
		// file-streaming path.
		if (null != this.logString) {
			args.put(this.argKey, this.logString);
		} else if (null != this.logFile) {
			try {
				final StreamableContent sc = StreamingUtil.createStreamableContentFromFile(this.logFile, "text/plain", true);

				// the file is passed as a streamed asset; the args map only gets its server file path
				addStreamableContentToArgs(sc, args);
				final String path = StreamingUtil.getServerFilePath(sc);
				args.put(this.argKey, path);
			} catch (final Exception ex) {
				throw new RuntimeException(ex);
			}
		} else {
			// Reached only when a constructor was given a null string or file.
			throw new IllegalStateException("no logFile or logString has been set.");
		}
	}

	public static Optional<TransportLog> extraTransportLog (final String extraTransportLog) {
		if (extraTransportLog == null || extraTransportLog.isEmpty()) {
			return Optional.empty();
		}

		// Compression stays on unless the property exists, whatever its value.
		if ((System.getProperty("disableParameterCompression") == null)) {
			try {
				return Optional.of(new TransportLog("ExtraTransportLogCompressed",
						StreamUtil.bytesToBase64Gzip(stripControlChars(extraTransportLog).getBytes(StandardCharsets.UTF_8))));
			} catch (final IOException e) {
				// Falls through to the raw key below, which sends the original text without
				// control-character stripping.
				Logger.info("Failed to compress transporter extra log; sending raw bytes");
			}
		}
		return Optional.of(new TransportLog("ExtraTransportLog", extraTransportLog));
	}

	public static Optional<TransportLog> extraTransportLog (final File logFile) {
		// A missing, directory or zero-length file yields no argument at all.
		if (logFile == null || !logFile.exists() || logFile.isDirectory() || 0L == logFile.length()) {
			return Optional.empty();
		}

		return Optional.of(new TransportLog("ExtraTransportLogFile", logFile));
	}
	

	static String stripControlChars(final String in) {
		if (in == null) {
			return null;
		}

		String strippedCrtlChars = in;
		for (int i = 0; i < strippedCrtlChars.length(); i++) {
			final char c = strippedCrtlChars.charAt(i);
			if (Character.isIdentifierIgnorable(c)) {
				strippedCrtlChars = strippedCrtlChars.replace(c, ' ');
			}
		}

		return strippedCrtlChars;
	}

}
