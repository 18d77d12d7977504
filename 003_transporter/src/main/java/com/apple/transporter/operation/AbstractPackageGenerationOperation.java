package com.apple.transporter.operation;

import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

/**
 * Provides package generation related functionality to all operation classes which need to generate packages.
 */
public abstract class AbstractPackageGenerationOperation extends Operation {
	/**
	 * Constructs an instance of {@code AbstractPackageGenerationOperation}.
	 * 
	 * @param newService
	 *            The service to use for invocations.
	 */
	protected AbstractPackageGenerationOperation(WebService newService) {
		super(newService);
	}

	// *****************************************************************************************
	// Protected - Methods
	// *****************************************************************************************

	/**
	 * Returns the provider name that was specified by the user in the "provider" system property, falling back to the
	 * "s" system property.
	 * 
	 * @return the provider name that was specified by the user or {@code null} if the value is not set.
	 */
	protected String getProviderName() {
		String provider = System.getProperty("provider");
		// An empty "provider" value counts as unset, so "s" is consulted; the result may still be
		// null or empty if neither property is set.
		if ((provider == null) || (provider.length() == 0)) {
			provider = System.getProperty("s");
		}
		return provider;
	}

	/**
	 * Returns a file object that represents the asset folder that is used for the generated package.
	 * 
	 * @return a file object that represents the asset folder that is used for the generated package or {@code null} if
	 *         not specified by the user.
	 * @throws IOException
	 *             if there was a problem resolving the asset folder's absolute path.
	 */
	protected File getAssetFolder() throws IOException {
		String sourceFolder = System.getProperty("assetFolder");
		if (sourceFolder != null) {
			// The path is resolved to absolute form, but the folder's existence is not checked
			// here; callers get whatever File the path names.
			sourceFolder = FileUtil.absolutePathForPath(sourceFolder);
			File sourceFolderFile = new File(sourceFolder);
			return sourceFolderFile;
		}

		return null;
	}

	/**
	 * Returns a file object that represents the destination folder that is used for the generated package.
	 * 
	 * @return a file object that represents the destination folder that is used for the generated package or {@code null} if
	 *         not specified by the user.
	 * @throws IOException
	 *             if there was a problem resolving the destination path's absolute path.
	 */
	protected File getDestinationFolder() throws IOException {
		String dest = System.getProperty("destination");
		if (dest != null) {
			dest = FileUtil.absolutePathForPath(dest);
			File destFile = new File(dest);
			// mkdirs also creates missing parents; its return value is ignored because the
			// existence check below decides success.
			if (!destFile.exists()) {
				destFile.mkdirs();
			}
			// Re-checking existence catches both a failed mkdirs and a path that could not be
			// created, turning it into an unchecked exception rather than returning an unusable
			// folder.
			if (!destFile.exists()) {
				throw new RuntimeException("Could not create destination folder, please verify path.");
			}
			return destFile;
		}
		return null;
	}

	/**
	 * Returns the specified file's extension.
	 * 
	 * @param fileName
	 *            the name of the file whose extension should be returned.
	 * @return the specified file's extension.
	 */
	protected String extractExtension(String fileName) {
		int extensionStart = fileName.lastIndexOf(".");
		// A trailing dot yields no extension: for "movie." lastIndexOf gives 5 and length - 1 is
		// 5, so null is returned; "clip.MOV" gives "mov".
		if (extensionStart != -1 && extensionStart < fileName.length() - 1) {
			extensionStart++; // move on passed the '.'
			String extension = fileName.substring(extensionStart);

			// normalize the case so that comparisons work regardless of case
			extension = extension.toLowerCase();
			return extension;
		}
		return null;
	}

	/**
	 * Creates a package with the given files and metadata.
	 * 
	 * @param vendorId
	 *            the vendor id of the package (This will become the name of the package).
	 * @param metadata
	 *            the metadata for the package or {@code null} if the generated package does not need to include any
	 *            metadata.
	 * @param files
	 *            the files to insert into the package or {@code null} if the files should not be copied to the
	 *            generated package.
	 */
	protected void makePackage(String vendorId, String metadata, Collection<File> files)
			throws IOException, PackageFolderExistsException {
		// If no destination property is set, getDestinationFolder returns null and the package is
		// created relative to the working directory.
		File packageFolder = new File(getDestinationFolder(), vendorId + ".itmsp");
		Logger.debug("Using package folder path " + packageFolder.getPath());
		// An existing package folder is never written into, so earlier output with the same vendor
		// id is preserved and the caller must handle PackageFolderExistsException.
		if (!packageFolder.exists()) {
			packageFolder.mkdirs();
			if (metadata != null) {
				File metadataFile = new File(packageFolder, "metadata.xml");
				Logger.debug("Saving metadata to " + metadataFile.getPath());
				FileUtils.writeStringToFile(metadataFile, metadata, StandardCharsets.UTF_8);
			}
			if (files != null) {
				for (File source : files) {
					// Files are flattened into the package folder by name, so two sources with the
					// same name overwrite each other; false means modification dates are not
					// preserved.
					FileUtils.copyFile(source, new File(packageFolder, source.getName()), false);
				}
			}
		} else {
			Logger.error("Package folder path already exists!  Existing package will not be overwritten; aborting.");
			throw new PackageFolderExistsException();
		}
	}
}
