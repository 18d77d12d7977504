/**
 * Exports this package to OSGi consumers at package version 1.5.
 */
@Version("1.5")
@Export
package com.apple.transporter.core.ws.methods;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
