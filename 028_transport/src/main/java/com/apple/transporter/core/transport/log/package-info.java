/**
 * Exports this logging package from its OSGi bundle at package version 1.2.
 */
@Version("1.2")
@Export
package com.apple.transporter.core.transport.log;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
