/**
 * Exports these event value types as a versioned OSGi package.
 */
@Version("1.0")
@Export
package com.apple.transporter.core.log.events;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
