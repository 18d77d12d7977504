package com.apple.transporter.bootstrap;

import java.io.File;

/**
 * osgi-cache - This folder is meant to hold all cached folders being used or previously used by the bootstrapper.
 * Next to each cache folder a marker file with a .lock extension is created.
 * A marker file with a .delete extension indicates a cache folder that could not be purged and should be deleted on a later run.
 * Dangling folders are folders which have been left behind after a bootstrapper attempt to cleanup was unsuccessful,
 * e.g. when the JVM crashed in the middle of a bootstrapper's run.
 * 
 * By default folders older than seven days are purged.  This value can be tweaked using the system property com.apple.transporter.cacheFolderPruneAgeHours.
 * 
 * Clean up is triggered before a new cache folder is set up by the bootstrapper.
 */
public class CacheCleaner {
	/**
	 * 604,800,000 ms; it fits in int, so this int product does not overflow.
	 */
	private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
	
	public final File root;

	public CacheCleaner(File root) {
		this.root = root;
	}
	
	public void clean() {
		if (!this.root.exists()) return;
		
		if (this.root.isFile()) {
			// A plain file sitting where the root folder should be is removed; if deletion fails
			// it is scheduled for JVM exit.
			if (!root.delete())
				root.deleteOnExit();
			return;
		}
		
		final long now = System.currentTimeMillis();
		
		for (File oldFile : this.root.listFiles()) {
			String fname = oldFile.getName();
			
			if (oldFile.isFile()) {
				// we only care about .delete and .lock files.  other file types can be ignored.
				if (fname.endsWith(".delete")) {
					// The cache folder for "abc.delete" is "abc"; the marker is removed only once
					// that folder is gone, so retries go on until it succeeds.
					File cacheDir = new File(oldFile.getParent(), fname.replace(".delete", ""));
					BootstrapUtil.purgeFile(cacheDir);
					if (!cacheDir.exists())
						BootstrapUtil.purgeFile(oldFile); // cache folder has been deleted
				} else if (fname.endsWith(".lock")) {
					File cacheDir = new File(oldFile.getParent(), fname.replace(".lock", ""));
					// A lock whose folder no longer exists is stale and gets removed.
					if (!cacheDir.exists())
						BootstrapUtil.purgeFile(oldFile); // cache folder has been deleted
				}
			} else if (oldFile.isDirectory()) {
				File deleteFile = new File(oldFile.getParent(), fname.concat(".delete"));
				File lockFile = new File(oldFile.getParent(), fname.concat(".lock"));
				long oldFileAge = now - oldFile.lastModified();
				
				if (deleteFile.exists())
					continue; // folders marked for deletion are handled through their .delete marker file
		
				// Old folders are purged whatever their lock state, so a run lasting longer than
				// the maximum age could lose its cache.
				if (oldFileAge > maxCacheFolderAge()) {
					BootstrapUtil.purgeFile(oldFile);
					BootstrapUtil.purgeFile(lockFile);
				} else if (oldFile.listFiles().length == 0 && !lockFile.exists()) {
					BootstrapUtil.purgeFile(oldFile);
				}
			}
		}
	}
	
	private long maxCacheFolderAge() {
		String maxAge = System.getProperty("com.apple.transporter.cacheFolderPruneAgeHours");
		
		if (maxAge != null) {
			try {
				// Hours converted to milliseconds, e.g. 24 gives 86,400,000; a non-numeric value
				// falls back to one week.
				return Long.parseLong(maxAge) * 60 * 60 * 1000;
			} catch (NumberFormatException e) {
				return ONE_WEEK;
			}
		}
		
		return ONE_WEEK;
	}
}
