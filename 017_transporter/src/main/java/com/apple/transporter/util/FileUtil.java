package com.apple.transporter.util;

import com.apple.transporter.util.osgi.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileUtil {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Worked out once during class initialisation; it is null when no writable location was found.
	 */
	private static final File localConfigHomeFile = localConfigHome0();
	
	public static File localConfigHome() {
		return localConfigHomeFile;
	}
	
	/*
	 * Cached decision whether the legacy '.itmstransporter' directory name is used, based on the installed version.
	 */
	private static AtomicBoolean USE_LEGACY_TX_HOME_DIR;
	/**
	 * Cached after the first call. Installs older than 1.13.0, including the 0.0.0 fallback, use
	 * the legacy name.
	 */
	private static synchronized boolean useLegacyTxHomeDir() {
		if (null != USE_LEGACY_TX_HOME_DIR) {
			return USE_LEGACY_TX_HOME_DIR.get();
		}

		Version versionNumber = ApplicationUtils.baseInstallVersion();
		Version v_1_13_0 = new Version(1, 13, 0);

		boolean result = true;
		if (versionNumber.compareTo(v_1_13_0) >= 0) {
			// version 1.13.0 and later don't use the legacy directory name
			result = false;
		}

		USE_LEGACY_TX_HOME_DIR = new AtomicBoolean(result);
		return USE_LEGACY_TX_HOME_DIR.get();
	}

	/**
	 * Returns the directory name used to create files and directories to store local cache.
	 * @return
	 */
	private static String transporterHomeDirName() {
		/*
		 * When the legacy mode is in use, don't use the MacOS-specific directory paths and instead use the legacy '.itmstransporter' directory name - no matter what runtime operating system is in use.
		 */
		if (useLegacyTxHomeDir()) {
			return ".itmstransporter";
		}
		
		/*
		 * Get the runtime operating system - we return the appropriate directory name to use.
		 */
		return (RuntimeUtils.isMacOS()) ?
				"com.apple.amp.itmstransporter" :
				".itmstransporter";
	}

	private static File cachedHomeDirectory;
	/**
	 * Tries user.home (or Library/Caches on macOS), then $HOME, then java.io.tmpdir. Only the
	 * temp-directory fallback gets a warning.
	 */
	private static File userHomeDirectory() {
		// A null result isn't cached, so a failed search runs again on the next call.
		if (cachedHomeDirectory != null) return cachedHomeDirectory;
		
		String userHome = System.getProperty("user.home");
		// On MacOS, unless the legacy directory name is used, the local configuration files
		// are kept within the user's Library/Caches directory.
		if (!useLegacyTxHomeDir() && RuntimeUtils.isMacOS()) {
			userHome = userHome + "/Library/Caches";
		}
		
		cachedHomeDirectory = testPossibleHomeDirectory(userHome);
		if (cachedHomeDirectory != null) return cachedHomeDirectory;
		
		// Fall back to the $HOME environment variable.
		String envHome = System.getenv("HOME");
		cachedHomeDirectory = testPossibleHomeDirectory(envHome);
		if (cachedHomeDirectory != null) return cachedHomeDirectory;

		// Last resort: the temporary directory.
		String tmpHome = System.getProperty("java.io.tmpdir");
		cachedHomeDirectory = testPossibleHomeDirectory(tmpHome);
		if (cachedHomeDirectory != null) {
			String warnMessage = ", user home directory is not defined";
			
			if (userHome != null && !userHome.isEmpty()) {
				warnMessage = " in "+userHome+", the directory is not writeable";
			} else if (envHome != null && !envHome.isEmpty()) {
				warnMessage = " in "+envHome+", the directory is not writeable";
			}
			
			logWarning("could not create cache directory"+warnMessage);
			return cachedHomeDirectory;
		}
		
		if (tmpHome != null && !tmpHome.isEmpty()) {
			logError("could not create cache directory in "+tmpHome+", the directory is not writeable");
		} else {
			logError("could not create temporary cache directory, temporary directory is not defined");
		}

		return null;
	}
	
	/**
	 * Returns the root of the installation of iTMSTransporter.
	 * 
	 * @return
	 */
	public static String installationRoot() {
		String path = System.getProperty("user.dir");

		return path;
	}

	/**
	 * Returns the location of the repository XML that describes the locations of
	 * the installed bundles on the system.
	 * 
	 * @return
	 */
	public static File systemRepositoryXML() {
		String filename = installationRoot() + File.separatorChar + "share" +
				File.separatorChar + "OSGi-Bundles" + File.separatorChar + "repository.xml";
		File repoXML = new File(filename);

		if (repoXML.exists() && repoXML.isFile()) {
			return repoXML;
		}

		return null;
	}

	/**
	 * Returns the paths for OSGi Bundles. The paths are ordered by the first
	 * directory to try through the last directory trying.
	 * 
	 * @return
	 */
	public static List<String> osgiBundlesPaths() {
		return Arrays.asList(
				installationRoot() + File.separatorChar + "share" +
						File.separatorChar + "OSGi-Bundles",

				installationRoot() + File.separatorChar + File.separatorChar +
						"Contents" + File.separatorChar + "OSGi-Bundles");
	}

	private static void logError(String message) {
        System.err.println("ERROR: "+message);
    }

	private static void logWarning(String message) {
        System.err.println("WARN: "+message);
    }

    /**
	 * Try to create and write to the possible home {@link File}. The
	 * 'testPossibleHomeDirectory' tests that the possible home {@link File} is
	 * writeable and returns a reference to that possible home directory.
	 * 
	 * @return {@link File} possible home {@link File}.
	 */
	private static File testPossibleHomeDirectory(String possibleHome) {
		// Returns the candidate parent directory, not the subdirectory; null means it can't be
		// used.
		if (possibleHome == null || possibleHome.trim().isEmpty()) {
			return null;
		}
		
		File homeDir = new File(possibleHome);
		// mkdir creates only one level, so a candidate whose parent is missing is rejected.
		if ((!homeDir.exists() || !homeDir.isDirectory()) && !homeDir.mkdir()) {
			return null;
		}
		
		File subdir = new File(homeDir, transporterHomeDirName());
		if ((!subdir.exists() || !subdir.isDirectory()) && !subdir.mkdir()) {
			return null;
		}
		// Do a double-check
		if (subdir.isDirectory() && subdir.canWrite()) {
			return homeDir;
		}
		
		try {
			// The probe needs both a file and a directory to be created inside the subdirectory.
			// Leftovers are deleted, or on failure removed at exit.
			File subfile = File.createTempFile("test", null, subdir);
			
			File subdirtest = new File(subdir, subfile.getName()+".dir");
			
			boolean isCandidate = subdirtest.mkdir() && subfile.exists();
			
			if (!subdirtest.delete()) {
				subdirtest.deleteOnExit();
			}
			
			if (!subfile.delete()) {
				subfile.deleteOnExit();
			}
			
			if (!isCandidate) {
				return null;
			}

			return homeDir;
		} catch (Exception cause) {
			return null;
		}
	}
	
	/**
	 * @return {@link File} of the local configuration home directory (eg,
	 *         {@code $HOME/.itmstransporter}). The directory is created
	 *         automatically, if it doesn't already exist.
	 */
	private static File localConfigHome0() {
        File homeDir = userHomeDirectory();
		if (homeDir == null) return null;

		// Same subdirectory name that testPossibleHomeDirectory checked, so mkdirs here normally
		// finds it already present.
		File file = new File(homeDir, transporterHomeDirName());
		// double-check
		if (!file.exists() || !file.canWrite()) {
			file.mkdirs();
			if (!file.exists()) {
				logError("Unable to create configuration directory: "+file.getAbsolutePath());
				return null;
			}
		}
		
		if (!file.canWrite()) {
			logError("Unable to write to configuration directory: "+file.getAbsolutePath());
			return null;
		}
		
		return file;
	}
	
	/**
	 * Creates a byte array containing the MD5 digest of the data returned from the specified {@link InputStream}. 
	 * 
	 * @param in the input stream to use for creating the MD5 hash
	 * @return a byte array containing the calculated digest
	 * 
	 * @throws IOException if there is a problem reading from the stream
	 * @throws NoSuchAlgorithmException if MD5 algorithm isn't available from this JVM
	 */
	public static byte[] md5(InputStream in) throws IOException, NoSuchAlgorithmException {
		return computeDigest(in, "MD5");
	}
	
	/**
	 * Compute the digest for the provided {@link InputStream}.
	 *
	 * @param is the input stream to be digested
	 * @param digestAlgorithm the digest algorithm to use
	 * @return the generated digest
	 * @throws NoSuchAlgorithmException if {@code digestAlgorithm} can't be found
	 * @throws IOException if there's an error reading from the provided {@code is}
	 */
	public static byte[] computeDigest(InputStream is, String digestAlgorithm) throws NoSuchAlgorithmException, IOException {
		assert(null != is);
		assert(null != digestAlgorithm);
		
		byte[] buf = new byte[BUFFER_SIZE];
		
		// The stream is read to the end and closed, and that close also closes the caller's
		// stream.
		DigestInputStream dis = new DigestInputStream(new BufferedInputStream(is), MessageDigest.getInstance(digestAlgorithm));
		int bytesRead;
		do {
			bytesRead = dis.read(buf);
		} while (-1 != bytesRead);
		
		dis.close();
		
		// digest() resets the MessageDigest, so this is only valid once.
		return dis.getMessageDigest().digest();
	}
	
	/**
	 * Copy the {@code InputStream is} to {@code OutputStream os} and return the digest (using the provided {@code digestAlgorithm}).
	 * 
	 * @param is
	 * @param os
	 * @param digestAlgorithm
	 * 
	 * @return 
	 * @throws NoSuchAlgorithmException if {@code digestAlgorithm} can't be found
	 * @throws IOException if there's an error reading from the provided {@code is} or writing to the provided {@code os}
	 */
	public static byte[] copyStreamReturningDigest(InputStream is, OutputStream os, String digestAlgorithm) throws NoSuchAlgorithmException, IOException {
		assert(null != is);
		assert(null != digestAlgorithm);
		
		byte[] buf = new byte[BUFFER_SIZE];
		
		BufferedInputStream bis = new BufferedInputStream(is);
		DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream(os), MessageDigest.getInstance(digestAlgorithm));
		
		int bytesRead;
		do {
			bytesRead = bis.read(buf);
			if (-1 != bytesRead) {
				dos.write(buf, 0, bytesRead);
			}
		} while (-1 != bytesRead);
		
		// The flush must come before os.close so buffered bytes reach os, because the buffered
		// wrapper itself is never closed.
		dos.flush();
		
		os.close();
		is.close();
		
		return dos.getMessageDigest().digest();
	}
	
	public static Pair<String,String> md5AndSha256InputStream(InputStream is) throws NoSuchAlgorithmException, IOException {
		MessageDigest md5Digest = MessageDigest.getInstance("MD5");
		MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
		
		byte[] buffer = new byte[BUFFER_SIZE];
		
		BufferedInputStream bis = null;
		try {
			// Both digests are fed from the same buffer, so the stream is read only once.
			bis = new BufferedInputStream(is, BUFFER_SIZE);
			
			while (true) {
				int bytesRead = bis.read(buffer);
				if (bytesRead < 0)
					break;
	
				md5Digest.update(buffer, 0, bytesRead);
				sha256Digest.update(buffer, 0, bytesRead);
			}
		} finally {
			if (null != bis) {
				bis.close();
			}
		}
		
		String md5Checksum = StringUtil.byteArrayToHexString(md5Digest.digest());
		String sha256Checksum = StringUtil.byteArrayToHexString(sha256Digest.digest());
		
		return Pair.of(md5Checksum, sha256Checksum);
	}
	
	public static Pair<String,String> md5AndSha256WhileCopying(InputStream is, OutputStream os) throws NoSuchAlgorithmException, IOException {
		MessageDigest md5Digest = MessageDigest.getInstance("MD5");
		MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
		
		byte[] buffer = new byte[BUFFER_SIZE];
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(is, BUFFER_SIZE);
			bos = new BufferedOutputStream(os, BUFFER_SIZE);
			
			while (true) {
				int bytesRead = bis.read(buffer);
				if (bytesRead < 0)
					break;
		
				md5Digest.update(buffer, 0, bytesRead);
				sha256Digest.update(buffer, 0, bytesRead);
				
				bos.write(buffer, 0, bytesRead);
			}

			// An explicit flush so a flush failure is thrown; errors from the close calls below
			// are ignored.
			bos.flush();
			
		} finally {
			if (null != bis) {
				try {
					bis.close();
				} catch (IOException iox) {
					/* intentionally ignored */
				}
			}
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException iox) {
					/* intentionally ignored */
				}
			}
		}
		
		String md5Checksum = StringUtil.byteArrayToHexString(md5Digest.digest());
		String sha256Checksum = StringUtil.byteArrayToHexString(sha256Digest.digest());
		
		return Pair.of(md5Checksum, sha256Checksum);
	}
}
