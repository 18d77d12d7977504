/*
 * Maps a normalized type name to a Platform; inside the interface the nested Exception shadows
 * java.lang.Exception, so resolvePlatform throws this checked type.
 */
package com.apple.transporter.software.common;

import com.apple.transporter.iris.contentdelivery.model.Platform;

import javax.annotation.Nonnull;

public interface PlatformResolver {
	
	@Nonnull
	Platform resolvePlatform(@Nonnull final String normalizedTypeName) throws Exception;

	class Exception extends java.lang.Exception {
		public Exception(final String message) {
			super(message);
		}
	}
	
}
