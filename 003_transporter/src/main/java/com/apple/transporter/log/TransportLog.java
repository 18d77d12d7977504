/*
 * Holds one key/value pair that addToArgumentsMap puts into a web-service argument map, where the
 * key tells the receiver whether the value is plain or gzip-then-Base64 text. Instances come from
 * LogCache or from extraTransportLog.
 */
package com.apple.transporter.log;

import com.apple.transporter.arg.WebServiceArgument;
import com.apple.transporter.util.StreamUtil;

import java.io.IOException;
import java.util.Map;

public class TransportLog implements WebServiceArgument {

	private final String argKey;
	private final String logString;

	TransportLog(String argKey, String logString) {
		this.argKey = argKey;
		this.logString = logString;
	}

	@Override
	public void addToArgumentsMap(Map<String, Object> arguments) {
		arguments.put(argKey, logString);
	}

	public static TransportLog extraTransportLog(String extraTransportLog) {
		// Null or empty input yields no argument at all.
		if (extraTransportLog == null || extraTransportLog.isEmpty()) return null;
		if (System.getProperty("disableParameterCompression") == null) {
			try {
				return new TransportLog("ExtraTransportLogCompressed", StreamUtil.bytesToBase64Gzip(stripControlChars(extraTransportLog).getBytes("utf-8")));
			} catch (IOException e) {
				Logger.info("Failed to compress transporter extra log; sending raw bytes");
			}
		}
		// Reached when compression is disabled or failed; the text is sent as given.
		return new TransportLog("ExtraTransportLog", extraTransportLog);
	}

	static String stripControlChars(String in) {
		if (in == null) return null;
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			if (Character.isIdentifierIgnorable(c)) {
				in = in.replace(c, ' ');
			}
		}
		return in;
	}
}
