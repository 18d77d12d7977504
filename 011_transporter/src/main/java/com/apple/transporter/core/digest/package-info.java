/**
 * Exports the digest package to OSGi with a package version.
 */
@Version("2.0")
@Export
package com.apple.transporter.core.digest;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
