/*
 * Represents a version of up to four parts, built from numbers or parsed from text, and orders
 * versions by major, minor and micro compared as numbers, then by the qualifier compared as plain
 * text. Both constructors reject negative numbers and any qualifier with characters other than
 * letters, digits, underscore and hyphen, so every instance keeps those rules. equals follows
 * compareTo, and hashCode uses the same four fields.
 */
package com.apple.transporter.launcher.osgi;

import java.util.Objects;

/**
 * An OSGi version: {@code major[.minor[.micro[.qualifier]]]}, compared in that order.
 */
public class Version implements Comparable<Version> {
	/** The version 0.0.0. */
	public static final Version emptyVersion = new Version(0, 0, 0);

	private final int major;
	private final int minor;
	private final int micro;
	/**
	 * Never null; an empty qualifier sorts before any non-empty one.
	 */
	private final String qualifier;

	public Version(int major, int minor, int micro) {
		this(major, minor, micro, "");
	}

	public Version(int major, int minor, int micro, String qualifier) {
		if (major < 0 || minor < 0 || micro < 0) {
			throw new IllegalArgumentException("negative version component");
		}
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.qualifier = (qualifier == null) ? "" : qualifier;
		if (!this.qualifier.matches("[A-Za-z0-9_-]*")) {
			throw new IllegalArgumentException("invalid qualifier: " + qualifier);
		}
	}

	/**
	 * @param version the text form
	 * @throws IllegalArgumentException if it is not a version
	 */
	public Version(String version) {
		// The limit of 4 puts everything after the third dot into the qualifier, where the pattern
		// check then rejects extra dots; for example, 1.2.3.a.b fails on the qualifier a.b.
		final String[] parts = version.trim().split("\\.", 4);
		try {
			this.major = parse(parts[0]);
			this.minor = (parts.length > 1) ? parse(parts[1]) : 0;
			this.micro = (parts.length > 2) ? parse(parts[2]) : 0;
		} catch (NumberFormatException e) {
			// For example, 1.8.0_292 ends up here because 0_292 is not a number.
			throw new IllegalArgumentException("invalid version: " + version, e);
		}
		this.qualifier = (parts.length > 3) ? parts[3] : "";
		if (!this.qualifier.matches("[A-Za-z0-9_-]*")) {
			throw new IllegalArgumentException("invalid version: " + version);
		}
	}

	private static int parse(String s) {
		final int i = Integer.parseInt(s);
		// Integer.parseInt accepts a leading sign, so a minus is caught by the range check and a
		// plus by the prefix check.
		if (i < 0 || s.startsWith("+")) {
			throw new NumberFormatException(s);
		}
		return i;
	}

	/** Parses the text; null or blank gives 0.0.0. */
	public static Version parseVersion(String version) {
		if (version == null || version.trim().isEmpty()) {
			// Blank text gives a new 0.0.0, which equals emptyVersion.
			return new Version(0, 0, 0);
		}
		return new Version(version);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	@Override
	public int compareTo(Version o) {
		int c = Integer.compare(major, o.major);
		if (c == 0) {
			c = Integer.compare(minor, o.minor);
		}
		if (c == 0) {
			c = Integer.compare(micro, o.micro);
		}
		// For example, 1.10.0 against 1.9.3 is decided at minor, 10 over 9, so the text order of
		// the digits never matters.
		return (c == 0) ? qualifier.compareTo(o.qualifier) : c;
	}

	@Override
	public boolean equals(Object o) {
		// Because this uses compareTo, 1 and 1.0.0 parse to equal versions with equal hash codes.
		return (o instanceof Version) && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, micro, qualifier);
	}

	@Override
	public String toString() {
		// Always prints three numbers; for example, new Version("1") prints 1.0.0.
		return major + "." + minor + "." + micro + (qualifier.isEmpty() ? "" : "." + qualifier);
	}
}
