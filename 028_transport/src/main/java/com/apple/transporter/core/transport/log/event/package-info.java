/**
 * Exports this event package from the OSGi bundle at version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.core.transport.log.event;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
