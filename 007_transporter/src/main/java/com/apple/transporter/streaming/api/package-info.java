/**
 * Sets the OSGi semantic version of this streaming API package to 2.0.
 */
@Version("2.0")
package com.apple.transporter.streaming.api;

import org.osgi.annotation.versioning.Version;
