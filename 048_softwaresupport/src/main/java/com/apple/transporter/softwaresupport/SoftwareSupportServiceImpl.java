/*
 * Installs bundled command-line tools on macOS and reports where each one lives. getToolPath first
 * checks for a system-property override and a fixed ProductUtil path, and otherwise calls setup.
 * Setup holds a file lock while it loads softwaresupport.properties, removes any real directory at
 * the "softwaresupport" location, and reuses the versioned install directory if its binaries' MD5
 * checksums match. Otherwise it extracts the listed tar resources into a UUID-named directory,
 * renames that to the versioned name and points the "softwaresupport" symlink at it. The props and
 * hasSetup fields are shared between setup and getToolPath, and props is only filled once setup
 * has run.
 */
package com.apple.transporter.softwaresupport;

import com.apple.jingle.leghorn.software.SoftwareDescriberLocationSpecFactoryUtil;
import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.jingle.leghorn.software.ToolInvoker;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.TarExtractorAndVerifier;
import com.apple.transporter.stats.api.StatisticCollector;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class SoftwareSupportServiceImpl implements SoftwareSupportService {

	/**
	 * Set on activation; setup reads the properties file and the tar resources through this
	 * bundle.
	 */
	private BundleContext bundleContext;
	private StatisticCollector statisticCollector;
	// Set once setup has linked the tools, so a setup that failed is tried again on the next call.
	private boolean hasSetup = false;
	/**
	 * Loaded from softwaresupport.properties inside setup; getPathPrefix and getToolPath read it,
	 * so they need setup to have run first.
	 */
	private Properties props;

	@Activate
	public void activate(BundleContext bundleContext){
		this.bundleContext = bundleContext;
		// Tells the shared factory utility which locator class to use: the main bundle's
		// util.SoftwareDescriberLocatorFactory, named here since that bundle exports no packages.
		System.setProperty(SoftwareDescriberLocationSpecFactoryUtil.SOFTWARE_DESCRIPTION_LOCATION_SPEC_FACTORY_PROPERTY, "com.apple.transporter.util.SoftwareDescriberLocatorFactory");
	}

	@Reference
	protected void setStatisticCollector(StatisticCollector statisticCollector) {
		this.statisticCollector = statisticCollector;
	}

	public StatisticCollector setStatisticCollector() {
		return statisticCollector;
	}

	private void setup() {
		if(hasSetup) {
			return;
		}
		
		URL softwareSupportPropertiesURL = this.bundleContext.getBundle().getResource("softwaresupport.properties");

		if (null == softwareSupportPropertiesURL) {
			throw new IllegalStateException("Could not find softwaresupport.properties resource");
		}

		final Path softwareSupportDir = getSymlinkPath();

		try {
			// The lock file is ".lock-softwaresupport", a sibling of the link, and the lock is
			// held for the whole install so separate processes never extract or relink at the same
			// time.
			try(AutoCloseable dirLock = DirectoryLock.lock(softwareSupportDir.toFile())) {
				try (InputStream propsStream = softwareSupportPropertiesURL.openStream()) {
					this.props = new Properties();
					this.props.load(propsStream);
					propsStream.close();

					// With NOFOLLOW_LINKS even a dangling symlink counts as existing, so only a
					// real file or directory at this path falls through to the delete branches.
					if (!Files.exists(softwareSupportDir, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(softwareSupportDir)) {
						//It doesn't exist, or it is a symlink, so we leave it be.
					} else if(CoreFileUtil.recursivelyDelete(softwareSupportDir.toFile())) { //It is a real directory, so try to delete it
						//recursivelyDelete returned true, so we're good.
					} else {//recursivelyDelete returned false so we couldn't complete the delete, so instead just move it out of the way.
						// If the tree can't be fully deleted, it is moved under
						// pending-delete/<uuid> to free the link's name and is removed at JVM
						// exit.
						Path deleteTarget = getDeletePath(UUID.randomUUID());
						Files.move(softwareSupportDir, deleteTarget);
						if(Files.isDirectory(deleteTarget)) {
							CoreFileUtil.recursivelyDeleteOnExit(deleteTarget.toFile());
						}
					}

					final String tarFilesString = this.props.getProperty("tar.files");
					Objects.requireNonNull(tarFilesString, "Could not find property with key: 'tar.files'.");

					// Splits the comma list and drops blank entries, so "a.tar, ,b.tar" yields
					// [a.tar, b.tar].
					final List<String> tarFiles = Arrays.asList(tarFilesString.split(",")).stream().map(String::trim).filter(s -> s.length() > 0).collect(Collectors.toList());
					final String binPrefix = this.props.getProperty("bin.prefix");

					// Resolves to localConfigHome/softwaresupport-<softwaresupport.version>, for
					// example softwaresupport-1.2.
					final Path versionPath = getPathPrefix(Optional.empty());
					if(Files.isDirectory(versionPath)) {
						// Only the loose binaries are checked here; tar-file checksum entries are
						// skipped by verifyFileChecksums.
						if(verifyFileChecksums(versionPath.resolve(binPrefix), tarFiles)) {
							linkToVersion(softwareSupportDir, versionPath);
							hasSetup = true;
							return;
						}
						else {
							try {
								// A stale install that can't be deleted is moved to a UUID-named
								// sibling so the version name is free for the rename below.
								CoreFileUtil.recursivelyDelete(versionPath, true);
							} catch (IOException iox) {
								final Path tempPath = getPathPrefix(Optional.of(UUID.randomUUID()));
								Files.move(versionPath, tempPath);
							}
						}
					}

					//In the end, we want the top dir of tempTargetPath to match versionPath.
					final Path tempTargetPath = getPathPrefix(Optional.of(UUID.randomUUID())).resolve(binPrefix);

					// Extraction goes into localConfigHome/<uuid>/<bin.prefix>, so a half-finished
					// extraction never sits under the version name.
					final TarExtractorAndVerifier tarXV = new TarExtractorAndVerifier(tempTargetPath, this.props);

					for(String tarFile : tarFiles) {
						final URL tarFileURL = this.bundleContext.getBundle().getResource(tarFile);
						Objects.requireNonNull(tarFileURL, "Could not find resource with name: " + tarFile);
						tarXV.extract(tarFileURL);
					}

					// Renames the whole <uuid> directory to the version name only after every tar
					// has extracted. A failure before this leaves no version directory, and
					// hasSetup stays false, so the next call retries.
					Files.move(tempTargetPath.getParent(), versionPath);

					linkToVersion(softwareSupportDir, versionPath);
					hasSetup = true;
				}
			}
		} catch (IOException ex) {
			// Setup failures are logged rather than thrown, and hasSetup stays false.
			Logger.error("Could not configure software support.", ex);
		} catch (Exception ex) {
			// Catches everything else, including the NullPointerException from a missing tar.files
			// or tar resource and any exception from releasing the lock.
			Logger.warn("A directory locking exception occurred.", ex);
		}
	}

	/**
	 * Points the link at versionPath through a relative target; both sit in localConfigHome, so
	 * the link reads softwaresupport -> softwaresupport-1.2.
	 */
	private void linkToVersion(final Path softwareSupportDir, final Path versionPath) throws IOException {
		// Removes the link if it dangles or resolves to some path other than versionPath; a link
		// already pointing at versionPath is kept as is.
		if(Files.isSymbolicLink(softwareSupportDir) && (!Files.exists(softwareSupportDir) || !(softwareSupportDir.toRealPath().equals(versionPath)))) {
			Files.deleteIfExists(softwareSupportDir);
		}
		// A link that survived the check above is already correct, so a new one is only made when
		// none is present.
		if (!Files.isSymbolicLink(softwareSupportDir)) {
			Path relativeVersionPath = softwareSupportDir.getParent().relativize(versionPath);
			Files.createSymbolicLink(softwareSupportDir, relativeVersionPath);
		}
	}

	/**
	 * Returns false when the directory is missing or any non-tar "MD5.<name>" entry's file is
	 * missing or mismatched. It returns true when every such file matches, including when there
	 * are no such entries.
	 */
	private boolean verifyFileChecksums(final Path targetDirectoryPath, final List<String> tarFiles) throws IOException {
		if(!Files.isDirectory(targetDirectoryPath)) {
			return false;
		}
		for(final Object obj : this.props.keySet()) {
			final String key = (String)obj;
			if(!key.startsWith("MD5.")) {
				//Only care about MD5. elements;
			} else {
				// Strips the 4-character "MD5." prefix, so "MD5.tool" checks the file at
				// targetDirectoryPath/tool.
				final String fileName = key.substring(4);
				if(tarFiles.contains(fileName)) {
					//This is a tarfile (with a checksum). We don't check these.
				} else {
					//Not a tarfile, must be a binary, go ahead and check its checksum
					final String expectedChecksum = this.props.getProperty(key);
					File targetFile = targetDirectoryPath.resolve(fileName).toFile();
					if(!isFileChecksumValid(targetFile , expectedChecksum)) {
						return false;
					}
				}
			}
		}
		
		
		return true;
	}

	private void extractToDirectory(final Path targetDirectoryPath) throws IOException {
		final String binPrefix = this.props.getProperty("bin.prefix");
		final Path binPath = targetDirectoryPath.resolve(binPrefix);

		File binDir = binPath.toFile();

		binDir.mkdirs();

		if (!Files.isDirectory(binPath)) {
			throw new IOException("Could not create path for software support: " + binPath.toAbsolutePath().toString());
		}

		for(final Object obj : this.props.keySet()) {
			final String key = (String)obj;
			if(key.startsWith("MD5.")) {
				final String fileName = key.substring(4);
				final String fileResourcePath = binPrefix + File.separator + fileName;
				File targetFile = new File(binDir, fileName);
				final String fileChecksum = this.props.getProperty(key);

				validateFileOnFileSystem(fileResourcePath, targetFile, fileChecksum);
			}
		}

		final Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");

		final String[] executables = this.props.getProperty("bin.executables").split(",");
		for(final String binFileName : executables) {
			File binFile = new File(binDir, binFileName);
			Files.setPosixFilePermissions(binFile.toPath(), perms);
		}

		Set<Pair<Path, Path>> unprocessed = new HashSet<>();

		final String[] symlinks = this.props.getProperty("bin.symlinks").split(",");
		for(final String symlinkPair : symlinks) {
			final String[] symlinkParts = symlinkPair.split("=");
			final Path symlink = binPath.resolve(symlinkParts[1]); // the link to create
			final Path sourcePath = binPath.resolve(symlinkParts[0]); // what the link points to
			Pair<Path, Path> pair = Pair.of(symlink, sourcePath);
			unprocessed.add(pair);
		}

		int noneProcessedCounter = 0;
		Set<Pair<Path, Path>> processed = new HashSet<>();
		while(!unprocessed.isEmpty()) {
			for(Pair<Path, Path> pair : unprocessed) {
				try {
					validateSymlinkOnFileSystem(pair.left, pair.right);
					processed.add(pair);
				} catch (IOException iox) {
					Logger.warn(iox.getMessage());
				}
			}
			if(processed.size() == 0) {
				noneProcessedCounter++;
				if(noneProcessedCounter > 3) { //If we've gone through this loop more than three times without processing one, we're stuck
					for(final Pair<Path, Path> pair : unprocessed) {
						Logger.error("Unable to create a symbolic link: " + pair.left.toString() + " -> " + pair.right.toString());
					}
					throw new IOException("Could not create symbolic links.");
				}
			}
			unprocessed.removeAll(processed);
			processed.clear();
		}
	}

	
	private Path validateSymlinkOnFileSystem(final Path symlink, final Path sourcePath) throws IOException {
		if(Files.isSymbolicLink(symlink)) {
			Files.deleteIfExists(symlink); //if it is a symlink we delete it. It might be pointing at a target that wasn't there when we examined it last and not pointing anywhere now that there is something in the place it was pointing at.
		} else if(Files.exists(symlink, LinkOption.NOFOLLOW_LINKS)) {
			File symlinkFile = symlink.toFile();
			if(symlinkFile.delete()) {
				//successfully deleted, nothing else to do.
			} else if(CoreFileUtil.recursivelyDelete(symlinkFile)) {
				//a non-empty directory was there, nothing else to do. 
			} else {
				Logger.extreme("unable to repair symlink:[" + symlink + "]");
				symlinkFile.deleteOnExit();
				return null; //we tried to clear up but we couldn't. Note we purposefully don't throw here so the node ends up in the processed set so SoftwareSupportServiceImpl.extractToDirectory's while(!unprocessed.isEmpty()) doesn't interpret it as unprocessed.
			}
		}
		Path relativeSrc = symlink.getParent().relativize(sourcePath);
		return Files.createSymbolicLink(symlink, relativeSrc);
	} //end validateSymlinkOnFileSystem

	/**
	 * Returns false for a missing file. Otherwise it compares hex digests case-insensitively, so
	 * "ABC1" matches "abc1".
	 */
	private boolean isFileChecksumValid(final File destinationFile, final String expectedMD5) throws IOException {
		if(!destinationFile.exists()) {
			return false;
		}
		try {
			final String actualMD5 = CoreFileUtil.md5Hex(destinationFile);
			return expectedMD5.equalsIgnoreCase(actualMD5);
		} catch (NoSuchAlgorithmException nsax) {
			// A missing MD5 algorithm is rethrown unchecked, since the checked signature declares
			// only IOException.
			throw new RuntimeException(nsax);
		}

	}

	private void validateFileOnFileSystem(final String sourceFileResourcePath, final File destinationFile, final String expectedMD5) throws IOException {

		try {
			if (destinationFile.exists()) {
				String actualMD5 = CoreFileUtil.md5Hex(destinationFile);
				if (!expectedMD5.equalsIgnoreCase(actualMD5)) {
					if (!destinationFile.delete()) {
						Logger.error("Could not remove existing file: " + destinationFile);
					}

				}
			}

			if (!destinationFile.exists()) {

				if (!destinationFile.getParentFile().exists() && !destinationFile.getParentFile().mkdirs()) {
					Logger.error("Could not make parent directory for: " + destinationFile);
				}

				try (
						final FileOutputStream fileStream = new FileOutputStream(destinationFile);
						final DigestOutputStream destFileStream = new DigestOutputStream(fileStream, MessageDigest.getInstance("MD5"))
					) {
					StreamUtil.copyStream(destFileStream, this.getClass().getClassLoader().getResourceAsStream(sourceFileResourcePath));
					destFileStream.flush();

					byte[] digest = destFileStream.getMessageDigest().digest();

					String actualMD5 = StringUtil.byteArrayToHexString(digest);
					
					if(!expectedMD5.equalsIgnoreCase(actualMD5)) {
						Logger.error("Could not successfully extract binary to path: " + destinationFile.getPath());
						if (!destinationFile.delete()) {
							destinationFile.deleteOnExit();
						}
					}
				}
			}
		} catch (NoSuchAlgorithmException nsax) {
			//MD5 unavailable; the file is left unvalidated.
		}
	}

	/**
	 * The fixed location of the symlink that setup keeps pointed at the current versioned install.
	 */
	private Path getSymlinkPath() {
		return CoreFileUtil.localConfigHome().toPath().resolve("softwaresupport");
	}

	/**
	 * Creates the pending-delete parent directory so that Files.move into the returned child path
	 * can succeed.
	 */
	private Path getDeletePath(@Nonnull final UUID uuid) {
		assert null != uuid;
		Path localDeletePath = CoreFileUtil.localConfigHome().toPath().resolve("pending-delete");
		localDeletePath.toFile().mkdirs();
		return localDeletePath.resolve(uuid.toString());
	}

	/**
	 * Given a UUID, returns a scratch directory named after it directly under localConfigHome.
	 * With no UUID, returns the versioned install directory, which reads props.
	 */
	private Path getPathPrefix(final Optional<UUID> uuid) {
		final Path localConfigPath = CoreFileUtil.localConfigHome().toPath();
		if(uuid.isPresent()) {
			return localConfigPath.resolve(uuid.get().toString());
		} else {
			final String version = "softwaresupport-" + this.props.getProperty("softwaresupport.version");
			return CoreFileUtil.localConfigHome().toPath().resolve(version);
		}

	}

	/**
	 * Wraps the resolved path (null off macOS) with the shared statistic collector.
	 */
	public ToolInvoker getToolInvoker(final Tool tool) {
		return new SoftwareSupportToolInvoker(tool, this.getToolPath(tool), statisticCollector);
	}

	/**
	 * Returns null when not on macOS. An override in the system property
	 * "com.apple.transporter.<tool name>" wins, and ProductUtil then uses a fixed system path;
	 * only the remaining cases trigger setup.
	 */
	public String getToolPath(final Tool tool) {
		if(!OperatingSystemUtil.isOSMac()) {
			return null;
		}
		String toolPath = System.getProperty("com.apple.transporter." + tool.name());
		if(toolPath != null) {
			return toolPath;
		} else {
			if(tool == Tool.ProductUtil) {
				return "/usr/libexec/productutil";
			}
		}
		// Setup runs at most once successfully; later calls return at once through hasSetup.
		setup();
		final String binPrefix = props.getProperty("bin.prefix");
		final String toolName = props.getProperty(tool.name());
		return (getSymlinkPath().resolve(binPrefix).resolve(toolName).toAbsolutePath()).normalize().toString();
	}
}
