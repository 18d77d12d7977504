/*
 * Checked exception meaning that no manifest entry matched the requested group and platforms.
 */
package com.apple.transporter.download.software.api;

public class NoDownloadsFoundException extends Exception {
	public NoDownloadsFoundException(final String msg) {
		super(msg);
	}
}
