/*
 * Uploads a single asset pack file through an Uploader service, which the constructor looks up
 * once by the component name uploader.software.asset-pack. execute wraps the file, hands it to the
 * uploader, drives the upload with UploadDriver and turns the Result into a boolean. It posts a
 * PackageProcessingWillStart notification before the upload and one completion notification at the
 * end. Options come from the Upload operation, and getEnhancedOptions adds an AppleIdOption and an
 * AssetPackIdOption on top.
 */
package com.apple.transporter.operation;

import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.arg.EnhancedOptionsSupplier;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.upload.api.UploadDriver;
import com.apple.transporter.core.transport.upload.api.UploadException;
import com.apple.transporter.core.transport.upload.api.Uploader;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.model.PackageResult;
import com.apple.transporter.operation.option.APIKeyOption;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.AssetPackIdOption;
import com.apple.transporter.operation.option.FileOption;
import com.apple.transporter.operation.option.JSONWebTokenOption;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;

import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.cli.Options;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Operation to upload an asset pack.
 */
public class UploadAssetPackOperation extends Operation implements EnhancedOptionsSupplier
{
    public static final String MODE_VALUE = "uploadAssetPack";

    /**
     * Null when the lookup in the constructor failed; execute passes it to
     * ParamCheck.requirePreviouslySet before use.
     */
    private final Uploader uploader;

    public UploadAssetPackOperation(WebService webService)
    {
        super(webService);

        Uploader tmpUploader = null;

        try
        {
            BundleContext bundleContext = TransporterGlobalValues.getMainBundle().getBundleContext();
            final String assetPackFilter = "(component.name=uploader.software.asset-pack)";
            final Collection<ServiceReference<Uploader>> services = bundleContext.getServiceReferences(Uploader.class,
                                                                                                       assetPackFilter);

            // Takes the first matching reference and gets its service; when nothing matches, the
            // IllegalStateException is caught below.
            tmpUploader = services.stream()
                    .findFirst()
                    .map(bundleContext::getService)
                    .orElseThrow(() -> new IllegalStateException("Could not find the asset pack uploader service."));
        }
        catch (Exception exception)
        {
            // The error is only logged, so construction still completes with a null uploader,
            // which execute checks later.
            Logger.error("Could not create a asset pack uploader: " + exception.getMessage(), exception);
        }

        this.uploader = tmpUploader;
    }

    @Override
    public boolean requiresAuthentication()
    {
        return true;
    }

    @Override
    public void preExecuteHook()
    {
        super.preExecuteHook();

        // When an API key or JSON web token was given, the shouldUseSessionAuthentication system
        // property is set to false after the superclass hook has run.
        if (APIKeyOption.apiKeyWasGiven() || JSONWebTokenOption.jwtWasGiven())
        {
            System.setProperty("shouldUseSessionAuthentication", "false");
        }
    }

    @Override
    public boolean execute()
    {
        ParamCheck.requirePreviouslySet(uploader, "uploader");

        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForPackages();

        // The completion notification defaults to failure, first without a file and then with it
        // once the file is known, so the finally block posts one completion notification on every
        // path.
        Notification completedNotification = new Notification("PackageUploadFailed", null);
        PackageResult result = null;

        try
        {
            File file = FileOption.Variant.AssetPackAssetFile.getRequiredReadableFile();

            completedNotification = new Notification("PackageUploadFailed", file);
            // result stays null if getting the file throws, which skips the results display in
            // finally; from here on it defaults to Failure.
            result = new PackageResult(file.getPath(), PackageResult.Status.Failure);

            FileWrapper packageWrapper = new FileWrapper(file.toPath());

            NotificationCenter.defaultCenter().postNotification("PackageProcessingWillStart", file);

            // Add the asset pack file to the uploader.
            uploader.addFileInfo(packageWrapper);

            UploadDriver driver = new UploadDriver(uploader);
            Result<?, UploadException> uploadResult = driver.upload();
            if (uploadResult.didSucceed())
            {
                completedNotification = new Notification("PackageUploadSucceeded", file);
                result = new PackageResult(file.getPath(), PackageResult.Status.Success);
                // The finally block still runs after this return, posting the success notification
                // and showing the Success result.
                return true;
            }
            else
            {
                UploadException exc = uploadResult.getException();
                // When the Result carries a list of errors, each message is logged; otherwise the
                // single exception's message is logged.
                if (uploadResult.getErrors().isPresent())
                {
                    uploadResult.getErrors().get().stream().map(Throwable::getMessage).forEach(Logger::error);
                }
                else
                {
                    Logger.error(exc.getMessage(), true);
                }
            }
        }
        catch (Exception e)
        {
            Logger.error(e.getMessage(), true);
        }
        finally
        {
            NotificationCenter.defaultCenter().postNotification(completedNotification);
            if (null != result)
            {
                Verify.showPackageOperationResults(List.of(result), "uploaded");
            }
        }
        // Reached after any failure, whether the upload reported failure or an exception was
        // caught.
        return false;
    }

    @Override
    @Nonnull
    public Options getEnhancedOptions(@Nonnull String[] args, boolean showHidden, @Nonnull String modeValue)
    {
        ParamCheck.requireNonNull(modeValue, "modeValue");
        ParamCheck.requireNonNull(args, "args");

        Options options = getOptions(showHidden, modeValue);

        AppleIdOption appleOption = new AppleIdOption(AppleIdOption.Variant.BackgroundAssetPack);
        options.addOption(appleOption);

        // The asset pack ID option is required on every platform except macOS.
        final boolean required = !OperatingSystemUtil.isOSMac();
        options.addOption(new AssetPackIdOption(required));
        return options;
    }

    @Override
    public Options getOptions(boolean showHidden, String modeValue)
    {
        // Reuses the option set of the Upload operation, built with the same web service.
        Upload uploadOperation = new Upload(service);
        return uploadOperation.getOptions(showHidden, modeValue);
    }
}
