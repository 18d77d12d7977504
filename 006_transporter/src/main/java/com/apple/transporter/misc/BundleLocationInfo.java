/*
 * Describes one candidate bundle jar: its path and manifest, the symbolic name, version and
 * fragment flag read from that manifest, and whether the jar lies in the base install. The shared
 * symbolicNameMap gives each symbolic name a preferred position. compareTo orders candidates by
 * that position, then by name, then by newest version, with copies outside the base install placed
 * first. isEquivalentTo matches a candidate by name and version against another candidate or an
 * installed Bundle. The Bundle installed from a candidate can be stored with setBundle.
 */
package com.apple.transporter.misc;

import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.osgi.Version;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;

public class BundleLocationInfo implements Comparable<BundleLocationInfo> {

	/**
	 * Shared table mapping symbolic names to sort positions; names missing from it sort after
	 * every listed name.
	 */
	private final Map<String, Integer> symbolicNameMap;
    public final String path;
    public final Manifest manifest;
    public final String symbolicName;
    public final Version version;
    public final boolean isFragment;
    public final boolean isBaseInstall;
    public final boolean exactMatch;
    private Bundle bundle;

    public BundleLocationInfo(Map<String, Integer> symbolicNameMap, String path, Manifest manifest, String installationRoot, boolean exactMatch) {
    	this.symbolicNameMap = symbolicNameMap;
        this.path = path;
        this.manifest = manifest;

        // A manifest without Bundle-SymbolicName yields a null pair, so the entry gets a null
        // name, version 0.0.0 and is not a fragment. isEquivalentTo and compareTo call methods on
        // symbolicName when they compare names, so they expect entries that had a name.
        Pair<String, Version> pair = OSGiManifestTools.getSymbolicNameAndVersion(manifest);
        if (null != pair) {
            symbolicName = pair.left;
            version = pair.right;
            Attributes attrs = manifest.getMainAttributes();
            // An entry counts as a fragment exactly when its manifest declares a Fragment-Host
            // header.
            isFragment = (null != attrs.getValue("Fragment-Host"));
        } else {
            symbolicName = null;
            version = new Version(0, 0, 0);
            isFragment = false;
        }
        // Base install is a substring test on the path. For example, with separator "/", the path
        // /x/share/OSGi-Bundles/a.jar counts as base install even when it lies outside
        // installationRoot.
        isBaseInstall = (path.indexOf(installationRoot) != -1
        		|| path.indexOf(File.separator + "share" + File.separator + "OSGi-Bundles" + File.separator) != -1);

        this.exactMatch = exactMatch;
    }

    /**
     * Leaves exactMatch false.
     */
    public BundleLocationInfo(Map<String, Integer> symbolicNameMap, String path, Manifest manifest, String installationRoot) {
        this(symbolicNameMap, path, manifest, installationRoot, false);
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public URL getURL() throws MalformedURLException {
        return new File(path).toURI().toURL();
    }

    public boolean isEquivalentTo(BundleLocationInfo o) {
        if (null == o) {
            return false;
        }

        int nameCompare = symbolicName.compareTo(o.symbolicName);
        if (nameCompare != 0) {
            return false;
        }

        int versionCompare = version.compareTo(o.version);

        return (versionCompare == 0);
    }

    /** Same symbolic name and version as the installed bundle. */
    public boolean isEquivalentTo(Bundle bundle) {
        // The installed bundle's version is converted to this launcher's Version through its
        // string form, so the two values can be compared with equals.
        return null != bundle && symbolicName.equals(bundle.getSymbolicName())
                && version.equals(Version.parseVersion(bundle.getVersion().toString()));
    }

    /**
     * Orders bundles by their ordinal in the symbolic name map (unknown names last), then by symbolic name,
     * then by version in descending order.  For multiple bundles with the same name and version, bundles
     * outside the base install sort before base install bundles.
     */
    @Override
    public int compareTo(BundleLocationInfo o) {
    	// Example: with the map {a=0, b=1}, b sorts before an unlisted name z, because z gets
    	// Integer.MAX_VALUE.
    	Integer ordinal1 = symbolicNameMap.containsKey(symbolicName) ? symbolicNameMap.get(symbolicName) : Integer.MAX_VALUE;
    	Integer ordinal2 = symbolicNameMap.containsKey(o.symbolicName) ? symbolicNameMap.get(o.symbolicName) : Integer.MAX_VALUE;
    	
    	if (ordinal1 < ordinal2) {
    		return -1;
    	} else if (ordinal1 > ordinal2) {
    		return 1;
    	}
    	
    	// if the ordinals are the same, start comparing on the symbolic name
    	
        int nameCompare = symbolicName.compareTo(o.symbolicName);

        if (nameCompare == 0) {
            // Negated so that higher versions come first: comparing 2.0.0 against 1.0.0 gives -1.
            int versionCompare = version.compareTo(o.version) * -1; // descending version numbers
            if (versionCompare == 0) {
            	// With the same name and version, only base-install status breaks the tie; if both
            	// share it, they compare equal.
            	if (isBaseInstall == o.isBaseInstall) {
                	return 0;
                }
            	if (isBaseInstall) {
                	return 1;
                }
                return -1; // the bundle outside the base install comes first
            }
            return versionCompare;
        }
        return nameCompare;
    }
}
