/*
 * Turns ONIX-style XML in an asset folder into metadata packages. Loose XML files are read first,
 * then XML entries inside zip or zot archives. Each source is parsed by OnixPackageParser into a
 * map from vendor id to metadata, and each map entry becomes one package through makePackage. The
 * first failure stops all remaining work and shows the error summary; otherwise the package count
 * is logged.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.log.Logger;
import com.apple.transporter.operation.option.AssetFolderOption;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.ProviderNameOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.cli.Options;
import org.xml.sax.SAXException;

public class GeneratePublicationMetadataPackages extends AbstractPackageGenerationOperation {

    protected static final String RETURN_DICT__ONIX_VENDOR_IDS = "OnixVendorIds";

    protected static final String RETURN_DICT__ONIX_METADATA_XML = "OnixMetadataXml";

    protected static final String RETURN_DICT__ONIX_DATA_FILE_NAMES = "OnixDataFileNames";

    public static final String MODE_VALUE = "generatePublicationMetadataPackages";

    public GeneratePublicationMetadataPackages(WebService aWebService) {
        super(aWebService);
    }

	/* (non-Javadoc)
	 * @see com.apple.transporter.operation.Operation#execute()
	 */
	@Override
	public boolean execute() {

        //Initialize the error manager:
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();

		//Begin caching messages that may be logged.
		Logger.startCachingLogMessages();

		boolean success = true;
		List<File> xmlFiles = new ArrayList<File>();
		List<File> zipFiles = new ArrayList<File>();
		List<File> dataFiles = new ArrayList<File>();
		InputStream is;
		int packagesCreated = 0;

		try {
			File assetFolder = getAssetFolder();
			File[] assetFiles = assetFolder.listFiles();

			for (File file : assetFiles) {
				String fileName = file.getName();
				String extension = extractExtension(fileName);

				// Files without an extension are skipped entirely.
				if (extension != null) {
					if ("xml".equals(extension)) {
						xmlFiles.add(file);
					} else if ("zip".equals(extension) || "zot".equals(extension)) {
						zipFiles.add(file);
					} else {
						dataFiles.add(file);
					}
				}
			}
		} catch (IOException e) {
			// Wrapping as an unchecked exception ends execute at once instead of returning false.
			throw new RuntimeException(e);
		}

		// A failing file breaks out of the loop, so later XML files are not tried and the archive
		// loop below is skipped.
		for (File file : xmlFiles) {
			try {
				Logger.info("Analyzing file " + file.getPath());
				is = new FileInputStream(file);
				Map<String,String> results = new OnixPackageParser().extractMetadata(getProviderName(), is);
				packagesCreated += makePackages(results);
				is.close();
			} catch (IOException e) {
				Logger.error("Failed to read file " + file.getPath());
				success = false;
				break;
			} catch (SAXException e) {
				Logger.error("Failed to parse file " + file.getPath(), e);
				success = false;
				break;
			} catch (PackageFolderExistsException e) {
				success = false;
				break;
			}
		}

		if (success) {
			// Archives are only opened once every loose XML file has produced its packages.
			for (File file : zipFiles) {
				try {
					Logger.info("Opening zip/zot " + file.getPath());
					packagesCreated += extractXmlFromZip(file);
				} catch (Exception e) {
					success = false;
					break;
				}
			}
		}

		if (success != true) {
	    	Application.showNonPackageBasedErrorSummary();
		} else {
            // A run that finds no packages still returns true.
            if ( packagesCreated == 0) {
			    Logger.essential("\n\nNo packages were created.");
            } else {
			    Logger.essential("\n\n" + packagesCreated
					+ " packages successfully created.");
            }
		}

		return success;
	}

	/**
	 * Creates one package per vendor id key, so the returned count equals the map size; a map with
	 * two vendor ids yields 2.
	 */
	private int makePackages(Map<String, String> results) throws IOException,
			PackageFolderExistsException {
		int packagesCreated = 0;

		for (String vendorId : results.keySet()) {
			makePackage(vendorId, results.get(vendorId), null);
			packagesCreated++;
		}

		return packagesCreated;
	}

	/**
	 * Handles each archive entry whose lowercased name ends in "xml", so "Book.XML" is parsed,
	 * while other entries are passed over. Each matching entry goes through the same parse and
	 * package steps as a loose XML file.
	 */
	private int extractXmlFromZip(File file) throws IOException, SAXException,
			PackageFolderExistsException {
		int packagesCreated = 0;

		try {
			ZipFile zip = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			InputStream is;
			ZipEntry entry = null;

			while (entries.hasMoreElements()) {
				try {
					entry = entries.nextElement();

					if (entry.getName().toLowerCase().endsWith("xml")) {
						Logger.info("  Analyzing entry " + entry.getName());
						is = zip.getInputStream(entry);
						Map<String,String> results = new OnixPackageParser().extractMetadata(getProviderName(), is);
						packagesCreated += makePackages(results);
						is.close();
					}
				} catch (IOException e) {
					Logger.error("Failed to process XML file "
							+ entry.getName() + "' in archive " + file.getPath(), e);
					// Rethrowing stops the whole archive, so no later entries are processed.
					throw e;
				} catch (SAXException e) {
					Logger.error("Failed to parse XML file "
							+ entry.getName() + "' in archive " + file.getPath()
							+ "; skipping");
					throw e;
				}
			}
		} catch (IOException e) {
			Logger.error("Failed to open zip archive: " + file.getPath(), e);
			throw e;
		}

		return packagesCreated;
	}

    @Override
    public Options getOptions( boolean hidden, String mode ) {
        Options options = new Options();

		options.addOption(new AssetFolderOption(AssetFolderOption.Variant.GeneratePublicationPackage));
        options.addOption(new DestinationOption(DestinationOption.Variant.Generic));
        options.addOption(new ProviderNameOption(ProviderNameOption.Variant.Long));

        return options;
    }
}
