/**
 * Marks the util package with OSGi semantic version 1.4 for export.
 */
@Version("1.4")
package com.apple.transporter.launcher.util;

import org.osgi.annotation.versioning.Version;
