package com.apple.transporter.core.util;

import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;

/**
 * File helpers shared by the bundles: the local configuration home, user paths made absolute,
 * deletion, permissions and digests.
 */
public class CoreFileUtil {
    private static final int BUFFER_SIZE = 8192;
    private static final String TRANSPORTER_HOME_DIR_NAME = ".itmstransporter";

    /**
     * These caches are set once and never cleared for the life of the JVM.
     */
    private static File cachedHomeDirectory;
    private static File localConfigHomeFile;
    private static final List<File> cleanupList = new ArrayList<>();

    /**
     * The ".itmstransporter" directory in the first usable of user.home, $HOME and java.io.tmpdir
     * (the same place the launcher uses); null when none is writable.
     */
    public static synchronized File localConfigHome() {
        // A failed lookup is not cached, so the next call tries again.
        if (localConfigHomeFile == null) {
            File homeDir = userHomeDirectory();
            if (homeDir == null) {
                return null;
            }
            File file = new File(homeDir, TRANSPORTER_HOME_DIR_NAME);
            if (!file.exists() || !file.canWrite()) {
                // mkdirs only creates missing directories. An existing directory that is not
                // writable stays that way and fails the check below.
                file.mkdirs();
            }
            if (!file.exists() || !file.canWrite()) {
                Logger.error("Unable to use configuration directory: " + file.getAbsolutePath());
                return null;
            }
            localConfigHomeFile = file;
        }
        return localConfigHomeFile;
    }

    /**
     * The "override" directory inside the local configuration home; files placed there by the user
     * win over downloaded ones and are never refreshed.
     */
    public static File localConfigHomeOverride() {
        return new File(localConfigHome(), "override");
    }

    /**
     * The directory that holds the configuration home: user.home, else $HOME, else java.io.tmpdir,
     * whichever is first writable.
     */
    public static synchronized File userHomeDirectory() {
        if (cachedHomeDirectory != null) {
            return cachedHomeDirectory;
        }
        String userHome = System.getProperty("user.home");
        cachedHomeDirectory = testPossibleHomeDirectory(userHome);
        // A null result is not cached either, so each call retries all three candidates.
        if (cachedHomeDirectory == null) {
            cachedHomeDirectory = testPossibleHomeDirectory(System.getenv("HOME"));
        }
        if (cachedHomeDirectory == null) {
            cachedHomeDirectory = testPossibleHomeDirectory(System.getProperty("java.io.tmpdir"));
            if (cachedHomeDirectory != null) {
                Logger.warn("could not create cache directory in " + userHome + ", using " + cachedHomeDirectory);
            }
        }
        return cachedHomeDirectory;
    }

    /**
     * The user's own home directory (user.home), used to expand "~"; null when unset.
     */
    public static File realUserHomeDirectory() {
        String userHome = System.getProperty("user.home");
        return StringUtil.stringIsNullOrEmpty(userHome) ? null : new File(userHome);
    }

    private static File testPossibleHomeDirectory(String possibleHome) {
        if (possibleHome == null || possibleHome.trim().isEmpty()) {
            return null;
        }
        File homeDir = new File(possibleHome);
        // mkdir fails on an existing directory, so isDirectory decides. mkdir does not create
        // missing parents.
        if (!homeDir.mkdir() && !homeDir.isDirectory()) {
            return null;
        }
        File subdir = new File(homeDir, TRANSPORTER_HOME_DIR_NAME);
        if (!subdir.mkdir() && !subdir.isDirectory()) {
            return null;
        }
        // Writability is checked on the subdirectory, but the parent is what gets returned.
        return subdir.canWrite() ? homeDir : null;
    }

    /**
     * The directory relative paths are resolved against: callerPWD on Windows, otherwise
     * WOUserDirectory, else user.dir.
     */
    public static Path getCurrentWorkingDir() {
        // A null detector falls back to OperatingSystemUtil.
        return Path.of(currentWorkingDir(null));
    }

    private static boolean isWindows(OperatingSystemDetector osDetector) {
        return null != osDetector ? osDetector.isWindows() : OperatingSystemUtil.isOSWindows();
    }

    private static String currentWorkingDir(OperatingSystemDetector osDetector) {
        if (isWindows(osDetector)) {
            return System.getProperty("callerPWD", System.getProperty("user.dir"));
        }
        // WOUserDirectory is consulted only off Windows.
        String dir = System.getProperty("WOUserDirectory");
        return null != dir ? dir : System.getProperty("user.dir");
    }

    public static String absolutePathForFile(File aFile) throws IOException {
        return absolutePathForFile(aFile, null);
    }

    /**
     * Turns a user-given file ("~/a.txt", "../a.txt", "a.txt") into an absolute path; "~" is
     * expanded off Windows only. Null gives null.
     */
    public static String absolutePathForFile(File aFile, OperatingSystemDetector osDetector) throws IOException {
        if (aFile == null) {
            return null;
        }
        // Only a leading "~" is expanded. Everything after the first character is appended to
        // user.home, not to the configuration home.
        if (!isWindows(osDetector) && aFile.getPath().startsWith("~")) {
            String aPath = aFile.getPath();
            File homeDir = realUserHomeDirectory();
            String homeDirPath = homeDir != null ? homeDir.getAbsolutePath() : null;
            if (homeDirPath == null || homeDirPath.isEmpty()) {
                String aMsg = "Could not replace the '~' in the path '" + aPath + "' with the actual home directory path.  Please specify the full path.";
                Logger.error(aMsg);
                throw new IOException(aMsg);
            }
            aFile = new File(NSPathUtilities.stringByAppendingPathComponent(homeDirPath, aPath.substring(1)));
        }
        // Relative paths are resolved against currentWorkingDir, not only against the JVM's
        // user.dir.
        if (!aFile.isAbsolute()) {
            return NSPathUtilities.stringByAppendingPathComponent(currentWorkingDir(osDetector), aFile.getPath());
        }
        return aFile.getAbsolutePath();
    }

    /**
     * As absolutePathForFile; a null or empty path gives null.
     */
    public static String absolutePathForPath(String aPath) throws IOException {
        return absolutePathForPath(aPath, null);
    }

    public static String absolutePathForPath(String aPath, OperatingSystemDetector osDetector) throws IOException {
        if (aPath == null || aPath.isEmpty()) {
            return null;
        }
        return absolutePathForFile(new File(aPath), osDetector);
    }

    public static Path absolutePathForPath(@Nonnull Path path) {
        try {
            // The IOException, raised when "~" cannot be expanded, becomes unchecked here.
            return Path.of(absolutePathForFile(path.toFile()));
        } catch (IOException iox) {
            throw new UncheckedIOException(iox);
        }
    }

    /**
     * Made-safe file name: every character other than letters, digits, '.', '_' and '-' becomes
     * '_'.
     */
    public static String sanitizeForFilename(String name) {
        // Each character is replaced one for one, so "my file (1).mov" becomes "my_file__1_.mov"
        // and "é" becomes "_".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Deletes a file or a directory tree without following links; true when nothing is left.
     */
    public static boolean recursivelyDelete(File file) {
        if (file == null) {
            return false;
        }
        try {
            // Failures are only logged here. The result comes from the existence check below.
            recursivelyDelete(file.toPath(), false);
        } catch (IOException iox) {
            Logger.debug("Could not delete " + file + ": " + iox.getMessage());
        }
        return !Files.exists(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Deletes a file or a directory tree without following links; a missing path is no error.
     * With logFailures set, a failure is also logged before it is thrown.
     */
    public static void recursivelyDelete(@Nonnull Path root, boolean logFailures) throws IOException {
        // NOFOLLOW_LINKS lets a dangling link count as existing, so it is still deleted. The walk
        // does not follow links, so a link to a directory is removed, not its target.
        if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // The first failed delete ends the walk and leaves the rest in place.
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    if (exc != null) {
                        // A directory whose entries could not be read stops the walk before the
                        // directory itself is deleted.
                        throw exc;
                    }
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException iox) {
            if (logFailures) {
                Logger.error("Could not delete " + root + ": " + iox.getMessage());
            }
            throw iox;
        }
    }

    /**
     * Marks a file or directory tree for deletion when the JVM exits; the directory is registered
     * before its entries so the entries go first.
     */
    public static void recursivelyDeleteOnExit(File file) {
        if (file == null) {
            return;
        }
        file.deleteOnExit();
        // Links are registered but not descended into. For a plain file, listFiles gives null.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursivelyDeleteOnExit(child);
            }
        }
    }

    /**
     * Deletes one file or empty directory; true when it no longer exists. With logFailures set, a
     * failure is logged.
     */
    public static boolean deleteFile(File file, boolean logFailures) {
        // A file that is already gone counts as deleted.
        boolean deleted = file.delete() || !file.exists();
        if (!deleted && logFailures) {
            Logger.warn("Could not delete: " + file.getPath());
        }
        return deleted;
    }

    /**
     * Runs chmod a+rw (a+rwx for directories, -R when recursive); not for Windows or paths with
     * whitespace.
     */
    public static void makeFileWorldReadableAndWriteable(File destFile, boolean recursive) throws IOException {
        if (OperatingSystemUtil.isOSWindows())
            throw new IllegalArgumentException("This method cannot be used on Windows");

        String absolutePath = destFile.getAbsolutePath();
        if (absolutePath.matches("^.*\\s.*$"))
            throw new IllegalArgumentException("This method does not support files with spaces in their names: " + absolutePath);

        boolean isDirectory = destFile.isDirectory();
        // Directories also get x so that they can be entered.
        String chmodArgs = isDirectory ? "a+rwx" : "a+rw";
        String[] command;
        // -R is used only for directories. recursive on a plain file runs a plain chmod.
        if (recursive && isDirectory)
            command = new String[]{"/bin/chmod", "-R", chmodArgs, absolutePath};
        else
            command = new String[]{"/bin/chmod", chmodArgs, absolutePath};

        int exitValue = ProcUtil.executeProcess(command);
        // A nonzero exit code becomes an IOException carrying that code.
        if (exitValue != 0)
            throw new IOException("Failed to change permissions on file: " + absolutePath + ", " + exitValue);
    }

    private static boolean isFileWorldReadableAndWriteable(File destFile) {
        String absolutePath = destFile.getAbsolutePath();
        if (absolutePath.matches("^.*\\s.*$"))
            throw new IllegalArgumentException("This method does not support files with spaces in their names: " + absolutePath);

        String[] command = destFile.isDirectory()
                ? new String[]{"/bin/ls", "-ld", absolutePath}
                : new String[]{"/bin/ls", "-l", absolutePath};
        String lsOutput = ProcUtil.executeProcessAndGetStdout(command);
        if (lsOutput == null || lsOutput.trim().length() == 0)
            throw new RuntimeException("Failed to determine if file was world reabable and writeable: " + absolutePath);

        // Characters 1-9 of "ls -l" are the user, group and other permission triples.
        String userPerms = lsOutput.substring(1, 4);
        String groupPerms = lsOutput.substring(4, 7);
        String otherPerms = lsOutput.substring(7, 10);
        // Character 0 is the file type and is skipped. The x bits are ignored, so "-rw-rw-rw-"
        // passes.
        return userPerms.contains("r") && groupPerms.contains("r") && otherPerms.contains("r")
                && userPerms.contains("w") && groupPerms.contains("w") && otherPerms.contains("w");
    }

    /**
     * The complement of makeFileWorldReadableAndWriteable; with recursive set, every entry below a
     * directory must pass too.
     */
    public static boolean isFileWorldReadableAndWriteable(File destFile, boolean recursive) {
        if (OperatingSystemUtil.isOSWindows())
            throw new IllegalArgumentException("This method cannot be used on Windows");
        if (destFile == null)
            throw new IllegalArgumentException("The destFile cannot be null");
        if (!destFile.exists())
            throw new IllegalArgumentException("The destFile does not exist");

        // A directory is checked before its entries, and the first failure ends the check.
        if (!isFileWorldReadableAndWriteable(destFile)) {
            Logger.extreme("'" + destFile.getPath() + "' is not world readable and writable.");
            return false;
        }
        if (!recursive || !destFile.isDirectory()) {
            return true;
        }
        File[] files = destFile.listFiles();
        // listFiles gives null when the directory cannot be listed, and the check then passes on
        // the directory alone.
        if (files == null) {
            return true;
        }
        for (File aFile : files) {
            if (!isFileWorldReadableAndWriteable(aFile, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Files removed by cleanupFiles, typically when the program ends.
     */
    public static void addFileToCleanupList(@Nonnull File file) {
        synchronized (cleanupList) {
            cleanupList.add(file);
        }
    }

    /**
     * Deletes every listed file or directory tree and empties the list; files that cannot be
     * deleted now are deleted on exit.
     */
    public static void cleanupFiles() {
        List<File> files;
        synchronized (cleanupList) {
            // The list is copied and cleared under the lock. Deleting then runs without the lock,
            // and files added meanwhile wait for the next call.
            files = new ArrayList<>(cleanupList);
            cleanupList.clear();
        }
        for (File file : files) {
            if (!recursivelyDelete(file)) {
                // Anything that could not be deleted now is retried when the JVM exits.
                recursivelyDeleteOnExit(file);
            }
        }
    }

    /**
     * The whole body of the URL in memory; http.agent, when set, is the User-Agent.
     */
    public static byte[] fetchFileAtURL(String remoteUrl) throws FileNotFoundException, IOException {
        if (remoteUrl == null || remoteUrl.isEmpty())
            throw new IllegalArgumentException("The argument remoteUrl cannot be null or empty.");

        URLConnection conn = new URL(remoteUrl).openConnection();
        String userAgent = System.getProperty("http.agent");
        if (StringUtil.stringIsNotNullAndNotEmpty(userAgent)) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        conn.connect();
        try (InputStream content = conn.getInputStream()) {
            return StreamUtil.readBytes(content, null);
        }
    }

    /**
     * Copies is to os and returns the digest of the bytes copied; both streams are closed.
     */
    public static byte[] copyStreamReturningDigest(InputStream is, OutputStream os, String digestAlgorithm) throws NoSuchAlgorithmException, IOException {
        // The digest is updated as bytes enter the buffer, so it covers every byte passed to os.
        DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream(os), MessageDigest.getInstance(digestAlgorithm));
        // Both streams are closed even when the copy fails. os is closed through dos.
        try (InputStream in = is; OutputStream out = dos) {
            IOUtils.copy(new BufferedInputStream(in), out, BUFFER_SIZE);
        }
        return dos.getMessageDigest().digest();
    }

    /**
     * Gzips is into os and returns the digest of the gzipped bytes written; both streams are
     * closed.
     */
    public static byte[] gzipStreamReturningDigest(InputStream is, OutputStream os, String digestAlgorithm) throws NoSuchAlgorithmException, IOException {
        DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream(os), MessageDigest.getInstance(digestAlgorithm));
        // Closing the gzip stream writes its trailer through dos, so the digest read after close
        // includes the trailer.
        try (InputStream in = is; GZIPOutputStream gzip = new GZIPOutputStream(dos, BUFFER_SIZE)) {
            IOUtils.copy(new BufferedInputStream(in), gzip, BUFFER_SIZE);
        }
        return dos.getMessageDigest().digest();
    }

    /**
     * MD5 of the rest of the stream, which is closed.
     */
    public static byte[] md5(InputStream in) throws IOException, NoSuchAlgorithmException {
        try (DigestInputStream dis = new DigestInputStream(new BufferedInputStream(in), MessageDigest.getInstance("MD5"))) {
            // transferTo reads to the end, so the digest covers the rest of the stream.
            dis.transferTo(OutputStream.nullOutputStream());
            return dis.getMessageDigest().digest();
        }
    }

    public static byte[] md5(File file) throws IOException, NoSuchAlgorithmException {
        // The file stream is closed by md5(InputStream).
        return md5(Files.newInputStream(file.toPath()));
    }

    /**
     * Lower-case hex MD5 of the file.
     */
    public static String md5Hex(File file) throws IOException, NoSuchAlgorithmException {
        return StringUtil.byteArrayToHexString(md5(file));
    }
}
