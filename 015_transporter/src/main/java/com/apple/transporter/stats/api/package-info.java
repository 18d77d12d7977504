/**
 * Exports the stats API package for other OSGi bundles, with the package version its importers
 * resolve against.
 */
@Version("2.0")
@Export
package com.apple.transporter.stats.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
