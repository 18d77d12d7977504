/**
 * Exports this package to other bundles at semantic version 2.0.
 */
@Version("2.0")
@Export
package com.apple.transporter.core.auth;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
