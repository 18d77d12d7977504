/**
 * Exports this package to other OSGi bundles at package version 2.3.0.
 */
@Version("2.3.0")
@Export
package com.apple.transporter.softwaresupport;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
