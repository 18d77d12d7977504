/**
 * Declares semantic version 2.0 for this package through the OSGi versioning annotation.
 */
@Version("2.0")
package com.apple.transporter.obr;

import org.osgi.annotation.versioning.Version;
