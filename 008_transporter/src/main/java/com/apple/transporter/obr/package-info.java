/**
 * Declares the package's version for OSGi semantic versioning.
 */
@Version("1.0")
package com.apple.transporter.obr;

import org.osgi.annotation.versioning.Version;
