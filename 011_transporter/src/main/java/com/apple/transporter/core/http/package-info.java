/**
 * HTTP request content helpers shared by the upload transports.
 */
@Version("1.0")
@Export
package com.apple.transporter.core.http;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
