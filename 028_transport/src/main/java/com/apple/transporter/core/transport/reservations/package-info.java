/**
 * Exports this reservations package as OSGi bundle API, version 1.1.
 */
@Version("1.1")
@Export
package com.apple.transporter.core.transport.reservations;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
