/**
 * Versions this exported OSGi package as 1.0 for importing bundles.
 */
@Version("1.0")
package com.apple.transporter.launcher.util;

import org.osgi.annotation.versioning.Version;
