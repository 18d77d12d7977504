package com.apple.transporter.launcher.bundle;

import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.osgi.VersionRange;
import com.apple.transporter.launcher.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Provides file system scanning utilities to locate bundle(s) needed by execution routines.
 */
public class BundleLocator {
    
    /** Version string to filter by. Null means don't filter. */
    public final String runVersion;
    
    /** The various paths to scan for bundles. **/
    public final List<File> searchPaths;
    
    /** OSGi Framework file name prefix. **/
    public final String osgiPrefix;
    
    /** Matches files located in the shared system bundle path. **/
    private final FileFilter sysPathFilter;
    
    /** Prevents scanning of files that do not pertain to the run Version. **/
    private final FileFilter runVersionFilter;
    
    /**
     * Main constructor.
     * 
     * @param searchPaths the paths to search within
     * @param runVersion the target version or null if not version specific
     * @param osgiPrefix the framework name prefix
     */
    public BundleLocator(List<File> searchPaths, String runVersion, String osgiPrefix) {
        
        /** set of search paths. **/
        this.searchPaths = searchPaths;
        
        /** for version mgmt. **/
        this.runVersion = runVersion;
        
        /** prefix to search for. **/
        this.osgiPrefix = osgiPrefix.endsWith("-") ? osgiPrefix : (osgiPrefix + "-");
        
        /** matches files in the shared system bundle path. **/
        this.sysPathFilter = new FileFilter() {
            // Built with the platform separator and wrapped on both sides, so only a whole
            // "share/OSGi-Bundles" path segment matches, never a file or directory name that
            // merely contains it.
            final String shareOSGiBundleSubpath = File.separator + "share" + File.separator + "OSGi-Bundles" + File.separator;
            @Override
            public boolean accept(File file) {
                String absPath = file.getAbsolutePath();
                // A plain substring test on the absolute path, so this matches at any depth,
                // including nested subdirectories under the shared bundle path.
                if(absPath.contains(this.shareOSGiBundleSubpath)) {
                    return true;
                }
                return false;
            }
        };
        
        // A file must satisfy both the local config home prefix and the version segment; a
        // matching version directory outside the config home is rejected.
        this.runVersionFilter = new FileFilter() {
            
            /** accepts only files below the local config home that contain .../<version>/... */
            final String userTransporterPath = FileUtil.localConfigHome().getAbsolutePath();
            // The version is wrapped in separators so "1.2" matches ".../1.2/..." but not
            // ".../1.20/..." or a file named "1.2.jar".
            final String versionPath = null != runVersion ? File.separator + runVersion.toString() + File.separator : null;
            
            @Override
            public boolean accept(File file) {
                
                /** filter automatically accepted. **/
                if(null == versionPath) {
                    // A null run version disables this filter entirely, so every scanned file
                    // reaches the name checks.
                    return true;
                }
                
                String absPath = file.getAbsolutePath();
                if(absPath.startsWith(this.userTransporterPath) && absPath.contains(versionPath)) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * attempts to locate an OSGi Framework implementation.
     * 
     * Searches each path in the search path collection and returns the first one whose version is in range.
     * 
     * @param osgiVersionRange the version range to check
     * @return System Path of equinox framework or null
     */
    public File locateOsgiFramework(String osgiVersionRange) {
        
        // Parsed once before the scan so a malformed range fails before any directory is walked.
        final VersionRange range = VersionRange.parse(osgiVersionRange);
        final List<File> results = new ArrayList<File>();
        
        // The filter's return value is ignored by recursiveFinder; matches are collected only
        // through the side effect on results.
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                
                boolean checkRunVersionFilter = true;
                
                /** files in the system bundle path skip the run version check. **/
                if(sysPathFilter.accept(file)) {
                    checkRunVersionFilter = false;
                }
                
                /** the filter can decide that this path/file is not one that we should even check. **/
                if(checkRunVersionFilter && false == runVersionFilter.accept(file)) {
                    return false;
                }
                
                // Names are lower-cased but the prefix is not, so a prefix containing capitals
                // never matches here.
                String name = file.getName().toLowerCase();
                
                /** the jar contents (version) are checked afterwards. **/
                if(name.contains(osgiPrefix)) {
                    // Any file whose name contains the prefix is kept, regardless of extension;
                    // non-jar files fail later when opened as a JarFile.
                    results.add(file);
                    return true;
                }
                
                return false;
            }
        };
        
        // Results keep search-path order and then directory listing order, so earlier search paths
        // win when several jars are in range.
        for(File directory : this.searchPaths) {
            // Missing or non-directory search paths are skipped instead of failing.
            if(directory.isDirectory()) {
                recursiveFinder(directory, filter);
            }
        }
        
        // Returns the first jar in range, not the highest version; the ordering of results decides
        // which candidate wins.
        for(File f : results) {
            
            /** check the version, make sure its within the range. **/
            JarFile jar = null;
            
            try {
                jar = new JarFile(f);
                // A jar with no manifest or no Bundle-Version header is not an IOException; how
                // Version handles that depends on the Version class.
                String bundleVersionString = jar.getManifest().getMainAttributes().getValue("Bundle-Version");
                Version v = new Version(bundleVersionString);
                if(range.isInRange(v)) {
                    return f;
                }
            } catch(IOException iox) {
                // An unreadable candidate is logged and skipped so the remaining candidates are
                // still tried.
                iox.printStackTrace();
            } finally {
                if(null != jar) {
                    try {
                        jar.close();
                    } catch (IOException e) {}
                }
            }
        }
        
        // Null means no candidate was found or none was in range; callers must handle it.
        return null;
    }

    /**
     * locateBootloaderFiles.
     *
     * @param acceptSystemPath whether to accept the system path e.g /user/local/share/OSGi Bundles...
     * @return a list of files required to boot the framework.
     */
    public List<File> locateBootloaderFiles(boolean acceptSystemPath) {
        
        final List<File> results = new ArrayList<File>();
        
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                
                boolean checkRunVersionFilter = true;
                
                /* if accepting the system path... no checks are necessary. */
                if(acceptSystemPath && sysPathFilter.accept(file)) {
                    checkRunVersionFilter = false;
                }
                
                /** the filter can decide that this path/file is not one that we should even check. **/
                if(checkRunVersionFilter && false == runVersionFilter.accept(file)) {
                    return false;
                }
                
                /** get name and do a little pre-filtering. **/
                String name = file.getName().toLowerCase();
                
                // Each match returns immediately, so a file is added to results at most once even
                // if it matches several patterns.
                if(name.contains(".bundlerepository-")) {
                    results.add(file);
                    return true;
                }
                
                if(name.contains(".configadmin-")) {
                    results.add(file);
                    return true;
                }
                
                // Matches names such as "repository.xml" or "repository-extra.xml"; the check is
                // on the lower-cased name.
                if(name.startsWith("repository") && name.endsWith(".xml")) {
                    results.add(file);
                    return true;
                }
                
                return false;
            }
        };
        
        for(File directory : this.searchPaths) {
            if(directory.isDirectory()) {
                recursiveFinder(directory, filter);
            }
        }

        // The list may be empty; duplicates across overlapping search paths are not removed.
        return results;
    }

    /**
     * Performs a recursive file search.
     * 
     * @param directory the directory to begin the search within
     * @param filter the file filter responsible for determining collections in the result
     * 
     */
    protected void recursiveFinder(File directory, FileFilter filter) {
        // listFiles returns null when the directory cannot be read; such a directory is skipped
        // so the rest of the scan continues.
        File[] files = directory.listFiles();
        if(null == files) {
            return;
        }
        for(File file : files) {
            if(file.isDirectory()) {
                // Depth is unbounded and symbolic links to directories are followed, so a link
                // cycle would recurse until the stack overflows.
                recursiveFinder(file, filter);
            } else {
                filter.accept(file);
            }
        }
    }
}
