/**
 * OSGi exports this package at the stated version.
 */
@Version("1.0.0")
@Export
package com.apple.transporter.core.archive;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
