/**
 * Gives the package an OSGi semantic version.
 */
@Version("1.1.1")
package com.apple.transporter.log4j2;

import org.osgi.annotation.versioning.Version;
