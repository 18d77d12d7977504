/**
 * Exports the mode package to other bundles under package version 1.1.
 */
@Version("1.1")
@Export
package com.apple.transporter.core.mode;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
