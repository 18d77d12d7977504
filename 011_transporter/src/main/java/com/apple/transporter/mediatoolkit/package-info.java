/**
 * Helpers around the media description toolkit.
 */
@Version("1.0")
@Export
package com.apple.transporter.mediatoolkit;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
