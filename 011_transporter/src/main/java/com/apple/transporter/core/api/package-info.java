/**
 * Exports the core API package at version 1.9 for other OSGi bundles.
 */
@Version("1.9")
@Export
package com.apple.transporter.core.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
