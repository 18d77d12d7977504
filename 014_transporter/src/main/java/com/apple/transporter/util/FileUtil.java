package com.apple.transporter.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtil
{
	/**
	 * Computed once at class initialization. Later changes to user.home, HOME or the directories
	 * are not picked up.
	 */
	private static final File localConfigHomeFile = FileUtil.localConfigHome0();
	private static File cachedHomeDirectory = null;

	/**
	 * Returns the local home config directory
	 *
	 * @return the home config directory file
	 */
	public static File localConfigHome()
	{
		return FileUtil.localConfigHomeFile;
	}

	/**
	 * Finds a valid home directory
	 *
	 * @return the home config directory file
	 */
	private static File userHomeDirectory()
	{
		// Candidates are tried in this order: user.home, the HOME environment variable,
		// java.io.tmpdir. The first that passes is used.
		if(FileUtil.cachedHomeDirectory != null)
		{
			return FileUtil.cachedHomeDirectory;
		}

		final String userHome = System.getProperty("user.home");
		FileUtil.cachedHomeDirectory = FileUtil.testPossibleHomeDirectory(userHome);

		if(FileUtil.cachedHomeDirectory != null)
		{
			return FileUtil.cachedHomeDirectory;
		}

		final String envHome = System.getenv("HOME");
		FileUtil.cachedHomeDirectory = FileUtil.testPossibleHomeDirectory(envHome);

		if(FileUtil.cachedHomeDirectory != null)
		{
			return FileUtil.cachedHomeDirectory;
		}

		final String tmpHome = System.getProperty("java.io.tmpdir");
		FileUtil.cachedHomeDirectory = FileUtil.testPossibleHomeDirectory(tmpHome);

		if(FileUtil.cachedHomeDirectory != null)
		{
			// The warning is printed only when falling back to the temp directory.
			String warnMessage = ", user home directory is not defined";
			if(userHome != null && !userHome.isEmpty())
			{
				warnMessage = " in " + userHome + ", the directory is not writeable";
			}
			else if(envHome != null && !envHome.isEmpty())
			{
				warnMessage = " in " + envHome + ", the directory is not writeable";
			}
			FileUtil.logWarning("could not create cache directory" + warnMessage);

			return FileUtil.cachedHomeDirectory;
		}

		if(tmpHome != null && !tmpHome.isEmpty())
		{
			FileUtil.logError("could not create cache directory in " + tmpHome + ", the directory is not writeable");
		}
		else
		{
			FileUtil.logError("could not create temporary cache directory, temporary directory is not defined");
		}

		return null;
	}

	/**
	 * Prints an error message
	 *
	 * @param message the error message
	 */
	private static void logError(String message)
	{
		System.err.println("ERROR: " + message);
	}

	/**
	 * Prints a warning message
	 *
	 * @param message the warning message
	 */
	private static void logWarning(String message)
	{
		System.err.println("WARN: " + message);
	}

	/**
	 * Checks if a parent path is valid or reachable
	 *
	 * @param possibleHome the parent path
	 * @return the base path
	 */
	private static File testPossibleHomeDirectory(String possibleHome)
	{
		if(possibleHome == null || possibleHome.trim().isEmpty())
		{
			return null;
		}

		final File homeDir = new File(possibleHome);
		// mkdir returns false for an existing directory, so the exists check accepts it. A missing
		// home directory is created.
		if(!homeDir.mkdir() && !homeDir.exists())
		{
			return null;
		}

		final File subdir = new File(homeDir, ".itmstransporter");
		if(!subdir.mkdir() && !subdir.exists())
		{
			return null;
		}

		// When canWrite reports false, writability is checked by actually creating a temp file and
		// a directory. The candidate passes only if both succeed.
		if(subdir.isDirectory() && subdir.canWrite())
		{
			// Returns the home directory, not ".itmstransporter"; localConfigHome0 appends that
			// name.
			return homeDir;
		}

		try
		{
			File subfile = File.createTempFile("test", null, subdir);
			File subdirtest = new File(subdir, subfile.getName() + ".dir");

			boolean isCandidate = subdirtest.mkdir() && subfile.exists();

			// Probe leftovers are deleted now, or else at JVM exit.
			if(!subdirtest.delete())
			{
				subdirtest.deleteOnExit();
			}
			if(!subfile.delete())
			{
				subfile.deleteOnExit();
			}

			if(!isCandidate)
			{
				return null;
			}
		}
		catch(Exception e)
		{
			return null;
		}

		return homeDir;
	}

	/**
	 * Determines the configuration directory under the home directory
	 *
	 * @return the configuration directory
	 */
	private static File localConfigHome0()
	{
		final File homeDir = FileUtil.userHomeDirectory();

		if(homeDir == null)
		{
			return null;
		}

		final File file = new File(homeDir, ".itmstransporter");
		if(!file.exists() || !file.canWrite())
		{
			file.mkdirs();
			if(!file.exists())
			{
				FileUtil.logError("Unable to create configuration directory: " + file.getAbsolutePath());
				return null;
			}
		}

		// Checked again because an existing directory is kept even when mkdirs did not change it.
		if(!file.canWrite())
		{
			FileUtil.logError("Unable to write to configuration directory: " + file.getAbsolutePath());
			return null;
		}

		return file;
	}

	/**
	 * Returns hash for a file content
	 *
	 * @param in the input stream
	 * @return the hash
	 * @throws IOException on error
	 * @throws NoSuchAlgorithmException on error
	 */
	public static byte[] md5(InputStream in) throws IOException, NoSuchAlgorithmException
	{
		// The stream is read to its end but not closed here; the caller closes it. The digest is
		// 16 bytes.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		final byte[] buf = new byte[51200];
		int numRead = 0;
		while ((numRead = in.read(buf)) != -1)
		{
			md5.update(buf, 0, numRead);
		}
		return md5.digest();
	}
}
