/**
 * Exports the request argument package to other bundles at package version 1.5.
 */
@Version("1.5")
@Export
package com.apple.transporter.core.ws.dto.requests;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
