/**
 * Marks the launcher API package with OSGi semantic package version 1.0.
 */
@Version("1.0")
package com.apple.transporter.launcher.api;

import org.osgi.annotation.versioning.Version;
