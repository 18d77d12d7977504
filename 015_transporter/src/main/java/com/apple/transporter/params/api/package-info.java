/**
 * Exports this package from its OSGi bundle under the stated semantic version.
 */
@Version("1.0")
@Export
package com.apple.transporter.params.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
