/*
 * Turns mode name strings into freshly built web service operations bound to a single WebService.
 * One default factory is created lazily and shared, keeping the WebService given on the first
 * defaultFactory call and ignoring those passed later. Lookup checks a fixed chain of built-in
 * mode names first and falls back to suppliers added at runtime through registerSupplierForMode,
 * returning null when neither matches. Because the built-ins are tested first, a supplier
 * registered under a built-in name is never reached. Built-in modes get a new instance on each
 * call, and nothing is cached.
 */
package com.apple.transporter.factory;

import com.apple.transporter.WebService;
import com.apple.transporter.core.webservice.WebServiceOperation;
import com.apple.transporter.core.webservice.WebServiceOperationRegistry;
import com.apple.transporter.mode.assetpack.AssetPackStatus;
import com.apple.transporter.mode.assetpack.ListAssetPackVersions;
import com.apple.transporter.mode.assetpack.ListAssetPacks;
import com.apple.transporter.mode.softwareitmsp.GenerateSoftwareItmsp;
import com.apple.transporter.mode.speedcheck.SpeedCheckMode;
import com.apple.transporter.operation.AuthenticatePurpleProvider;
import com.apple.transporter.operation.CreateArtistOperation;
import com.apple.transporter.operation.CreateAssetOnlyStubPackage;
import com.apple.transporter.operation.CreateMetadataTicket;
import com.apple.transporter.operation.DeveloperAPIUpload;
import com.apple.transporter.operation.Diagnostic;
import com.apple.transporter.operation.DownloadInstaller;
import com.apple.transporter.operation.GenerateSchema;
import com.apple.transporter.operation.GetAssetList;
import com.apple.transporter.operation.ListReportTypes;
import com.apple.transporter.operation.ListReports;
import com.apple.transporter.operation.LookupArtist;
import com.apple.transporter.operation.LookupMetadata;
import com.apple.transporter.operation.LookupProvider;
import com.apple.transporter.operation.LookupPurpleSoftwareVersions;
import com.apple.transporter.operation.LookupVideo;
import com.apple.transporter.operation.QueryTickets;
import com.apple.transporter.operation.RepairEpubAssets;
import com.apple.transporter.operation.RequestReport;
import com.apple.transporter.operation.RequestiTunesConnectArtistBinding;
import com.apple.transporter.operation.RetrieveAsset;
import com.apple.transporter.operation.Sleep;
import com.apple.transporter.operation.Status;
import com.apple.transporter.operation.TransferTest;
import com.apple.transporter.operation.Upload;
import com.apple.transporter.operation.UploadAssetPackOperation;
import com.apple.transporter.operation.UploadSoftwareOperation;
import com.apple.transporter.operation.ValidateRawAssets;
import com.apple.transporter.operation.Verify;
import com.apple.transporter.operation.ehusercrud.EncodingHouseUserAdd;
import com.apple.transporter.operation.ehusercrud.EncodingHouseUserDelete;
import com.apple.transporter.operation.ehusercrud.EncodingHouseUserList;
import com.apple.transporter.params.api.ParamCheck;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 *  A factory for constructing operations.
 */
public class OperationFactory implements WebServiceOperationRegistry {
    /**
     * Guards only the lazy creation of the default factory.
     */
    private static final Object lock = new Object();
    private static OperationFactory _defaultFactory;

    /**
     * Every operation built by this factory, built-in or supplied, is handed this web service or
     * produced without it by a supplier.
     */
    private final WebService webService;
    
    /**
     * Keyed by exact mode string, with at most one supplier per mode and no removal.
     */
    private final Map<String, Supplier<WebServiceOperation>> registry = new ConcurrentHashMap<>();
    
    /**
     * Returns the default operation factory, creating it for the provided web service on first use.
     * 
     * @param webService the web service for which to create the operation factory
     * @return the default operation factory
     */
    public static OperationFactory defaultFactory(final WebService webService) {
        // The first caller creates the factory, and later calls return that same instance whatever
        // webService they pass.
        synchronized (lock) {
            if (null == _defaultFactory) {
                _defaultFactory = new OperationFactory(webService);
            }
        }
        return _defaultFactory;
    }

    /**
     * Private so that instances come only from defaultFactory.
     */
    private OperationFactory(final WebService webService) {
        this.webService = webService;
    }
    
    /**
     * Register a {@link WebServiceOperation} {@link Supplier} with the given mode.
     * 
     * @param supplier provides the fresh {@link WebServiceOperation}
     * @param mode the mode to map to the operation
     * @throws IllegalArgumentException if a supplier is already registered for the mode
     */
    public void registerSupplierForMode(@Nonnull Supplier<WebServiceOperation> supplier, @Nonnull String mode) {
        ParamCheck.requireNonNull(supplier, "supplier");
        ParamCheck.requireNonNull(mode, "mode");
        // A repeated mode is rejected rather than replacing the existing supplier.
        if (registry.containsKey(mode)) {
            throw new IllegalArgumentException("duplicate registration attempted for mode: " + mode);
        }
        // Registration can happen at any time, and a later lookup of this mode uses the supplier
        // unless the name matches a built-in mode.
        registry.put(mode, supplier);
    }

    @Override
    public WebServiceOperation operationForMode(@Nonnull final String mode) {
        // Always uses the factory's own web service.
        return operationForMode(mode, webService);
    }
    
    /**
     * Returns a fresh web service operation of the type matching the provided mode for
     * the provided web service.
     * 
     * @param mode the mode to which the operation corresponds
     * @param webService the web service for which to create the web service operation
     * @return the operation for the mode, or {@code null} if the mode is unknown
     */
    private WebServiceOperation operationForMode(final String mode, final WebService webService) {
        // mode must be non-null. Matching is case-sensitive except for the two modes compared with
        // equalsIgnoreCase below.
        if (mode.equals(Upload.UPLOAD_MODE_VALUE)) {
            return new Upload(webService);
        }
        if (mode.equals("verify")) {
            return new Verify(webService);
        }
        if (mode.equals("uploadAssetPack")) {
            return new UploadAssetPackOperation(webService);
        }
        if (mode.equals("assetPackStatus")) {
            return new AssetPackStatus(webService);
        }
        if (mode.equals("listAssetPacks")) {
            return new ListAssetPacks(webService);
        }
        if (mode.equals("listAssetPackVersions")) {
            return new ListAssetPackVersions(webService);
        }
        if (mode.equals("developerAPIUpload")) {
            // Boolean.getBoolean reads a JVM system property and is true only when its value is
            // "true" in any letter case, so by default this mode gets UploadSoftwareOperation.
            if (Boolean.getBoolean("software.upload.legacy.flow.enabled")) {
                return new DeveloperAPIUpload(webService);
            }
            return new UploadSoftwareOperation(webService);
        }
        if (mode.equals("getAssetList")) {
            return new GetAssetList(webService);
        }
        if (mode.equals("retrieveAsset")) {
            return new RetrieveAsset(webService);
        }
        if (mode.equals("lookupPurpleSoftwareVersions")) {
            return new LookupPurpleSoftwareVersions(webService);
        }
        if (mode.equals("authenticatePurpleProvider")) {
            return new AuthenticatePurpleProvider(webService);
        }
        if (mode.equals("provider")) {
            return new LookupProvider(webService);
        }
        if (mode.equals("lookupMetadata")) {
            return new LookupMetadata(webService);
        }
        if (mode.equals("lookupVideo")) {
            return new LookupVideo(webService);
        }
        if (mode.equals("createArtist")) {
            return new CreateArtistOperation(webService);
        }
        if (mode.equals("lookupArtist")) {
            return new LookupArtist(webService);
        }
        if (mode.equals(Diagnostic.MODE_VALUE)) {
            return new Diagnostic(webService);
        }
        if (mode.equals("sleep")) {
            return new Sleep(webService);
        }
        // "status" and "statusAll" share one class, which differs only by the boolean flag passed
        // here.
        if (mode.equals("status")) {
            return new Status(webService, false);
        }
        if (mode.equals("statusAll")) {
            return new Status(webService, true);
        }
        if (mode.equals("queryTickets")) {
            return new QueryTickets(webService);
        }
        if (mode.equals("generateSchema")) {
            return new GenerateSchema(webService);
        }
        if (mode.equals("speedCheck")) {
            return new SpeedCheckMode(webService);
        }
        if (mode.equals("transferTest")) {
            return new TransferTest(webService);
        }
        // Case-insensitive, so "CreateAssetOnlyStubPackage" matches as well as the camel-case
        // name.
        if (mode.equalsIgnoreCase("createAssetOnlyStubPackage")) {
            return new CreateAssetOnlyStubPackage(webService);
        }
        if (mode.equalsIgnoreCase("validateRawAssets")) {
            return new ValidateRawAssets(webService);
        }
        if (mode.equals("encodingHouseUserAdd")) {
            return new EncodingHouseUserAdd(webService);
        }
        if (mode.equals("encodingHouseUserDelete")) {
            return new EncodingHouseUserDelete(webService);
        }
        if (mode.equals("encodingHouseUserList")) {
            return new EncodingHouseUserList(webService);
        }
        if (mode.equals("pingArtistRequest")) {
            return new RequestiTunesConnectArtistBinding(webService);
        }
        if (mode.equals("createMetadataTicket")) {
            return new CreateMetadataTicket(webService);
        }

        if (mode.equals("repairEpubAssets")) {
            return new RepairEpubAssets(webService);
        }
        if (mode.equals("listReportTypes")) {
            return new ListReportTypes(webService);
        }
        if (mode.equals("listReports")) {
            return new ListReports(webService);
        }
        if (mode.equals("requestReport")) {
            return new RequestReport(webService);
        }

        if(mode.equals("downloadInstaller")) {
            return new DownloadInstaller(webService);
        }

        if (mode.equals("generateSoftwareItmsp")) {
            return new GenerateSoftwareItmsp(webService);
        }
        // Reached only when no built-in name matched. The supplier is called on each lookup, so
        // whether each call returns a new operation is up to the supplier.
        final Supplier<WebServiceOperation> supplier = registry.get(mode);
        if (null != supplier) {
            return supplier.get();            
        }
        // An unknown mode returns null and does not throw, so callers must check the result.
        return null;
    }
}
