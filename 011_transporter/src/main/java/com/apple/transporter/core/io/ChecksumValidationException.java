/*
 * An IOException for a file whose computed checksum differs from the expected one. The static
 * create method is the only way to build one, and it rejects any null argument before composing
 * the message.
 */
package com.apple.transporter.core.io;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

public class ChecksumValidationException extends IOException {
	private static final long serialVersionUID = -9029847517381475871L;

	private ChecksumValidationException(String msg) {
		super(msg);
	}

	/**
	 * For example, create("MD5", "a.bin", "ab", "cd") gives the message "MD5 checksum validation
	 * failed for file: a.bin, expected: ab, actual: cd".
	 */
	public static ChecksumValidationException create(@Nonnull String algorithm, @Nonnull String fileName, @Nonnull String expected, @Nonnull String actual) {
		Objects.requireNonNull(algorithm, "algorithm");
		Objects.requireNonNull(fileName, "fileName");
		Objects.requireNonNull(expected, "expected");
		Objects.requireNonNull(actual, "actual");
		return new ChecksumValidationException(algorithm + " checksum validation failed for file: " +
				fileName + ", expected: " + expected + ", actual: " + actual);
	}
}
