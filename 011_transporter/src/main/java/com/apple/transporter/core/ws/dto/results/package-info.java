/**
 * Exports this package from the OSGi bundle at package version 1.4.
 */
@Version("1.4")
@Export
package com.apple.transporter.core.ws.dto.results;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
