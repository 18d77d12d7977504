/**
 * Exports this package to other OSGi bundles under the version declared below.
 */
@Export
@Version("1.0.62")
package com.apple.transporter.iris.session.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
