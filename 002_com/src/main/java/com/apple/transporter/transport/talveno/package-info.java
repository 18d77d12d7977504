/**
 * Declares version 4.0 of this package for OSGi semantic versioning.
 */
@Version("4.0")
package com.apple.transporter.transport.talveno;

import org.osgi.annotation.versioning.Version;
