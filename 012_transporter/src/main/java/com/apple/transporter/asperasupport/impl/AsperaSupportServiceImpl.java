/*
 * Extracts Aspera native binaries and configuration files from an OSGi tool bundle into a local
 * config directory, checks them against MD5 checksums, and runs ascp -A to confirm the binary
 * executes. Every public path getter calls setup first; setup runs its work once per instance and
 * itself calls getBinPath and getEtcPath. Those nested calls re-enter the synchronized setup on
 * the same thread and return at once, because hasSetup is set before any work. setup picks the
 * first registered tool bundle advertising the FASP capability and loads asperasupport.properties
 * from it. It then places each listed bin and etc file.
 */
package com.apple.transporter.asperasupport.impl;

import com.apple.transporter.asperasupport.AsperaSupportException;
import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.toolregistry.api.ToolBundle;
import com.apple.transporter.toolregistry.api.ToolRegistry;
import com.apple.transporter.transport.api.AsperaSupportService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class AsperaSupportServiceImpl implements AsperaSupportService {

	/**
	 * Null until the first file check, which reads it from the
	 * com.apple.transporter.asperasupport.disableRefresh system property; getPathPrefix forces it
	 * to true earlier when the override aspera directory exists.
	 */
	private Boolean disableRefresh;

	private ToolRegistry toolRegistry;

	private OperatingSystemDetector osDetector;

	/**
	 * Bundle version string, shared by all instances; null until activate runs.
	 */
	public static String version = null;

	@Reference
	protected void setToolRegistry(final ToolRegistry toolRegistry) {
		this.toolRegistry = toolRegistry;
	}

	@Reference
	protected void setOperatingSystemDetector(final OperatingSystemDetector osDetector) {
		this.osDetector = osDetector;
	}

	@Activate
	protected void activate(final ComponentContext componentContext) {
		version = componentContext.getBundleContext().getBundle().getVersion().toString();
	}

	/**
	 * Set before setup does any work, so a setup that throws part way is not run again on later
	 * getter calls.
	 */
	private boolean hasSetup = false;

	/**
	 * Filled by setup; the getters read bin.prefix, bin.subfolder and etc.prefix from it to build
	 * paths.
	 */
	private final Properties props = new Properties();

	private synchronized void setup() {
		if (hasSetup) {
			return;
		}

		hasSetup = true;
		try {
			// Bundles with no Provide-Capability header are skipped; a match needs the header to
			// begin with this exact capability text.
			Predicate<ToolBundle> toolBundleFilter = (tb) -> {
				String PROVIDE_CAPABILITY_HEADER = "Provide-Capability";
				String header = tb.getBundle().getHeaders().get(PROVIDE_CAPABILITY_HEADER);
				if (null == header) {
					return false;
				}

				return header.startsWith("aspera.native;transport.type=FASP;");

			};
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Optional<ToolBundle> optBundle = toolRegistry.getToolBundles().stream().filter(toolBundleFilter).findFirst();

			// An empty registry or no matching bundle ends setup here.
			ToolBundle toolBundle = optBundle.orElseThrow(() -> new AsperaSupportException("Could not find Aspera native bundle"));

			URL url = toolBundle.getBundle().getEntry("asperasupport.properties");
			if (null == url) {
				throw new IllegalStateException(
					"Could not find asperasupport.properties resource from bundle: " + toolBundle.getBundle().getSymbolicName());
			}

			// Properties must be loaded before getBinPath is called below, since that path is
			// built from them.
			try (InputStream propsStream = url.openStream()) {
				props.load(propsStream);
			}

			// Canonical root for the containment check on each extracted binary.
			String rootDirCanonicalPath = getPathPrefixFile().getCanonicalPath();

			String binDirPath = getBinPath();

			File binDir = new File(binDirPath);
			if (!binDir.exists()) {
				if (!binDir.mkdirs()) {
					throw new AsperaSupportException("Could not create path for Aspera binaries: " + binDirPath);
				}
			}

			String binSubfolder = props.getProperty("bin.subfolder");

			if (StringUtil.stringIsNullOrEmpty(binSubfolder)) {
				throw new AsperaSupportException("The bin.subforlder property is missing from asperasupport.properties");
			}

			// Entries are split on commas only and not trimmed, so spaces around commas stay in
			// the file names.
			String binFiles[] = props.getProperty("bin.files").split(",");

			for (String binFileName : binFiles) {
				String binFileResourcePath = props.getProperty("bin.prefix") + "/" + binSubfolder + "/" + binFileName;
				File binFile = new File(binDir, binFileName);

				String binFileCanonicalPath = binFile.getCanonicalPath();
				// A name such as ../../x resolves above the aspera root, so its canonical path
				// lacks the root prefix and extraction is refused.
				if (!binFileCanonicalPath.startsWith(rootDirCanonicalPath)) {
					throw new SecurityException("An attempt to extract a file: " + binFileName + ", outside of target directory.");
				}

				validateFileOnFileSystem(optBundle.get().getBundle(), binFileResourcePath, binFile);
			}

			String etcDirPath = getEtcPath();

			File etcDir = new File(etcDirPath);
			if (!etcDir.exists()) {
				etcDir.mkdirs();
			}

			// The mkdirs result above is ignored, so existence is checked again here.
			if (!etcDir.exists()) {
				throw new AsperaSupportException("Could not create path for Aspera configuration: " + etcDirPath);
			}

			String[] etcFiles = props.getProperty("etc.files").split(",");

			for (String etcFileName : etcFiles) {
				String etcFileResourcePath = props.getProperty("etc.prefix") + "/" + etcFileName;
				File etcFile = new File(etcDirPath + File.separator + etcFileName);

				validateFileOnFileSystem(optBundle.get().getBundle(), etcFileResourcePath, etcFile);
			}

			// Runs only after every bin and etc file has been placed, so ascp can start with its
			// files present.
			verifyThatItWorks();

		} catch (IOException e) {
			// I/O failures from loading, path resolution or copying reach callers as
			// AsperaSupportException.
			throw new AsperaSupportException("Could not configure Aspera transport.", e);
		}
	}

	private void verifyThatItWorks() throws AsperaSupportException {
		try {
			ByteArrayOutputStream stdout = new ByteArrayOutputStream();
			PumpStreamHandler psh = new PumpStreamHandler(stdout);

			// With the default executor, a non-zero exit from ascp raises ExecuteException.
			CommandLine cl = new CommandLine(getAscpPath());
			cl.addArgument("-A");

			DefaultExecutor exec = new DefaultExecutor();
			exec.setStreamHandler(psh);

			exec.execute(cl);

			String output = stdout.toString();
			if (null != output) {
				// Output is split on newlines and each piece trimmed, so Windows line endings
				// leave no trailing carriage return in the log.
				String[] split = output.split("\n");
				for (String s : split) {
					// Aspera prints "version information not found" to stderr,
					// and since stderr is merged with stdout here, that line
					// is not passed on to the user.
					if (s.contains("version information not found")) {

					} else {
						Logger.info("Aspera: " + s.trim());
					}
				}
			}
		} catch (ExecuteException e) {
			throw new AsperaSupportException("Could not execute the Aspera binary. Please try another transport.", e);
		} catch (IOException e) {
			throw new AsperaSupportException("Could not execute the Aspera binary. Please try another transport.", e);
		}
	}

	/**
	 * Compares the file against the checksum stored next to the resource as <resource>.md5 and
	 * re-extracts it when absent or different. Any failure during the copy deletes the partial
	 * file and rethrows. When refresh is disabled it returns before both the checksum and
	 * permission steps, leaving files as they are.
	 */
	private void validateFileOnFileSystem(Bundle toolBundle, String sourceFileResourcePath, File destinationFile) throws IOException {
		if (null == disableRefresh) {
			disableRefresh = Boolean.getBoolean("com.apple.transporter.asperasupport.disableRefresh");
		}

		if (disableRefresh) {
			return;
		}

		try {
			String md5ResourcePath = sourceFileResourcePath + ".md5";

			String expectedMD5 = StreamUtil.getResourceAsString(toolBundle, md5ResourcePath).trim();

			// A file whose checksum matches is kept untouched; a mismatched one is deleted so the
			// next block extracts it again.
			if (destinationFile.exists()) {
				String actualMD5 = CoreFileUtil.md5Hex(destinationFile);
				if (!expectedMD5.equalsIgnoreCase(actualMD5)) {
					destinationFile.delete();
				}
			}

			if (!destinationFile.exists()) {
				// copy the file and treat any exception
				// as a failed attempt and delete the file.
				try {
					// The copy returns the MD5 of the bytes written, so the written file is
					// checked without reading it back.
					String actualMD5 = StreamUtil.copyResourceToFile(toolBundle, sourceFileResourcePath, destinationFile, "MD5");

					if (!expectedMD5.equalsIgnoreCase(actualMD5)) {
						throw new AsperaSupportException("Could not successfully extract binary to path: " + destinationFile.getPath());
					}
				} catch (Exception ex) {
					// catch all exceptions, resilience!
					if (destinationFile.exists()) {
						destinationFile.delete();
					}

					throw ex;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// our JVM failed us, no MD5 algorithm?
			throw new AsperaSupportException("MD5 is not available", e);
		}

		// if it's unix, let's mark it executable if it contains "ascp"
		if (destinationFile.getName().toLowerCase().indexOf("ascp") != -1) {
			// Any file whose lower-cased name contains ascp gets rwxr-xr-x off Windows, for
			// example ascp becomes 0755.
			if (!osDetector.isWindows()) {
				Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
				Files.setPosixFilePermissions(destinationFile.toPath(), perms);
			}
		}
	}

	/**
	 * Computed on every call rather than cached. An existing <override>/aspera directory wins and
	 * turns off refreshing, so files there are never checked or replaced. The result always ends
	 * with a separator, which lets callers append a relative part directly.
	 */
	private String getPathPrefix() {
		File override = CoreFileUtil.localConfigHomeOverride();
		File overrideAspera = new File(override, "aspera");
		if (overrideAspera.exists()) {
			this.disableRefresh = true;
			return overrideAspera.getAbsolutePath() + File.separator;
		}

		return CoreFileUtil.localConfigHome() + File.separator + "aspera" + File.separator;
	}

	private File getPathPrefixFile() {
		return new File(getPathPrefix());
	}

	public String getBinPath() {
		setup();
		String subfolder = props.getProperty("bin.subfolder");
		// For a prefix /h/aspera/, bin.prefix p and bin.subfolder s, this gives /h/aspera/p/s.
		return getPathPrefix() + props.getProperty("bin.prefix") + File.separator + subfolder;
	}

	@Override
	public String getAscpPath() {
		setup();
		// The executable name differs by platform: ascp.exe on Windows, ascp elsewhere.
		return getBinPath() + File.separator + (osDetector.isWindows() ? "ascp.exe" : "ascp");
	}

	public String getEtcPath() {
		setup();
		// No separator is added, since getPathPrefix already ends with one.
		return getPathPrefix() + props.getProperty("etc.prefix");
	}

	public String getConfPath() {
		setup();
		return getEtcPath() + File.separator + "aspera.conf";
	}
}
