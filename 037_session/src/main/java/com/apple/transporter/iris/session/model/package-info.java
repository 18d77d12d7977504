/**
 * Marks the session model package as version 1.0 under OSGi package versioning.
 */
@Version("1.0")
package com.apple.transporter.iris.session.model;

import org.osgi.annotation.versioning.Version;
