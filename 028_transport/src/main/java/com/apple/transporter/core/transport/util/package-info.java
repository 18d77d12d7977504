/**
 * Exports this transport utility package at version 1.2.
 */
@Version("1.2")
@Export
package com.apple.transporter.core.transport.util;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
