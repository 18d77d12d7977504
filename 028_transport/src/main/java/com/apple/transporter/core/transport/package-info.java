/**
 * Exports this package to other bundles at version 4.0 for importers.
 */
@Version("4.0")
@Export
package com.apple.transporter.core.transport;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
