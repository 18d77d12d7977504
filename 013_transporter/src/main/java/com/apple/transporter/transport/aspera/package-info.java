/**
 * Declares exported package version 1.0 for OSGi semantic versioning.
 */
@Version("1.0")
package com.apple.transporter.transport.aspera;

import org.osgi.annotation.versioning.Version;
