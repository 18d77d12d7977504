/*
 * Finds bundle directories laid out as root/<version>/<bundles dir>/<dated dir> and returns them
 * newest first. findVersionedDirectories starts recursiveFind at depth 0. At each level an
 * anonymous FileFilter chooses which subdirectories to descend into, and at depth 2 it records
 * matches into the shared results list. Version directories must fall within validVersionRange,
 * bundles directories must suit javaMajorVersion, and dated directories must match datePattern.
 * The final order comes from VersionedBundleDirectory's natural ordering.
 */
package com.apple.transporter.misc;

import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.osgi.VersionRange;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BundleDirectoryFinder {

    /**
     * One matched dated directory. Its version comes from its grandparent directory's name and its
     * date from the digits in its own name. The natural order is descending, so the highest
     * version sorts first and, within one version, the greatest date string.
     */
    public static class VersionedBundleDirectory implements Comparable<VersionedBundleDirectory> {
    	public Version version;
    	public String date;
    	public File path;
    
    	@Override
    	public int compareTo(VersionedBundleDirectory o) {
    		int vresult = this.version.compareTo(o.version);
    		if (vresult != 0) {
    			return vresult * -1;
    		}
    		// Dates are compared as strings, character by character; "20210101" is greater than
    		// "20200101", so after negation it sorts first.
    		return this.date.compareTo(o.date) * -1;
    	}
    }

    /**
     * Matches names such as 1.2.3 or 1.2.3.anything; at least three dot-separated numeric parts
     * are required.
     */
    public static final String VERSION_REGEX_PATTERN = "\\d+\\.\\d+\\.\\d+(\\..*)?";

    protected final File rootPath;
    protected final Pattern versionPattern;
    protected final int javaMajorVersion;
    protected final Pattern datePattern;
    protected final VersionRange validVersionRange;

    public BundleDirectoryFinder(File rootPath, int javaMajorVersion, VersionRange validVersionRange) {
        this.rootPath = rootPath;
        this.javaMajorVersion = javaMajorVersion;
        this.versionPattern = Pattern.compile(VERSION_REGEX_PATTERN);
        this.datePattern = Pattern.compile("bundles.(\\d+)");
        this.validVersionRange = validVersionRange;
    }

    public List<VersionedBundleDirectory> findVersionedDirectories() {
        List<VersionedBundleDirectory> results = new ArrayList<>();
        recursiveFind(rootPath, results, 0);
        Collections.sort(results);
        return results;
    }

    /**
     * Depth counts levels below rootPath: 0 filters the children of rootPath, 1 their children, 2
     * the level below that. Recursion only enters directories the filter accepts.
     */
    protected void recursiveFind(File file, final List<VersionedBundleDirectory> results, final int depth) {
        if (file.isFile()) {
            return;
        }

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile()) {
                    return false;
                }

                final String name = pathname.getName();

                if (depth == 0) {
                    final Matcher matcher = versionPattern.matcher(name);
                    if (!matcher.matches()) {
                        return false;
                    }

                    final Version v = Version.parseVersion(name);
                    return validVersionRange.isInRange(v);
                } else if (depth == 1) {
                    if (name.equals("bundles")) {
                        return true;
                    }

                    if (!name.startsWith("bundles-")) {
                        return false;
                    }

                    // A bundles-<runtime> directory is kept only when javaMajorVersion is at least
                    // the runtime's Java release. For runtime versions below major 9, the release
                    // is taken from the minor part: major 1, minor 8 gives 8, while major 11 gives
                    // 11. With javaMajorVersion 8 only the first is kept; with 11 both are. Names
                    // that fail to parse are skipped.
                    final String runtimeVersion = name.substring("bundles-".length());
                    try {
                    	final Version v = Version.parseVersion(runtimeVersion);
                    	int bundleJavaVersion = (v.getMajor() >= 9) ? v.getMajor() : v.getMinor();
                    	boolean result = (javaMajorVersion >= bundleJavaVersion);
                    	return result;
                    } catch (IllegalArgumentException iae) {
                    	return false;
                    }
                } else if (depth == 2) { 
                    // Dated directories are recorded here rather than accepted. The filter still
                    // returns false for them, so the walk never goes below depth 2.
                    final Matcher matcher = datePattern.matcher(name);
                    if (!matcher.matches()) {
                        return false;
                    }
                    final File jreDir = pathname.getParentFile();
                    final File versionDir = jreDir.getParentFile();
                    // The version is read again from the grandparent's name and must match the
                    // version pattern; group(0) is that whole name.
                    final Matcher vMatcher = versionPattern.matcher(versionDir.getName());
                    if (!vMatcher.matches()) {
                        return false;
                    }
                    VersionedBundleDirectory vbd = new VersionedBundleDirectory();
                    vbd.version = new Version(vMatcher.group(0));
                    vbd.date = matcher.group(1);
                    vbd.path = pathname;
                    results.add(vbd);
                }

                return false;
            }
        };

        for (File f : file.listFiles(filter))
        {
        	recursiveFind(f, results, depth + 1);
        }
    }
}
