/**
 * Declares version 1.0 for the defaults package as an OSGi export.
 */
@Version("1.0")
package com.apple.transporter.launcher.defaults;

import org.osgi.annotation.versioning.Version;
