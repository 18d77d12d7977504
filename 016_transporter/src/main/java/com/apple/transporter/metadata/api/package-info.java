/**
 * Gives the metadata prober API package OSGi version 1.0, used when bundles resolve imports.
 */
@Version("1.0")
package com.apple.transporter.metadata.api;

import org.osgi.annotation.versioning.Version;
