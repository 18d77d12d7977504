/**
 * Exports this package to other OSGi bundles under a package version.
 */
@Version("1.5")
@Export
package com.apple.transporter.core.webservice;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
