package com.apple.transporter.updater;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

/**
 * 
 * This class finds the highest local version of the Transporter installation.
 *
 */
public class MaxVersionFinder {

	protected final File rootPath;
	protected final Pattern versionPattern;

	/**
	 * Construct a new finder. The finder searches the given local Transporter configuration folder.
	 * @param rootPath the folder whose version-named subfolders are searched
	 */
	public MaxVersionFinder(File rootPath){
		this.rootPath = rootPath;
		//use a pattern that matches valid OSGi version strings, but rejects free-form strings like "latest" or "2"
		this.versionPattern = Pattern.compile("\\d+\\.\\d+\\.\\d+(\\..*)?");
	}
	
	/**
	 * Find the highest local version of Transporter that is present on the local machine.
	 * @return A string containing the highest version found, or null if none.
	 */
	public String findMaxVersion(){
		// Only versions strictly above this start value are taken, so a lone folder named 0.0.0
		// still yields null.
		Version maxVersion = new Version("0");
		String result = null; //return null if no subfolders with valid version numbers are found.
		// Null when rootPath is missing, not a directory or unreadable; the method then returns
		// null.
		final File[] files = rootPath.listFiles();
		if(files == null){
			return result;
		}
		for(File f : files){
			if(f.isDirectory()){
				final String name = f.getName();
				final Matcher matcher = versionPattern.matcher(name);
				if(matcher.matches()){
					// The pattern checks only the three numeric parts; anything after the third
					// dot is parsed by Version as the qualifier.
					Version v = new Version(name);
					if(v.compareTo(maxVersion) > 0){
						maxVersion = v;
						result = name;
					}
				}
			}
		}
		return result;
	}
}
