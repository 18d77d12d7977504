package com.apple.transporter.util;

import com.apple.transporter.util.osgi.Version;

import java.lang.reflect.Method;

public class RuntimeUtils {
	private RuntimeUtils() {
		throw new UnsupportedOperationException(getClass().getName() + " only supports static method calls");
	}
	
	public static boolean isMacOS() {
		String os = System.getProperty("os.name");
		// Throws NullPointerException if os.name is unset.
		return os.equalsIgnoreCase("Mac OS X");
	}
	
	/**
	 * <p>
	 * Returns the Java major version of the running JVM, or 5 if it can't be determined.
	 * </p>
	 * 
	 * <p>
	 * For example, for these 'java.version' strings:
	 * 
	 * <ul>
	 * <li>"1.6.0_xx (JDK 6)"</li>
	 * <li>"1.7.0_xx (JDK 7)"</li>
	 * <li>"1.8.0_xx (Java 8)"</li>
	 * <li>9-ea (JDK 9)</li>
	 * <li>"9.0.1 (JDK 9)"</li>
	 * <li>10-ea (JDK 10)</li>
	 * <li>"10.0.1 (JDK 10)"</li>
	 * <li>11-ea (JDK 11)</li>
	 * <li>"11.0.1 (JDK 11)"</li>
	 * </ul>
	 * 
	 * @return
	 */
	public static int getJavaMajorVersion() {
		/*
		 * Default - For unknown or unsupported Java version, return 5.
		 */
		int defaultResult = 5;

		/*
		 * First we need to determine the Java runtime version. If we were to use JDK 9
		 * APIs, these APIs would not exist in earlier JDK releases.
		 * 
		 * So we must invoke any JDK 9-specific APIs via reflection. If it exists it will
		 * be used.
		 */
		try {
			// This is what this looks like without reflection; however this doesn't
			// compile on Java 6, 7, or 8:
			// Runtime.version().major();
			Runtime runtime = Runtime.getRuntime();

			// java.lang.Runtime.version() was added in Java 9 (aka the JDK 9 version of the
			// JRE) to determine the Java runtime version.
			Method versionMethod = runtime.getClass().getMethod("version");
			// Runtime.version() exists only on Java 9 and later; on older runtimes this throws and
			// the string parsing below is used.
			Object versionObject = versionMethod.invoke(runtime);

			// java.lang.Runtime.Version.major(); was added in Java 9 (aka the JDK 9 version
			// of the JRE) to determine the major version of the Java runtime.
			Method majorVersionMethod = versionObject.getClass().getMethod("major");
			Integer majorVersion = (Integer) majorVersionMethod.invoke(versionObject);

			/* If these methods don't exist, an exception will be generated */
			return majorVersion;
		} catch (Exception e) {
			// If invocation of the Java 9 methods above fail, assume the system does not
			// include the Java 9 runtime.
		}

		String javaVersion = System.getProperty("java.version");

		try {
			// Handles dotted forms such as "11.0.1". Legacy strings like "1.8.0_xx" are expected
			// to fail here, because for them the useful number is the second field.
			Version v = Version.parseVersion(javaVersion);
			return v.getMajor();
		} catch (IllegalArgumentException e) {
			// fall through and parse it below.
		}

		// For example, "1.8.0_45" gives fragments {"1","8","0_45"}, so the result is 8. "9-ea"
		// isn't "1", so the result is 5.
		String[] fragments = javaVersion.split("\\.");
		// for JDK 9 "9-ea" fragments[0] = "9-ea"
		if (!fragments[0].equals("1"))
			return defaultResult;

		if (fragments.length < 2) {
			return defaultResult;
		}

		try {
			int minorVers = Integer.parseInt(fragments[1]);
			return minorVers;
		} catch (@SuppressWarnings("unused") NumberFormatException e) {
			return defaultResult;
		}
	}

	public static String getJavaEditionString() {
		return getJavaEditionString(getJavaMajorVersion());
	}

	/**
	 * @return the edition string for the given Java major version.
	 */
	public static String getJavaEditionString(int majorVersion) {
		String str;

		// For example, 11 gives "jse11", 8 gives "j2se8", and anything below 6 gives "j2se5".
		if (majorVersion >= 9)
			str = "jse" + majorVersion;
		else if (majorVersion >= 8)
			str = "j2se8";
		else if (majorVersion >= 7)
			str = "j2se7";
		else if (majorVersion >= 6)
			str = "j2se6";
		else
			// if we didn't find a supported version of Java, then use the edition for Java 5.
			str = "j2se5";

		return str;
	}

	public static String getBundleJreVersionString() {
		return getBundleJreVersionString(getJavaMajorVersion());
	}

	/**
	 * @return the bundles directory name for the given Java major version.
	 */
	public static String getBundleJreVersionString(int majorVersion) {
		String str;

		// For example, 11 gives "bundles-11", 7 gives "bundles-1.7", and below 6 gives "bundles".
		if (majorVersion >= 9)
			str = "bundles-" + majorVersion;
		else if (majorVersion >= 8)
			str = "bundles-1.8";
		else if (majorVersion >= 7)
			str = "bundles-1.7";
		else if (majorVersion >= 6)
			str = "bundles-1.6";
		else
			// if we didn't find a supported version of Java, then use the plain bundles directory.
			str = "bundles";

		return str;
	}
	
	
	/**
	 * <p>Returns whether the running Java major version is at least the given one.</p>
	 * 
	 * @param majorVersionToCheckAgainst
	 * @return
	 */
	public static boolean isJavaMajorVersionGreaterThanOrEqualTo(int majorVersionToCheckAgainst) {
		// An undetectable version counts as 5, so every check for 6 or higher is false.
		int javaMajorVersion = getJavaMajorVersion();
		
		return javaMajorVersion >= majorVersionToCheckAgainst;
	}
	
	/**
	 * Return whether this JRE is Java 6 or later.
	 * 
	 * @return
	 */
	public static boolean isJava16OrBetter() {
		return isJavaMajorVersionGreaterThanOrEqualTo(6); 
	}
	
	/**
	 * Return whether this JRE is Java 7 or later.
	 * 
	 * @return
	 */
	public static boolean isJava17OrBetter() {
		return isJavaMajorVersionGreaterThanOrEqualTo(7); 
	}
	
	/**
	 * Return whether this JRE is Java 8 or later.
	 * 
	 * @return
	 */
	public static boolean isJava18OrBetter() {
		return isJavaMajorVersionGreaterThanOrEqualTo(8);
	}
	
	/**
	 * Return whether this JRE is Java 9 or later.
	 * 
	 * @return
	 */
	public static boolean isJava9OrBetter() {
		return isJavaMajorVersionGreaterThanOrEqualTo(9); 
	}
}
