package com.apple.transporter.launcher.util;

/**
 * String helpers for the launcher.
 */
public final class StringUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private StringUtil() {
	}

	/** Lower-case hex digits of the bytes, two a byte. */
	public static String byteArrayToHexString(byte[] bytes) {
		final char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes sign extension: byte 0xf0 shifts to -1, masks to 15, giving f0.
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
