/**
 * Makes the toolregistry API package importable by other OSGi bundles, versioned by the annotation
 * above it.
 */
@Version("2.1.0")
@Export
package com.apple.transporter.toolregistry.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
