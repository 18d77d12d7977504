/**
 * Declares the OSGi semantic version exported for this package.
 */
@Version("1.2.0")
package com.apple.transporter.launcher.asu;

import org.osgi.annotation.versioning.Version;
