/**
 * Exports this package to OSGi with package version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.software.assetpack;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
