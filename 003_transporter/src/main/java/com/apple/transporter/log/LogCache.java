/*
 * Buffers log text in memory so it can be sent as one web-service argument, either gzip-compressed
 * into a byte buffer or as plain text in a StringWriter. createLogCache picks compression unless
 * the disableParameterCompression property is set or the application mode does not support it, and
 * falls back to plain text if the gzip stream cannot be opened. Messages go through write, which
 * blanks identifier-ignorable characters, and transportLog builds the result. For the compressed
 * form transportLog closes the writer, so every write must come before it.
 */
package com.apple.transporter.log;

import com.apple.transporter.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Not thread safe
 */
public abstract class LogCache {

	/**
	 * Initial capacity of the compressed byte buffer, 10 MiB unless the system property overrides
	 * it with a positive value.
	 */
	private static int _startLogCacheMemorySize = 10 * 1024 * 1024;
	private static boolean startLogCacheMemorySizeInitialized = false;

	final Writer writer;

	LogCache(Writer writer) {
		this.writer = writer;
	}

	public abstract TransportLog transportLog();

	void write(String logMessage) throws IOException {
		writer.write(TransportLog.stripControlChars(logMessage));
	}

	static LogCache createLogCache(org.slf4j.Logger log) {
		if (System.getProperty("disableParameterCompression") == null && Application.modeSupportsLogCompression()) {
			// The capacity is only a starting size, since the byte stream grows as more compressed
			// data arrives.
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(startLogCacheMemorySize());
			try {
				GZIPOutputStream logCacheZipStream = new GZIPOutputStream(byteStream);
				return new CompressedLogCache(byteStream, new OutputStreamWriter(logCacheZipStream));
			} catch (IOException e) {
				log.trace("unable to compress log stream", e);
			}
		}
		return new PlaintextLogCache();
	}

	private static int startLogCacheMemorySize() {
		// The property is read lazily, on first use.
		if (!startLogCacheMemorySizeInitialized) {
			String propName = "com.apple.transporter.log.startLogCacheMemorySize";
			String s = System.getProperty(propName);
			if (s != null) {
				try {
					int size = Integer.parseInt(s);
					if (size > 0) {
						_startLogCacheMemorySize = size;
					}
					// The flag is set only after a successful parse, so an unset or malformed
					// property is read again on every call; "0" or "-5" parse, keep the default
					// and stop further reads.
					startLogCacheMemorySizeInitialized = true;
				} catch (NumberFormatException e) {
					System.err.println("Invalid value for property " + propName);
				}
			}
		}
		return _startLogCacheMemorySize;
	}

	private static class PlaintextLogCache extends LogCache {
		PlaintextLogCache() {
			super(new StringWriter());
		}

		@Override
		public TransportLog transportLog() {
			// The key tells the receiver the value is uncompressed text.
			return new TransportLog("TransportLog", writer.toString());
		}

	}

	private static class CompressedLogCache extends LogCache {
		private final ByteArrayOutputStream byteStream;

		CompressedLogCache(ByteArrayOutputStream byteStream, Writer writer) {
			super(writer);
			this.byteStream = byteStream;
		}

		@Override
		public TransportLog transportLog() {
			return new TransportLog("TransportLogCompressed", byteStreamAsBase64());
		}

		private String byteStreamAsBase64() {
			try {
				writer.close(); // finishes the gzip stream before its bytes are read
			} catch (IOException e) {
				Logger.extreme("unable to close log stream", e);
			}

			try {
				// Encodes the finished gzip bytes as Base64 text; null is returned only if UTF-8
				// is unavailable.
				return new String(Base64.encodeBase64(byteStream.toByteArray()), "utf-8");
			} catch (UnsupportedEncodingException e) {
				Logger.extreme("utf-8 is not supported", e);
				return null;
			}
		}
	}
}
