/**
 * Exports this upload API package at version 2.0.
 */
@Version("2.0")
@Export
package com.apple.transporter.core.transport.upload.api;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
