/**
 * Exports this package from its OSGi bundle under the stated semantic version.
 */
@Version("1.3")
@Export
package com.apple.transporter.results.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
