/**
 * Exports the streams package to other OSGi bundles at version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.core.streams;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
