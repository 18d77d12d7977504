package com.apple.transporter;

import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
 * The class to boot the OSGi framework through the bootstrapper jar.
 */
public class Application
{

	/**
	 * Cached compiled version pattern and the source text it was built from, so it is recompiled
	 * only when the regexPatternForJarVersion property changes.
	 */
	private static Pattern compiledPatternForJarVersion = null;
	private static String compiledPatternForJarVersionSource = null;

	/**
	 * Name of the boot jar file
	 *
	 * @return the jar file name
	 */
	private String osgiBootstrapperJarFileName()
	{
		return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarFileName", "osgibootstrapper.jar");
	}

	/**
	 * URL to download the boot jar
	 *
	 * @return the jar file URL string
	 */
	private String osgiBootstrapperJarUrl()
	{
		return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarUrl", "https://updates.example/transporter/lib/osgibootstrapper.jar");
	}

	/**
	 * The class in the boot jar to load
	 *
	 * @return the boot class name
	 */
	private String osgiBootstrapperClassName()
	{
		return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperClassName", "com.apple.transporter.osgi.FelixOSGiBootstrapper");
	}

	/**
	 * The method in the boot class to run
	 *
	 * @return the name of the boot method
	 */
	private String osgiBootstrapperMethodName()
	{
		return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperMethodName", "bootstrap");
	}

	/**
	 * Substring identifying the boot jar file names
	 *
	 * @return the boot jar search string
	 */
	private String osgiBootstrapperJarSearchString()
	{
		return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarSearchString", "osgibootstrapper");
	}

	/**
	 * Runs the boot class method
	 *
	 * @param argv command line parameters
	 */
	private void start(String[] argv)
	{
		// A null config home means no writable home, HOME or temp directory was found, so startup
		// stops with status 1 before any download.
		if(FileUtil.localConfigHome() == null)
		{
			System.exit(1);
		}

		URLClassLoader cl = null;
		try
		{
			// if home directory is writable updated the local lib directory with the downloaded jar
			File localJarFolder = new File(FileUtil.localConfigHome() + File.separator + "lib");
			if(!localJarFolder.exists())
			{
				localJarFolder.mkdir();
			}
			File localJarFile = new File(localJarFolder, this.osgiBootstrapperJarFileName());
			URL jarUrl = new URL(this.osgiBootstrapperJarUrl());
			// The checksum is fetched from the jar URL plus ".md5", e.g.
			// ".../osgibootstrapper.jar.md5".
			URL jarMd5Url = new URL(this.osgiBootstrapperJarUrl() + ".md5");
			// Null when the checksum cannot be fetched; then nothing is downloaded and an existing
			// local jar is used as it is.
			String remoteMd5 = this.urlToString(jarMd5Url);
			String localMd5 = localJarFile.exists() ? this.md5Hex(localJarFile) : null;
			boolean shouldUseDownloadedJar = false;

			// Download only when a remote checksum is known and the local jar is missing or has a
			// different hash.
			if((remoteMd5 != null) && (localMd5 == null || !remoteMd5.equals(localMd5)))
			{
				try
				{
					// The download goes to a sibling file with a random suffix from 0 to 99998,
					// e.g. "osgibootstrapper.jar.4821", so the current jar is replaced only after
					// the hash check passes.
					File localJarFileTemp = new File(localJarFile.getPath() + "." + new Random().nextInt(99999));
					InputStream in = jarUrl.openStream();
					OutputStream out = new FileOutputStream(localJarFileTemp);
					this.copy(in, out);
					out.close();
					in.close();
					localMd5 = md5Hex(localJarFileTemp);
					// On a mismatch the temp file is removed and the flag stays false, so the
					// embedded jar is used even if an older local jar exists.
					if(localMd5.equals(remoteMd5))
					{
						localJarFile.delete();
						localJarFileTemp.renameTo(localJarFile);
						shouldUseDownloadedJar = true;
					}
					else
					{
						localJarFileTemp.delete();
					}
				}
				catch (IOException e)
				{
					// A failed download is only logged; the flag stays false and the embedded jar
					// is used.
					e.printStackTrace();
				}
			}
			else if(localJarFile.exists())
			{
				// Reached when the local hash already matches, or when no remote checksum was
				// available.
				shouldUseDownloadedJar = true;
			}

			URL jarFileUrl = null;

			if(shouldUseDownloadedJar)
			{
				jarFileUrl = localJarFile.toURI().toURL();
			}
			else
			{
				// Null when the installation lib directory has no bootstrapper jar, or when
				// several exist and none has a parsable version.
				jarFileUrl = this.embeddedOSGiBootstrapperJarURL();
			}

			if(null != jarFileUrl)
			{
				List<URL> neededJars = this.urlsNeededByOSGiBootstrapper();
				ArrayList<URL> allNeededJars = new ArrayList<URL>();
				if(neededJars != null)
				{
					allNeededJars.addAll(neededJars);
				}
				allNeededJars.add(jarFileUrl);
				// With a null parent, classes resolve only from these URLs and the JVM bootstrap
				// loader, not from the application class path. The bootstrapper jar is searched
				// last.
				cl = new URLClassLoader(allNeededJars.toArray(new URL[allNeededJars.size()]), null);
			}
			else
			{
				// fall back to the classes reachable from the application's own class loader
				cl = new URLClassLoader(new URL[0], this.getClass().getClassLoader());
			}

			// The named class needs a public no-argument constructor, and the method must be
			// public and take a single String[].
			Class<?> osgiBootstrapperClass = cl.loadClass(this.osgiBootstrapperClassName());
			Object instance = osgiBootstrapperClass.newInstance();
			Method method = osgiBootstrapperClass.getMethod(this.osgiBootstrapperMethodName(), new Class<?>[] {String[].class});
			// argv is wrapped in an Object[] so the whole array is passed as one argument.
			method.invoke(instance, new Object[] {argv});
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		finally
		{
			// This runs after the boot method returns. From then on, classes and resources not yet
			// loaded through cl cannot be loaded.
			if(cl != null && cl instanceof Closeable)
			{
				try
				{
					((Closeable)cl).close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Generates an MD5 hash for a file
	 *
	 * @param localJarFile the file for hash
	 * @return the file's hash
	 * @throws IOException on error
	 * @throws NoSuchAlgorithmException on error
	 */
	private String md5Hex(File localJarFile) throws IOException, NoSuchAlgorithmException
	{
		FileInputStream in = new FileInputStream(localJarFile);
		byte[] b = FileUtil.md5(in);
		in.close();
		return StringUtil.byteArrayToHexString(b);
	}

	/**
	 * Downloads the contents of a URL and returns as String
	 *
	 * @param url URL to download
	 * @return the URL contents
	 */
	private String urlToString(URL url)
	{
		String result;
		try
		{
			InputStream in = url.openStream();
			result = this.toString(in);
			in.close();
		}
		catch (IOException e)
		{
			// Any I/O failure, including an unreachable host, yields null, which turns off the
			// download.
			return null;
		}

		// Trimmed so that a trailing newline in the checksum file does not break the comparison.
		return result.trim();
	}

	/**
	 * Copies one stream to another
	 *
	 * @param in the input stream
	 * @param out the output stream
	 * @throws IOException on error
	 */
	private void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[4096];
		int bytesRead = 0;
		while (-1 != (bytesRead = in.read(buffer)))
		{
			out.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Reads the given stream and returns it as a string
	 *
	 * @param in the input stream
	 * @return the contents from the stream
	 * @throws IOException on error
	 */
	private String toString(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.copy(in, out);
		// Decoded with the platform default charset.
		String result = new String(out.toByteArray());
		return result;
	}

	/**
	 * Lists files needed by the boot jar
	 *
	 * @return the list of jar files
	 * @throws MalformedURLException on error
	 */
	private List<URL> urlsNeededByOSGiBootstrapper() throws MalformedURLException
	{
		List<File> filesUnderRootPaths = this.filesUnderRootPaths();
		
		if(filesUnderRootPaths == null || filesUnderRootPaths.size() == 0)
		{
			return null;
		}
		
		List<URL> urlList = new ArrayList<URL>();
		for(File aFile : filesUnderRootPaths)
		{
			// Bootstrapper jars are excluded here; the chosen one is appended separately. Every
			// other regular file is added, whatever its extension.
			if(!aFile.isDirectory() && !aFile.getName().contains(this.osgiBootstrapperJarSearchString()))
			{
				URL fileURL = aFile.toURI().toURL();
				urlList.add(fileURL);
			}
		}
		return urlList;
	}

	/**
	 * Determines the installation root for the jar files
	 *
	 * @return the installation root path
	 */
	private String installationRoot()
	{
		String path = System.getProperty("user.dir");
		return path;
	}

	/**
	 * Determines the jar path
	 *
	 * @return the list of jar file paths
	 */
	private List<String> rootFilePaths()
	{
		List<String> paths = new ArrayList<String>();
		// Resolves to "<user.dir>/lib/", so the result depends on the JVM's working directory.
		paths.add(this.installationRoot() + File.separatorChar + "lib" + File.separatorChar);
		return paths;
	}

	/**
	 * Discovers the list of jar files
	 *
	 * @return the list of jar files
	 */
	private List<File> filesUnderRootPaths()
	{
		List<String> rootFilePaths = this.rootFilePaths();
		if(rootFilePaths == null || rootFilePaths.size() == 0)
		{
			return null;
		}
		List<File> filesUnderRootPaths = new ArrayList<File>();
		for(String aRootFilePath : rootFilePaths)
		{
			File aFile = new File(aRootFilePath);
			// listFiles returns null for a missing path or a non-directory; such roots are
			// skipped.
			File[] files = aFile.listFiles();
			if(files == null)
			{
				continue;
			}
			List<File> filesList = Arrays.asList(files);
			filesUnderRootPaths.addAll(filesList);
		}
		
		// An empty result is reported as null, so callers test only one case.
		if(filesUnderRootPaths == null || filesUnderRootPaths.size() == 0)
		{
			return null;
		}
		
		return filesUnderRootPaths;
	}
	
	/**
	 * Finds the boot jar
	 *
	 * @return the boot jar URL
	 * @throws MalformedURLException on error
	 */
	private URL embeddedOSGiBootstrapperJarURL() throws MalformedURLException
	{
		List<File> filesUnderRootPaths = this.filesUnderRootPaths();
		if(filesUnderRootPaths == null || filesUnderRootPaths.size() == 0)
		{
			return null;
		}
		List<File> osgiBootstrapperJarFiles = new ArrayList<File>();
		for(File aFile : filesUnderRootPaths)
		{
			if(!aFile.isDirectory() && aFile.getName().contains(this.osgiBootstrapperJarSearchString()))
			{
				osgiBootstrapperJarFiles.add(aFile);
			}
		}
		
		URL fileURL = null;
		if(osgiBootstrapperJarFiles.size() == 0)
		{
			return null;
		}
		else if(osgiBootstrapperJarFiles.size() == 1)
		{
			// A single match is used without parsing its version.
			fileURL = osgiBootstrapperJarFiles.get(0).toURI().toURL();
		}
		else //osgiBootstrapperJarFiles.size() > 1
		{
			File foundJar = this.findOSGiBootstrapperFileWithBiggestVersion(osgiBootstrapperJarFiles);
			if(foundJar != null)
			{
				fileURL = foundJar.toURI().toURL();
			}			
		}
		return fileURL;
	}

	/**
	 * Finds the latest boot jar
	 *
	 * @param osgiBootstrapperJarFiles the list of jars
	 * @return the latest jar file object
	 */
	private File findOSGiBootstrapperFileWithBiggestVersion(List<File> osgiBootstrapperJarFiles)
	{
		if(osgiBootstrapperJarFiles == null || osgiBootstrapperJarFiles.size() == 0)
		{
			return null;
		}
		// Starting from "" lets the first parsable version win its comparison. On equal versions
		// the later file wins, and listFiles order is unspecified.
		String biggestVersion = "";
		File fileWithBiggestVersion = null;
		for(File aFile : osgiBootstrapperJarFiles)
		{
			String tempVersion = null; 
			try
			{
				tempVersion = this.versionNumberFromFilename(aFile);
			}
				catch(IllegalStateException ise)
			{		
				// A name that does not match the pattern gets null and never becomes the result.
				tempVersion = null;
			}
			String maxVersion = this.maxVersion(biggestVersion, tempVersion);
			if((tempVersion != null) && (maxVersion.equals(tempVersion)))
			{
				biggestVersion = tempVersion;
				fileWithBiggestVersion = aFile;
			}
		}
		return fileWithBiggestVersion;
	}
	
	/**
	 * Compares two strings and return the value with the higher version
	 *
	 * @param s1 the first string
	 * @param s2 the second string
	 * @return the higher version
	 */
	private String maxVersion(String s1, String s2)
	{
		MZVersionStringComparator comparator = new MZVersionStringComparator();
		// Ties return s2.
		return comparator.compare(s1, s2) <= 0 ? s2 : s1;
	}

	/**
	 * Extracts the version number from a jar file name
	 *
	 * @param aFile the jar file
	 * @return the version number
	 */	
	private String versionNumberFromFilename(File aFile)
	{
		if(aFile == null)
		{
			return null;
		}
		Matcher aMatcher = this.compiledPatternForJarVersion().matcher(aFile.getName());
		// find, not matches, so text around the match is allowed. When nothing matches, group
		// throws IllegalStateException, which the caller catches. Group 1 must hold the version,
		// e.g. "osgibootstrapper-1.10.2.jar" gives "1.10.2".
		aMatcher.find();
		return aMatcher.group(1);
	}

	/**
	 * Generates a regex pattern to discover the jar version
	 *
	 * @return the RegEx pattern
	 */
	private Pattern compiledPatternForJarVersion()
	{
		String patternSource = "osgibootstrapper-([0-9]+(\\.[0-9]+)*)\\.jar";
		// An empty property value counts as unset.
		String p = System.getProperty("com.apple.transporter.FrameworkLoader.regexPatternForJarVersion");
		if(p != null && p.length() > 0)
		{
			patternSource = p;
		}
		if (Application.compiledPatternForJarVersion == null || (patternSource != null && !patternSource.equals(Application.compiledPatternForJarVersionSource)))
		{
			Application.compiledPatternForJarVersion = Pattern.compile(patternSource);
			Application.compiledPatternForJarVersionSource = patternSource;
		}
		return Application.compiledPatternForJarVersion;
	}

	/**
	 * Compares version strings segment by segment, numeric segments by value
	 */
	private class MZVersionStringComparator implements Comparator<String>
	{
		/**
		 * Splits into runs of digits and non-digits: "1.10.2" becomes "1", ".", "10", ".", "2".
		 */
		private Pattern DigitSplittingPattern = Pattern.compile("(\\d+|\\D+)");

		@Override
		public int compare(String o1, String o2)
		{
			if (null == o1)
			{
				o1 = "";
			}
			if (null == o2)
			{
				o2 = "";
			}
			return this._compare(o1, o2);
		}

		private int _compare(String s1, String s2)
		{
			Matcher m1 = this.DigitSplittingPattern.matcher(s1);
			Matcher m2 = this.DigitSplittingPattern.matcher(s2);

			int result = 0;
			for(;;)
			{
				boolean matchFound1 = m1.find();
				boolean matchFound2 = m2.find();
				if(matchFound1 && matchFound2)
				{
					String sub1 = m1.group();
					String sub2 = m2.group();
					if (Character.isDigit(sub1.charAt(0)) && Character.isDigit(sub2.charAt(0)))
					{
						// Digit runs compare by value, so "1.10" is greater than "1.9".
						result = Integer.parseInt(sub1) - Integer.parseInt(sub2);
					}
					else
					{
						result = sub1.compareTo(sub2);
					}
					if(0 != result)
					{
						return result;
					}
				}
				else
				{
					// If one string has runs left it is greater, e.g. "1.2" < "1.2.1". If both are
					// exhausted the result is 0.
					result = (matchFound1?1:0)-(matchFound2?1:0);
					return result;
				}
			}
		}
	}

	/**
	 * Main program entry
	 *
	 * @param args command line arguments
	 */
	public static void main(String[] args)
	{
		Application app = new Application();
		app.start(args);
	}
}
