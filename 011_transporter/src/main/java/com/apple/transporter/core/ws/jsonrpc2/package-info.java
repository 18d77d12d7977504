/**
 * Exports this package from its OSGi bundle at version 2.1.
 */
@Version("2.1")
@Export
package com.apple.transporter.core.ws.jsonrpc2;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
