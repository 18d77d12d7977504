package com.apple.transporter.util;

import com.apple.transporter.core.log.DownloadProgressReporter;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.ProcUtil;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.model.ITMSPackage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * File-helper methods
 */
public class FileUtil {

    private final static boolean canUseNIOLocking = testWhetherNIOLockingWorks();

    /**
     * This method changes the permissions on a given file, so than any user on the machine can read and write the file.
     *
     * @param destFile The file for which we're going to set permissions
     * @param recursive Whether or not we should aggressively recurse into
     *        subdirectories (if <code>destFile</code> is a directory).
     * @throws IOException If we cannot change the file permissions.
     */
    public static void makeFileWorldReadableAndWriteable (File destFile, boolean recursive) throws IOException {
        if (OperatingSystemUtil.isOSWindows())
            throw new IllegalArgumentException("This method cannot be used on Windows");

        String absolutePath = destFile.getAbsolutePath();
        // The whitespace check guards the command line: paths containing whitespace are rejected
        // outright instead of being passed to chmod.
        if (absolutePath.matches("^.*\\s.*$"))
            throw new IllegalArgumentException("This method does not support files with spaces in their names: "+ absolutePath);

        boolean isDirectory = destFile.isDirectory();

        // Directories also get the execute bit so that every user can list and enter them; plain
        // files get read and write only.
        String chmodArgs = isDirectory ? "a+rwx" : "a+rw";
        String[] command = null;
        // The -R flag is used only for a directory with recursive set; for a plain file the
        // recursive flag is ignored.
        if (recursive && isDirectory)
            command = new String[]{"/bin/chmod", "-R", chmodArgs, absolutePath};
        else
            command = new String[]{"/bin/chmod", chmodArgs, absolutePath};

        int exitValue = ProcUtil.executeProcess(command);
        // Any non-zero chmod exit status is reported with the path and the status code.
        if (exitValue != 0)
            throw new IOException("Failed to change permissions on file: "+ absolutePath +", "+ exitValue);
    }


    private static boolean isFileWorldReadableAndWriteable(File destFile) {
        if (OperatingSystemUtil.isOSWindows())
            throw new IllegalArgumentException("This method cannot be used on Windows");

        if (destFile == null)
            throw new IllegalArgumentException("The destFile cannot be null");

        if (!destFile.exists())
            throw new IllegalArgumentException("The destFile does not exist");

        String absolutePath = destFile.getAbsolutePath();
        if (absolutePath.matches("^.*\\s.*$"))
            throw new IllegalArgumentException("This method does not support files with spaces in their names: "+ absolutePath);

        boolean isDirectory = destFile.isDirectory();

        String[] command = null;
        // For a directory, -d makes ls describe the directory itself rather than listing its
        // contents, so the first line is always the entry being tested.
        if (isDirectory)
            command = new String[]{"/bin/ls", "-ld", absolutePath};
        else
            command = new String[]{"/bin/ls", "-l", absolutePath};

        String lsOutput = null;
        try {
            lsOutput = ProcUtil.executeProcessAndGetStdout(command);
        } catch (RuntimeException re) {
            throw re;
        }

        // An empty or missing listing means the permissions cannot be read, which is reported as
        // an error rather than as false.
        if ((lsOutput == null) || (lsOutput.trim().length() == 0))
            throw new RuntimeException("Failed to determine if file was world reabable and writeable: "+ absolutePath);

        // ls -l output starts with a one-character type flag, so characters 1-9 are the user,
        // group and other triples; output shorter than 10 characters makes these substrings throw.
        String userPerms = lsOutput.substring(1, 4);
        String groupPerms = lsOutput.substring(4, 7);
        String otherPerms = lsOutput.substring(7, 10);

        // Both read and write must appear in all three triples; a file that is world-writable but
        // not owner-readable still counts as false.
        if ((userPerms.indexOf("r") != -1) && (groupPerms.indexOf("r") != -1) && (otherPerms.indexOf("r") != -1)) {
            if ((userPerms.indexOf("w") != -1) && (groupPerms.indexOf("w") != -1) && (otherPerms.indexOf("w") != -1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method determines if a given file was recursively changed to be world readable and writeable.
     * It is the complement of <code>makeFileWorldReadableAndWriteable</code>
     *
     * @param destFile The file to test.
     * @param recursive Whether or not we should aggressively recurse into subdirectories (if <code>destFile</code>
     *        is a directory).
     * @return True if the file is world reabable and writeable.
     */
    public static boolean isFileWorldReadableAndWriteable(File destFile, boolean recursive) {
        if (OperatingSystemUtil.isOSWindows())
            throw new IllegalArgumentException("This method cannot be used on Windows");

        if (destFile == null)
            throw new IllegalArgumentException("The destFile cannot be null");

        if (!destFile.exists())
            throw new IllegalArgumentException("The destFile does not exist");

        // The top entry is checked first; a directory that fails stops the walk before any child
        // is listed.
        boolean isTopFileOK = isFileWorldReadableAndWriteable(destFile);

        if (!isTopFileOK) {
            Logger.extreme("'"+ destFile.getPath() +"' is not world readable and writable.");
        }

        if (!recursive)
            return isTopFileOK;

        if (!destFile.isDirectory())
            return isTopFileOK;

        if (destFile.isDirectory() && (!isTopFileOK))
            return isTopFileOK;

        // listFiles returns null when the directory cannot be read; in that case only the
        // top-level result counts.
        File[] files = destFile.listFiles();
        if (files == null)
            return isTopFileOK;

        for (int i = 0; i < files.length; i++) {
            File aFile = files[i];

            // Every child is checked on its own before any descent, so the first failing entry
            // ends the walk with false.
            if (!isFileWorldReadableAndWriteable(aFile)) {
                Logger.extreme("'"+ aFile.getPath() +"' is not world readable and writable.");
                return false;
            }

            // Descent happens only for subdirectories; the recursive call checks the subdirectory
            // again before listing its children.
            if (aFile.isDirectory() && (!isFileWorldReadableAndWriteable(aFile, recursive)))
                return false;
        }

        return true;
    }

    /**
     * Shutdown hook that deletes the local config home; registered at most once.
     */
    private static Thread shutdownHookForDeletingConfigHome = null;

    /**
     * Registers a shutdown hook that deletes the local config home when the program exits.
     * If the immediate deletion fails, the files are marked for deletion on exit instead.
     */
    public static synchronized void deleteLocalConfigHomeOnExit () {
        // Synchronized together with the null check, this keeps the hook from being registered
        // more than once, however many times it is called.
        if (shutdownHookForDeletingConfigHome == null) {
            shutdownHookForDeletingConfigHome = new Thread(new Runnable() {
                public void run() {
                    Logger.debug("Repairing auto-update configuration.");
                    File localConfigHomeFile = CoreFileUtil.localConfigHome();
                    // If immediate deletion fails, the remaining files are scheduled for deletion
                    // when the JVM exits instead.
                    if (!CoreFileUtil.recursivelyDelete(localConfigHomeFile)) {
                        CoreFileUtil.recursivelyDeleteOnExit(localConfigHomeFile);
                    }
                }
            }, "Auto-Update Repair");
            Runtime.getRuntime().addShutdownHook(shutdownHookForDeletingConfigHome);
        }
    }


    public static File tempDir () {
        // The directory must already exist; a missing property and a nonexistent path both end in
        // IllegalStateException.
        String tempDir = System.getProperty("java.io.tmpdir");
        if (tempDir != null) {
            File file = new File(tempDir);
            if (file.exists()) {
                return file;
            }
        }

        throw new IllegalStateException("No system temp dir defined");
    }

    // Whether locking a file through NIO worked when tested at class load.
    public static boolean canUseNIOLocking () {
        return canUseNIOLocking;
    }

    // Tries to lock a temporary file in the user's home directory, then removes it.
    private static boolean testWhetherNIOLockingWorks () {
        boolean result = false;
        File home = CoreFileUtil.userHomeDirectory();
        if (home == null) {
            return false;
        }

        // A random UUID name keeps the probe file from clashing with any existing file in the home
        // directory.
        File file = new File(home, UUID.randomUUID().toString().toLowerCase());
        FileOutputStream fout = null;
        FileChannel fchannel = null;
        FileLock flock = null;

        try {
            // The home directory is created if it is missing, so that opening the stream can
            // succeed.
            file.getParentFile().mkdirs();
            fout = new FileOutputStream(file);
            fchannel = fout.getChannel();
            // tryLock returning null means another holder has the lock; that still shows locking
            // is supported, so the result stays true.
            flock = fchannel.tryLock();
            result = true;
        }
        catch (IOException errio) {
            result = false;
        }
        finally {
            try {
                // Resources are released in the reverse of their acquisition order; a failure to
                // close turns the result to false.
                if (flock != null) {
                    flock.release();
                }
                if (fchannel != null) {
                    fchannel.close();
                }
                if (fout != null) {
                    fout.close();
                }
            }
            catch (IOException errio) {
                result = false;
            }

            if (file.exists()) {
                // If the probe file cannot be removed, deletion is retried at exit and the probe
                // counts as failed, so a stray file never sits beside a true result.
                if (!file.delete()) {
                    file.deleteOnExit();
                    result = false;
                }
            }
        }

        return result;
    }


    public static Optional<File> fileFromPath (String filename) {
        // Only a null or empty name is logged; a name that is given but does not exist returns
        // empty without a log message.
        if ((filename != null) && (filename.length() > 0)) {
            File aFile = new File(filename);

            if (aFile.exists())
                return Optional.of(aFile);
        }
        else
            Logger.info("The file '"+ filename +"' does not exist.");

        return Optional.empty();
    }

    /**
     * This method takes a full file path and returns a string of the contents of the file.
     *
     * @param filename A full file path.
     * @return The contents the file as a string.
     */
    public static String fileContentsForWebService(String filename) {
        String fileContents = null;

        if ((filename != null) && (filename.length() > 0)) {
            File aFile = new File(filename);
            if (aFile.exists()) {
                try {
                    // Any failure while reading or stripping is logged and the method returns
                    // null; it never throws.
                    fileContents = FileUtils.readFileToString(aFile, "UTF-8");

                    // Remove characters that are not valid in XML before sending the contents to the web service.
                    fileContents = XMLUtil.stripNonValidXMLCharacters(fileContents);
                } catch (Throwable t) {
                    // Log the failure and return null instead of throwing.
                    Logger.error("An error occurred while reading the file: "+ filename, t);
                }
            }
            else {
                // A null or empty filename returns null without logging anything.
                Logger.info("The file '"+ filename +"' does not exist.");
            }
        }

        return fileContents;
    }

    /**
     * A shared method for downloading the content of a URL and saving it to a file.
     *
     * @param remoteUrl The URL for downloading the location.
     * @param destination The new file in which to save the content.
     *
     * @throws FileNotFoundException If the file to save cannot be opened for writing.  It may be read-only.
     */
    public static boolean saveFileAtURLToDestination(String remoteUrl, File destination, boolean shouldLogProgress) throws FileNotFoundException, IOException {
        if (destination == null)
            throw new IllegalArgumentException("The argument destination cannot be null.");

        if ((remoteUrl == null) || (remoteUrl.length() == 0))
            throw new IllegalArgumentException("The argument remoteUrl cannot be null or empty.");

        boolean wasSuccessful = false;

        File parentDir = destination.getAbsoluteFile().getParentFile();

        // We only try to save a local copy if the directory it's in is writable, or the file itself is writable.
        if ((destination.exists() && destination.canWrite()) || ((!destination.exists()) && parentDir != null && parentDir.exists() && parentDir.canWrite())) {

            DownloadProgressReporter reporter = null;

            URL url = new URL(remoteUrl);

            URLConnection conn = url.openConnection();
            
            // The http.agent system property, when set, is sent as the User-Agent header.
            String userAgent = System.getProperty("http.agent");
            if (StringUtil.stringIsNotNullAndNotEmpty(userAgent)) {
                conn.setRequestProperty ("User-Agent", userAgent);
            }
            
            conn.connect();
            
            
            InputStream is = conn.getInputStream();
            
            String filename = NSPathUtilities.lastPathComponent(url.getPath());
            
            // Opening the output stream truncates any existing destination before the copy starts;
            // if the download fails partway, the file is left partly written.
            OutputStream os = new FileOutputStream(destination);
            
            if (shouldLogProgress) {
                // getContentLength returns -1 when the server does not send a length, and that
                // value goes to the reporter unchanged.
                reporter = new DownloadProgressReporter(filename, conn.getContentLength());
                final String msg = "Starting to download the file '" + filename +"'";
                Logger.info(msg);
            }

            try {
                // Both streams are closed even if the copy throws; the exception still reaches the
                // caller.
                StreamUtil.copyStream(os, is, reporter);
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(os);
            }

            if (shouldLogProgress) {
                final String msg = "Finished downloading the file '" + filename +"'";
                Logger.info(msg);
            }
            
            wasSuccessful = true;            
        }
        else {
            Logger.warn("Cannot save local copy of "+ destination.getPath() +"; local path is not writable");
        }

        return wasSuccessful;
    }

    @Deprecated
    public static byte[] fetchFileAtURL(String remoteUrl) throws FileNotFoundException, IOException {
        return fetchFileAtURL(remoteUrl, false);
    }
    /**
     * @param shouldLogProgress Whether we should log messages indicating the filename we're downloading,
     *        and telling the user how much of it we've downloaded so far.
     */
    @Deprecated
    private static byte[] fetchFileAtURL(String remoteUrl, boolean shouldLogProgress) throws FileNotFoundException, IOException {
        if ((remoteUrl == null) || (remoteUrl.length() == 0))
            throw new IllegalArgumentException("The argument remoteUrl cannot be null or empty.");

        // Returns the whole response body in memory, so it fits only downloads small enough for
        // the heap.
        byte[] remoteData = null;
        
        InputStream content = null;
        try {
            URL url = new URL(remoteUrl);
            URLConnection conn = url.openConnection();
            
            String userAgent = System.getProperty("http.agent");
            if (StringUtil.stringIsNotNullAndNotEmpty(userAgent)) {
                conn.setRequestProperty ("User-Agent", userAgent);
            }
            
            conn.connect();
            
            content = conn.getInputStream();
            
            DownloadProgressReporter reporter = null;
            String pathFromURL = url.getPath();

            String filename = NSPathUtilities.lastPathComponent(pathFromURL);
            
            if (shouldLogProgress) {
                reporter = new DownloadProgressReporter(filename, conn.getContentLength());
                
                final String msg = "Starting to download the file '" + filename + "'";
                Logger.info(msg);
            }
            
            remoteData = StreamUtil.readBytes(content, reporter);
            
            if (shouldLogProgress) {
                final String msg = "Finished downloading the file '" + filename + "'";
                Logger.info(msg);
            }

        }
        finally {
            IOUtils.closeQuietly(content);
        }

        return remoteData;
    }

    /**
     * Same as FileUtils.copyFile, but compares MD5 checksums on the original and
     * new copy after the copy.  If they differ, the copy is retried once; a runtime
     * exception is thrown if the checksums still do not match.
     */
    public static void copyFileWithVerify(File source, File dest) throws IOException {
        try {
            // The false argument means the copy does not preserve the source's modification date.
            FileUtils.copyFile(source, dest, false);
            String md5Source = CoreFileUtil.md5Hex(source);
            String md5Dest = CoreFileUtil.md5Hex(dest);
            // Exactly one retry is made after a checksum mismatch; a second mismatch throws an
            // unchecked exception instead of an IOException.
            if (!md5Source.equals(md5Dest)) {
                FileUtils.copyFile(source, dest, false);
                md5Dest = CoreFileUtil.md5Hex(dest);
                if (!md5Source.equals(md5Dest)) {
                    throw new RuntimeException("Checksum validation failed copying file " + source + " to " + dest);
                }
            }
        } catch (NoSuchAlgorithmException ex) {
            // should never happen
        }
    }

    /**
     * This method should be used when accepting a file path from the user where the file path
     * can contain things like:<br>
     * <br>
     *    '~/file.txt'		// the user's home directory (on Mac OS X and Unix systemsonly)<br>
     *    '../file.txt'		// the next parent directory (unix)<br>
     *    '..\file.txt'		// the next parent directory (windows)<br>
     *    'file.txt'		// the current working directory<br>
     *    <br>
     * This method converts the file path specified into a full file path, otherwise known as
     * a 'full file pathname' in NeXT parlance, or an absolute path.
     * The tilde expansion is only performed on Mac OS X and other Unix OSs - not Windows.
     *
     * @param aFile The file specified by the user.
     * @return The full file path, or absolute path, that can be used to get an instance of a file on the given machine.
     *
     * @throws IOException If there's some error finding the absolute file path.
     */
    public static String absolutePathForFile(File aFile) throws IOException {
        if (aFile == null)
            return null;

        String returnString = null;


        // A leading "~" is expanded only off Windows. "~/a.txt" becomes the home path joined with
        // "/a.txt"; "~bob/x" becomes the home path joined with "bob/x", not another user's home.
        if ((!OperatingSystemUtil.isOSWindows()) && (aFile.getPath().startsWith("~"))) {

            String aPath = aFile.getPath();

            File homeDir = CoreFileUtil.realUserHomeDirectory();
            String homeDirPath = homeDir != null ? homeDir.getAbsolutePath() : null;
            // A home directory that is unknown or empty makes the tilde unresolvable, so this is
            // logged and thrown instead of returning a relative path.
            if ((homeDirPath == null) || (homeDirPath.length() == 0)) {
                String aMsg ="Could not replace the '~' in the path '" + aPath +"' with the actual home directory path.  Please specify the full path.";
                Logger.error(aMsg);
                throw new IOException(aMsg);
            }

            String betterFilePath = NSPathUtilities.stringByAppendingPathComponent(homeDirPath, aPath.substring(1));
            aFile = new File(betterFilePath);
        }


        if (!aFile.isAbsolute()) {
            // Relative paths are resolved against a base given by a system property, not by
            // File.getAbsolutePath, so that a launcher can supply the caller's directory.
            String pathToExecutable = null;
            if (OperatingSystemUtil.isOSWindows()) {
                pathToExecutable = System.getProperty("callerPWD");
            }
            else {
                // WOUserDirectory, when set, takes precedence over user.dir.
                pathToExecutable = System.getProperty("WOUserDirectory");
                if (null == pathToExecutable) {
                    pathToExecutable = System.getProperty("user.dir");
                }
            }

            // In other words, aFile is a file path specifed with something like '../file.txt'
            returnString = NSPathUtilities.stringByAppendingPathComponent(pathToExecutable, aFile.getPath());
        }
        else {
            // In other words, aFile is a file path specifed with something like  '/Users/admin/file.txt'
            returnString = aFile.getAbsolutePath();
        }

        return returnString;
    }

    /**
     * This method should be used when accepting a file path from the user where the file path
     * can contain things like:<br>
     * <br>
     *    '~/file.txt'		// the user's home directory (on Mac OS X and Unix systemsonly)<br>
     *    '../file.txt'		// the next parent directory (unix)<br>
     *    '..\file.txt'		// the next parent directory (windows)<br>
     *    'file.txt'		// the current working directory<br>
     *    <br>
     * This method converts the file path specified into a full file path, otherwise known as
     * a 'full file pathname' in NeXT parlance, or an absolute path.  This calls 'absolutePathForFile(File aFile)'.
     *
     * @param aPath The file path specified by the user.
     * @return The full file path, or absolute path, that can be used to get an instance of a file on the given machine.
     *
     * @throws IOException If there's some error finding the absolute file path.
     */
    public static String absolutePathForPath(String aPath) throws IOException {
        // A null or empty path returns null instead of resolving to the working directory.
        if ((aPath == null) || (aPath.length() == 0))
            return null;

        File aFile = new File(aPath);
        return absolutePathForFile(aFile);
    }

    /**
     * Returns a String representing a file given a file descriptor
     *
     * @param f The File object we're converting to a String.
     * @return a String representing a file
     * @throws IOException If we cannot read the contents of the file.
     */
    public static String stringFromFile(File f) throws IOException  {
        return FileUtils.readFileToString(f, "UTF-8");
    }


    /**
     * Determines the sum of the sizes of a list of files.
     *
     * @param pkg The package to which the listOfFiles belong.  Can be null.
     * @param filesArray The list of files whose individual sizes should be added up.
     *
     * @return The total sum of the files in the list.
     */
    public static Long fileSizeSumForFiles(ITMSPackage pkg, List<File> filesArray) {
        // A null or empty list yields 0.
        if ((filesArray == null) || (filesArray.size() == 0))
            return (long) 0;

        long pkgSize = 0;

        for (File oneFile : filesArray) {
            // With a package, sizes come from the package's record for each file; without one,
            // from the file on disk, where a missing file counts as 0.
            pkgSize += (pkg == null) ? oneFile.length() : pkg.getFileSize(oneFile);
        }

        return pkgSize;
    }


    //*******************************************************
    //******************  Deprecated   **********************
    //*******************************************************

    /**
     * @deprecated Calls to this method should be changed to call CoreFileUtil#addFileToCleanupList(File file)
     */
    @Deprecated
    public static void addFileToCleanupList(@Nonnull File file) {
        CoreFileUtil.addFileToCleanupList(file);
    }

    /**
     * @deprecated Calls to this method should be changed to call CoreFileUtil#cleanupFiles()
     */
    @Deprecated
    public static void cleanupFiles() {
        CoreFileUtil.cleanupFiles();
    }
}
