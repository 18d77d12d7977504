/**
 * Exports this package to other OSGi bundles at package version 2.0.
 */
@Version("2.0")
@Export
package com.apple.transporter.analysis.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
