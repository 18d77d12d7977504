package com.apple.transporter.misc;

import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.osgi.VersionRange;
import com.apple.transporter.launcher.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Finds the jars of one bundle, by symbolic name (or jar file name prefix), in the installation's
 * share/OSGi-Bundles and lib folders and under the local configuration home.
 */
public class SpecificBundleFinder {
	private static final int LOCAL_CONFIG_DEPTH = 4;

	private final String name;
	private final Version version;
	private final VersionRange versionRange;

	/**
	 * @param name         the symbolic name, or the prefix of the jar's file name
	 * @param version      the exact version wanted, or null
	 * @param versionRange the versions wanted, or null for any
	 */
	public SpecificBundleFinder(String name, Version version, VersionRange versionRange) {
		this.name = name;
		this.version = version;
		this.versionRange = versionRange;
	}

	/** @return the matching bundles, sorted as {@link BundleLocationInfo} orders them */
	public List<BundleLocationInfo> locateBundles(Map<String, Integer> symbolicNameMap) {
		final String installationRoot = FileUtil.installationRoot();
		final List<File> jars = new ArrayList<>();
		jars.addAll(JarTools.findJars(new File(installationRoot, "share" + File.separator + "OSGi-Bundles"), 1));
		jars.addAll(JarTools.findJars(new File(installationRoot, "lib"), 1));
		jars.addAll(JarTools.findJars(FileUtil.localConfigHome(), LOCAL_CONFIG_DEPTH));

		final List<BundleLocationInfo> results = new ArrayList<>();
		for (File jar : jars) {
			try (JarFile jarFile = new JarFile(jar)) {
				final Manifest manifest = jarFile.getManifest();
				if (manifest == null) {
					continue;
				}
				final BundleLocationInfo info = new BundleLocationInfo(symbolicNameMap, jar.getAbsolutePath(), manifest,
						installationRoot, version != null);
				if (info.symbolicName == null
						|| !(name.equals(info.symbolicName) || jar.getName().startsWith(name))) {
					continue;
				}
				if ((version != null && version.compareTo(info.version) != 0)
						|| (versionRange != null && !versionRange.isInRange(info.version))) {
					continue;
				}
				results.add(info);
			} catch (Exception e) {
				// not a readable jar: skipped
			}
		}
		Collections.sort(results);
		return results;
	}
}
