/**
 * Declares version 1.0 for the OSGi launcher package as an export.
 */
@org.osgi.annotation.versioning.Version("1.0")
package com.apple.transporter.launcher.osgi;
