/*
 * Checked exception raised when no bundle matches a required symbolic name and version range; it
 * keeps both as public fields and names them in its message.
 */
package com.apple.transporter.bootstrap;

import com.apple.transporter.launcher.osgi.VersionRange;

public class BundleNotFoundException extends Exception {
	private static final long serialVersionUID = -801395339095602330L;
	
	public final String symbolicName;
	public final VersionRange range;
	
	public BundleNotFoundException(String symbolicName, VersionRange range) {
		// Calls range.toString() directly, so a null range throws NullPointerException here.
		super("bundle=[" + symbolicName + "] version=" + range.toString() + " not found.");
		this.symbolicName = symbolicName;
		this.range = range;
	}
}
