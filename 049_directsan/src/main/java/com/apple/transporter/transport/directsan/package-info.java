/**
 * Declares the package's export version for OSGi semantic versioning.
 */
@Version("1.0")
package com.apple.transporter.transport.directsan;

import org.osgi.annotation.versioning.Version;
