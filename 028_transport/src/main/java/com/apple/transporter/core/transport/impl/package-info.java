/**
 * Declares OSGi semantic version 1.0 for the impl package.
 */
@Version("1.0")
package com.apple.transporter.core.transport.impl;

import org.osgi.annotation.versioning.Version;
