/**
 * Declares the OSGi semantic version 1.0 for the update package.
 */
@Version("1.0")
package com.apple.transporter.update;

import org.osgi.annotation.versioning.Version;
