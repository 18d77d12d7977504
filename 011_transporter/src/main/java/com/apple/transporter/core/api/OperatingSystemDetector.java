package com.apple.transporter.core.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

/**
 * Reports the operating system name, version and processor, and from these derives a family name,
 * an architecture string and an OSGi Version.
 */
public interface OperatingSystemDetector {

    public String getOsName();

    public String getOsVersion();

    public String getProcessor();

    public boolean isLinux();

    public boolean isMacOS();

    public boolean isWindows();


    @Deprecated
    public default String getCanonicalOsName() {
        // Kept only as an alias that returns the same value as getOsFamilyName.
        return getOsFamilyName();
    }

    public default String getOsFamilyName() {
        // Checks run macOS, then Linux, then Windows; when none matches, the raw OS name is
        // returned.
        if (isMacOS()) {
            return "macOS";
        }
        if (isLinux()) {
            return "Linux";
        }
        if (isWindows()) {
            return "Windows";
        }
        return getOsName();
    }

    public default String getTripleArchitecture() {
        String processor = getProcessor();
        // Only x86-64, in any letter case, is rewritten to x86_64; every other processor string
        // passes through unchanged.
        if (processor.equalsIgnoreCase("x86-64")) {
            return "x86_64";
        } else {
            return processor;
        }
    }

    /**
     * Gets the OSGi compatible OS version.
     * Uses the first period-separated numeric version found in the OS version string.
     *
     * @return the OSGi OS version
     */
    public default Version getOsgiOsVersion() {
        String osVersionString = getOsVersion();

        // Takes the first run of up to two digit groups, each optionally followed by a dot, plus
        // an optional final digit group; e.g. "Mac OS X 10.15.7" yields 10.15.7.
        Pattern pattern = Pattern.compile("((\\d+\\.?){1,2}(\\d+)?)");
        Matcher matcher = pattern.matcher(osVersionString);
        if (matcher.find()) {
            String versionString = matcher.group(1);
            // A version such as "5.x" matches as "5.", so the trailing dot is dropped and the
            // string ends in a digit before parsing.
            if (versionString.endsWith(".")) {
                versionString = versionString.substring(0, versionString.length() - 1);
            }
            return Version.parseVersion(versionString);
        }

        // Reached when the version string contains no digit at all.
        throw new IllegalStateException("could not detect the operating system version number");
    }
}
