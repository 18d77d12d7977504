/**
 * Sets the OSGi semantic version of this argument-editing API package to 1.0.
 */
@Version("1.0")
package com.apple.transporter.args.api;

import org.osgi.annotation.versioning.Version;
