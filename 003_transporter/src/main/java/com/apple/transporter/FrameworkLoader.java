/*
 * Fetches a bootstrapper jar, builds a class loader for it, and calls its entry method by
 * reflection with the program arguments. start compares an MD5 checksum published next to the
 * jar's download URL with the MD5 of a cached copy under the local config folder, and downloads a
 * fresh copy when they differ. Without a verified cached copy it falls back to a jar found in
 * fixed folders under the working directory, choosing by the version in the filename when several
 * match. The other files in those folders go into the same loader. Settings come from static
 * fields that system properties can replace.
 */
package com.apple.transporter;

import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FrameworkLoader declares no instance fields; every helper works from the static settings and the
 * file system.
 */
public class FrameworkLoader {
	
	// make these overridable with system properties that start with 'com.apple.transporter.FrameworkLoader.',
	// i.e. call them com.apple.transporter.FrameworkLoader.osgiBootstrapperJarFileName,
	// com.apple.transporter.FrameworkLoader.osgiBootstrapperJarUrl,
	// etc...
	private static String osgiBootstrapperJarFileName = "osgibootstrapper.jar";
	private static String osgiBootstrapperJarUrl = "https://contentdelivery.itunes.apple.com/transporter/lib/osgibootstrapper.jar";
	private static String osgiBootstrapperClassName = "com.apple.transporter.osgi.FelixOSGiBootstrapper";
	private static String osgiBootstrapperMethodName = "bootstrap";
	/**
	 * Matched as a plain substring of file names: a file containing it counts as a bootstrapper
	 * jar, and every other file under the root folders is treated as one of its dependencies.
	 */
	private static String osgiBootstrapperJarSearchString = "osgibootstrapper";
	
	static {
		// Runs once when the class loads, so these properties must be set before first use; a
		// missing or empty property keeps the default.
		String p = System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarFileName");
		if (p != null && p.length() > 0) osgiBootstrapperJarFileName = p;
		p = System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarUrl");
		if (p != null && p.length() > 0) osgiBootstrapperJarUrl = p;
		p = System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperClassName");
		if (p != null && p.length() > 0) osgiBootstrapperClassName = p;
		p = System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperMethodName");
		if (p != null && p.length() > 0) osgiBootstrapperMethodName = p;
		p = System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarSearchString");
		if (p != null && p.length() > 0) osgiBootstrapperJarSearchString = p;
	}
	
	/**
	 * Any exception that escapes, including a failed class load or reflective call, prints a stack
	 * trace and ends the process with status 1.
	 */
	public void start(String[] argv) {
		try {
			File localJarFolder = new File(FileUtil.localConfigHome() + File.separator + "lib");
			// mkdir creates only the last folder, not missing parent folders.
			if (!localJarFolder.exists()) localJarFolder.mkdir();
			File localJarFile = new File(localJarFolder, osgiBootstrapperJarFileName);
			URL jarUrl = new URL(osgiBootstrapperJarUrl);
			URL jarMd5Url = new URL(osgiBootstrapperJarUrl + ".md5");
			// Null when the checksum cannot be read, which skips the download and keeps any cached
			// jar in use.
			String remoteMd5 = urlToString(jarMd5Url);
			// if md5 checksums don't match, download jar
			String localMd5 = localJarFile.exists() ? md5Hex(localJarFile) : null;
			boolean shouldUseDownloadedJar = false;
			if (remoteMd5 != null && (localMd5 == null || !remoteMd5.equals(localMd5))) {
				try {
					// The download goes to a temp file with a random numeric suffix, so a partial
					// or corrupt download never replaces the cached jar; it is renamed into place
					// only after its MD5 equals the remote one.
					File localJarFileTemp = new File(localJarFile.getPath() + "." + new Random().nextInt(99999));
					InputStream in = jarUrl.openStream();
					OutputStream out = new FileOutputStream(localJarFileTemp);
					copy(in, out);
					// copy leaves both streams open, so they are closed here.
					out.close();
					in.close();
					localMd5 = md5Hex(localJarFileTemp);
					if (localMd5.equals(remoteMd5)) {
						localJarFile.delete();
						localJarFileTemp.renameTo(localJarFile);
						shouldUseDownloadedJar = true;
					}
					else {
						// On a mismatch shouldUseDownloadedJar stays false, so even an existing
						// cached jar is skipped and the embedded jar is searched for instead.
						localJarFileTemp.delete();
					}
				}
				catch (IOException e) {
					// A failed download is only logged; control falls through to the embedded jar
					// search.
					e.printStackTrace();
				}
			}
			else if (localJarFile.exists()) {
				shouldUseDownloadedJar = true;
			}
			URL jarFileUrl = null;
			if (shouldUseDownloadedJar)
				jarFileUrl = localJarFile.toURI().toURL();
			else // try to find embedded bootstrapper jar
				jarFileUrl = embeddedOSGiBootstrapperJarURL(); 				
			URLClassLoader cl;
				
			if (jarFileUrl != null) {
                List<URL> neededJars = urlsNeededByOSGiBootstrapper();
                ArrayList<URL> allNeededJars = new ArrayList<URL>(neededJars);
                allNeededJars.add(jarFileUrl);
	            // A null parent means classes resolve only from these jars and the JVM's bootstrap
	            // classes, not from this launcher's class path.
	            cl = new URLClassLoader(allNeededJars.toArray(new URL[allNeededJars.size()]), null);
			}
			else {
				// With no jar found, the bootstrapper class must be reachable through this class's
				// own loader.
				cl = new URLClassLoader(new URL[0], getClass().getClassLoader());
			}
			Class osgiBootstrapperClass = cl.loadClass(osgiBootstrapperClassName);
            Object instance = osgiBootstrapperClass.newInstance();
            // The class needs a public no-argument constructor and a public method taking a single
            // String[].
            Method method = osgiBootstrapperClass.getMethod(osgiBootstrapperMethodName, new Class[] {String[].class });
            // argv is wrapped in an Object[] so the whole array is passed as the one argument
            // instead of being spread as separate arguments.
            method.invoke(instance, new Object[] { argv });
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            System.exit(1);
        }
	}
	
	/**
	 * The hex text is compared to the remote checksum with exact string equality, so both must use
	 * the same letter case.
	 */
	private String md5Hex(File localJarFile) throws IOException, NoSuchAlgorithmException {
		FileInputStream in = new FileInputStream(localJarFile);
		byte[] b = FileUtil.md5(in);
		in.close();
		return StringUtil.byteArrayToHexString(b);
	}
	
	/**
	 * The text is trimmed so a trailing newline in the checksum file does not break the
	 * comparison; any IOException yields null.
	 */
	private String urlToString(URL url) {
		try {
			InputStream in = url.openStream();
			String result = toString(in);
			in.close();
			return result.trim();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int bytesRead = 0;
		while (-1 != (bytesRead = in.read(buffer))) {
			out.write(buffer, 0, bytesRead);
		}
	}
	
	private String toString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// Decodes with the platform default charset.
		return new String(out.toByteArray());
	}
	
	/**
	 * Returns each regular file directly under the root folders whose name lacks the search
	 * string, or null when no files are found there.
	 */
	private List<URL> urlsNeededByOSGiBootstrapper() throws MalformedURLException {
		List<File> filesUnderRootPaths = filesUnderRootPaths();
		
		if (filesUnderRootPaths == null || filesUnderRootPaths.size() == 0) {
			return null;
		}
			List<URL> urlList = new ArrayList<URL>();
		for (File aFile : filesUnderRootPaths) {
			if (aFile.isDirectory()) continue;
			if (aFile.getName().contains(osgiBootstrapperJarSearchString)) {
				continue;
			}
				
				URL fileURL = aFile.toURI().toURL();
				urlList.add(fileURL);
			}

		return urlList;
	}
	
	// get installation root path
	private String installationRoot() {
		// current working directory
		String path = System.getProperty("user.dir"); 
		
		return path;
	}
	
	// the fixed paths searched for the osgibootstrapper jar and the jars it needs
	private List<String> rootFilePaths() {
		List<String> paths = new ArrayList<String>();
		// Both folders sit under the current working directory, as in <cwd>/Contents/Extensions/
		// and <cwd>/Contents/Resources/Java/.
		paths.add(installationRoot()+File.separatorChar+"Contents"+File.separatorChar+"Extensions"+File.separatorChar);
		paths.add(installationRoot()+File.separatorChar+"Contents"+File.separatorChar+"Resources"+File.separatorChar+"Java"+File.separatorChar);

		return paths;
	}
	
	/**
	 * Lists only the direct children of each root folder, without recursing; listFiles returns
	 * null for a missing or unreadable folder, which is skipped. Returns null instead of an empty
	 * list when nothing is found.
	 */
	private List<File> filesUnderRootPaths() {
		List<String> rootFilePaths = rootFilePaths();
		
		if (rootFilePaths == null || rootFilePaths.size()==0) return null;
		
		List<File> filesUnderRootPaths = new ArrayList<File>();
		
			for (String aRootFilePath : rootFilePaths) {
				File aFile = new File(aRootFilePath);
				File[] files = aFile.listFiles();
				if (files == null) continue;
				List<File> filesList = Arrays.asList(files);
				filesUnderRootPaths.addAll(filesList);
			}
			
			if (filesUnderRootPaths == null || filesUnderRootPaths.size() == 0) return null;
			
			return filesUnderRootPaths;
		
	}
	/**
	 * A single matching file is used whatever its name format; only with several does the version
	 * in the name decide. Returns null when none match.
	 */
	private URL embeddedOSGiBootstrapperJarURL() throws MalformedURLException {
		List<File> filesUnderRootPaths = filesUnderRootPaths();
		
		if (filesUnderRootPaths == null || filesUnderRootPaths.size() == 0) {
			return null;
		}
			
		URL fileURL = null;
		List<File> osgiBootstrapperJarFiles = new ArrayList<File>();
			
		for (File aFile : filesUnderRootPaths) {   	
			if (aFile.isDirectory()) continue;
			if (aFile.getName().contains(osgiBootstrapperJarSearchString))
				osgiBootstrapperJarFiles.add(aFile);
		}
		
		if (osgiBootstrapperJarFiles.size()==0) return null;
		
		if (osgiBootstrapperJarFiles.size()==1) {
			fileURL = osgiBootstrapperJarFiles.get(0).toURI().toURL();
		}
			
		else {
			// we found more than one osgibootstrapper jar file. Pick the one with the biggest version number
			// as encoded in the filename
			File foundJar = findOSGiBootstrapperFileWithBiggestVersion(osgiBootstrapperJarFiles);
			if (foundJar != null)
				fileURL = foundJar.toURI().toURL();
			
		}
		
		
		return fileURL;
		
		
	}
	
	private File findOSGiBootstrapperFileWithBiggestVersion(List<File> osgiBootstrapperJarFiles) {
		
		if (osgiBootstrapperJarFiles==null || osgiBootstrapperJarFiles.size()==0) return null;
		
		// The empty string starts lowest, since the comparator ranks it below any non-empty
		// string, so the first parsable version always replaces it.
		String biggestVersion = "";
		File fileWithBiggestVersion = null;
		for (File aFile : osgiBootstrapperJarFiles) {			
			String tempVersion = null;
			try {
				// A name that does not match the pattern throws IllegalStateException from group,
				// and that file is skipped.
				tempVersion = versionNumberFromFilename(aFile);
			} catch (IllegalStateException ise) {
				// continue if we can't get a verrsion for the jar filename
				tempVersion = null;
			}
			
			String maxVersion = maxVersion(biggestVersion, tempVersion);
			
			// Ties go to the later file, because maxVersion returns its second argument when the
			// two compare equal.
			if (tempVersion != null && maxVersion.equals(tempVersion)) {
				biggestVersion = tempVersion;
				fileWithBiggestVersion = aFile;
			}
				
		}
		return fileWithBiggestVersion;
	}
	
	private String maxVersion(String s1, String s2) {
		return (new MZVersionStringComparator().compare(s1,s2) <= 0) ? s2 : s1;
	}
	
	private String versionNumberFromFilename(File aFile) {
		if (aFile == null) return null;
		Matcher aMatcher = compiledPatternForJarVersion().matcher(aFile.getName());
		// The result of find is not checked; with no match, group throws IllegalStateException,
		// which the caller catches.
		aMatcher.find();
		return aMatcher.group(1);
	}
	
	private static Pattern compiledPatternForJarVersion;
	private static String compiledPatternForJarVersionSource;
	private Pattern compiledPatternForJarVersion() {
		// Group 1 captures the dotted number, so "osgibootstrapper-2.10.1.jar" yields "2.10.1".
		String patternSource = "osgibootstrapper-([0-9]+(\\.[0-9]+)*)\\.jar";
		String p = System.getProperty("com.apple.transporter.FrameworkLoader.regexPatternForJarVersion");
		if (p != null && p.length() > 0) patternSource = p;
		// The property is read again on each call, and the pattern cached in the static fields is
		// recompiled only when its source text changes.
		if (compiledPatternForJarVersion == null || (patternSource != null && !patternSource.equals(compiledPatternForJarVersionSource)))
		{
			compiledPatternForJarVersion = Pattern.compile(patternSource);
			compiledPatternForJarVersionSource = patternSource;
		}
		return compiledPatternForJarVersion;
	}
	
	/**
	 * Splits each string into runs of digits and runs of non-digits and compares them pair by pair
	 * until one pair differs.
	 */
	private class MZVersionStringComparator implements Comparator<String> {

		private Pattern DigitSplittingPattern;
		
		MZVersionStringComparator() {
			DigitSplittingPattern = Pattern.compile("(\\d+|\\D+)");			
		}
		
		public int compare(String o1, String o2) {
			// Null counts as the empty string, which sorts before any non-empty string.
			if (null == o1)
				o1 = "";
			if (null == o2)
				o2 = "";
			return _compare(o1, o2);
		}
		
		private int _compare(String s1, String s2)
		{
			int result = 0;
			Matcher m1 = DigitSplittingPattern.matcher(s1);
			Matcher m2 = DigitSplittingPattern.matcher(s2);			
		
			while (true) {
				
				boolean matchFound1 = m1.find();
				boolean matchFound2 = m2.find();
				
				if (!matchFound1 || !matchFound2) {
					// The string that runs out of runs first is the smaller: "1.2" vs "1.2.1" ends
					// with m1 empty and m2 finding ".", giving 0 - 1 = -1; both exhausted gives 0.
					return (matchFound1?1:0) - (matchFound2?1:0);
				}			
				
				String sub1 = m1.group();
				String sub2 = m2.group();
				
				// Two digit runs compare by value, so "1.10" beats "1.9" because 10 - 9 = 1; any
				// other pair compares by character codes.
				if (Character.isDigit(sub1.charAt(0)) && Character.isDigit(sub2.charAt(0))) {
					result = Integer.parseInt(sub1) - Integer.parseInt(sub2);
				}
				else {
					result = sub1.compareTo(sub2);
				}
				if (0 != result)
					break;
			}
			
			return result;		
		}
	}

}
