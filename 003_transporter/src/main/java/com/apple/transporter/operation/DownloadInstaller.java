/*
 * Downloads an installer for one operating system and architecture and prints how to install each
 * downloaded file. execute builds a manifest URL and a platform pair from system properties with
 * fallbacks. It gets the download service from the OSGi registry through softwareDownloadService.
 * It then hands the results to printInstallationInstructions, which chooses instructions by file
 * extension. preExecuteHook sets up error collection before execute runs, and execute shows the
 * error summary when it ends without success.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.download.api.DownloadResults;
import com.apple.transporter.download.software.api.SoftwareDownloadRequest;
import com.apple.transporter.download.software.api.SoftwareDownloadService;
import com.apple.transporter.download.software.model.OsArchPair;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.MachineArchitectureOption;
import com.apple.transporter.operation.option.OperatingSystemOption;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.cli.Options;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class DownloadInstaller extends Operation {

    public static final String MODE_VALUE = "downloadInstaller";

    /**
     * This is the software group requested from the manifest and also the key used to find the
     * downloaded files in the results, so both uses depend on the same value.
     */
    private static final String INSTALLER_GROUP = "itmstransporter.installer";

    public DownloadInstaller(WebService service) {
        super(service);
    }

    @Override
    public void preExecuteHook() {
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    @Override
    public boolean execute() {
        // Stays false unless the download reports no failure and every downloaded file succeeded.
        // Any exception other than a malformed URL is logged and leaves it false.
        boolean success = false;

        // get the download info
        try {
            // A system property can override each input: the root URL; the installer version
            // (asu.installer.version first, then versionNumber); and os and arch, which otherwise
            // come from the running platform.
            String urlBase = SysProps.getString("asu.channels.root.url")
                    .orElse("https://transporter.amp.apple.com/transporter/asu");

            String version = SysProps.getFirstString(new String[]{"asu.installer.version", "versionNumber"})
                    .orElse("3.3.0");

            // With version 3.3.0, the manifest is looked up at the root URL followed by
            // /3.3.0/installers/manifest.json.
            URL manifestUrl = new URL(urlBase + "/" + version + "/installers/manifest.json");
            Path destPath = DestinationOption.absolutPathOrCurrentWorkingDir();
            OsArchPair currentPlatform = OsArchPair.currentPlatform();
            String osName = SysProps.getString("os")
                    .orElse(currentPlatform.getOsName());
            String arch = SysProps.getString("arch")
                    .orElse(currentPlatform.getArch());

            OsArchPair osArch = OsArchPair.make(osName, arch);
            // The request names a single os/arch pair from Set.of, together with the installer
            // group and the destination path.
            SoftwareDownloadRequest downloadRequest = new SoftwareDownloadRequest()
                    .setManifestUrl(manifestUrl)
                    .setSoftwareGroup(INSTALLER_GROUP)
                    .setOsArchPairs(Set.of(osArch))
                    .setDestinationPath(destPath);

            DownloadResults results = softwareDownloadService().download(downloadRequest);
            // Instructions are printed only after a download without failure, and their result can
            // still turn success to false.
            success = !results.didFail();
            if (success) {
                success = printInstallationInstructions(results);
            }
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown unchecked instead of being logged, so it leaves execute
            // without the error summary. Java requires this clause before the broader Exception
            // clause.
            throw new RuntimeException(e);
        } catch (Exception ex) {
            Logger.error("Could not download the iTMSTransporter installer: " + ex.getMessage());
        }

        if (!success) {
            Application.showNonPackageBasedErrorSummary();
        }
        return success;
    }


    @SuppressWarnings("unchecked")
    @Nonnull
    private SoftwareDownloadService softwareDownloadService() {
        try {
            BundleContext bundleContext = TransporterGlobalValues.getMainBundle().getBundleContext();

            Collection<ServiceReference<SoftwareDownloadService>> svcRefs =
                    bundleContext.getServiceReferences(SoftwareDownloadService.class,
                            "(component.name=software.download.service)");
            ServiceReference<SoftwareDownloadService> svcRef = svcRefs.stream()
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("could not find the software download service"));

            return bundleContext.getService(svcRef);

        } catch (InvalidSyntaxException isx) {
            throw new RuntimeException(isx);
        }
    }

    /**
     * Returns false when the results hold no entry for the installer group or hold an empty set;
     * otherwise it returns true only if no file failed. Each pair's right value marks success.
     * Successful .pkg, .sh and .exe files get matching instructions, and any other extension
     * counts as success with nothing printed. With two files of which one failed, instructions are
     * printed for the other but the result is false.
     */
    private boolean printInstallationInstructions(@Nonnull DownloadResults results) {

        Optional<Set<Pair<Path, Boolean>>> optDownloadedFiles = results.downloadedFilesForId(INSTALLER_GROUP);
        if (optDownloadedFiles.isEmpty()) {
            System.out.println("Could not any files matching identifier: " + INSTALLER_GROUP);
            return false;
        }

        Set<Pair<Path, Boolean>> downloadedFiles = optDownloadedFiles.get();
        if (downloadedFiles.isEmpty()) {
            System.out.println("No files were downloaded.");
            return false;
        }

        int unSuccessfulCount = 0;
        for (Pair<Path, Boolean> dlPair : downloadedFiles) {

            if (dlPair.right) {
                Path path = dlPair.left;
                String fileName = path.getFileName().toString();
                if (fileName.endsWith(".pkg")) {
                    printMacOsInstructions(path);
                } else if (fileName.endsWith(".sh")) {
                    printUnixShellInstructions(path);
                } else if (fileName.endsWith(".exe")) {
                    printWindowsInstructions(path);
                }
            } else {
                unSuccessfulCount++;
            }
        }
        return unSuccessfulCount == 0;
    }

    private void printMacOsInstructions(Path path) {
        System.out.println();
        System.out.println("To install the downloaded version of iTMSTransporter, perform the following steps:");
        System.out.println();
        System.out.println("1. Run this command from Terminal.app: open " + path);
        System.out.println("2. Follow the installer's instructions.");
        System.out.println();
    }

    private void printUnixShellInstructions(Path path) {
        System.out.println();
        System.out.println("To install the downloaded version of iTMSTransporter, run the following commands from the command line:");
        System.out.println();
        // The script is first made executable and is then run by its path.
        System.out.println("chmod +x "  + path);
        System.out.println(path);
        System.out.println();
        System.out.println("Follow the installer's instructions.");
        System.out.println();
    }

    private void printWindowsInstructions(Path path) {
        System.out.println();
        System.out.println("To install the downloaded version of iTMSTransporter, perform one of the following:");
        System.out.println();
        System.out.println("- Use Windows Explorer to open the file located at: " + path);
        System.out.println("- Run the following command from a command prompt: " + path);
        System.out.println();
        System.out.println("Follow the installer's instructions.");
        System.out.println();
    }


    @Override
    public Options getOptions(boolean includeHidden, String modeValue) {
        // The destination, operating system and architecture options are offered. The os and arch
        // options are set not required because execute falls back to the running platform.
        Options options = new Options();
        DestinationOption destinationOption = new DestinationOption(DestinationOption.Variant.Installer);
        options.addOption(destinationOption);

        OperatingSystemOption osOption = new OperatingSystemOption();
        osOption.setRequiredFluently(false);
        options.addOption(osOption);

        MachineArchitectureOption archOption = new MachineArchitectureOption();
        archOption.setRequiredFluently(false);
        options.addOption(archOption);

        return options;
    }

}
