/*
 * Repairs EPUB publication files named by the assetFile or assetFolder system property and writes
 * each repaired copy, under its original name, into the directory given by the destination
 * property. execute first checks that the asset directory and the destination resolve to different
 * directories, then collects the files whose extension is epub in any letter case. It runs
 * EPUBCleaner on each file and keeps going after a failure, then reports an MD5 checksum for every
 * repaired file that exists. Paths are read from system properties on each call rather than kept
 * in fields, so every helper sees the same configuration.
 */
package com.apple.transporter.operation;

import com.apple.itunes.epubtoolkit.EPUBCleaner;
import com.apple.itunes.epubtoolkit.EPUBException;
import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.operation.option.AssetFileOption;
import com.apple.transporter.operation.option.AssetFolderOption;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.RemoveUnmanifestedFilesOption;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class RepairEpubAssets extends Operation {
	public static final String MODE_VALUE = "repairEpubAssets";
	private static final String epubFileExtension = "epub";

	public RepairEpubAssets(WebService service) {
		super(service);
	}

	public void preExecuteHook() {
		Logger.info("RepairEpubAssets mode selected.");
		// Switches the shared collector to the non-package mode, whose error summary execute
		// prints when the run fails.
		ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
	}

	public boolean execute() {
		Collection<File> assetFiles = null;
		boolean preValidationSucceeded = true;
		try {
			// A failed directory check does not stop file collection, so an empty or invalid
			// selection is still logged in the same run.
			boolean assetDirectoryIsValid = validateAssetDirectory();
			if (!assetDirectoryIsValid) {
				preValidationSucceeded = false;
			}
			// If neither property is set, the list is empty and no error is logged here;
			// performRepairEpubAssets then returns false for the empty collection.
			assetFiles = assetFilesToBeRepaired();
			if (assetFiles.size() == 0 && wasAssetFolderUsed()) {
				Logger.error("The asset folder '" + assetFolderFile().getPath() + "' does not contain any valid publication asset files.");
				preValidationSucceeded = false;
			} else if (assetFiles.size() == 0 && wasAssetFileUsed()) {
				Logger.error("The file '" + assetFile().getPath() + "' is not a valid publication asset file.");
				preValidationSucceeded = false;
			}
		} catch (Exception re) {
			Logger.error("An error occurred while preparing to repair the publication asset(s)", re);
			preValidationSucceeded = false;
		}
		boolean wasSuccessful = false;
		if (preValidationSucceeded) {
			wasSuccessful = performRepairEpubAssets(assetFiles);
		}
		// Checksums are gathered even after a failed run, so copies that were repaired before a
		// failure are still reported; info is null when there were no files.
		Map<String, String> info = gatherRepairedAssetsInfo(assetFiles);
		if (!wasSuccessful) {
			Application.showNonPackageBasedErrorSummary();
			// With the error flag set, showRepairedAssetsInfo prints nothing unless at least one
			// repaired file exists.
			showRepairedAssetsInfo(info, true);
		} else {
			showRepairedAssetsInfo(info, false);
		}
		return wasSuccessful;
	}

	/**
	 * Returns null for a null or empty list; otherwise returns a map from each repaired path to
	 * its MD5 hex string or to placeholder text. Files without a repaired copy, such as those
	 * whose repair failed, are skipped. Because it is a HashMap, the report order is not the input
	 * order.
	 */
	private Map<String, String> gatherRepairedAssetsInfo(Collection<File> assetFiles) {
		if (assetFiles == null || assetFiles.size() == 0) {
			return null;
		}
		Map<String, String> repairedFileInfo = new HashMap<String, String>();
		try {
			for (File anAssetFile : assetFiles) {
				File repairedFile = repairedAssetFileForOriginalAssetFile(anAssetFile);
				if (!repairedFile.exists()) {
					continue;
				}
				String hash = null;
				try {
					Logger.info("Calculating the md5 checksum for the repaired file '" + repairedFile.getPath() + "'.");
					hash = CoreFileUtil.md5Hex(repairedFile);
					if (hash == null) {
						hash = "Could not calculate checksum";
					}
				} catch (IOException ioe) {
					hash = "Could not calculate checksum";
					Logger.error("An I/O error occurred while calculating the md5 of '" + repairedFile.getPath() + "'.", ioe);
				} catch (NoSuchAlgorithmException nsae) {
					hash = "Could not calculate checksum";
					Logger.error("An error occurred while calculating the md5 of '" + repairedFile.getPath() + "'.", nsae);
				} catch (Throwable t) {
					hash = "Could not calculate checksum";
					Logger.error("An error occurred while calculating the md5 of '" + repairedFile.getPath() + "'.", t);
				}
				repairedFileInfo.put(repairedFile.getPath(), hash);
			}
		} catch (IOException io) {
			Logger.error("An error occurred while reporting repaired publication asset(s) information.", io);
		} catch (RuntimeException re) {
			Logger.error("An error occurred while reporting repaired publication asset(s) information.", re);
		}
		return repairedFileInfo;
	}

	/**
	 * On error it prints only when there are entries, under a "despite error" heading. On success
	 * with no entries it prints a fixed message and returns.
	 */
	private void showRepairedAssetsInfo(Map<String, String> repairedFileInfo, boolean hadErrorDuringRepair) {
		if (hadErrorDuringRepair && (repairedFileInfo == null || repairedFileInfo.size() == 0)) {
			return;
		}
		if (hadErrorDuringRepair && repairedFileInfo != null && repairedFileInfo.size() > 0) {
			Logger.essential("\n\nRepaired publication asset(s) information, despite error:");
		} else if (!hadErrorDuringRepair && (repairedFileInfo == null || repairedFileInfo.size() == 0)) {
			Logger.essential("\n\nRepaired publication asset(s) information:");
			Logger.essential("There are no repaired assets.");
			return;
		} else {
			Logger.essential("\n\nRepaired publication asset(s) information:");
		}
		try {
			// Each column is as wide as its longest value but never narrower than its header.
			// Example: with a longest path of 30 characters, the path header of 22 characters
			// gives width 30, padded with two more characters of spacing.
			int maxPathLength = 0;
			int maxChecksumLength = 0;
			for (String aPath : repairedFileInfo.keySet()) {
				String checksum = repairedFileInfo.get(aPath);
				if (aPath.length() > maxPathLength) {
					maxPathLength = aPath.length();
				}
				if (checksum.length() > maxChecksumLength) {
					maxChecksumLength = checksum.length();
				}
			}
			String pathHeader = "- Repaired File Path -";
			String checksumHeader = "- Repaired File Checksum -";
			if (pathHeader.length() > maxPathLength) {
				maxPathLength = pathHeader.length();
			}
			if (checksumHeader.length() > maxChecksumLength) {
				maxChecksumLength = checksumHeader.length();
			}
			int idx = 1;
			String header = null;
			// A number column appears only in folder mode. Its target length is the entry count
			// plus 2, so three entries give 5.
			if (wasAssetFileUsed()) {
				header = "";
			} else {
				header = TransportUtil.appendSpacesToStringToReachLength("", repairedFileInfo.size() + 2);
			}
			header += TransportUtil.appendSpacesToStringToReachLength(pathHeader, maxPathLength + 2);
			header += checksumHeader;
			Logger.essential(header);
			for (String aPath : repairedFileInfo.keySet()) {
				String number = String.valueOf(idx);
				String fileInfo = null;
				if (wasAssetFileUsed()) {
					fileInfo = "";
				} else {
					fileInfo = TransportUtil.appendSpacesToStringToReachLength(number, repairedFileInfo.size() + 2);
				}
				fileInfo += TransportUtil.appendSpacesToStringToReachLength(aPath, maxPathLength + 2);
				fileInfo += repairedFileInfo.get(aPath);
				Logger.essential(fileInfo);
				idx++;
			}
		} catch (RuntimeException re) {
			Logger.error("An error occurred while reporting repaired publication asset(s) information.", re);
		}
	}

	/**
	 * Every file is attempted even after a failure. The result is true only if every repair
	 * succeeded, and false for null or empty input.
	 */
	private boolean performRepairEpubAssets(Collection<File> assetFiles) {
		if (assetFiles == null || assetFiles.size() == 0) {
			return false;
		}
		boolean wasSuccessful = true;
		try {
			boolean tempFlag;
			for (File anAssetFile : assetFiles) {
				tempFlag = repairEpubAsset(anAssetFile);
				if (!tempFlag) {
					wasSuccessful = false;
				}
			}
		} catch (RuntimeException re) {
			Logger.error("An error occurred while repairing the publication asset(s).", re);
			wasSuccessful = false;
		}
		return wasSuccessful;
	}

	/**
	 * These checks log a specific reason before EPUBCleaner is ever built, so the failure shows up
	 * in the error summary instead of as a generic exception.
	 */
	private boolean repairEpubAsset(File anAssetFile) {
		if (anAssetFile == null) {
			Logger.error("An asset file is required.");
			return false;
		}
		if (!anAssetFile.exists()) {
			Logger.error("The asset file '" + anAssetFile.getName() + "' doesn't exist.");
			return false;
		}
		if (!anAssetFile.isFile()) {
			Logger.error("'" + anAssetFile.getName() + "' is not a file.");
			return false;
		}
		if (!anAssetFile.canRead()) {
			Logger.error("The asset file '" + anAssetFile.getName() + "' is not readable.");
			return false;
		}
		boolean wasSuccessful = false;
		try {
			Logger.info("Starting to repair publication asset '" + anAssetFile.getName() + "'.");
			File destinationDirWithFilename = repairedAssetFileForOriginalAssetFile(anAssetFile);
			EPUBCleaner epubCleaner = new EPUBCleaner(anAssetFile, destinationDirWithFilename);
			// The option decides whether files not listed in the manifest are dropped from the
			// repaired copy.
			epubCleaner.clean(RemoveUnmanifestedFilesOption.shouldRemoveUnmanifestedFiles(), null);
			Logger.info("Finished repairing publication asset.  The repaired file is '" + destinationDirWithFilename.getPath() + "'.");
			wasSuccessful = true;
		} catch (IOException ioe) {
			Logger.error("An I/O error occurred while repairing the publication asset '" + anAssetFile.getName() + "'.", ioe);
		} catch (EPUBException ee) {
			Logger.error("An error occurred while repairing the publication asset '" + anAssetFile.getName() + "'.", ee);
		} catch (Throwable t) {
			Logger.error("An error occurred while repairing the publication asset '" + anAssetFile.getName() + "'.", t);
		}
		return wasSuccessful;
	}

	/**
	 * The repaired file is the destination directory plus the original file name. This is why
	 * validateAssetDirectory rejects a destination equal to the source directory, since otherwise
	 * the target path would be the input file itself.
	 */
	private File repairedAssetFileForOriginalAssetFile(File inputAssetFile) throws IOException {
		if (inputAssetFile == null) {
			return null;
		}
		String destinationDirWithFilename = NSPathUtilities.stringByAppendingPathComponent(destinationFile().getPath(), inputAssetFile.getName());
		return new File(destinationDirWithFilename);
	}

	/**
	 * Comparing canonical paths catches relative paths, "." and ".." segments and symbolic links
	 * that resolve to the same directory.
	 */
	private boolean validateAssetDirectory() throws IOException {
		File assetDirectory = null;
		if (wasAssetFileUsed()) {
			assetDirectory = assetFile().getParentFile();
		} else if (wasAssetFolderUsed()) {
			assetDirectory = assetFolderFile();
		}
		if (assetDirectory.getCanonicalPath().equals(destinationFile().getCanonicalPath())) {
			Logger.error("The destination directory cannot be the same as the asset directory.");
			return false;
		}
		return true;
	}

	/**
	 * In folder mode only the direct children are listed, with no recursion. listFiles returns
	 * null when the path is not a readable directory, which leaves the list empty.
	 */
	private Collection<File> assetFilesToBeRepaired() throws IOException {
		List<File> assetFiles = new ArrayList<File>();
		if (wasAssetFileUsed()) {
			if (isFileValidForRepair(assetFile())) {
				assetFiles.add(assetFile());
			}
		} else if (wasAssetFolderUsed()) {
			File[] tempFiles = assetFolderFile().listFiles();
			if (tempFiles != null && tempFiles.length > 0) {
				for (int i = 0; i < tempFiles.length; i++) {
					File aFile = tempFiles[i];
					if (isFileValidForRepair(aFile)) {
						assetFiles.add(aFile);
					}
				}
			}
		}
		return assetFiles;
	}

	/**
	 * Only the name is checked, so Book.EPUB is accepted; a directory named x.epub passes here but
	 * fails the isFile check in repairEpubAsset.
	 */
	private boolean isFileValidForRepair(File anAssetFile) {
		if (anAssetFile == null) {
			return false;
		}
		String fileExtension = null;
		if (anAssetFile.getName() != null) {
			fileExtension = NSPathUtilities.pathExtension(anAssetFile.getName());
		}
		if (fileExtension == null || fileExtension.length() <= 0 || !fileExtension.equalsIgnoreCase(epubFileExtension)) {
			return false;
		}
		return true;
	}

	/**
	 * An empty property value counts as not given, which matches how the option group is checked.
	 */
	private boolean wasAssetFileUsed() {
		String path = System.getProperty("assetFile");
		if (path != null && path.length() > 0) {
			return true;
		}
		return false;
	}

	private boolean wasAssetFolderUsed() {
		String path = System.getProperty("assetFolder");
		if (path != null && path.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null only when the property is absent. A relative path is turned into an absolute
	 * one before use.
	 */
	private File assetFile() throws IOException {
		String path = System.getProperty("assetFile");
		if (path != null) {
			File assetFile = new File(FileUtil.absolutePathForPath(path));
			return assetFile;
		}
		return null;
	}

	private File assetFolderFile() throws IOException {
		String path = System.getProperty("assetFolder");
		if (path != null) {
			File assetFolder = new File(FileUtil.absolutePathForPath(path));
			return assetFolder;
		}
		return null;
	}

	private File destinationFile() throws IOException {
		String path = System.getProperty("destination");
		if (path != null) {
			File aFile = new File(FileUtil.absolutePathForPath(path));
			return aFile;
		}
		return null;
	}

	/**
	 * The required group makes the user pick one of asset folder or asset file, and commons-cli
	 * rejects using both.
	 */
	public Options getOptions(boolean includeHidden, String modeValue) {
		Options options = new Options();
		options.addOption(new DestinationOption(DestinationOption.Variant.RepairEpubAssets));
		options.addOption(new RemoveUnmanifestedFilesOption());
		OptionGroup assetGroup = new OptionGroup();
		assetGroup.setRequired(true);
		Option option = new AssetFolderOption(AssetFolderOption.Variant.RepairEpubAssets);
		assetGroup.addOption(option);
		option = new AssetFileOption(AssetFileOption.Variant.RepairEpubAssets);
		assetGroup.addOption(option);
		options.addOptionGroup(assetGroup);
		return options;
	}
}
