package com.apple.transporter.updater;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.ConfigurationUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.ProcUtil;
import com.apple.transporter.launcher.util.RuntimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resource;

/**
 * Checks the remote OBR repository at most once per configured interval, downloads missing bundles
 * into a locked scratch folder, then renames it into a timestamped bundles folder.
 */
public class UpdaterService {
	
	private static final String RunAfterUpdateFileame = "RunAfterUpdate.txt";
	/**
	 * Formats epoch millis as fixed-width digits (year, month, day, hour, minute, second,
	 * millisecond), so plain string comparison of update_check names follows time order.
	 */
	private static final String TimestampFormat = "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL";
	
	//this is the number of download attempts per bundle before aborting 
	//the update operation.
	private static final int MAX_REMOTE_PULL_ATTEMPTS = 2;

	/**
	 * Lives in the scratch folder and holds the pid of the process currently downloading.
	 */
	private static final String LOCK_FILE_NAME = "lock.pid";

	/**
	 * Add the appropriate update repository. Search Java versions from high to low,
	 * and if the remote repository is available on the server, return with this 
	 * repository configured and ready.
	 * @param repositoryAdmin
	 * @throws Exception 
	 */
	private void addRepository(RepositoryAdmin repositoryAdmin) throws Exception {
		//Override:  set the complete repository.xml URL to skip the default behavior of selecting by Java version
		final String repositoryUrlOverride = System.getProperty("com.apple.transporter.updater.repository.url");
		// With an override, no Java version fallback is tried; a failure to load it propagates to
		// the caller.
		if(repositoryUrlOverride != null){
			repositoryAdmin.addRepository(new URL(repositoryUrlOverride));
			return;
		}
		
		final String defaultURLPrefix = ConfigurationUtil.defaultStaticUrlPrefix();
		
		String runVersion = System.getProperty("com.apple.transporter.runVersion");
		if (null == runVersion)
			runVersion = "latest";
		int javaVersion = RuntimeUtils.getJavaMajorVersion();
		// Tries the running Java major version first, then each lower one; on 11 that is 11, 10,
		// down to 5. Only IOException moves on, and do-while always makes one attempt.
		do {
			try{
				final String jse = RuntimeUtils.getJavaEditionString(javaVersion);
				final String repositoryUrl = defaultURLPrefix + "repositories/" + jse + "/" + runVersion + "/repository.xml";
				repositoryAdmin.addRepository(new URL(repositoryUrl));
				return;
			}catch(IOException ex){
				//The specified file was not present.  try a lower version.
				javaVersion--;
			}
		}while(javaVersion >= 5);
		throw new Exception("Could not find version: " + runVersion + " of iTMSTransporter to download.");
	}

	private boolean updatesAreDisabled(){
		final String p = System.getProperty("com.apple.transporter.updater.disable");
		// Only "true", in any case, disables updates; any other value keeps them on.
		return p != null && Boolean.parseBoolean(p);
	}
	
	/**
	 * Returns the marker's location whether or not the file exists.
	 */
	private File hasRunAfterUpdateMarkerFile() {
		File localConfigHome = CoreFileUtil.localConfigHome();
		return new File(localConfigHome, RunAfterUpdateFileame);
	}
	
	private boolean isFirstRunAfterUpdate() {
		return !hasRunAfterUpdateMarkerFile().exists();
	}
	
	private void configureFirstRunAfterUpdateFile() {
		try {
			String baseInstallVersion = ConfigurationUtil.getBaseInstallVersion();
			String fileContents = "This file is a marker to indicate transporter has run at least once after updating to version " +
				baseInstallVersion + ".\n";
			FileUtils.writeStringToFile(hasRunAfterUpdateMarkerFile(), 
										fileContents, 
										"UTF-8");
		} catch(Exception e) {
			// A failed write is only logged, so the next start is again treated as a first run and
			// deletes the defaults file again.
			Logger.info("Transporter unable to write \"first run after update\" marker file.", e);
		}
	}

	private BundleContext bundleContext;

	/**
	 * The constructor for the service, called by UpdaterServiceFactory for each requesting bundle.
	 * 
	 * @param bundleContext
	 */
	public UpdaterService(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * Run the update check, printing the stack trace of any failure before rethrowing it.
	 * 
	 * @param argv
	 * @return the result of start
	 * @throws Exception 
	 */
	public int run(String[] argv) throws Exception {
		try{
			return start(argv, null);
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Try to update the current installation to the newest version on the remote server.
	 * @param argv Ignored
	 * @param version
	 * @return 0 on a successful update or when no update is needed, non-zero on failure
	 * @throws Exception 
	 */
	public int start(String[] argv, String version) throws Exception{
		
		// Runs before the disabled and recently-checked tests, so first-run cleanup happens even
		// when updates are off.
		if(isFirstRunAfterUpdate()) {
			ConfigurationUtil.deleteDefaultsPropertiesFile();
			
			configureFirstRunAfterUpdateFile();
		}
		
		if(updatesAreDisabled()){
			Logger.info("Updated software component check disabled.");
			return 0;
		}
		
		if(!shouldRunUpdate()){
			Logger.info("Transporter is skipping bundle update check: Already checked recently.");
			return 0;
		}
		//Let the caller know if updates are not running on Java 8 or greater
		if(!RuntimeUtils.isJava18OrBetter()){
			Logger.warn("Transporter requires Java 1.8 or higher for the latest updates. You have: " 
					+ System.getProperty("java.version") 
					+ ". Please upgrade your Java VM to be able to receive the latest updates.");
		}
		
		ConfigurationUtil.checkConfigHomeFreeSpace();
		
		Logger.info("Transporter is searching for updated software components.");

		// Get the Repository Admin service
		ServiceReference<RepositoryAdmin> repositoryServiceReference = bundleContext.getServiceReference(RepositoryAdmin.class);
		if (repositoryServiceReference == null) {
			Logger.info("The RepositoryAdmin software component could not be found; update will not be performed. " 
					+ "Please download and use the latest Transporter installer from iTunes Connect.");
			return 1;
		}
		RepositoryAdmin repositoryAdmin = (RepositoryAdmin) bundleContext.getService(repositoryServiceReference);
		
		if (repositoryAdmin == null) {
			// This exit is before the try, so the finally below does not release the reference.
			bundleContext.ungetService(repositoryServiceReference);
			repositoryServiceReference = null;
			Logger.info("The RepositoryAdmin software component does not exist; update will not be performed. " 
					+ "Please download and use the latest Transporter installer from iTunes Connect.");
			return 1;
		}
		
		try {
			try{
				addRepository(repositoryAdmin);
			}catch(Exception ex){
				Logger.warn("Could not connect to the remote OSGi Repository: ");
				Logger.warn(ex.getMessage());
				Logger.info("No updates found.");
				return 1;
			}
			
			Repository repository = null;
			final String repositoryUrlOverride = System.getProperty("com.apple.transporter.updater.repository.url");
			// Takes the first non-file repository; a local file repository is used only when it is
			// the override URL.
			for(Repository repo : repositoryAdmin.listRepositories()){
				String urlproto = repo.getURL().getProtocol();
				if(! "file".equalsIgnoreCase(urlproto)
						|| (repositoryUrlOverride != null && repo.getURL().sameFile(new URL(repositoryUrlOverride))) ){
					repository = repo;
					break;
				}
			}
			//The version numbber will be the repository bundle version returned in the repository set from the server
			String versionNumberFromRepo = repository.getName();
			//The lastModified value is sent along as a timestamp from the server. The newer 
			//update will have a new time timestamp, which causes the name of the downloaded bundles 
			//directory to be unqiue within this version.
			long lastModifiedFromRepo = repository.getLastModified();
			
			// A missing or "Untitled" name falls back to the version of the com.apple.transporter
			// resource; with no such resource it stays null.
			if(null == versionNumberFromRepo || "Untitled".equals(versionNumberFromRepo)) {
				//see if we can still find the version number in our update set.
				for(Resource resource : repository.getResources()) {
					final String symName = resource.getSymbolicName();
					if("com.apple.transporter".equals(symName)){
						versionNumberFromRepo = resource.getVersion().toString();
						break;
					}
				}
			}

			
			//Don't run the check and update if we can't configure a bundle cache directory
			if(getBundlesDirPath(versionNumberFromRepo) == null){
				Logger.info("Transporter is skipping bundle update check: cannot write to home directory.");
				return 1;
			}
			
			//System.getProperty("com.apple.transporter.runVersion"), if set, indicates the version that the 
			//Transporter launcher is about to launch.
			String runVersionString = System.getProperty("com.apple.transporter.runVersion");
			// Only without a runVersion: if the base install is 1.3.0 and the remote 1.2.9, the
			// base version is recorded and nothing is downloaded.
			if(null == runVersionString || runVersionString.trim().length() == 0) {
				String baseInstallVersionString = ConfigurationUtil.getBaseInstallVersion();
				Version baseInstallVersion = new Version(baseInstallVersionString);
				Version remoteVersion = new Version(versionNumberFromRepo);
				//if we were invoked by a version higher than the remote latest, we don't want to downgrade.
				if(baseInstallVersion.compareTo(remoteVersion) > 0){
					updateFinished(baseInstallVersionString);
					Logger.info("No updates found.");
					return 0;
				}
			}
			
			// The check is recorded only on success; a failed update leaves no fresh update_check
			// file, so it is retried next start.
			if(updateBundles(versionNumberFromRepo, lastModifiedFromRepo, repository.getResources())){
				updateFinished(versionNumberFromRepo);
			}
			return 0;
		} catch(FileNotFoundException e) { // Version we're looking for does not exist on update server
			Logger.info("No updates found.");
			return 0;
		} finally {
			// Releases the reference on every exit from the try, including the early returns.
			if (null != repositoryServiceReference)
				bundleContext.ungetService(repositoryServiceReference);
		}
	}

	private void updateFinished(String versionNumberFromRepo) throws IOException {
		//clean up the update_check timestamp files
		File [] updateFiles = existingUpdateCheckFiles();
		// Null when the config home cannot be listed. Deleting every update_check file keeps only
		// the one written below.
		if(updateFiles != null){
			//delete the timestamp files
			for(File f : updateFiles){
				if(!f.delete())
					//schedule any that could not be deleted
					f.deleteOnExit();
			}
		}
		//create a new update_check timestamp file.
		File localConfigHome = CoreFileUtil.localConfigHome();
		String now = String.format(TimestampFormat, System.currentTimeMillis());
		// Named with local time and holding the version, which shouldRunUpdate later compares
		// against versionToCheckFor.
		File updateCheckFile = new File(localConfigHome, "update_check." + now);
		updateCheckFile.createNewFile();
		if (versionNumberFromRepo != null)
			FileUtils.writeStringToFile(updateCheckFile, versionNumberFromRepo, "UTF-8");
	}

	private File[] existingUpdateCheckFiles() {
		//update_check files exist in local config home.
		File localConfigHome = CoreFileUtil.localConfigHome();
		File [] updateFiles = localConfigHome.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				// Matching is case-insensitive on the name prefix.
				return name.toLowerCase().startsWith("update_check.");
			}});
		return updateFiles;
	}

	private boolean shouldRunUpdate() {
		
		File [] updateFiles = existingUpdateCheckFiles();
		
		//Get the currently configured duration change.  The default is 24 hours.  
		long updateCheckDuration = updateCheckDuration();

		//the threshold will be in the form yyyyMMddHHmmssSSS with the formatting of the update_check.* files
		String suffix = String.format(TimestampFormat, (System.currentTimeMillis() - updateCheckDuration));
		// With the default 86400000 ms this is the name a file written exactly 24 hours ago would
		// have; newer files sort above it.
		final String threshold = "update_check." + suffix;
		//if no update_check files exist, we have never checked, so we really should.
		if(updateFiles != null){
			String versionToCheckFor = versionToCheckFor();
			if(versionToCheckFor == null){
				//we don't know what version to look for, so go ahead and check.
				return true;
			}
			
			try{
				//if any update_check file exists beyond the specified threshold
				// AND contains the version we last found, we have done the check recently
				// and don't need to redo it.
				for(File updateFile : updateFiles){
					if(threshold.compareToIgnoreCase(updateFile.getName()) < 0){
						//We've found an update check file that is younger than our threshold.
						//does the check file indicate that our version is the most recent version?
						//If so, we don't need to check now.
						if(versionToCheckFor.equalsIgnoreCase(FileUtils.readFileToString(updateFile, "UTF-8"))){
							return false;
						}
					}
				}
			}catch(IOException e){
				// A read error abandons the remaining files and the check runs.
				Logger.debug("Error reading the existing update_check file", e);
			}
		}
		return true;
	}

	/**
	 * Return the version that we last wanted to check for.
	 * Normally, this is the maximum local version, or the base install version if no local versions have been
	 * attempted.
	 * @return the most recently installed version, or the base install version if no others found locally
	 */
	private String versionToCheckFor() {
		//System.getProperty("com.apple.transporter.runVersion"), if set, indicates the version that the 
		//Transporter launcher is about to launch.
		String runVersion = System.getProperty("com.apple.transporter.runVersion");
		// A set runVersion wins over any local folder or base install version.
		if (null != runVersion)
			return runVersion;
		MaxVersionFinder versionFinder = new MaxVersionFinder(CoreFileUtil.localConfigHome());
		String maxVersionString = versionFinder.findMaxVersion();
		
		String installVersionString = ConfigurationUtil.getBaseInstallVersion();
		// With no usable base install version the highest local folder is used; if that is null
		// too, the caller runs the check.
		if(null == installVersionString || "Unknown".equals(installVersionString))
			return maxVersionString;
		else if(null == maxVersionString)
			return installVersionString;
		
		Version maxVersion = new Version(maxVersionString);
		Version installVersion = new Version(installVersionString);
		if(maxVersion.compareTo(installVersion) > 0)
			return maxVersionString;
		return installVersionString;
	}

	/**
	 * Retrieve the currently configured update check duration in milliseconds.
	 * System property will be named updateCheckDuration.
	 * The default is 86400000 which is 24 hours.
	 * @return the currently configured update check duration, or the default 24 hours.
	 */
	private long updateCheckDuration() {
		// Missing or non-numeric property values fall back to the default.
		return Long.getLong("updateCheckDuration", (86400000L)); 
	}
	/**
	 * Update each of the identified bundles from the remote repository to the local machine.
	 * @param versionNumberFromRepo
	 * @param lastModifiedFromRepo 
	 * @param resources
	 * @return false if any needed bundle could not be updated, true otherwise
	 */
	private boolean updateBundles(String versionNumberFromRepo, Long lastModifiedFromRepo, Resource[] resources) {
		
		// Uses the server's lastModified, not local time, so the same repository state always maps
		// to the same folder and is seen as up to date.
		String now = String.format(TimestampFormat, lastModifiedFromRepo);
		File newBundleDir = new File(getBundlesDirPath(versionNumberFromRepo) + File.separator + "bundles." + now);
		if(newBundleDir.exists()) {
			Logger.info("Transporter is up-to-date.");
			return true;
		}
		
		final Bundle[] bundles = bundleContext.getBundles();

		// Build map with both the running level-2 bundles and the currently installed ones stored as name:version pairs.
		final Map<String, Bundle> bundleMap = new HashMap<String, Bundle>(bundles.length + 1);
		// Start with the system bundle if we're using Felix
		Bundle systemFrameworkBundle = bundleContext.getBundle();
		// Lets a repository resource org.apache.felix.main at the framework's version count as
		// already installed.
		if("org.apache.felix.framework".equals(systemFrameworkBundle.getSymbolicName())){
			String resourceKey = "org.apache.felix.main" + ":" + systemFrameworkBundle.getVersion().toString();
			bundleMap.put(resourceKey, systemFrameworkBundle);
		}
		for (Bundle bundle : bundles) {
			String bundleKey = makeBundleKey(bundle);
			Bundle existingBundle = bundleMap.get(bundleKey);
			if (existingBundle == null){
				bundleMap.put(bundleKey, bundle);
			}
		}
		
		List<Resource> neededResources = new ArrayList<Resource>(resources.length);

		for (Resource resource : resources) {
			String resourceKey = makeBundleKey(resource);
			Bundle installedBundle = bundleMap.get(resourceKey);
			// Needed means no installed bundle has the same symbolic name and version.
			if (installedBundle == null) {
				neededResources.add(resource);
			}
		}
		
		if(neededResources.size() > 0){
			Logger.info("Transporter has detected that new software components exist; updating.");
			//check if another process is actively updating
			if(lockScratchFolder(versionNumberFromRepo)){
				try{
					Iterator<Resource> iterator = neededResources.iterator();
					while(iterator.hasNext()){
						Resource resource = iterator.next();
						final Bundle installedBundle = bundleMap.get(makeBundleKey(resource));
						//if any bundle fails, return false without changing state.
						if(!updateBundle(versionNumberFromRepo, resource, installedBundle)){
							Logger.info("One or more software components could not be updated. This may cause reduced functionality. " 
									+ "Please download and use the latest Transporter installer from iTunes Connect.");
							return false;
						}
					}
					File scratchDir = new File(getScratchDirPath(versionNumberFromRepo));
					//convert the scratch dir to be visible to the launcher by renaming it. 
					scratchDir.renameTo(newBundleDir);
					new File(newBundleDir.getPath() + File.separator + LOCK_FILE_NAME).delete();
					// Removing the defaults file and the marker makes the next start a first run
					// after update.
					ConfigurationUtil.deleteDefaultsPropertiesFile();
					File markerFile = hasRunAfterUpdateMarkerFile();
					if(markerFile.exists()) hasRunAfterUpdateMarkerFile().delete();
					Logger.info("Transporter has been successfully updated. The updated components will be available the next time Transporter runs.");
					return true;
				}finally{
					// Runs on every exit once the lock is held, including failures.
					releaseScratchFolder(versionNumberFromRepo);
				}
			}
		} else {
			Logger.info("Transporter is up-to-date.");
		}
	
		return true;
	}

	private String makeBundleKey(Resource resource) {
		return resource.getSymbolicName() + ":" + resource.getVersion().toString();
	}

	private String makeBundleKey(Bundle bundle) {
		return bundle.getSymbolicName() + ":" + bundle.getVersion().toString();
	}

	/**
	 * Update the specified bundle by downloading the exact same version
	 * from the remote URL specified in the resource.
	 * @param resource Contains a version to download and an MD5 to compare.
	 * @param installedBundle The existing bundle to look for to get an exact
	 *   reference to the bundle, or null if not installed.
	 * @return true if the bundle is available for the update, false otherwise
	 */
	private boolean updateBundle(String versionNumberFromRepo, Resource resource, Bundle installedBundle) {
		//Calculate the local location to download the file first to.
		String urlString = resource.getURL().toString();
		// Last URL path segment, e.g. ".../foo-1.0.jar" gives "foo-1.0.jar"; isPlainFileName keeps
		// it inside the scratch folder.
		final String filename = urlString.substring(urlString.lastIndexOf("/") + 1);
		if(!isPlainFileName(filename)){
			Logger.info("A software component has an invalid file name and will not be used.");
			return false;
		}
		String bundlePathInScratch = getScratchDirPath(versionNumberFromRepo) + File.separator + filename;
		File bundleInScratch = new File(bundlePathInScratch);
		//determine the md5 checksum to verify.
		final String bundleMD5 = (String) resource.getProperties().get("md5");

		Logger.debug("Analyzing remote bundle resource " + resource.getSymbolicName() + "...");
		//if the bundle already exists in the download scratch folder, we don't need to do anything here, just return success.
		if(bundleInScratch.exists()){
			if(compareChecksums(bundleInScratch, bundleMD5)){
				Logger.debug("  ... updated bundle already exists in download folder.");
				return true;
			}else{
				bundleInScratch.delete();
			}
		}
						
		if(installedBundle != null && installedBundle.getVersion().equals(resource.getVersion())){
			//try a local copy
			try {
				//copy from installed bundle into scratch directory
				String url = installedBundle.getLocation();
				// Bundles at these locations are not copied, so success here leaves no file in
				// scratch.
				if(bundleIsSystemBundle(url)){
					//if this is a system bundle, we don't need it in the scratch dir to be able to update.
					Logger.debug("  ... resource is same as system bundle, skipping download.");
					return true;
				}
				FileUtils.copyURLToFile(new URL(url), bundleInScratch);
				
				// Check MD5 of the bundle in the scratch folder.
				if (compareChecksums(bundleInScratch, bundleMD5)) {
					Logger.debug("  ... bundle copied from local source.");
					return true;
				}
			} catch (IOException ex) {
			}
			//if any of the above failed, go on to pull remote.
			bundleInScratch.delete();
		}
		//Try to pull the remote source into our configured scratch folder.
		int attemptNumber = 0;
		// Post-increment gives exactly MAX_REMOTE_PULL_ATTEMPTS tries: attempts 1 and 2. A corrupt
		// file is overwritten by the next try.
		while(attemptNumber++ < MAX_REMOTE_PULL_ATTEMPTS){
			try {
				FileUtils.copyURLToFile(resource.getURL(), bundleInScratch);
	
				if (compareChecksums(bundleInScratch, bundleMD5)) {
					Logger.debug("  ... updated bundle successfully retrieved.");
					return true;
				} else {
					Logger.info("A downloaded software component is corrupted and will not be used.");
				}
			} catch (IOException ex) {
				Logger.info("Unable to download a software component", ex);
			}
			// Reports a retry after the first attempt and aborting after the last.
			Logger.debug(" ... update attempt failed" + (attemptNumber < MAX_REMOTE_PULL_ATTEMPTS? ", attempting retry." : ", aborting."));
		}
		return false;
	}

	/**
	 * Plain substring tests on the bundle's location URL.
	 */
	private boolean bundleIsSystemBundle(String url) {
		// Bundles located under /share/OSGi-Bundles/ are provided by the installation itself.
		if (url.indexOf("/share/OSGi-Bundles/") != -1)
			return true;
		
		// If running from iTMSTransporter.woa, those bundles must be accessed there, not by using the
		// internal cache.
		if (url.indexOf("iTMSTransporter.woa") != -1)
			return true;
		
		return false;
	}

	/**
	 * Compare the calculated MD5 to the specified checksum for the provided file
	 * @param bundleInScratch The location of the downloaded but not installed bundle, not null.
	 * @param bundleMD5 The expected MD5 checksum, not null.
	 * @return true if the MD5 matches, false otherwise
	 */
	private boolean compareChecksums(File bundleInScratch, String bundleMD5) {
		try {
			final String md5 = CoreFileUtil.md5Hex(bundleInScratch);
			// Hex digests compare case-insensitively.
			if (!bundleMD5.equalsIgnoreCase(md5)) {
				return false;
			}
		} catch (IOException e) {
			// Any read or digest failure counts as a mismatch.
			return false;
		}catch (NoSuchAlgorithmException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Obtain the bundle download scratch folder lock for the run.
	 * @param versionNumberFromRepo
	 * @return true if the lock was obtained, false if another live process holds it or it could not be written.
	 */
	private boolean lockScratchFolder(final String versionNumberFromRepo){
		File lockFile = getLockFile(versionNumberFromRepo);
		
		//If someone else has the lock, allow that other instance to continue without fighting with it.
		if(lockFile.exists()){
			try{
				// The content must be the bare pid; anything unparsable is treated as stale and
				// overwritten.
				final String pid = FileUtils.readFileToString(lockFile);
				if(ProcUtil.processExists(Integer.parseInt(pid))){
					//allow the process that has the lock to continue.
					Logger.debug("Another Transporter process is actively updating, pid " + pid + "; aborting update process.");
					return false;
				}
			}catch(Exception ex){
				//we didn't have any luck opening or parsing the existing lock file, so we will overwrite it.
			}
		}
		
		//If the value doesn't parse as a pid, or it does parse, but the pid no longer exists, we 
		//should overwrite the lock, without this process, no one else will.
		lockFile.delete();
		try {
			FileUtils.writeStringToFile(lockFile, String.valueOf(ProcUtil.getPid()));
			return true;
		} catch (IOException e) {
			Logger.debug("Failed to obtain scratch folder lock, cannot update.");
			return false;
		}
	}

	/**
	 * Release the lock on the scratch folder by deleting the lock.pid file.
	 * @param versionNumberFromRepo
	 */
	private void releaseScratchFolder(final String versionNumberFromRepo){
		// Deletes the lock whatever pid it holds; call only after lockScratchFolder returned true.
		getLockFile(versionNumberFromRepo).delete();
	}

	private File getLockFile(final String versionNumberFromRepo) {
		String scratchDirPath = getScratchDirPath(versionNumberFromRepo);
		// Creates the scratch folder so the lock can be written before any download.
		new File(scratchDirPath).mkdirs();	
		File lockFile = new File(scratchDirPath + File.separator + LOCK_FILE_NAME);
		return lockFile;
	}
	
	private String getBundlesDirPath(String versionNumberFromRepo) {
		File localConfigHome = CoreFileUtil.localConfigHome();
		
		//If the user doesn't have a home directory, we can't store a cache
		if(localConfigHome == null)	return null;
		//The repository version names a single folder directly below the config home
		if(versionNumberFromRepo != null && !isPlainFileName(versionNumberFromRepo)) return null;
		//Use the version number if we have it, otherwise, use the base install version
		String baseInstallVersion = null != versionNumberFromRepo ? versionNumberFromRepo : ConfigurationUtil.getBaseInstallVersion();
		// E.g. version 1.2.3 gives configHome/1.2.3/ followed by the bundle JRE version string.
		return localConfigHome.getPath() + File.separator + baseInstallVersion + File.separator + RuntimeUtils.getBundleJreVersionString();
	}
	
	private String getScratchDirPath(final String versionNumberFromRepo) {
		return getBundlesDirPath(versionNumberFromRepo) + File.separator + "scratch";
	}

	/**
	 * "1.2.3" passes; "", ".", ".." and "a/b" fail, since File.getName keeps only the last path
	 * segment.
	 */
	private static boolean isPlainFileName(String name) {
		return name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}
}
