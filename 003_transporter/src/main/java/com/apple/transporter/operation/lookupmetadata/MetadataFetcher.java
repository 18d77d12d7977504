/*
 * Looks up metadata for one or more content identifiers through a web service and writes each
 * result into a stub package directory. createFetcher reads the identifier options and picks one
 * concrete fetcher, which callers run through fetchMetadata. Each single identifier goes through
 * fetchMetadataForVendorId or fetchMetadataForAppleId, which call the service with retry. The
 * response then goes to handleMetadataLookupResponse, which checks it with checkServerResponse,
 * takes the XML either directly or from a checksummed gzip blob, and passes it to
 * createStubPackageForMetadata. checkMetadataResponse handles a response that lists several
 * identifiers by running that single-identifier path for each one.
 */
package com.apple.transporter.operation.lookupmetadata;

import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.MultipleIdOption;
import com.apple.transporter.operation.option.UMCCatalogIdOption;
import com.apple.transporter.operation.option.UMCContentIdOption;
import com.apple.transporter.operation.option.UMCVariantIdOption;
import com.apple.transporter.operation.option.VendorIdOption;
import com.apple.transporter.params.api.ParamCheck;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public abstract class MetadataFetcher {

    /**
     * Selects how checkMetadataResponse reads identifiers from a response. propertyKey names a
     * system property, and that property's value is the response map key holding the identifier
     * array. UmcTriple and VendorId share the same key, and both go through the vendor-id lookup.
     */
    public enum LookupType {
        AppleId("AppleIdsKey"),
        UmcTriple("VendorIdsKey"),
        VendorId("VendorIdsKey"),
    ;

        public final String propertyKey;
        LookupType(String propertyKey) { this.propertyKey = propertyKey; }
    }

    /**
     * Called from inside the retry invocations to run the two lookup operations.
     */
    final WebService service;
    /**
     * Inserted into the progress and error log messages. createFetcher passes text that ends in an
     * opening quote, and those log messages supply the closing quote.
     */
    private final String logSuffix;
    /**
     * Directory under which stub packages are created. It is null when the destination property
     * could not be resolved, and then every createStubPackageForMetadata call from this instance
     * returns false.
     */
    private final String destDirPath;

    MetadataFetcher(String logMessage, WebService service) {
        this.logSuffix = logMessage;
        this.service = service;
        String destDirPath;
        // Any Throwable is caught here, so construction still succeeds. A bad destination only
        // shows later, as a failed package write.
        try {
            destDirPath = TransportUtil.destinationPathFromProperty();
        } catch (Throwable t) {
            Logger.error("The specified destination path is not valid.", t);
            destDirPath = null;
        }
        this.destDirPath = destDirPath;
    }

    /**
     * Chooses the fetcher from the option values in a fixed order: -vendor_ids, -apple_ids,
     * -vendor_id, -apple_id, then the UMC triple lists. A value that is null or only whitespace
     * counts as absent, so a vendor_ids value of "  " falls through to the next option. Throws
     * IllegalArgumentException when no identifier applies or the UMC lists do not form valid
     * triples.
     */
    public static MetadataFetcher createFetcher(WebService service) {
        String vendorIds = MultipleIdOption.vendorIdentifiers();
        String appleIds = MultipleIdOption.appleIdentifiers();
        String vendorId = VendorIdOption.vendorIdentifier();
        String appleId = AppleIdOption.appleIdentifier();
        List<String> catalogIds = UMCCatalogIdOption.catalogIds();
        List<String> contentIds = UMCContentIdOption.contentIds();
        List<String> variantIds = UMCVariantIdOption.variantIds();

        if (vendorIds != null && vendorIds.trim().length() != 0)
            return new FetchMetadataByMultipleVendorId("vendor_ids '" + vendorIds, service, vendorIds);
        else if (appleIds != null && appleIds.trim().length() != 0)
            return new FetchMetadataByMultipleAppleId("apple_ids '" + appleIds, service, appleIds);
        else if (vendorId != null && vendorId.trim().length() != 0)
            return new FetchMetadataByVendorId("vendor_id '" + vendorId, service, vendorId);
        else if (appleId != null && appleId.trim().length() != 0)
            return new FetchMetadataByAppleId("apple_id '" + appleId, service, appleId);
        else if (catalogIds == null || contentIds == null || variantIds == null)
            throw new IllegalArgumentException("Please specify an appropriate identifier for lookupMetadata mode.");
        else {
            // Triples need at least one catalog id and equal numbers of content and variant ids.
            // The catalog ids must either match that count or be a single id shared by all.
            // Example: catalog [C], content [a, b, c] and variant [x, y, z] give counts 1, 3, 3,
            // so C is repeated into [C, C, C]. Catalog [C, D] with three content ids throws, as
            // does an empty catalog list.
            int catalogCount = catalogIds.size();
            int contentIdCount = contentIds.size();
            int variantIdCount = variantIds.size();
            // Check if the UMC parameters are all present
            if (catalogCount > 0 && contentIdCount == variantIdCount) {
                // The number of Catalog and ContentIds is the same
                if (catalogCount == contentIdCount)
                    return new FetchMetadataByUMCTriples("UMC Triples ", service, catalogIds, contentIds, variantIds);
                // They are not the same
                else if (catalogCount == 1) {
                    // If only one catalog ID was given, expand it to the size of ContentIds
                    String catalogId = catalogIds.get(0);
                    // catalogIds itself is not changed. A new list holds contentIdCount copies of
                    // the single catalog id.
                    ArrayList<String> catalogIdsParam = new ArrayList<String>();
                    for (int i = 0; i < contentIdCount; ++i) {
                        catalogIdsParam.add(catalogId);
                    }
                    return new FetchMetadataByUMCTriples("UMC Triples ", service, catalogIdsParam, contentIds, variantIds);
                }
            }
            throw new IllegalArgumentException("Please specify an appropriate UMC Triple for lookupMetadata mode.");
        }
    }

    public abstract boolean fetchMetadata();

    /**
     * Runs the vendor-id lookup through the shared invoker's retry loop and hands the response to
     * handleMetadataLookupResponse, which also uses the identifier as the stub package name. Any
     * Throwable, including one from decoding or hashing, is logged and turned into false.
     */
    boolean fetchMetadataForVendorId(final String vendorId) {
        try {
            Logger.info("Looking up the metadata with the " + this.logSuffix + "' ...");
            Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(
                    new WebServiceInvoker.Invocation<Map<String, Object>>() {
                        // The reachability callback is ignored; only invoke matters for this
                        // lookup.
                        public void setNetworkIsReachable(boolean reachable) {
                        }

                        @Override
                        public Map<String, Object> invoke() {
                            return service.lookupMetadataForVendorIdOperation(vendorId);
                        }
                    }
            );
            return handleMetadataLookupResponse(vendorId, returnValue);
        } catch (Throwable t) {
            Logger.error("Error occurred while looking up the metadata with " + this.logSuffix + "'.", t);
            return false;
        }
    }

    /**
     * Same flow as fetchMetadataForVendorId, but calls lookupMetadataForAppleIdOperation instead.
     */
    boolean fetchMetadataForAppleId(final String appleId) {
        try {
            Logger.info("Looking up the metadata with the " + this.logSuffix + "' ...");
            Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(
                    new WebServiceInvoker.Invocation<Map<String, Object>>() {
                        public void setNetworkIsReachable(boolean reachable) {
                        }

                        @Override
                        public Map<String, Object> invoke() {
                            return service.lookupMetadataForAppleIdOperation(appleId);
                        }
                    }

            );
            return handleMetadataLookupResponse(appleId, returnValue);
        } catch (Throwable t) {
            Logger.error("Error occurred while looking up the metadata with " + this.logSuffix + "'.", t);
            return false;
        }
    }

    /**
     * First check for every response. A null map means nothing came back. A map that
     * WebServiceUtil flags as holding a SOAP error has its messages displayed. Both cases log and
     * return false; otherwise the method returns true without looking at the content.
     */
    boolean checkServerResponse(Map<String, Object> returnValue) {
        if (returnValue == null) {
            Logger.logUnnecessaryError("Unable to retrieve the metadata.");
            return false;
        } else if (WebServiceUtil.doesContainSOAPError(returnValue)) {
            Logger.logUnnecessaryError("An error occurred while looking up the metadata.");
            WebServiceUtil.displaySOAPErrorMessages(returnValue);
            return false;
        }
        return true;
    }

    /**
     * Check the response from the server
     * @param returnValue - server response to check.
     * @param lookupType - Type of identifier that is to be found metadata for
     * @return true if every metadata lookup for the returned identifiers succeeded
     */
    boolean checkMetadataResponse(Map<String, Object> returnValue, @Nonnull LookupType lookupType) {
        ParamCheck.requireNonNull(lookupType, "lookupType");

        if (!checkServerResponse(returnValue)) {
            return false;
        }

        // The key is looked up indirectly: the system property named by lookupType.propertyKey
        // gives the map key. The value is cast to Object[], so a value of any other type throws
        // ClassCastException out of this method.
        Object[] parsedIdentifiers = (Object[]) returnValue.get(System.getProperty(lookupType.propertyKey));
        boolean response = true;

        if (parsedIdentifiers == null) {
            Logger.error("Unable to retrieve the metadata.");
            return false;
        } else {
            // Each identifier is looked up even after an earlier failure, because the fetch runs
            // before it is combined with the running result. The method returns true only if all
            // lookups succeed. An empty array returns true with no lookups.
            for (Object parsedId : parsedIdentifiers) {
                switch (lookupType) {
                    case UmcTriple:
                    case VendorId: {
                        boolean singleResponse = fetchMetadataForVendorId(parsedId.toString());
                        response = response && singleResponse;
                        break;
                    }
                    case AppleId: {
                        boolean singleResponse = fetchMetadataForAppleId(parsedId.toString());
                        response = response && singleResponse;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return response;
    }

    /**
     * Prefers plain XML under the generatedMetadataKey entry, and falls back to the compressed
     * blob only when that entry is missing or blank. Plain XML is used without any checksum check.
     * IOException and NoSuchAlgorithmException from decoding and hashing propagate to the two
     * fetch methods, which log them.
     */
    private boolean handleMetadataLookupResponse(String identifier, Map<String, Object> returnValue) throws IOException, NoSuchAlgorithmException {
        if (!checkServerResponse(returnValue)) {
            return false;
        }

        // check if we're getting base 64 GZipped content, and if so use that
        String xml = (String) returnValue.get(System.getProperty("generatedMetadataKey"));
        if (xml == null || xml.trim().length() == 0) {
            String checksumKey = System.getProperty("checksummedBlobChecksumKey");
            String gzipContentKey = System.getProperty("checksummedBlobGzipContentKey");
            @SuppressWarnings("unchecked")
            Map<String, String> checksummedBlob = (Map<String, String>) returnValue.get(System.getProperty("generatedMetadataCompressedKey"));
            // The blob must hold both a checksum entry and a non-blank gzip content entry.
            // Otherwise the lookup fails just as if no metadata had been returned.
            if (checksummedBlob == null || !checksummedBlob.containsKey(checksumKey) || !checksummedBlob.containsKey(gzipContentKey) || checksummedBlob.get(gzipContentKey).trim().length() == 0) {
                Logger.error("No metadata xml was returned by Apple's web service operation.");
                return false;
            } else {
                xml = StreamUtil.base64GzipToString(checksummedBlob.get(gzipContentKey));
                // The checksum is MD5 over the UTF-8 bytes of the decoded XML, turned into hex and
                // compared ignoring case. Upper- and lowercase hex digits from the server
                // therefore both match.
                byte[] hash = CoreFileUtil.md5(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
                String checksum = StringUtil.byteArrayToHexString(hash);
                if (!checksum.equalsIgnoreCase(checksummedBlob.get(checksumKey))) {
                    Logger.error("Checksum of metadata xml returned by Apple's web service operation does not match expected checksum.");
                    return false;
                }
            }
        }
        // An IOException here is logged and makes the method fail, as does a false
        // return from createStubPackageForMetadata.
        try {
            // Empty metadata, an empty identifier or a missing destination make this return false
            // with no log line here. Directory and write failures are logged inside the call.
            boolean didCreateStubPkg = createStubPackageForMetadata(xml, identifier, this.destDirPath);
            if (!didCreateStubPkg)
                return false;
        } catch (IOException ioe) {
            Logger.error("An error occurred while creating the stub package for the generated metadata.", ioe);
            return false;
        }
        Logger.essential("\n\nLooking up the metadata and creating a stub package for it is done.");
        return true;
    }

    /**
     * Writes metadata as UTF-8 to <destDirPath>/<sanitized searchId>.itmsp/metadata.xml, creating
     * the directory if needed and overwriting any existing file. Returns false without logging
     * when an argument is null or empty, and returns false after logging when the directory cannot
     * be created or the write fails. An IOException from flushing or closing the streams is thrown
     * to the caller.
     */
    public static boolean createStubPackageForMetadata(String metadata, String searchId, String destDirPath) throws IOException {

        if (metadata == null || metadata.length() == 0) {
            return false;
        }

        if (searchId == null || searchId.length() == 0) {
            return false;
        }

        if (destDirPath == null || destDirPath.length() == 0) {
            return false;
        } else {

            // make the search id usable as a file name
            String searchIdSanitized = CoreFileUtil.sanitizeForFilename(searchId);
            searchIdSanitized += ".itmsp";
            String stubPackageDirPath = NSPathUtilities.stringByAppendingPathComponent(destDirPath, searchIdSanitized);
            File stubPackageDir = new File(stubPackageDirPath);
            // An existing package directory is reused, so repeated lookups for the same identifier
            // write into the same place.
            if (stubPackageDir.exists()) {
                Logger.info("The package directory " + stubPackageDirPath + " already exists so no need to create it.");
            } else {
                Logger.info("Creating the stub package directory ...");
                // mkdirs also creates missing parent directories, so destDirPath itself need not
                // exist yet.
                boolean wasDirCreated = stubPackageDir.mkdirs();
                if (!wasDirCreated) {
                    Logger.error("An error occurred while creating the stub package directory: " + stubPackageDir.getPath());
                    return false;
                }
                Logger.info("Created the stub package directory: " + stubPackageDir.getPath());
            }

            String metadataFilePath = NSPathUtilities.stringByAppendingPathComponent(stubPackageDirPath, "metadata.xml");
            File metadataFile = new File(metadataFilePath);
            if (metadataFile.exists()) {
                Logger.warn("The metadata file " + metadataFilePath + " already exists.  It will be overwritten.");
            }

            Logger.info("Writing out the metadata file ...");
            FileOutputStream fileOutStream = null;
            BufferedOutputStream bufferedOutStream = null;
            OutputStreamWriter outStreamWriter = null;
            // The writer wraps the buffer, which wraps the file stream. UTF-8 is set explicitly,
            // so the file does not depend on the platform's default charset.
            try {
                fileOutStream = new FileOutputStream(metadataFile);
                bufferedOutStream = new BufferedOutputStream(fileOutStream);
                outStreamWriter = new OutputStreamWriter(bufferedOutStream, StandardCharsets.UTF_8);
                outStreamWriter.write(metadata);
            } catch (Throwable t) {
                Logger.error("An error occurred while writing out the metadata file.", t);
                return false;
            } finally {
                // The outermost writer is flushed and closed first, so buffered text reaches the
                // file before the inner streams close. This also runs when the catch block returns
                // false.
                if (outStreamWriter != null) {
                    outStreamWriter.flush();
                    outStreamWriter.close();
                }
                if (bufferedOutStream != null) {
                    bufferedOutStream.close();
                }
                if (fileOutStream != null) {
                    fileOutStream.close();
                }
            }
            Logger.info("Finished writing out the metadata file.");
            Logger.essential("The package directory is: " + stubPackageDirPath);
        }

        return true;
    }
}
