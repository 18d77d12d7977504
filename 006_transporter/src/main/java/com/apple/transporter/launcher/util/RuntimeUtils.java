package com.apple.transporter.launcher.util;

import com.apple.transporter.launcher.osgi.Version;

/**
 * Runtime utility methods for initialization.
 *
 */
public class RuntimeUtils {

	/**
	 * No public constructor, for static methods only.
	 */
	private RuntimeUtils() {
		throw new UnsupportedOperationException(
				getClass().getName() + " only supports static method calls" );
	}

	/**
	 * Gets the major version of the Java runtime.
	 * <p>
	 * If the java.version system property value cannot be parsed as a version,
	 * the legacy 1.x format is tried, taking the second fragment as the major
	 * version. If that fails as well, 5 is returned.
	 * </p>
	 *
	 * @return the major version, for Java 5 it returns five and for Java 8 it
	 *         returns 8
	 */
	public static int getJavaMajorVersion() {

		// 5 is returned whenever java.version cannot be interpreted.
		final int defaultResult = 5;
		final String javaVersion = System.getProperty( "java.version" );

		try {
			// Modern values such as "11.0.2" parse directly, giving 11.
			final Version v = Version.parseVersion( javaVersion );

			return v.getMajor();
		}
		catch ( final IllegalArgumentException iax ) {

			// Legacy form: for "1.8.0_292" the second fragment gives 8.
			final String[] fragments = javaVersion.split( "\\." );
			// Any other first fragment that failed to parse falls back to 5.
			if ( !fragments[0].equals( "1" ) )
				return defaultResult;

			/*
			 * A bare "1" has no minor version to use
			 */
			if ( fragments.length < 2 ) {
				return defaultResult;
			}

			try {
				final int minorVers = Integer.parseInt( fragments[1] );
				return minorVers;
			}
			catch ( final NumberFormatException nfx ) {
				return defaultResult;
			}
		}
	}

	/**
	 * Java edition name for the running Java major version.
	 */
	public static String getJavaEditionString() {
		return getJavaEditionString( getJavaMajorVersion() );
	}

	/**
	 * Java edition name for the given Java major version.
	 */
	public static String getJavaEditionString(final int majorVersion) {
		// Every major version from 9 upward maps to the same name.
		if ( majorVersion >= 9 ) {
			return "jse9";
		}
		else if ( majorVersion >= 8 ) {
			return "j2se8";
		}
		else if ( majorVersion >= 7 ) {
			return "j2se7";
		}
		else if ( majorVersion >= 6 ) {
			return "j2se6";
		}

		// Versions below 6, including the fallback 5, map here.
		return "j2se5";
	}

	public static String getBundleJreVersionString() {
		return getBundleJreVersionString( getJavaMajorVersion() );
	}

	public static String getBundleJreVersionString(final int majorVersion) {
		if ( majorVersion >= 9 ) {
			return "bundles-9";
		}
		else if ( majorVersion >= 8 ) {
			return "bundles-1.8";
		}
		else if ( majorVersion >= 7 ) {
			return "bundles-1.7";
		}
		else if ( majorVersion >= 6 ) {
			return "bundles-1.6";
		}

		// Versions below 6 use the plain name without a JRE suffix.
		return "bundles";
	}

	/**
	 * Determine if the Java runtime is newer than or same as Java version
	 * majorVersionToCheckAgainst.
	 *
	 * @param majorVersionToCheckAgainst
	 *          the version number to be checked
	 * @return true if Java major version is &ge;
	 *         majorVersionToCheckAgainst, otherwise false
	 */
	public static boolean isJavaMajorVersionGreaterThanOrEqualTo(
			int majorVersionToCheckAgainst) {
		// Reparses java.version on each call; nothing is cached.
		final int javaMajorVersion = getJavaMajorVersion();
		return javaMajorVersion >= majorVersionToCheckAgainst;
	}

	public static boolean isJava16OrBetter() {
		return isJavaMajorVersionGreaterThanOrEqualTo( 6 );
	}

	/**
	 * {@code true} if Java version is 7 or newer.
	 *
	 * @return whether Java version is 7 or newer
	 */
	public static boolean isJava17OrBetter() {
		return isJavaMajorVersionGreaterThanOrEqualTo( 7 );
	}

	/**
	 * {@code true} if Java version is 8 or newer.
	 *
	 * @return whether Java version is 8 or newer
	 */
	public static boolean isJava18OrBetter() {
		return isJavaMajorVersionGreaterThanOrEqualTo( 8 );
	}

	/**
	 * {@code true} if Java version is 9 or newer.
	 *
	 * @return whether Java version is 9 or newer
	 */
	public static boolean isJava9OrBetter() {
		return isJavaMajorVersionGreaterThanOrEqualTo( 9 );
	}
}
