package com.apple.transporter.updater;

import com.apple.transporter.log.Logger;
import com.apple.transporter.util.ConfigurationUtil;
import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.ProcUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resource;

public class UpdaterService implements ServiceFactory {
	private static String repositoryUrl = "https://contentdelivery.itunes.apple.com/transporter//repositories/latest/repository.xml";
	private static boolean disableUpdates = false;

    // How many times should the update service try to pull resources from the remote repository?
    
    private static final int MAX_REMOTE_PULL_ATTEMPTS = 2;
    
    // Filename for the lock file used to ensure that only one instance of Transporter uses the scratch directory at any time
    
    private static final String LOCK_FILE_NAME = "lock.pid";
	
	private BundleContext bundleContext;

    // Allow the repository URL to be overridden with a system property.

	static {
		String repositoryUrlOverride = System.getProperty("com.apple.transporter.updater.repository.url");
		if (repositoryUrlOverride != null) {
			repositoryUrl = repositoryUrlOverride;
		}
		String p = System.getProperty("com.apple.transporter.updater.disable");
		// Only a value that parses as "true", in any case, disables updates; any other text leaves
		// them on.
		if (p != null && Boolean.parseBoolean(p)) {
			disableUpdates = true;
		}
        // Point the repository URL at a specific run version instead of the latest one
        p = System.getProperty("com.apple.transporter.runVersion");
        // This runs after the URL override, so replace rewrites every "latest" in whichever URL is
        // in effect. For example, runVersion 3.0 turns the default into
        // .../repositories/3.0/repository.xml.
        if (p != null) {
            repositoryUrl = repositoryUrl.replace("latest", p);
        }
	}

	public UpdaterService(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}
	
	public Object getService(Bundle bundle, ServiceRegistration serviceRegistration) {
		return new UpdaterService(bundle.getBundleContext());
	}

	public void ungetService(Bundle bundle, ServiceRegistration serviceRegistration, Object o) {}
	
	public void run(String[] argv) {
		try {
			// A logging setup failure is ignored so the update check still runs.
			Logger.configureLogging();
		} catch (Throwable t) {
			
		}

        ConfigurationUtil.checkConfigHomeFreeSpace();

		if (disableUpdates) {
			Logger.info("Updated software component check disabled.");
			return;
		}

        // Returns null only when FileUtil.localConfigHome() is null. The scratch paths built later
        // rely on it being non-null.
        if (getBundlesDirPath() == null) {
            // The updates directory isn't writable, so it won't be possible to update Transporter

            Logger.info("Transporter is skipping bundle update check: cannot write to home directory.");
            return;
        }
		
		Logger.info("Transporter is searching for updated software components.");
		
        ServiceReference repositoryServiceReference = bundleContext.getServiceReference(RepositoryAdmin.class.getName());
        if (repositoryServiceReference == null) {
        	Logger.error("Could not find RepositoryAdmin service; aborting update.");
        	return;
        }
        
        RepositoryAdmin repositoryAdmin = (RepositoryAdmin)bundleContext.getService(repositoryServiceReference);
        if (repositoryAdmin == null) {
        	Logger.error("Could not get RepositoryAdmin service instance; aborting update.");
        	return;
        }

        try {
            // Discover and pull resources from the repository
        	
        	repositoryAdmin.addRepository(new URL(repositoryUrl));
        	
        	// The filter matches any symbolic name, so the whole repository is listed.
        	Resource repositoryResources[] = repositoryAdmin.discoverResources("(symbolicname=*)");

            // Is there a new version of Transporter?
            
        	Version currentRemoteTransporterVersion = getRemoteTransporterVersion(repositoryResources);

            // Update the bundles if Transporter is not up-to-date

            updateBundles(currentRemoteTransporterVersion, repositoryResources);
        } catch (FileNotFoundException e) {
        	// No updates found, continue as-is.
        	
        	Logger.info("No updates found.");
        } catch (Exception e) {
        	// Exceptions other than FileNotFoundException indicate either a problem with the repository 
        	// or a problem with the local environment (no network connection, problem with Transporter
        	// configuration, etc).  Either way, abort the update so that the user can deal with the immediate problem.

        	Logger.error("Transporter update failed with unexpected exception.", e);
        }
	}
	
	/**
	 * Returns the version of the first resource named com.apple.transporter, ignoring case, or
	 * null if there is none.
	 */
	private Version getRemoteTransporterVersion(Resource[] repositoryResources) {
		Version latestVersion = null;
		
		for (Resource resource : repositoryResources) {
			if (resource.getSymbolicName().equalsIgnoreCase("com.apple.transporter")) {
				latestVersion = resource.getVersion();
				break;
			}
		}
		
		return latestVersion;
	}

    private void updateBundles(Version currentRemoteTransporterVersion, Resource[] repositoryResources) {
        boolean updateRequired = false;

        // Build a map of existing bundles, keyed by symbolic name and version

        Bundle bundles[] = bundleContext.getBundles();
        Map<String, Bundle> bundleMap = new HashMap<String, Bundle>(bundles.length);

        for (Bundle bundle : bundles) {
            String bundleKey = makeBundleKey(bundle);

            // Is there already an existing bundle installed for this symbolic name/version?
            
            Bundle existingBundle = bundleMap.get(bundleKey);
            // When two installed bundles share a name and version, the first one returned by
            // getBundles is kept.
            if (existingBundle == null) {
            	bundleMap.put(bundleKey, bundle);
            }
        }

        // Is there a remote bundle that isn't installed locally?

        for (Resource resource : repositoryResources) {
            // The version is part of the key, so a remote resource with a newer version counts as
            // not installed. One such resource is enough to require an update.
            Bundle installedBundle = bundleMap.get(makeBundleKey(resource));

            if (installedBundle == null) {
            	updateRequired = true;
            }
            
            // If any new version bundles have been found, processing can stop since all bundles will need updating.
            
            if (updateRequired) break;
        }

        // Update all remote bundles, even if they didn't specifically change.

        if (updateRequired) {
            Logger.info("Transporter has detected that new software components exist; updating.");

            // Lock the scratch directory so no other instances of Transporter try to update at the same time

            if (!lockScratchFolder()) {
                return;
            }

            try {
                // Place every resource in the scratch folder

                for (Resource resource : repositoryResources) {
                    // Every resource is staged, not only the missing ones, so the renamed bundles
                    // directory holds a complete set. The first failure aborts and leaves the
                    // files already staged in scratch. A later run reuses them when their
                    // checksums match.
                    if (!updateBundle(resource, bundleMap.get(makeBundleKey(resource)))) {
                        Logger.error("Transporter was unable to update one or more software components.  Please try again later.");

                        return;
                    }
                }

                // Rename the scratch folder to bundles.timestamp folder

                File scratchDir = new File(getScratchDirPath());
                // Formats the current time as yyyyMMddHHmmssSSS, 17 zero-padded digits, so the
                // bundles.* directory names sort in time order.
                String now = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", System.currentTimeMillis());
                File newBundleDir = new File(getBundlesDirPath() + File.separator + "bundles." + now);
                scratchDir.renameTo(newBundleDir);

                // Remove the lock file in the new bundle directory, since it belongs to this instance of Transporter and is not "locking" anything.

                new File(newBundleDir.getPath() +
                        File.separator +
                        LOCK_FILE_NAME).delete();

                Logger.info("Transporter has been successfully updated.  The updated components will be available the next time Transporter runs.");
            }

            finally {
                // Release the scratch directory lock

                releaseScratchFolder();
            }
        } else {
            // No updated bundles found, do nothing.

            Logger.info("Transporter is up-to-date.");
        }
    }

	/**
	 * Both key builders must produce the same "symbolicName:version" text, e.g.
	 * "com.apple.transporter:1.2.0", or remote and installed bundles never match.
	 */
	private String makeBundleKey(Resource resource) {
		return resource.getSymbolicName() + ":" + resource.getVersion().toString();
	}

	private String makeBundleKey(Bundle bundle) {
		return bundle.getSymbolicName() + ":" + bundle.getVersion().toString();
	}

	/**
	 * Returns true once a copy matching the resource's md5 is in scratch. Sources are tried in
	 * order: a leftover scratch file, the installed bundle's location, then remote downloads. A
	 * system bundle returns true without any file being placed in scratch.
	 */
	private boolean updateBundle(Resource resource, Bundle installedBundle) {
		String urlString = resource.getURL().toString();
		// The scratch file name is the last URL path segment, e.g. ".../bundles/foo-1.0.jar" gives
		// "foo-1.0.jar".
		String filename = urlString.substring(urlString.lastIndexOf("/") + 1);
		String bundlePathInScratch = getScratchDirPath() + File.separator + filename;
		File bundleInScratch = new File(bundlePathInScratch);
		String bundleMD5 = (String) resource.getProperties().get("md5");
		
		Logger.debug("Analyzing remote bundle resource " + resource.getSymbolicName() + "...");

        // If a file exist in the scratch folder, use it if the checksums match

		if (bundleInScratch.exists()) {
			if (compareChecksums(bundleInScratch, bundleMD5)) {
                // Scratch file exists and the checksums match

				Logger.debug("  ... updated bundle already exists in download folder.");
				
				return true;
			}

			// A leftover file whose checksum does not match, such as a partial download from an
			// interrupted run, is removed before a fresh copy is made.
			bundleInScratch.delete();
		}

        // If the bundle exists locally and has the same version/symbolic name as the remote resource, copy the local version
		
		if (installedBundle != null && installedBundle.getVersion().equals(resource.getVersion())) {
			try {
				String url = installedBundle.getLocation();
				
				if (bundleIsSystemBundle(url)) {
                    // Equivalent bundle exists in system directory; assume it's good.

					Logger.debug("  ... resource is same as system bundle, skipping download.");
					
					return true;
				} else {
                    // Copy the equivalent bundle to the scratch directory

					FileUtils.copyURLToFile(new URL(url), bundleInScratch);
					
					if (compareChecksums(bundleInScratch, bundleMD5)) {
                        // Local bundle is equivalent and up-to-date with the remote repository

						Logger.debug("  ... bundle copied from local source.");
						
						return true;
					}
				}
			} catch(IOException e) {
                // Not found, checksums don't match - update from remote source instead
			}
			
			// Reached on a checksum mismatch or an IOException; the rejected copy is removed
			// before the remote download.
			bundleInScratch.delete();
		}

        // Try to pull the updated bundle from the remote repository
		
		int attemptNumber = 0;

		// The post-increment runs the body exactly MAX_REMOTE_PULL_ATTEMPTS times, with
		// attemptNumber 1 then 2. The message below therefore says retry after the first pass and
		// aborting after the last.
		while (attemptNumber++ < MAX_REMOTE_PULL_ATTEMPTS) {
			try {
				FileUtils.copyURLToFile(resource.getURL(), bundleInScratch);
				
				if (compareChecksums(bundleInScratch, bundleMD5)) {
                    // Equivalent bundle successfully downloaded from remote repository

					Logger.debug("  ... updated bundle successfully retrieved.");
					
					return true;
				} else {
					Logger.error("... checksum validation failed.");				
				}
			} catch(IOException e) {
				Logger.error("... failed to download local copy of bundle", e);
			}
			
            // This point is reached if an exception occurred or the checksums do not match

			Logger.debug(" ... update attempt failed" + (attemptNumber < MAX_REMOTE_PULL_ATTEMPTS ? ", attempting retry." : ", aborting."));
		}
		
		return false;
	}

    // Are the resources representing the Transporter system bundle (iTMSTransporter.woa)

	private boolean bundleIsSystemBundle(String url) {
		// Matches the name anywhere in the bundle location string.
		return url.indexOf("iTMSTransporter.woa") != -1;
	}

	/**
	 * Any IO or digest failure counts as a mismatch. The hex comparison ignores case.
	 */
	private boolean compareChecksums(File target, String expectedMD5) {
		try {
			try {
				String md5 = FileUtil.md5Hex(target);
				
				if (!expectedMD5.equalsIgnoreCase(md5)) {
					return false;
				}
			} catch (NoSuchAlgorithmException e) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}

    // Lock the scratch folder so that two instances of Transporter don't try to use it and that partially-downloaded bundles
    // don't get used.

    private boolean lockScratchFolder() {
        File lockFile = getLockFile();

        // If the scratch folder is locked, is the locking process still running?

        if (lockFile.exists()) {
            try {
                // The lock holds the PID as decimal text. Unreadable text, a non-numeric value or
                // a PID with no live process all fall through to taking the lock.
                String pid = FileUtils.readFileToString(lockFile);

                // Does a process with the recorded PID still exist?

                if (ProcUtil.processExists(Integer.parseInt(pid))) {
                    // The PID exists and is actively updating the scratch folder

                    Logger.debug("Another Transporter process is actively updating, pid " + pid + "; aborting update process.");

                    return false;
                }
            }

            catch (Exception e) {
                // Something about this failed, but we'll just assume that the lock file isn't valid
            }
        }

        // Lock file is invalid, delete it and try to create a new one

        lockFile.delete();

        try {
            // Other instances compare this PID against running processes through
            // ProcUtil.processExists.
            FileUtils.writeStringToFile(lockFile, String.valueOf(ProcUtil.getPid()));
        }

        catch (IOException e) {
            Logger.debug("Failed to obtain scratch folder lock, cannot update.");

            return false;
        }

        return true;
    }

    // Release the scratch folder lock

    private void releaseScratchFolder() {
        getLockFile().delete();
    }

    private File getLockFile() {
        // Make the scratch directory if it doesn't exist yet

        String scratchDirPath = getScratchDirPath();

        // mkdirs runs on every lookup, including release, so the scratch directory exists before
        // the lock file is read, written or deleted.
        new File(scratchDirPath).mkdirs();

        // Get the lock file from the scratch folder

        File lockFile = new File(scratchDirPath + File.separator + LOCK_FILE_NAME);

        return lockFile;
    }

    // Get the path to the bundles directory

    private String getBundlesDirPath() {
        File localConfigHome = FileUtil.localConfigHome();

        if (localConfigHome == null) {
            // path isn't available, abort the update

            return null;
        }

        return localConfigHome.getPath() +
               File.separator +
               "bundles";
    }

    // Get the path to the scratch directory

    private String getScratchDirPath() {
        // Scratch lives inside the bundles directory, so the rename to bundles.<timestamp> stays
        // within one parent directory.
        return getBundlesDirPath() + File.separator + "scratch";
    }
}
