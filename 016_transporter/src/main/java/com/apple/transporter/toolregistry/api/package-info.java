/**
 * Gives the tool registry API package OSGi package version 2.0.
 */
@Version("2.0")
package com.apple.transporter.toolregistry.api;

import org.osgi.annotation.versioning.Version;
