/**
 * Sets the OSGi semantic version of this tool registry API package to 2.1.
 */
@Version("2.1")
package com.apple.transporter.toolregistry.api;

import org.osgi.annotation.versioning.Version;
