/**
 * Exports this package for OSGi bundles at version 1.1.
 */
@Version("1.1")
@Export
package com.apple.transporter.software.builds;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
