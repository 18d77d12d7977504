/*
 * Moves the jars of a located version directory into `destinationRoot/<version>/`, naming each by
 * its manifest's symbolic name and version. Each jar is added as a relative symbolic link, or
 * copied when linking fails. Jars that already exist under the target name are left alone. Each
 * version directory that gained a file is recorded, and callers read these records from
 * `getModifiedDestinations` after migrating.
 */
package com.apple.transporter.obr;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.DirectoryLock;
import com.apple.transporter.launcher.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Version;

public class OBRMigrator {

    private final File destinationRoot;
    /**
     * One entry per `migrateBundleDirectory` call that added at least one jar. A version migrated
     * twice can appear twice.
     */
    private final List<Pair<Version, File>> modifiedDestinations;
    private final LaunchLogger logger;

    public OBRMigrator(final File destinationRoot, final LaunchLogger logger) {
        this.destinationRoot = destinationRoot;
        this.modifiedDestinations = new ArrayList<>();
        this.logger = logger;
    }

    public Collection<Pair<Version, File>> getModifiedDestinations() {
        return Collections.unmodifiableCollection(modifiedDestinations);
    }

    public void migrateBundleDirectory(final RepositoryLocator.BundleDirectory bundleDir) throws Exception {
        // The destination subdirectory is named by the version's string form, e.g. version `1.2`
        // gives directory `1.2.0`.
        File jarParent = new File(destinationRoot, bundleDir.version.toString());
        if (!jarParent.exists()) {
            if (!jarParent.mkdirs()) {
                throw new IOException("Could not mirgrate dir: " + bundleDir.version.toString());
            }
        }
        boolean targetDirectoryModified = false;
        final DirectoryLock jarParentLock = new DirectoryLock(jarParent);
        // The destination directory stays locked while every jar is placed, and is unlocked before
        // the result is recorded.
        try (AutoCloseable x = jarParentLock.lock()) {
            for (File jar : bundleDir.jars) {
                File targetFile;
                // If the manifest, its symbolic name or its version is missing or invalid, the
                // exception lands in the catch and the jar keeps its own file name.
                try (JarFile jarFile = new JarFile(jar)) { // 1. Resolve bundle coordinates "bundleid-version.jar"
                    Manifest manifest = jarFile.getManifest();
                    String symbolicName = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
                    // Directives after the first semicolon are dropped, e.g.
                    // `org.example.core;singleton:=true` becomes `org.example.core`.
                    String[] splitSymbolicName = symbolicName.split(";");
                    if (splitSymbolicName.length > 1) {
                        symbolicName = splitSymbolicName[0];
                    }
                    String versionNumber = manifest.getMainAttributes().getValue("Bundle-Version");
                    // The parsed version normalizes the string, so `Bundle-Version` `1.2` yields
                    // `org.example.core-1.2.0.jar`.
                    Version v = Version.parseVersion(versionNumber);
                    targetFile = new File(jarParent, String.format("%s-%s.jar", symbolicName, v.toString()));
                } catch (Exception ex) { // bundle id and coordinates could not be resolved.
                    // the jar is not a bundle by normal conventions or invalid.
                    // just preserve it under its existing name.
                    targetFile = new File(jarParent, jar.getName());
                }
                try {
                    Path targetPath = targetFile.toPath();
                    // An existing target is never overwritten, so a second migration of the same
                    // jar changes nothing and does not mark the directory modified.
                    if (Files.notExists(targetPath)) { // 2. If not exists, symbolic link from input path to output path.
                        targetPath.getParent().toFile().mkdirs();
                        Path sourceJarPath = jar.toPath();
                        try {
                            // The link target is relative to the link's own directory, e.g. target
                            // dir `dest/1.0.0` and source `src/1.0.0/a.jar` give
                            // `../../src/1.0.0/a.jar`.
                            Path relativeLinkPath = targetPath.getParent().relativize(sourceJarPath);
                            Files.createSymbolicLink(targetPath, relativeLinkPath);
                            logger.log("linked " + jar.getAbsolutePath() + " to " + relativeLinkPath.toString());
                        } catch ( FileSystemException | SecurityException sx ) {
                            // ok, sym link didn't work, so let's just copy the file instead
                            Files.copy(sourceJarPath, targetPath, StandardCopyOption.COPY_ATTRIBUTES);
                            logger.log("copied " + jar.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
                        }
                        // Set only when a new link or copy was made.
                        targetDirectoryModified = true;
                    }
                } catch (IOException iox) {
                    // I/O failures are logged per jar, so the remaining jars in the directory are
                    // still migrated.
                    logger.log("unexpected exception migrating jar: " + jar.getAbsolutePath(), iox);
                }
            }
        }
        // 3. Record the version directory if any jars were added to it
        if (targetDirectoryModified) {
            modifiedDestinations.add(Pair.of(bundleDir.version, jarParent));
        }
    }

}
