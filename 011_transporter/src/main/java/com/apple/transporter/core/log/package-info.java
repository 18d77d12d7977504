/**
 * Exports this logging package to OSGi with a declared package version.
 */
@Version("1.7")
@Export
package com.apple.transporter.core.log;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
