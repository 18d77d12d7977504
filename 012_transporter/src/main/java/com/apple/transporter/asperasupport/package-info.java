/**
 * Exports the Aspera support package to other bundles, versioned 2.0.0.
 */
@Version("2.0.0")
@Export
package com.apple.transporter.asperasupport;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
