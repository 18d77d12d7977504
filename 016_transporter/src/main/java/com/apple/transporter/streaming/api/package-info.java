/**
 * Gives the streaming API package version 2, which OSGi reads as 2.0.0.
 */
@Version("2")
package com.apple.transporter.streaming.api;

import org.osgi.annotation.versioning.Version;
