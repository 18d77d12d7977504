/**
 * Gives the commlink API package its OSGi semantic version, 1.0.
 */
@Version("1.0")
package com.apple.transporter.commlink.api;

import org.osgi.annotation.versioning.Version;
