package com.apple.transporter.launcher.util;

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

public class FileUtil {
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Computed once at class load; null if no writable home could be found.
	 */
	private static final File localConfigHomeFile = localConfigHome0();
	private static File cachedHomeDirectory;

	/**
	 * Get the Transporter local configuration home directory.
	 */
	public static File localConfigHome() {
		return localConfigHomeFile;
	}

	/**
	 * Gets the user's home directory.
	 * <p>
	 * The <tt>user.home</tt> Java system property is tried first, then the
	 * <tt>HOME</tt> environment variable. If neither gives a usable directory,
	 * the temporary directory given by <tt>java.io.tmpdir</tt> is used.
	 */
	private static File userHomeDirectory() {
		// Only a non-null result is cached, so a failed search is repeated on every call.
		if ( cachedHomeDirectory != null ) {
			return cachedHomeDirectory;
		}

		final String userHome = System.getProperty( "user.home" );
		cachedHomeDirectory = testPossibleHomeDirectory( userHome );
		if ( cachedHomeDirectory != null ) {
			return cachedHomeDirectory;
		}

		final String envHome = System.getenv( "HOME" );
		cachedHomeDirectory = testPossibleHomeDirectory( envHome );
		if ( cachedHomeDirectory != null ) {
			return cachedHomeDirectory;
		}

		// fall back to the temporary directory
		final String tmpHome = System.getProperty( "java.io.tmpdir" );
		// The temp directory is a last resort, so reaching it logs a warning naming the home that
		// failed.
		cachedHomeDirectory = testPossibleHomeDirectory( tmpHome );
		if ( cachedHomeDirectory != null ) {
			String warnMessage = ", user home directory is not defined";
			if ( userHome != null && !userHome.isEmpty() ) {
				warnMessage = " in " + userHome + ", the directory is not writeable";
			}
			else if ( envHome != null && !envHome.isEmpty() ) {
				warnMessage = " in " + envHome + ", the directory is not writeable";
			}

			logWarning( "could not create cache directory" + warnMessage );
			return cachedHomeDirectory;
		}

		// well, not much we can do then.
		if ( tmpHome != null && !tmpHome.isEmpty() ) {
			logError(
					"could not create cache directory in " + tmpHome + ", the directory is not writeable" );
		}
		else {
			logError(
					"could not create temporary cache directory, temporary directory is not defined" );
		}
		return null;
	}

	public static String installationRoot() {
		final String path = System.getProperty( "user.dir" );
		return path;
	}

	public static File systemRepositoryXML() {
		final String filename = installationRoot()
				+ File.separatorChar +
				"share"
						+ File.separatorChar +
						"OSGi-Bundles"
						+ File.separatorChar +
						"repository.xml";
		final File repoXML = new File( filename );
		if ( !repoXML.exists() || !repoXML.isFile() )
			return null;
		return repoXML;

	}

	/**
	 * @return a list of paths to *possibly use* for OSGi bundles
	 */
	public static List<String> osgiBundlesPaths() {

		return Arrays.asList(
				new String[] {
						installationRoot()
								+ File.separatorChar +
								"share"
								+ File.separatorChar +
								"OSGi-Bundles",
						installationRoot()
								+ File.separatorChar + File.separatorChar +
								"Contents"
								+ File.separatorChar +
								"OSGi-Bundles"
				} );
	}

	private static void logError(final String message) {
		System.err.println( "ERROR: " + message );
	}

	private static void logWarning(final String message) {
		System.err.println( "WARN: " + message );
	}

	/**
	 * Returns the directory only if it exists or can be created and a ".itmstransporter"
	 * subdirectory in it is writable.
	 */
	private static File testPossibleHomeDirectory(final String possibleHome) {
		if ( possibleHome == null || possibleHome.trim().isEmpty() ) {
			return null;
		}
		final File homeDir = new File( possibleHome );
		// mkdir fails on an existing directory, so existence is checked before giving up.
		if ( !homeDir.mkdir() && !homeDir.exists() ) {
			return null;
		}

		// Now a final test to check for write ability in the directory (since it
		// might be assigned
		// as a cache directory)
		final File subdir = new File( homeDir, ".itmstransporter" );
		if ( !subdir.mkdir() && !subdir.exists() ) {
			return null;
		}

		if ( subdir.isDirectory() && subdir.canWrite() ) {
			return homeDir;
		}

		// Now check we can write into the directory - wouldn't want to create a
		// cache directory that
		// we cannot write to...
		try {
			// canWrite can report false wrongly, so an actual file and directory are created as
			// proof; both are removed, or scheduled for removal at exit.
			final File subfile = File.createTempFile( "test", null, subdir );
			final File subdirtest = new File( subdir, subfile.getName() + ".dir" );
			boolean isCandidate = subdirtest.mkdir() && subfile.exists();
			if ( !subdirtest.delete() ) {
				subdirtest.deleteOnExit();
			}
			if ( !subfile.delete() ) {
				subfile.deleteOnExit();
			}

			if ( !isCandidate ) {
				return null;
			}
		}
		catch ( final Exception caught ) {
			return null;
		}

		// looks OK
		return homeDir;
	}

	private static File localConfigHome0() {
		final File homeDir = userHomeDirectory();
		if ( homeDir == null ) {
			return null;
		}

		final File file = new File( homeDir, ".itmstransporter" );
		// mkdirs is also tried when the directory exists but is unwritable; the canWrite check
		// below then decides.
		if ( !file.exists() || !file.canWrite() ) {
			file.mkdirs();
			if ( !file.exists() ) {
				logError(
						"Unable to create configuration directory: " + file.getAbsolutePath() );
				return null;
			}
		}

		if ( !file.canWrite() ) {
			logError(
					"Unable to write to configuration directory: " + file.getAbsolutePath() );
			return null;
		}

		return file;
	}

	public static byte[] md5( final InputStream in )
			throws IOException, NoSuchAlgorithmException {
		return computeDigest( in, "MD5" );
	}

	/**
	 * Read an input stream and calculates its message digest with the given
	 * algorithm. The input stream is closed when it has been read.
	 *
	 * @param is
	 *          the input stream
	 * @param digestAlgorithm
	 *          the digest algorithm
	 * @return the message digest
	 * @throws IOException
	 *           if unable to read from the input stream
	 */
	public static byte[] computeDigest(
			final InputStream is,
			final String digestAlgorithm ) throws NoSuchAlgorithmException, IOException {
		// Assertions only fire when enabled; otherwise a null fails later with
		// NullPointerException.
		assert null != is;
		assert null != digestAlgorithm;

		final byte[] buf = new byte[BUFFER_SIZE];
		int bytesRead;
		final DigestInputStream dis =
				new DigestInputStream(
						new BufferedInputStream( is ),
						MessageDigest.getInstance( digestAlgorithm ) );

		// read the stream
		do {
			bytesRead = dis.read( buf );
		} while ( -1 != bytesRead );

		// The stream is closed only after a full read; an IOException while reading leaves it
		// open.
		dis.close();

		// The digest covers every byte read up to end of stream.
		return dis.getMessageDigest().digest();
	}

	/**
	 * Copies from the input stream to the output stream and returns the digest.
	 * An already open input and output streams is expected as input.
	 * <p>
	 * The provided streams will be closed.
	 * </p>
	 * <p>
	 * If the input stream or the digest algorithm is null and assertions are
	 * enabled, an assertion error is thrown.
	 * </p>
	 *
	 * @param is
	 *          an input stream
	 * @param os
	 *          an output stream
	 * @param digestAlgorithm
	 *          the digest algorithm
	 * @return the digest of data
	 * @throws NoSuchAlgorithmException
	 *           if the digest algorithm is not available
	 * @throws IOException
	 *           if reading or writing fails
	 */
	public static byte[] copyStreamReturningDigest(
			final InputStream is,
			final OutputStream os,
			final String digestAlgorithm )
					throws NoSuchAlgorithmException, IOException {
		// A null output stream is not asserted and fails at the first write or flush.
		assert null != is;
		assert null != digestAlgorithm;

		final byte[] buf = new byte[BUFFER_SIZE];
		int bytesRead;
		final BufferedInputStream bis = new BufferedInputStream( is );
		final DigestOutputStream dos =
				new DigestOutputStream(
						new BufferedOutputStream( os ),
						MessageDigest.getInstance( digestAlgorithm ) );

		// copy the stream, digesting what is written
		for ( ;; ) {
			bytesRead = bis.read( buf );
			if ( -1 == bytesRead ) {
				break;
			}

			dos.write( buf, 0, bytesRead );
		}

		// Flushing before the digest ensures every buffered byte was written; both caller streams
		// are closed after.
		dos.flush();
		os.close();
		is.close();

		return dos.getMessageDigest().digest();
	}

	public static Pair<String, String> md5AndSha256InputStream(final InputStream is)
			throws NoSuchAlgorithmException, IOException {
		final MessageDigest md5Digest = MessageDigest.getInstance( "MD5" );
		final MessageDigest sha256Digest = MessageDigest.getInstance( "SHA-256" );

		final byte[] buffer = new byte[BUFFER_SIZE];
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream( is, BUFFER_SIZE );
			for ( ;; ) {
				int bytesRead = bis.read( buffer );
				if ( bytesRead < 0 ) {
					break;
				}

				// One pass feeds both digests, so the stream is read only once.
				md5Digest.update( buffer, 0, bytesRead );
				sha256Digest.update( buffer, 0, bytesRead );
			}
		}
		finally {
			if ( null != bis ) {
				bis.close();
			}
		}

		// Both digests are returned as hex strings in a Pair, MD5 first then SHA-256.
		final String md5Checksum = StringUtil.byteArrayToHexString( md5Digest.digest() );
		final String sha256Checksum = StringUtil.byteArrayToHexString( sha256Digest.digest() );

		return Pair.of( md5Checksum, sha256Checksum );
	}

	public static Pair<String, String> md5AndSha256WhileCopying(
			final InputStream is, final OutputStream os )
					throws NoSuchAlgorithmException, IOException {
		final MessageDigest md5Digest = MessageDigest.getInstance( "MD5" );
		final MessageDigest sha256Digest = MessageDigest.getInstance( "SHA-256" );

		final byte[] buffer = new byte[BUFFER_SIZE];
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream( is, BUFFER_SIZE );
			bos = new BufferedOutputStream( os, BUFFER_SIZE );
			for ( ;; ) {
				int bytesRead = bis.read( buffer );
				if ( bytesRead < 0 ) {
					break;
				}

				md5Digest.update( buffer, 0, bytesRead );
				sha256Digest.update( buffer, 0, bytesRead );
				bos.write( buffer, 0, bytesRead );
			}
			// Close errors in the finally block are swallowed, so this flush is where a write
			// failure still surfaces.
			bos.flush();
		}
		finally {
			if ( null != bis ) {
				try {
					bis.close();
				}
				catch ( final IOException ignored ) {
				}
			}

			if ( null != bos ) {
				try {
					bos.close();
				}
				catch ( final IOException ignored ) {
				}
			}
		}

		final String md5Checksum = StringUtil.byteArrayToHexString( md5Digest.digest() );
		final String sha256Checksum = StringUtil.byteArrayToHexString( sha256Digest.digest() );

		return Pair.of( md5Checksum, sha256Checksum );
	}
}
