package com.apple.transporter.misc;

import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the folders of the local configuration home that are named by a version (such as
 * {@code 1.2.3}), where the bundles of that version are kept.
 */
public class VersionedDirectoryLocator {
	private final File root;

	public VersionedDirectoryLocator(File root) {
		this.root = root;
	}

	/** @return each versioned folder with its version */
	public List<Pair<File, Version>> locate() {
		final List<Pair<File, Version>> results = new ArrayList<>();
		final File[] dirs = root.listFiles(File::isDirectory);
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir.getName().matches(BundleDirectoryFinder.VERSION_REGEX_PATTERN)) {
					try {
						results.add(Pair.of(dir, new Version(dir.getName())));
					} catch (IllegalArgumentException e) {
						// not a version
					}
				}
			}
		}
		return results;
	}

	/** Removes the versioned folders that hold nothing. */
	public void purgeEmptyDirectories() {
		for (Pair<File, Version> pair : locate()) {
			final String[] children = pair.left.list();
			if (children != null && children.length == 0) {
				pair.left.delete();
			}
		}
	}
}
