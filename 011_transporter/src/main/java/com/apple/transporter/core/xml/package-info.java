/**
 * Exports this package to OSGi consumers at package version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.core.xml;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
