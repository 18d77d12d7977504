/**
 * Exports this header package to other bundles at package version 1.0.
 */
@Version("1.0")
@Export
package com.apple.transporter.core.webservice.headers;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
