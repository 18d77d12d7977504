package com.apple.transporter.asc.util;

import com.apple.transporter.iris.contentdelivery.model.Platform;

import javax.annotation.Nonnull;

/**
 * Maps user-supplied platform names to Platform values.
 */
public interface PlatformResolver {


	@Nonnull
	Platform resolvePlatform(@Nonnull String platformAlias) throws Exception;

	/**
	 * Nested checked type that shadows java.lang.Exception inside this interface and its
	 * implementors.
	 */
	class Exception extends java.lang.Exception {

		/**
		 * Constructs an {@code Exception} with the specified detail message.
		 *
		 * @param message the detail message (which is saved for later retrieval
		 * by the {@link #getMessage()} method)
		 */
		public Exception(String message) {
			super(message);
		}
	}
}
