/*
 * Unpacks a set of bundled helper files onto the local config directory on macOS 10.13 or later,
 * when HTTPTransportProperties.useVBTX() is true. The bundle's vbtx.properties drives it: it lists
 * the MD5 of each file, the files to make executable and the symlinks to create inside the
 * unpacked tree. Under a DirectoryLock on the "vbtx" path, the files go into a versioned directory
 * (vbtx-<vbtx.version>) and "vbtx" becomes a relative symlink to it. The full path of the binary
 * named by the VBTX property is published as the system property HTTP.transport.vbtx.bin.
 */
package com.apple.transporter.transport.http.osgi;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.transport.http.HTTPTransportProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class HTTPBundleActivator implements BundleActivator {
    /**
     * Set in start and cleared in stop; the resource lookups in detachVBTX and
     * validateFileOnFileSystem read it, so they only work between those two calls.
     */
    private BundleContext bundleContext;
    /**
     * Loaded by detachVBTX before any other helper runs; extractToDirectory and getPathPrefix read
     * it and would fail with a null reference if called earlier.
     */
    private Properties props;

    public HTTPBundleActivator() {}

    @Override
    public void start(BundleContext context) throws Exception {
        bundleContext = context;
        // The context is stored before this return, so it is set even on platforms where nothing
        // is unpacked.
        if(!OperatingSystemUtil.isOSMac()) return;

        String osVersion = System.getProperty("os.version");
        try {
            Version version = Version.parseVersion(osVersion);
            // Returns unless the version is 10.13 or later: "10.12" has major 10 and minor 12 <
            // 13, so it returns; "10.13" or "11.0" carries on.
            if (version.getMajor() < 11 && (version.getMajor() != 10 || version.getMinor() < 13)) return; 
        } catch(IllegalArgumentException ex) {
            // Used only when the OSGi parser rejects the string; then just these four prefixes
            // carry on, and any other unparsable string returns.
            if(!osVersion.startsWith("11.") && 
                !osVersion.startsWith("10.15") && 
                !osVersion.startsWith("10.14") && 
                !osVersion.startsWith("10.13"))
                return;
        }

        if(HTTPTransportProperties.useVBTX()) {
            detachVBTX();
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // props is left as loaded; only the context reference is dropped.
        bundleContext = null;
    }

    private void detachVBTX() {
        // Checked before the lock is taken, so a missing resource throws out of start instead of
        // being logged by the catch blocks below.
        URL vbtxPropertiesURL = bundleContext.getBundle().getResource("vbtx.properties");
        if (null == vbtxPropertiesURL) {
            throw new IllegalStateException("Could not find vbtx.properties resource");
        }

        // Obtain path of symlink (or real directory)
        Path vbtxDir = getSymlinkPath();

        // The lock is held for the whole sequence so only one JVM rebuilds the directory and link
        // at a time; the stream closes first, then the lock is released.
        try (
            AutoCloseable dirLock = DirectoryLock.lock(vbtxDir.toFile());
            InputStream propsStream = vbtxPropertiesURL.openStream();
        ) {
            // Load the properties
            props = new Properties();
            props.load(propsStream);
            propsStream.close();

            // If VBTX symlink is a real directory, attempt to delete it first
            if(Files.exists(vbtxDir, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(vbtxDir)) {
                // Recursively erase the directory if able
                if(!CoreFileUtil.recursivelyDelete(vbtxDir.toFile())) {
                    // Otherwise move the directory so that it will be deleted later and do late delete
                    Path deleteTarget = getDeletePath(UUID.randomUUID());
                    // A directory that could not be deleted in place is moved under pending-delete
                    // with a random name, which frees the "vbtx" name for the symlink.
                    Files.move(vbtxDir, deleteTarget);
                    if(Files.isDirectory(deleteTarget)) {
                        CoreFileUtil.recursivelyDeleteOnExit(deleteTarget.toFile());
                    }
                }
            }

            // obtain top most path for version (must be UUID free)
            Path versionPath = getPathPrefix(Optional.empty());
            // An existing versioned directory is reused, but extraction still runs over it to
            // check each file's MD5 and restore permissions and links.
            if(Files.isDirectory(versionPath)) {
                // The vbtx is already at the given path. Simply validate the contents
                extractToDirectory(versionPath);
            } else {
                // directory does not exist, do validation at temp directory then move...
                Path tempPath = getPathPrefix(Optional.of(UUID.randomUUID()));
                extractToDirectory(tempPath);
                // Extracting into a random-named sibling first means the versioned name only
                // appears once the extraction has finished; Files.move with no options throws if
                // versionPath appeared meanwhile, and that lands in the IOException handler.
                Files.move(tempPath, versionPath);
            }

            // set system property to full path to the vbtx binary
            String VBTX = props.getProperty("VBTX");
            if(null == VBTX) {
                // Thrown inside the try, so it is caught below and logged as a warning.
                throw new IllegalStateException("VBTX is not set in vbtx.properties");
            }
            // For example, VBTX=tool with versionPath <config>/vbtx-1 gives
            // <config>/vbtx-1/bin/tool.
            Path vbtxPath = versionPath.resolve("bin").resolve(VBTX);
            System.setProperty("HTTP.transport.vbtx.bin", vbtxPath.toString());

            // if the symlink exists and is broken or not the symlink we want, delete it
            if(Files.isSymbolicLink(vbtxDir) && (!Files.exists(vbtxDir) || !vbtxDir.toRealPath().equals(versionPath))) {
                Files.deleteIfExists(vbtxDir);
            }

            // create a symlink to the new vbtx path
            if(!Files.isSymbolicLink(vbtxDir)) {
                // With vbtxDir <config>/vbtx and versionPath <config>/vbtx-1 the link target is
                // "vbtx-1", so the link stays valid if the config directory is moved as a whole.
                Path relativeVersionPath = vbtxDir.getParent().relativize(versionPath);
                Files.createSymbolicLink(vbtxDir, relativeVersionPath );
            }

        } catch(IOException ex) {
            Logger.error("Could not configure vbtx.",ex);
        } catch(Exception ex) {
            // Also catches exceptions from closing the lock and the IllegalStateException for a
            // missing VBTX property.
            Logger.warn("A directory locking exception occurred.", ex);
        }
    }

    /**
     * Builds bin.prefix under the target, writes or checks every "MD5."-listed file, sets
     * permissions on the executables, then creates the listed symlinks; props must already be
     * loaded.
     */
    private void extractToDirectory(Path targetDirectoryPath) throws IOException {
        String binPrefix = props.getProperty("bin.prefix");
        Path binPath = targetDirectoryPath.resolve(binPrefix);
        File binDir = binPath.toFile();
        binDir.mkdirs();
        if(!Files.isDirectory(binPath)) {
            throw new IOException("Could not create path for vbtx: " + binPath.toAbsolutePath().toString());
        }
        for(Object obj : props.keySet()) {
            String key = (String)obj;
            // A key such as "MD5.tool" yields file "tool", read from the bundle resource
            // "<bin.prefix>/tool" and written to binDir/tool.
            if(key.startsWith("MD5.")) {
                String fileName = key.substring(4);
                String fileResourcePath = binPrefix + File.separator + fileName;
                File targetFile = new File(binDir, fileName);
                String fileChecksum = props.getProperty(key);
                validateFileOnFileSystem(fileResourcePath, targetFile, fileChecksum);
            }
        }

        // executables
        Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
        // Each comma-separated name is set to rwxr-xr-x; the file must already exist, or
        // setPosixFilePermissions throws.
        String[] executables = props.getProperty("bin.executables").split(",");
        for(String binFileName : executables) {
            File binFile = new File(binDir, binFileName);
            Files.setPosixFilePermissions( binFile.toPath(), perms);
        }

        // symlinks
        Set<Pair<Path,Path>> unprocessed = new HashSet<>();
        String[] symlinks = props.getProperty("bin.symlinks").split(",");
        for(String symlinkPair : symlinks) {
            // An entry "a=b" makes link b point to a, both relative to binPath; entries without
            // "=" are skipped.
            String[] symlinkParts = symlinkPair.split("=");
            if(symlinkParts.length >= 2) {
                Path symlink = binPath.resolve( symlinkParts[ 1 ] );
                Path sourcePath = binPath.resolve( symlinkParts[ 0 ] );
                Pair<Path,Path> pair = Pair.of(symlink, sourcePath);
                unprocessed.add( pair );
            }
        }

        // Links are retried in passes because a link can depend on another being in place first;
        // every success is dropped from the set after the pass.
        int noneProcessedCounter = 0;
        Set<Pair<Path,Path>> processed = new HashSet<>();
        while(!unprocessed.isEmpty()) {
            for(Pair<Path,Path> pair : unprocessed) {
                try {
                    validateSymlinkOnFileSystem(pair.left, pair.right);
                    processed.add(pair);
                } catch(IOException iox) {
                    Logger.warn(iox.getMessage());
                }
            }
            // The counter is never reset, so it counts passes without any success over the whole
            // loop, not only in a row; the fourth such pass throws.
            if (processed.size() == 0) {
                // No symlink could be created in this run. Up to three such runs are tolerated,
                // a fourth one probably means a permissions problem
                if (++noneProcessedCounter > 3) {
                    // Report all of the symlinks
                    for(Pair<Path,Path> pair : unprocessed) {
                        Logger.error("Unable to create a symbolic link: " + pair.left.toString() + " -> " + pair.right.toString());
                    }
                    throw new IOException( "Could not create symbolic links." );
                }
            }

            unprocessed.removeAll(processed);
            processed.clear();
        }
    }

    /**
     * Clears whatever is at the link path and makes a relative link to sourcePath; if the old
     * entry cannot be removed it schedules deletion at exit and returns null without throwing, so
     * the caller counts the pair as done.
     */
    private Path validateSymlinkOnFileSystem(Path symlink, Path sourcePath) throws IOException {
        // remove whatever exists at the symlink path and recreate the symlink
        if(Files.isSymbolicLink(symlink)) {
            Files.deleteIfExists(symlink);
        } else if(Files.exists(symlink, LinkOption.NOFOLLOW_LINKS)) {
            File symlinkFile = symlink.toFile();
            if(!symlinkFile.delete()) {
                if(!CoreFileUtil.recursivelyDelete(symlinkFile)) {
                    Logger.extreme("unable to repair symlink:["+symlink+"]");
                    symlinkFile.deleteOnExit();
                    return null;
                }
            }
        }
        // For link bin/lib/x and source bin/y the target written is "../y".
        Path relativeSrc = symlink.getParent().relativize(sourcePath);
        return Files.createSymbolicLink(symlink, relativeSrc);
    }

    /**
     * Keeps an existing file whose MD5 matches; otherwise deletes it, copies the bundle resource
     * in and deletes the copy again if its MD5 differs from the expected one.
     */
    private void validateFileOnFileSystem(String sourceFileResourcePath, File destinationFile, String expectedMD5) throws IOException {
        try {
            // Potentially remove existing file
            if(destinationFile.exists()) {
                String actualMD5 = CoreFileUtil.md5Hex(destinationFile);
                // The comparison ignores case, so the expected hex may be upper or lower case.
                if(!expectedMD5.equalsIgnoreCase(actualMD5)) {
                    // delete it.
                    if(!destinationFile.delete()) {
                        Logger.error("Could not remove existing file: "+destinationFile);
                    }
                }
            }

            // Create new bin directory and bin files
            if(!destinationFile.exists()) {
                if(!destinationFile.getParentFile().exists() && !destinationFile.getParentFile().mkdirs()) {
                    Logger.error("Could not make parent directory for: "+destinationFile);
                }

                try(FileOutputStream fileStream = new FileOutputStream(destinationFile)) {
                    // The digest is computed from the bytes as they are written, so the file does
                    // not need a second read to be checked.
                    try(DigestOutputStream destFileStream = new DigestOutputStream(fileStream, MessageDigest.getInstance("MD5"))) {
                        URL resourceURL = bundleContext.getBundle().getResource(sourceFileResourcePath);
                        StreamUtil.copyStream(destFileStream, resourceURL.openStream());
    
                        destFileStream.flush();
                        byte[] digest = destFileStream.getMessageDigest().digest();
                        String actualMD5 = StringUtil.byteArrayToHexString(digest);
                        if(!expectedMD5.equalsIgnoreCase(actualMD5)) {
                            Logger.error("Could not successfully extract binary to path: "+ destinationFile.getPath());
                            if(!destinationFile.delete()) {
                                destinationFile.deleteOnExit();
                            }
                        }
                    }
                }
            }

        } catch(NoSuchAlgorithmException e) {
        }
    }

    private Path getSymlinkPath() {
        return CoreFileUtil.localConfigHome().toPath().resolve("vbtx");
    }

    private Path getDeletePath(@Nonnull UUID uuid) {
        assert null != uuid;
        // mkdirs result is not checked; a failure surfaces later when Files.move targets this
        // path.
        Path localDeletePath = CoreFileUtil.localConfigHome().toPath().resolve("pending-delete");
        localDeletePath.toFile().mkdirs();
        return localDeletePath.resolve(uuid.toString());
    }

    /**
     * With a UUID the result is a random working directory; without one it is the versioned name
     * vbtx-<vbtx.version>, which requires props to be loaded.
     */
    private Path getPathPrefix(Optional<UUID> uuid) {
        Path localConfigPath = CoreFileUtil.localConfigHome().toPath();
        if(uuid.isPresent()) {
            return localConfigPath.resolve(uuid.get().toString());
        }
        String version = "vbtx-"+props.getProperty("vbtx.version");
        return CoreFileUtil.localConfigHome().toPath().resolve(version);
    }
}
