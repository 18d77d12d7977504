/**
 * Sets the OSGi version of the transport API package to 1.0.
 */
@Version("1.0")
package com.apple.transporter.transport.api;

import org.osgi.annotation.versioning.Version;
