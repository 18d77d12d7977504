/*
 * Starts a Java program by choosing between two copies of an OSGi bootstrapper jar and launching
 * the chosen one with the program's arguments. main strips launcher-only arguments, sets up
 * loggers and system properties, checks module exports, and then calls start. start looks for the
 * embedded jar under the working directory's lib folder on one pooled thread and fetches a remote
 * SHA-256 checksum on another. downloadRemoteOsgiBootstrapper waits for both, then reuses a cached
 * local copy or downloads a fresh one. start compares the bootstrapper versions recorded in each
 * loader's properties and launches the newer one, preferring the remote one on a tie.
 */
package com.apple.transporter.launcher;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.asu.Repository;
import com.apple.transporter.launcher.asu.RepositoryFinder;
import com.apple.transporter.launcher.asu.SoftwareUpdateProperties;
import com.apple.transporter.launcher.defaults.DefaultsPropertiesFetcher;
import com.apple.transporter.launcher.loader.ChecksumVerifier;
import com.apple.transporter.launcher.loader.LauncherUtil;
import com.apple.transporter.launcher.loader.OSGIBootstrapClassLoader;
import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.util.ArgumentPropsSetter;
import com.apple.transporter.launcher.util.ChecksumDownloader;
import com.apple.transporter.launcher.util.ChecksumMismatchException;
import com.apple.transporter.launcher.util.DataCenterUtil;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.PrintStreamLogger;
import com.apple.transporter.launcher.util.ProcessInfo;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.util.SafeDirectoryDelete;
import com.apple.transporter.launcher.util.StringUtil;
import com.apple.transporter.launcher.util.URLDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static state is shared by every instance. logger and debugLogger are assigned only in main, so
 * any method that logs assumes main has already run.
 */
public class Application {
    private static final String SET_BY = "launcher";

    // Initialize the default file system up front
    static {
        FileSystems.getDefault();
    }

    /**
     * Caches the most recently compiled version regex together with its source text, so it is
     * compiled again only when the configured source changes.
     */
    private static Pattern compiledPatternForJarVersion;
    private static String compiledPatternForJarVersionSource;
    /**
     * Starts from the debugLauncher system property when the class loads, and main may overwrite
     * it from a -DdebugLauncher= argument.
     */
    private static boolean debugLauncher = Boolean.getBoolean("debugLauncher");
    private static LaunchLogger logger;
    private static PrintStreamLogger debugLogger;

    /**
     * Runs the two background tasks that start submits: loading the embedded jar and downloading
     * the remote checksum.
     */
    private final ExecutorService cachedThreadPool;

    private final DataCenterUtil dataCenterUtil;

    private Application(DataCenterUtil dataCenterUtil) {
        this.dataCenterUtil = dataCenterUtil;
        cachedThreadPool = Executors.newCachedThreadPool();
    }

    private String osgiBootstrapperJarFileName() {
        return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarFileName", "osgibootstrapper.jar");
    }

    private URI remoteOsgiBootstrapperJarURI() throws URISyntaxException {
        URI uri = SoftwareUpdateProperties.ASU_BOOTSTRAPPER_JAR_PATH.getURI();
        String host = uri.getHost();
        if (null == host) {
            throw new IllegalArgumentException("The host component of the osgiBootstrapperJarUrl property is null: " + uri);
        }
        if (null == uri.getScheme()) {
            throw new IllegalArgumentException("The scheme component of the osgiBootstrapperJarUrl property is null: " + uri);
        }
        return uri;
    }

    private String osgiBootstrapperJarSearchString() {
        return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperJarSearchString", "osgibootstrapper");
    }

    /**
     * Returns the process exit status. It returns 1 when no local config home exists, when the
     * defaults fetch fails, or when launching fails. Otherwise it returns whatever
     * LauncherUtil.launchBootstrapper returns.
     */
    private int start(String[] argv) {
        if (FileUtil.localConfigHome() == null) {
            return 1;
        }

        // Record the PID when the platform supports it
        try {
            // ProcessHandle.pid can throw UnsupportedOperationException on some platforms; in that
            // case the PID property is left unset.
            ProcessHandle handle = ProcessHandle.current();
            String myPid = String.valueOf(handle.pid());
            System.setProperty(ProcessInfo.PID_KEY, myPid);
        } catch (UnsupportedOperationException ignored) {
        }

        // Sets a system property from a matching -Dname=value argument
        BiConsumer<String,String> preParsePropertySetter = (arg, propName) -> {
            // For propName "foo", the argument "-Dfoo= bar" sets foo to "bar". The argument
            // "-Dfoo=a=b" splits into three parts and is ignored, so only values without '=' are
            // taken.
            String propertyArgStart = "-D" + propName + "=";
            if (arg.startsWith(propertyArgStart)) {
                String[] split = arg.split("=");
                if (split.length == 2) {
                    System.setProperty(propName, split[1].trim());
                }
            }
        };

        // Record the version of the system repository
        RepositoryFinder finder = new RepositoryFinder();
        // Only the first system repository sets the base install version. The first repository
        // overall is what the rest of start treats as maxRepo.
        List<Repository> repositories = finder.getRepositories();
        repositories.stream()
                .filter(Repository::isSystemRepository)
                .findFirst()
                .ifPresent(repo -> System.setProperty("itms-tx.base.install.version", repo.getVersion().toString()));

        Optional<Repository> maxRepo = repositories.stream().findFirst();

        // Set the user agent from the repository version rather than the launcher version
        setUserAgent(maxRepo);

        // Fetch the launcher's default properties
        try {
            // The defaults fetch receives the first repository's version, if there is one. Any
            // exception here ends the launch with status 1 before any background work begins.
            DefaultsPropertiesFetcher propsFetcher = new DefaultsPropertiesFetcher(SET_BY, maxRepo.map(Repository::getVersion));
            propsFetcher.fetch(this.dataCenterUtil);
        } catch (Exception ex) {
            logger.error("Could not download Defaults.properties (launcher)");
            return 1;
        }

        // Every argument is tried against every command-line key. System.setProperty replaces
        // existing values, so a matching argument overrides whatever was set earlier for that key.
        // This happens before either background task is submitted.
        for (String arg : argv) {
            SoftwareUpdateProperties.commandLineKeys()
                    .forEach(key -> preParsePropertySetter.accept(arg, key));
        }

        // Begin loading of the embedded osgiBootstrapper jar
        CompletableFuture<Pair<String,OSGIBootstrapClassLoader>> embeddedOSGiClassLoaderFuture = new CompletableFuture<>();
        // This flag is handed to the embedded class loader. start sets it when the remote loader
        // is chosen, and again in the finally block.
        AtomicBoolean embeddedCancel = new AtomicBoolean(false);
        cachedThreadPool.submit(() -> {
            try {
                File embeddedJarFile = this.embeddedOSGiBootstrapperJarFile();
                if (null == embeddedJarFile) {
                    throw new IllegalStateException("Could not access the embedded osgibootstrapper.jar file.");
                }

                // The expected checksum sits next to the jar as <jar name>.sha256. It is read
                // verbatim and later compared as an exact string with the remote checksum.
                File sha256File = new File(embeddedJarFile.getParentFile(), embeddedJarFile.getName() + ".sha256");
                String sha256 = Files.readString(sha256File.toPath());
                OSGIBootstrapClassLoader classLoader = new OSGIBootstrapClassLoader(embeddedJarFile, sha256, embeddedCancel, getPlatformClassLoader());
                embeddedOSGiClassLoaderFuture.complete(Pair.of(sha256, classLoader));

            } catch (Exception ex) {
                embeddedOSGiClassLoaderFuture.completeExceptionally(ex);
            }
        });

        // Arrange to download the remote sha256 checksum
        CompletableFuture<String> remoteSha256ChecksumFuture = new CompletableFuture<>();
        // Fetches the checksum from the remote jar URL with ".sha256" appended, as
        // ChecksumDownloader is configured. Any failure, including a bad URI, completes this
        // future exceptionally.
        cachedThreadPool.submit(() -> {
            try {
                ChecksumDownloader downloader = new ChecksumDownloader(remoteOsgiBootstrapperJarURI().toURL(), ".sha256");
                String remoteSha256 = downloader.download();
                remoteSha256ChecksumFuture.complete(remoteSha256);

            } catch (Exception ex) {
                remoteSha256ChecksumFuture.completeExceptionally(ex);
            }
        });

        // This call blocks until both the checksum and the embedded loader are settled. The future
        // it returns is therefore already complete, which is why the isCompletedExceptionally
        // check below is reliable.
        AtomicBoolean remoteCancel = new AtomicBoolean(false);
        CompletableFuture<Pair<String, OSGIBootstrapClassLoader>> remoteClassLoaderFuture =
                this.downloadRemoteOsgiBootstrapper(remoteCancel, remoteSha256ChecksumFuture, embeddedOSGiClassLoaderFuture);

        try {
            // If the embedded jar could not be found, read or loaded, get throws and start falls
            // through to return 1, even if a remote copy might have worked.
            Pair<String, OSGIBootstrapClassLoader> embeddedResult = embeddedOSGiClassLoaderFuture.get();

            // A failed remote path, such as an unreachable checksum, a corrupt local jar that
            // cannot be deleted, or a loader error, leaves the embedded jar as the fallback.
            if (remoteClassLoaderFuture.isCompletedExceptionally()) {
                return LauncherUtil.launchBootstrapper(embeddedResult.right, argv);
            }

            // When downloadRemoteOsgiBootstrapper hands back the embedded future itself, both
            // results hold the same loader object. That happens on equal checksums, a failed
            // download or an IllegalStateException. The identity test below detects that case.
            Pair<String, OSGIBootstrapClassLoader> remoteResult = remoteClassLoaderFuture.get(); // Throws if exceptionally completed

            // If they are the same the remote one is not needed, so cancel it
            if (embeddedResult.right == remoteResult.right) {
                debugLogger.debug("embedded osgibootstrapper is the same as the remote osgibootstrapper");
                remoteCancel.set(true);
                return LauncherUtil.launchBootstrapper(embeddedResult.right, argv);

            } else {
                Properties embeddedProperties = embeddedResult.right.getProperties();
                Properties remoteProperties = remoteResult.right.getProperties();
                String key = "bootstrapper.buildVersion";
                String altKey = "bootstrapper.version";

                // Each side uses bootstrapper.buildVersion, then bootstrapper.version, then
                // "0.0.0". A loader with neither key compares as the lowest version.
                Version embeddedVersion = getVersionFromProperties(embeddedProperties, key, altKey);
                Version downloadVersion = getVersionFromProperties(remoteProperties, key, altKey);

                // For example, remote 2.1.0 against embedded 2.0.5 gives a positive result and
                // picks the remote jar. Equal versions give 0, which still picks the remote jar.
                int versionComparisonResult = downloadVersion.compareTo(embeddedVersion);

                //If same version, we still want to launch the downloaded jar
                boolean shouldUseDownloadedJar = (versionComparisonResult >= 0);

                if (debugLogger.isLoggingEnabled()) {
                    debugLogger.debug("downloadVersion: " + downloadVersion);
                    debugLogger.debug("should use downloaded jar: " + shouldUseDownloadedJar);
                    debugLogger.debug("embeddedProperties");
                    dumpSortedProperties(embeddedProperties);

                    debugLogger.debug("remoteProperties");
                    dumpSortedProperties(remoteProperties);
                }

                if (shouldUseDownloadedJar) {
                    embeddedCancel.set(true);
                    return LauncherUtil.launchBootstrapper(remoteResult.right, argv);
                } else {
                    remoteCancel.set(true);
                    return LauncherUtil.launchBootstrapper(embeddedResult.right, argv);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        } finally {
            // Both flags are raised once launchBootstrapper returns or throws, including the flag
            // of the loader that was launched.
            embeddedCancel.set(true);
            remoteCancel.set(true);
        }

        return 1;
    }

    /**
     * Try to get the latest OSGiBootstrapper from a remote location. If we need to download it we return a new
     * CompletableFuture<Pair<String, OSGIBootstrapClassLoader>> holding the results of the checksum and the downloaded jar as a
     * classloader. If we can't or should not download it then we return the embeddedOSGiBootstrapperJar
     */
    private CompletableFuture<Pair<String, OSGIBootstrapClassLoader>> downloadRemoteOsgiBootstrapper(AtomicBoolean remoteCancel,
                                                                                                     Future<String> remoteSha256Future,
                                                                                                     CompletableFuture<Pair<String, OSGIBootstrapClassLoader>> embeddedOSGiClassLoaderFuture) {
        // The embedded future may not be finished yet. A later failure surfaces through get below
        // and is caught by the outer catch.
        if (embeddedOSGiClassLoaderFuture.isCompletedExceptionally()) {
            return embeddedOSGiClassLoaderFuture;
        }
        CompletableFuture<Pair<String, OSGIBootstrapClassLoader>> remoteOSGiClassLoader = new CompletableFuture<>();
        try {
            // Blocks until both background tasks finish. An exception from either one completes
            // the returned future exceptionally.
            String remoteSha256 = remoteSha256Future.get();
            Pair<String, OSGIBootstrapClassLoader> embeddedSha256 = embeddedOSGiClassLoaderFuture.get();

            // Identical checksums mean the embedded jar already matches the remote one, so nothing
            // is cached or downloaded.
            if (Objects.equals(embeddedSha256.left, remoteSha256)) {
                debugLogger.debug("embeddedOSGiBootstrapper jar, has same checksum as remote");
                return embeddedOSGiClassLoaderFuture;
            }

            // Downloaded copies are cached in lib under the local config home, so a later run with
            // an unchanged remote checksum can reuse them without downloading.
            File localJarFolder = new File(FileUtil.localConfigHome(), "lib");

            if (!localJarFolder.exists()) {
                localJarFolder.mkdir();
            }

            File localJarFile = new File(localJarFolder, osgiBootstrapperJarFileName()); // osgibootstrapper.jar by default

            if (localJarFile.exists()) {
                try {
                    // Rechecks the cached jar against the newly fetched remote checksum. A
                    // mismatch or read error deletes it so that the download below replaces it.
                    ChecksumVerifier verifier = new ChecksumVerifier(localJarFile, "SHA-256", remoteSha256);
                    verifier.call();
                    debugLogger.debug("The current downloaded OSGiBootstrapper.jar has the same checksum as remote: " + remoteSha256);
                } catch (IOException | ChecksumMismatchException ex) {
                    // Try to delete the local file because it is corrupted
                    if (!localJarFile.delete()) {
                        localJarFile.deleteOnExit();
                        // This exception is caught by the outer catch, so start still launches the
                        // embedded jar.
                        throw new RuntimeException("Your version of iTMSTransporter is corrupt, please re-install iTMSTransporter or Transporter.app");
                    }
                }
            }

            if (!localJarFile.exists()) {
                // The download returns null on failure, so fall back to the embedded jar
                localJarFile = downloadRemoteJar(remoteSha256, localJarFolder, localJarFile);

                if (null == localJarFile) {
                    return embeddedOSGiClassLoaderFuture;
                }
            }

            try {
                // The loader is built with the remote checksum and the remote cancel flag. start
                // later sets that flag if it keeps the embedded loader instead.
                OSGIBootstrapClassLoader classLoader = new OSGIBootstrapClassLoader(localJarFile, remoteSha256, remoteCancel, getPlatformClassLoader());
                remoteOSGiClassLoader.complete(Pair.of(remoteSha256, classLoader));
                return remoteOSGiClassLoader;

            } catch (IOException | SecurityException ex) {
                // Try to delete the local file because it is corrupted or does not form proper osgi
                if (!localJarFile.delete()) {
                    localJarFile.deleteOnExit();
                    throw new RuntimeException("Your version of iTMSTransporter is corrupt, please re-install iTMSTransporter or Transporter.app", ex);
                }
                // After a successful delete the original exception is rethrown, and the outer
                // catch turns it into an exceptional future. The next run will therefore download
                // again.
                throw ex;
            } catch (IllegalStateException ignored) {
                // Fall back to the embedded jar
            }
        } catch (Exception ex) {
            remoteOSGiClassLoader.completeExceptionally(ex);
            return remoteOSGiClassLoader;
        }
        // Reached only after an IllegalStateException from the loader constructor, which makes the
        // embedded jar the result.
        return embeddedOSGiClassLoaderFuture;
    }

    /**
     * Download the jar and verify the checksum
     *
     * @return the local jar file or null
     */
    private File downloadRemoteJar(String remoteSha256, File localJarFolder, File localJarFile) {
        try {
            // The download goes to a uniquely named temporary file and replaces the cached jar
            // only after its checksum matches, so a partial download never takes the cached jar's
            // name.
            File localJarFileTemp = new File(localJarFolder, UUID.randomUUID() + "-osgibootstrapper-jar");
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            Supplier<OutputStream> outputStreamSupplier = () -> {
                // Each time the downloader asks for a stream, the digest is reset and the
                // temporary file is reopened with truncation. The final digest therefore covers
                // only the bytes of the last stream written.
                sha256Digest.reset();
                try {
                    OutputStream outputStream = Files.newOutputStream(localJarFileTemp.toPath());
                    return new DigestOutputStream(outputStream, sha256Digest); // DigestOutputStream(OutputStream stream, MessageDigest digest)

                } catch (IOException iox) {
                    throw new RuntimeException(iox);
                }
            };
            URL jarUrl = remoteOsgiBootstrapperJarURI().toURL();
            debugLogger.debug("Downloading osgibootstrapper from: " + jarUrl);
            URLDownloader downloader = new URLDownloader(jarUrl, logger);
            downloader.download(outputStreamSupplier, 3);

            boolean downloadOk = false;
            // A null remote checksum always counts as a failed download. Otherwise the hex digest
            // must equal the remote string exactly, including letter case.
            if (null != remoteSha256) {
                String downloadSha256 = StringUtil.byteArrayToHexString(sha256Digest.digest());

                if (Objects.equals(remoteSha256, downloadSha256)) {
                    downloadOk = true;
                }

            }
            if (downloadOk) {
                if (localJarFile.exists()) {
                    localJarFile.delete();
                }
                // The old cached jar is removed first, then the verified temporary file takes its
                // name.
                localJarFileTemp.renameTo(localJarFile);
                return localJarFile;
            } else {
                localJarFileTemp.delete();
                debugLogger.warn("Did not successfully download osgibootstrapper.");
            }
        } catch (NoSuchAlgorithmException nsax) {
            // A missing SHA-256 algorithm is rethrown rather than returned as null, and the
            // caller's catch turns it into an exceptional remote future.
            throw new RuntimeException(nsax);
        } catch (FileNotFoundException e) {
            logger.error("downloading osgibootstrapper.jar; " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        // Every failure except a missing digest algorithm ends here, which makes the caller fall
        // back to the embedded jar.
        return null;
    }

    private void dumpSortedProperties(Properties properties) {
        // Keys are sorted through a TreeSet so the debug output is stable from run to run. This
        // requires keys that are mutually comparable, such as the usual String keys.
        if (debugLogger.isLoggingEnabled()) {
            SortedSet<Object> sortedKeys = new TreeSet<>(properties.keySet());

            for (Object key : sortedKeys) {
                Object value = properties.get(key);
                debugLogger.debug("\t" + key + ": " + value);
            }
        }
    }

    private String installationRoot() {
        // The installation root is the working directory of this process
        return System.getProperty("user.dir");
    }

    // List of all the paths to examine for the embedded OSGiBootstrapper JAR file.
    // This is the "lib" directory under the installation root.
    private List<String> rootFilePaths() {
        // Only one root is listed: the lib folder under the working directory, with a trailing
        // separator.
        List<String> paths = new ArrayList<String>();
        paths.add(installationRoot()
                + File.separatorChar + "lib" + File.separatorChar);
        return paths;
    }

    // Not necessarily returning all Files UNDER the root path, but rather returning ...
    // All Files that are DIRECTLY under the root path
    private List<File> filesUnderRootPaths() {
        List<String> rootFilePaths = rootFilePaths();
        // Returns null instead of an empty list when there are no roots or no entries. Callers
        // must check for both.
        if (rootFilePaths.size() == 0) {
            return null;
        }
        List<File> filesUnderRootPaths = new ArrayList<File>();
        for (String aRootFilePath : rootFilePaths) {
            File aFile = new File(aRootFilePath);
            // listFiles returns null for a missing or unreadable directory. Such roots are
            // skipped.
            File[] files = aFile.listFiles();
            if (null != files) {
                List<File> filesList = Arrays.asList(files);
                filesUnderRootPaths.addAll(filesList);
            }
        }
        if (filesUnderRootPaths.size() == 0) {
            return null;
        }
        return filesUnderRootPaths;
    }

    private File embeddedOSGiBootstrapperJarFile() {
        List<File> filesUnderRootPaths = filesUnderRootPaths();
        if (filesUnderRootPaths == null || filesUnderRootPaths.size() == 0) {
            debugLogger.debug("embeddedOSGiBootstrapperJarURL: no filesUnderRootPaths found");
            return null;
        }
        List<File> osgiBootstrapperJarFiles = new ArrayList<File>();
        for (File aFile : filesUnderRootPaths) {
            // A candidate is a plain file whose name contains the search string and ends in
            // ".jar". The match is case-sensitive, and subfolders are skipped.
            if (!aFile.isDirectory() &&
                    aFile.getName().contains(osgiBootstrapperJarSearchString()) &&
                    aFile.getName().endsWith(".jar")) {
                osgiBootstrapperJarFiles.add(aFile);
            }
        }
        if (debugLogger.isLoggingEnabled()) {
            debugLogger.debug("osgiBootstrapperJarFiles:");
            for (File f : osgiBootstrapperJarFiles) {
                debugLogger.debug("\t" + f.getAbsolutePath());
            }
        }
        if (osgiBootstrapperJarFiles.size() == 0) {
            return null;
        }
        if (osgiBootstrapperJarFiles.size() == 1) {
            return osgiBootstrapperJarFiles.get(0);
        }
        // With several candidates, the highest version parsed from the file name wins.
        return this.findOSGiBootstrapperFileWithBiggestVersion(osgiBootstrapperJarFiles);
    }

    private File findOSGiBootstrapperFileWithBiggestVersion(List<File> osgiBootstrapperJarFiles) {
        if (osgiBootstrapperJarFiles == null || osgiBootstrapperJarFiles.size() == 0) {
            return null;
        }
        // Starting from the empty string lets the first file win. For files versioned 1.2 and then
        // 1.10, max("", "1.2") gives "1.2", and max("1.2", "1.10") compares 2 with 10 numerically
        // and gives "1.10".
        String biggestVersion = "";
        File fileWithBiggestVersion = null;
        for (File aFile : osgiBootstrapperJarFiles) {
            String tempVersion = null;
            try {
                tempVersion = versionNumberFromFilename(aFile);
            } catch (IllegalStateException ignored) {
            }
            // Ties return the second argument, so among equal versions the later file in the list
            // wins. A name with no version yields null, which ties with "" and is picked while
            // nothing versioned has been seen yet.
            String maxVersion = this.maxVersion(biggestVersion, tempVersion);
            if (Objects.equals(maxVersion, tempVersion)) {
                biggestVersion = tempVersion;
                fileWithBiggestVersion = aFile;
            }
        }
        return fileWithBiggestVersion;
    }

    /**
     * The comparator treats null as "", so either argument may be null.
     */
    private String maxVersion(String s1, String s2) {
        return (new MZVersionStringComparator().compare(s1, s2) > 0) ? s1 : s2;
    }

    private String versionNumberFromFilename(File aFile) {
        if (aFile == null) {
            return null;
        }
        // Uses find, so the pattern may match anywhere in the name. With the default pattern,
        // osgibootstrapper-2.3.1.jar yields group 1 = "2.3.1".
        Matcher aMatcher = compiledPatternForJarVersion().matcher(aFile.getName());
        return (aMatcher.find()) ? aMatcher.group(1) : null;
    }

    /**
     * A non-empty system property replaces the default pattern. The property's regex must define
     * capture group 1, because versionNumberFromFilename reads that group.
     */
    private Pattern compiledPatternForJarVersion() {
        String patternSource = "osgibootstrapper-([0-9]+(\\.[0-9]+)*)\\.jar";
        String p = System.getProperty("com.apple.transporter.FrameworkLoader.regexPatternForJarVersion");
        if (p != null && p.length() > 0) {
            patternSource = p;
        }
        // Recompiles when the property changes between calls, so a cached Pattern never goes
        // stale.
        if (compiledPatternForJarVersion == null ||
                !patternSource.equals(compiledPatternForJarVersionSource)) {
            compiledPatternForJarVersion = Pattern.compile(patternSource);
            compiledPatternForJarVersionSource = patternSource;
        }
        return compiledPatternForJarVersion;
    }

    /**
     * Orders version strings by splitting them into alternating runs of digits and non-digits and
     * comparing those runs in order.
     */
    private static class MZVersionStringComparator implements Comparator<String> {
        private final Pattern DigitSplittingPattern = Pattern.compile("(\\d+|\\D+)");

        public int compare(String o1, String o2) {
            if (null == o1) {
                o1 = "";
            }
            if (null == o2) {
                o2 = "";
            }
            return _compare(o1, o2);
        }

        /**
         * When one string runs out of tokens first it is the smaller one. For example, "1.2" is
         * less than "1.2.1", and "" is less than anything non-empty.
         */
        private int _compare(String s1, String s2) {
            Matcher m1 = this.DigitSplittingPattern.matcher(s1);
            Matcher m2 = this.DigitSplittingPattern.matcher(s2);
            while (true) {
                boolean matchFound1 = m1.find();
                boolean matchFound2 = m2.find();
                if (!matchFound1 || !matchFound2) {
                    return (matchFound1 ? 1 : 0) - (matchFound2 ? 1 : 0);
                }
                String sub1 = m1.group();
                String sub2 = m2.group();
                // Digit runs compare numerically, so 10 is greater than 9. Any other pair compares
                // by character, so "-" sorts before "." and digits sort before letters.
                int result = Character.isDigit(sub1.charAt(0)) && Character.isDigit(sub2.charAt(0))
                        ? Integer.parseInt(sub1) - Integer.parseInt(sub2)
                        : sub1.compareTo(sub2);
                if (result != 0) {
                    return result;
                }
            }
        }
    }

    /**
     * The alternate key is read only when the primary key is absent, and "0.0.0" is the final
     * default.
     */
    private Version getVersionFromProperties(Properties props, String versionKey, String alternateVersion) {
        String v = props.getProperty(versionKey);
        if (null == v) {
            v = props.getProperty(alternateVersion, "0.0.0");
        }
        return new Version(v);
    }

    /**
     * The platform class loader is looked up by reflection. Any failure yields null, and that null
     * is passed as the parent to OSGIBootstrapClassLoader.
     */
    private ClassLoader getPlatformClassLoader() {
        try {
            // method getPlatformClassLoader: Returns the platform class loader for application use.
            Method getPlatformClassLoaderMethod = ClassLoader.class.getMethod("getPlatformClassLoader");
            return (ClassLoader) getPlatformClassLoaderMethod.invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads launcher.properties from this class's class loader. putIfAbsent keeps any system
     * property that is already set, so only new keys are added and logged.
     */
    private static void loadLauncherProps() {
        try (InputStream is = Application.class.getClassLoader().getResourceAsStream("launcher.properties")) {
            Properties props = new Properties();
            props.load(is);
            props.forEach((key, value) -> {
                if (null == System.getProperties().putIfAbsent(key, value)) {
                    debugLogger.debug("Setting property: " + key + " to: " + value);
                }
            });
        } catch (IOException iox) {
            iox.printStackTrace();
        }
    }

    /**
     * Also called before the defaults fetch, so that fetch already carries this agent.
     */
    private static void setUserAgent(Optional<Repository> maxRepo) {
        // Set the user agent property to say where it originated and the os
        String launcherVersion = System.getProperty("launcher.buildVersion");
        // Uses the first repository's version when one exists, otherwise the launcher.buildVersion
        // property. That property may be null, in which case the text "null" ends up in the agent
        // string.
        String txVersion = maxRepo.map(Repository::getVersion)
                .map(Object::toString)
                // Use the launcher's own version when there are no repositories
                .orElse(launcherVersion);

        String userAgent = "iTMSTransporter/" + txVersion +
                " (" + System.getProperty("os.name") +
                "; " + System.getProperty("os.version") +
                "; " + System.getProperty("os.arch") +
                ")";
        // The JDK's built-in HTTP client reads http.agent when it builds its User-Agent header.
        System.setProperty("http.agent", userAgent);
    }

    /**
     * Exits with status 1 unless java.base exports all four sun.security packages to the module
     * holding this class. Such exports are granted with --add-exports when the JVM starts.
     */
    private static void preflightNeededModules() {
        // Verify that the needed java.base packages are exported to this module
        Module unnamedModule = Application.class.getModule();
        Module baseModule = Object.class.getModule();

        List<String> neededModules = Arrays.asList("sun.security.provider.certpath", "sun.security.pkcs", "sun.security.util", "sun.security.x509");
        // The filter keeps the list's order, so the equality check below succeeds only when every
        // package is exported.
        List<String> foundModules = neededModules.stream()
                .filter(exp -> baseModule.isExported(exp, unnamedModule))
                .collect(Collectors.toList());

        if (!foundModules.equals(neededModules)) {
            logger.error("Some exported packages are not available from the module java.base");
            logger.error("Expected: " + neededModules);
            logger.error("Available: " + foundModules);
            logger.error("Please re-install your iTMSTransporter.");
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        // Wipe out the tmpdir on exit
        if (Boolean.getBoolean("clean.tmpdir")) {
            // Cleanup is only registered when java.io.tmpdir's last path element starts with
            // "itms-tx-tmp". The two pattern sets are handed to the delete task, which runs in a
            // shutdown hook.
            String tmpDirName = System.getProperty("java.io.tmpdir");

            if (null != tmpDirName) {
                Path path = Path.of(tmpDirName);
                String lastComponent = path.getFileName().toString();

                if (lastComponent.startsWith("itms-tx-tmp")) {
                    Set<Pattern> parentPatterns = Stream.of(".*?\\.itmsp")
                            .map(Pattern::compile)
                            .collect(Collectors.toSet());

                    Set<Pattern> filePatterns = Stream.of(
                                    ".*?aspera-scp-transfer.*?\\.log",
                                    ".*?ipa.*?\\.log",
                                    ".*?itmsp.*?\\.log",
                                    ".*?plist.*?\\.log",
                                    ".*?-signiant.*?\\.txt",
                                    ".*?swinfo\\.plist",
                                    ".*?swinfo\\.plist.gz",
                                    ".*?\\.tx\\.log",
                                    "cliff.*?\\.properties",
                                    "Defaults.*?\\.properties",
                                    "http-transport-diagnostic.*?\\.txt",
                                    "id.*?\\.ppk",
                                    "log4j2-.*?\\.xml",
                                    "sigitc-.*?\\.log.*?"
                            )
                            .map(Pattern::compile)
                            .collect(Collectors.toSet());

                    SafeDirectoryDelete safeDirectoryDelete = new SafeDirectoryDelete(path, parentPatterns, filePatterns);
                    Runtime.getRuntime().addShutdownHook(new Thread(safeDirectoryDelete));
                }
            }
        }

        // Strip the -DdebugLauncher arguments from the arguments passed on
        Optional<String> optDebugLauncher = Optional.empty();
        // The error logger is always on. The debug logger follows the debugLauncher property until
        // an argument overrides it.
        logger = new PrintStreamLogger(true);
        debugLogger = new PrintStreamLogger(debugLauncher);
        // Collects the arguments that will be passed on to start, which excludes any
        // -DdebugLauncher= argument.
        List<String> argList = new ArrayList<>(args.length);

        if (args.length > 0) {
            // Report the java version and exit with the major version as the status
            if ("java-version".equalsIgnoreCase(args[0])) {
                // Here the process exit status is the Java major version, not a success flag.
                int javaMajorVersion = RuntimeUtils.getJavaMajorVersion();

                System.err.println("java version \"" + System.getProperty("java.version") + "\"");
                System.exit(javaMajorVersion);
            }

            for (String arg : args) {
                boolean keepArg = true;
                String lcArg = arg.toLowerCase();

                // The prefix check ignores case. When the argument appears more than once, the
                // last one wins.
                if (lcArg.startsWith("-ddebuglauncher=")) {
                    optDebugLauncher = Optional.of(arg);
                    keepArg = false;
                }

                if (keepArg) {
                    argList.add(arg);
                }
            }

            // The -DdebugLauncher argument turns debugging on and off
            optDebugLauncher.ifPresent(s -> {
                // Debugging is on only when the argument contains "=true" in lower case, so
                // "-DdebugLauncher=TRUE" turns it off.
                debugLauncher = s.contains("=true");
                System.setProperty("debugLauncher", String.valueOf(debugLauncher));
            });

            debugLogger.setLoggingEnabled(debugLauncher);

            // Get every single argument listed, what ever it is...
            for (String arg : args) {
                // Logs the original arguments, including any -DdebugLauncher argument that was
                // stripped.
                debugLogger.debug("arg: " + arg);
            }
        }

        // Ensure all the needed packages are available
        preflightNeededModules();

        // The argument setter and the data-center processing receive the original arguments, while
        // start receives only fixedArgs.
        new ArgumentPropsSetter(debugLauncher).setArguments(args, SET_BY);

        DataCenterUtil dataCenterUtil = new DataCenterUtil(debugLauncher);

        // Process the data center arguments from the command line
        dataCenterUtil.processDataCenterArgs(args, SET_BY);

        // The arguments with the -DdebugLauncher arguments stripped out
        String[] fixedArgs = argList.toArray(new String[]{});

        // Loaded after the argument handling, so because of putIfAbsent any property already set
        // by then keeps its value.
        loadLauncherProps();

        Application app = new Application(dataCenterUtil);
        try {
            int exitStatus = app.start(fixedArgs);
            debugLogger.debug("launcher exiting with a status of " + exitStatus);
            // System.exit does not return normally, so the finally block below runs only when
            // start or the logging throws.
            System.exit(exitStatus);

        } finally {
            if (null != app.cachedThreadPool) {
                app.cachedThreadPool.shutdown();
            }
        }
    }
}
