/**
 * Exports this package through OSGi with package version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.software.common;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
