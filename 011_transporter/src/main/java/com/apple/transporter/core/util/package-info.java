/**
 * Exports the utility package to OSGi consumers at package version 1.12.
 */
@Version("1.12")
@Export
package com.apple.transporter.core.util;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
