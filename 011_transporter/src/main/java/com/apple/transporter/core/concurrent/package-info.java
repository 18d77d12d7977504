/**
 * Exports the concurrency helpers package at version 2.1.
 */
@Version("2.1")
@Export
package com.apple.transporter.core.concurrent;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
