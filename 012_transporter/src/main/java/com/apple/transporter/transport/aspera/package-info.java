/**
 * Versions the Aspera transport package at 4.0 for OSGi imports.
 */
@Version("4.0")
package com.apple.transporter.transport.aspera;

import org.osgi.annotation.versioning.Version;
