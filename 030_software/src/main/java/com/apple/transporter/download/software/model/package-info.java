/**
 * Exports the manifest model package to OSGi at version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.download.software.model;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
