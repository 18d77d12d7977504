/*
 * Uploads a single software build file through an Uploader service that the constructor looks up
 * in the OSGi service registry. execute resolves the source file from the asset-file option or, if
 * that lookup throws, from the "f" system property, which may name a .itmsp package directory
 * whose metadata.xml names the data file. It then wraps the file, posts a will-start notification
 * and runs an UploadDriver over the uploader, logging the errors if the upload fails. Once the try
 * block is entered, the finally block posts the completion notification and, when a source file
 * was resolved, prints its package result.
 */
package com.apple.transporter.operation;

import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.upload.api.UploadDriver;
import com.apple.transporter.core.transport.upload.api.UploadException;
import com.apple.transporter.core.transport.upload.api.Uploader;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.model.PackageResult;
import com.apple.transporter.operation.option.APIKeyOption;
import com.apple.transporter.operation.option.FileOption;
import com.apple.transporter.operation.option.JSONWebTokenOption;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;
import com.apple.transporter.softwaresupport.metadata.SoftwareMetadataXml;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.Options;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class UploadSoftwareOperation extends Operation {
    private final Uploader uploader;

    public UploadSoftwareOperation(WebService service) {
        super(service);

        // Any lookup failure is caught and logged, so construction never fails and the field is
        // left null; execute then stops at the ParamCheck before any upload work starts.
        Uploader tmpUploader = null;
        try {
            BundleContext context = TransporterGlobalValues.getMainBundle().getBundleContext();
            // OSGi LDAP-style filter on the component name; findFirst takes the first matching
            // reference, and an empty result throws the IllegalStateException that the catch below
            // logs.
            String filter = "(component.name=uploader.software.builds)";
            Collection<ServiceReference<Uploader>> candidates = context.getServiceReferences(Uploader.class, filter);
            tmpUploader = candidates.stream()
                    .findFirst()
                    .map(context::getService)
                    .orElseThrow(() -> new IllegalStateException("Could not find the REST uploader for software."));
        }
        catch (Exception exception) {
            Logger.error("Could not create a REST uploader: " + exception.getMessage(), exception);
        }

        uploader = tmpUploader;
    }

    public boolean requiresAuthentication() {
        return true;
    }

    public void preExecuteHook() {
        super.preExecuteHook();
        // Runs after the inherited hook, so when an API key or a JSON web token was given, this
        // property value is set last.
        if ( APIKeyOption.apiKeyWasGiven() || JSONWebTokenOption.jwtWasGiven() ) {
            System.setProperty("shouldUseSessionAuthentication", "false");
        }
    }

    @Override
    public boolean execute() {
        ParamCheck.requirePreviouslySet(uploader, "uploader");

        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForPackages();

        // The failure notification starts with a null object, so the finally block has something
        // to post even if resolving the source file throws; it is replaced once the file is known.
        Notification completionNotification = new Notification("PackageUploadFailed", null);
        PackageResult packageResult = null;

        try {
            // If we're processing a legit software package we have
            // to locate the data file inside, eg: <package>/<asset>,
            // and use that as our upload target.  If the user
            // directly specified a data file (vs a package), then we
            // use the file they gave us as-is ...
            File srcFile = null;
            try {
                srcFile = FileOption.Variant.DeveloperApiAssetFile.getRequiredReadableFile();
            }
            catch (Exception ex) {
                // The fallback is only tried when the option lookup throws; a missing or blank "f"
                // rethrows that original exception unchanged.
                String f = System.getProperty("f"); // user input!
                if ( null == f || f.isBlank() ) {
                    throw ex;
                }
                Path rootPath = Path.of(FileUtil.absolutePathForPath(f));
                if ( Files.isDirectory(rootPath) ) {
                    // The suffix check ignores case, so a directory named "App.ITMSP" is accepted
                    // while "App.pkg" is rejected.
                    if ( ! rootPath.getFileName().toString().toLowerCase().endsWith(".itmsp") ) {
                        throw new IllegalArgumentException("Cannot find a software package in: " + rootPath);
                    }
                    Path metadataXml = rootPath.resolve("metadata.xml");
                    SoftwareMetadataXml softwareMetadata = SoftwareMetadataXml.load(metadataXml);
                    // Only the first asset listed in metadata.xml is uploaded, and its file name
                    // is resolved relative to the package directory.
                    SoftwareMetadataXml.Asset asset = softwareMetadata.softwareAsset.assets.getFirst();
                    Path assetPath = rootPath.resolve(asset.dataFile.fileName);
                    srcFile = assetPath.toFile();
                }
            }
            completionNotification = new Notification("PackageUploadFailed", srcFile);
            // The result starts as Failure so that every path except the successful return at 118
            // reports a failure in the finally block.
            packageResult = new PackageResult(srcFile.getPath(), PackageResult.Status.Failure);

            FileWrapper fileWrapper = new FileWrapper(srcFile.toPath());

            NotificationCenter.defaultCenter().postNotification("PackageProcessingWillStart", srcFile);

            // uploader processes one source at a time, repeat here if
            // we want multiple uploads
            uploader.addFileInfo(fileWrapper);

            UploadDriver uploadDriver = new UploadDriver(uploader);
            Result<?,UploadException> result = uploadDriver.upload();
            // Returning here still runs the finally block, which posts the success notification
            // and shows the Success result.
            if ( result.didSucceed() ) {
                completionNotification = new Notification("PackageUploadSucceeded", srcFile);
                packageResult = new PackageResult(srcFile.getPath(), PackageResult.Status.Success);
                // upload succeeded
                return true;
            }

            // Individual errors are logged when the result carries them; otherwise only the
            // exception's message is logged.
            UploadException exc = (UploadException)result.getException();

            // upload failed ...
            if ( result.getErrors().isPresent() ) {
                result.getErrors().get().stream()
                      .map(Throwable::getMessage)
                      .forEach(Logger::error);
            }
            else {
                Logger.error(exc.getMessage(), true);
            }
        }
        catch (Exception e) {
            Logger.error(e.getMessage(), true);
        }
        finally {
            NotificationCenter.defaultCenter().postNotification(completionNotification);
            if ( null != packageResult ) {
                Verify.showPackageOperationResults(List.of(packageResult), "uploaded");
            }
        }
        return false;
    }

    @Override
    public Options getOptions(boolean includeHidden, String modeValue) {
        // Reuse the upload options
        Upload uploadOperation = new Upload(service);
        // Delegates to the Upload operation, so this mode accepts exactly the same options as that
        // mode.
        return uploadOperation.getOptions(includeHidden, modeValue);
    }
}
