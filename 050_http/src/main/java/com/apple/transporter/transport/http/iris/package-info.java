/**
 * Exports this HTTP transport package to other OSGi bundles at version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.transport.http.iris;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
