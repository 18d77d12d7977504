/**
 * Exports the JWT package from the OSGi bundle so other bundles can import it at version 2.0.
 */
@Version("2.0")
@Export
package com.apple.transporter.core.auth.jwt;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
