/**
 * Marks the util package with OSGi semantic package version 1.1.
 */
@Version("1.1")
package com.apple.transporter.util;

import org.osgi.annotation.versioning.Version;
