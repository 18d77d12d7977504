/**
 * Exported to other OSGi bundles at package version 1.4.
 */
@Version("1.4")
@Export
package com.apple.transporter.core.streaming;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
