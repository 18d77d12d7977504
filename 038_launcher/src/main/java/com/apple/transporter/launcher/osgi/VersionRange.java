/*
 * Describes a set of versions between a floor and an optional ceiling, each bound open or closed,
 * and tests whether a version falls inside it. parse accepts bracket notation or a bare version. A
 * bare version or blank text yields a range with no ceiling, and isInRange then checks only the
 * floor.
 */
package com.apple.transporter.launcher.osgi;

/**
 * An OSGi version range such as {@code [1.0,2.0)}; a single version means that version or higher.
 */
public class VersionRange {
	private final Version floor;
	private final boolean floorInclusive;
	private final Version ceiling;
	private final boolean ceilingInclusive;

	public VersionRange(Version floor, boolean floorInclusive, Version ceiling, boolean ceilingInclusive) {
		this.floor = floor;
		this.floorInclusive = floorInclusive;
		this.ceiling = ceiling;
		this.ceilingInclusive = ceilingInclusive;
	}

	/**
	 * Parses a range; null or blank is every version.
	 *
	 * @throws IllegalArgumentException if the text is not a range
	 */
	public static VersionRange parse(String range) {
		if (range == null || range.trim().isEmpty()) {
			// Floor 0.0.0 inclusive admits every version, since no version part can be negative.
			return new VersionRange(new Version(0, 0, 0), true, null, false);
		}
		final String s = range.trim();
		final char first = s.charAt(0);
		if (first != '[' && first != '(') {
			return new VersionRange(new Version(s), true, null, false);
		}
		final char last = s.charAt(s.length() - 1);
		final int comma = s.indexOf(',');
		if ((last != ']' && last != ')') || comma < 0) {
			throw new IllegalArgumentException("invalid version range: " + range);
		}
		// The text inside the brackets is split at the first comma; for example, (0,1.9.3) gives
		// floor 0.0.0 exclusive and ceiling 1.9.3 exclusive.
		return new VersionRange(new Version(s.substring(1, comma)), first == '[',
				new Version(s.substring(comma + 1, s.length() - 1)), last == ']');
	}

	public boolean isInRange(Version version) {
		final int f = version.compareTo(floor);
		if (f < 0 || (f == 0 && !floorInclusive)) {
			return false;
		}
		if (ceiling == null) {
			return true;
		}
		final int c = version.compareTo(ceiling);
		return c < 0 || (c == 0 && ceilingInclusive);
	}

	@Override
	public String toString() {
		if (ceiling == null) {
			return floor.toString();
		}
		return (floorInclusive ? "[" : "(") + floor + "," + ceiling + (ceilingInclusive ? "]" : ")");
	}
}
