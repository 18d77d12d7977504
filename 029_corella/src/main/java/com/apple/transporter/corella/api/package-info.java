/**
 * Exports this API package as an OSGi bundle package at version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.corella.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
