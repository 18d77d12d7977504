/**
 * Exports the net package to other bundles under package version 1.4.
 */
@Version("1.4")
@Export
package com.apple.transporter.core.net;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
