/*
 * Finds version-named directories directly under each root and collects, per directory, the jars
 * and/or `repository.xml` files inside it. Each directory's files are gathered while that
 * directory is locked. The result is sorted with the highest version first.
 */
package com.apple.transporter.obr;

import com.apple.transporter.launcher.util.DirectoryLock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Version;

public class RepositoryLocator {

    /**
     * Select which kinds of file are collected; the constructor rejects having both off.
     */
    public final boolean includeIndices;
    public final boolean includeJars;

    public static class BundleDirectory implements Comparable<BundleDirectory> {
        public final Version version;
        public final DirectoryLock dirLock;
        public final List<File> jars = new ArrayList<>();
        public final List<File> indexes = new ArrayList<>();
        public BundleDirectory(Version version, DirectoryLock dirLock) {
            this.version = version;
            this.dirLock = dirLock;
        }

        private void addIndex(File index) {
            indexes.add(index);
        }

        private void addJar(File jar) {
            jars.add(jar);
        }

        @Override
        public int compareTo(BundleDirectory o) {
            int vresult = version.compareTo(o.version);
            // Negating the comparison sorts descending: for `2.0.0` against `1.5.0`, `compareTo`
            // is positive, giving a negative result, so `2.0.0` comes first.
            return vresult * -1; // highest version first
        }
    }


    public RepositoryLocator(final boolean includeIndices, final boolean includeJars) {
        this.includeIndices=includeIndices;
        this.includeJars=includeJars;
        if (!includeIndices && !includeJars) throw new IllegalArgumentException("must include at least one");
    }

    public List<BundleDirectory> locate(final List<File> roots) {
        List<BundleDirectory> results = new ArrayList<>();
        // Shared by all roots, so a directory reached more than once is searched only the first
        // time and its files belong to the first version directory found.
        Set<File> visited = new HashSet<>();
        for (File root : roots) {
            if (root.isDirectory()) {
                for (File file : root.listFiles()) {
                    try {
                        // Children whose names do not parse as a version throw
                        // `IllegalArgumentException` and are skipped.
                        Version v = Version.parseVersion(file.getName());
                        BundleDirectory bundleDir = new BundleDirectory(v, new DirectoryLock(file));
                        // The directory is added before locking, so it stays in the results,
                        // possibly with empty lists, even if locking or the search fails.
                        results.add(bundleDir);
                        try(AutoCloseable lock = bundleDir.dirLock.lock()) {
                            recursiveFind(0, visited, file, bundleDir);
                        } catch (Exception iox) {
                            iox.printStackTrace();
                        }
                    } catch (IllegalArgumentException e) { continue; }
                }
            }
        }
        Collections.sort(results);
        return results;
    }

    private void recursiveFind(int depth, Set<File> visited, File f, BundleDirectory bundleDir){
        // The version directory is depth 0, so files are found at most two subdirectories below
        // it, e.g. `1.0.0/a/b/x.jar` at depth 3.
        if (depth > 3) { return; } // limit search depth
        if (f.isFile()) {
            String name = f.getName();
            if (includeJars && name.endsWith(".jar")) {
                bundleDir.addJar(f);
            } else if (includeIndices && name.equalsIgnoreCase("repository.xml")) {
                bundleDir.addIndex(f);
            }
        } else {
            // Directories are marked before descending, so a directory reached again is not
            // searched twice.
            if (visited.contains(f)) {
                return;
            } else {
                visited.add(f);
                File[] otherFiles = f.listFiles();
                if (null!=otherFiles) {
                    for (File file : otherFiles) {
                        recursiveFind(depth+1, visited, file, bundleDir);
                    }
                }
            }
        }
    }
}
