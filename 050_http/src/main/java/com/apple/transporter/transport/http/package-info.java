/**
 * Exports the HTTP transport package to other OSGi bundles at package version 1.2.
 */
@Version("1.2")
@Export
package com.apple.transporter.transport.http;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
