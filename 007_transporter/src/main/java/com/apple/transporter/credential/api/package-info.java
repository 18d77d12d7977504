/**
 * Sets the OSGi semantic version of this credential API package to 1.0.
 */
@Version("1.0")
package com.apple.transporter.credential.api;

import org.osgi.annotation.versioning.Version;
