/**
 * Exports the transport API package to OSGi bundles, which import it by this package version.
 */
@Version("1.7")
@Export
package com.apple.transporter.transport.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
