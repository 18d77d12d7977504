/**
 * Exports this package as OSGi bundle API at package version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.software.assetpack.common;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
