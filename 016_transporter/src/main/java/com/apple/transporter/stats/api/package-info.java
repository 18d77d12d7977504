/**
 * Sets the statistics API package at 1.2 under OSGi semantic versioning.
 */
@Version("1.2")
package com.apple.transporter.stats.api;

import org.osgi.annotation.versioning.Version;
