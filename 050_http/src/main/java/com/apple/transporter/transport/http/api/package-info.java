/**
 * Exports this package to OSGi consumers at the version declared here.
 */
@Version("2.1")
@Export
package com.apple.transporter.transport.http.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
