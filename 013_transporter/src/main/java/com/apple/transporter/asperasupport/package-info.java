/**
 * Declares exported package version 2.0.0 for OSGi semantic versioning.
 */
@Version("2.0.0")
package com.apple.transporter.asperasupport;

import org.osgi.annotation.versioning.Version;
