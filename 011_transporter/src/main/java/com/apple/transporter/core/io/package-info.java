/**
 * Marks this package as exported by the OSGi bundle, at package version 1.7.
 */
@Version("1.7")
@Export
package com.apple.transporter.core.io;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
