/**
 * Exports the streaming API package to other OSGi bundles under the package version declared here.
 */
@Version("2.0")
@Export
package com.apple.transporter.streaming.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
