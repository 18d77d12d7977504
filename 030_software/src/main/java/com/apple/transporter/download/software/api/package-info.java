/**
 * Exports the software API package to OSGi at version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.download.software.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
