/*
 * Offline mode that builds a software package folder from the metadata.xml it contains, so
 * requiresAuthentication returns false. execute reads the folder path from the f system property,
 * makes it absolute, loads metadata.xml from inside it and hands the folder and the parsed
 * metadata to SoftwareItmspGenerator. Any exception along that path is logged with its stack trace
 * and reported as a false result rather than thrown.
 */
package com.apple.transporter.mode.softwareitmsp;

import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.operation.Operation;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.PackageSourceFolderOption;
import com.apple.transporter.softwaresupport.legacy.SoftwareItmspGenerator;
import com.apple.transporter.softwaresupport.metadata.SoftwareMetadataXml;

import java.nio.file.Path;

import org.apache.commons.cli.Options;

public class GenerateSoftwareItmsp extends Operation {
    public static final String MODE_VALUE = "generateSoftwareItmsp";

    public GenerateSoftwareItmsp(WebService webService) {
        super(webService);
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public boolean execute() {
        String filePath = System.getProperty("f");
        try {
            // The folder itself is the package root; metadata.xml is resolved directly inside it,
            // not searched for in subfolders.
            Path itmspPath = Path.of(CoreFileUtil.absolutePathForPath(filePath));
            SoftwareMetadataXml softwareMetadata = SoftwareMetadataXml.load(itmspPath.resolve("metadata.xml"));
            SoftwareItmspGenerator generator = new SoftwareItmspGenerator(itmspPath, softwareMetadata);
            generator.generateItmsp(null);
            return true;
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public Options getOptions(boolean hiddenOptions, String mode) {
        // Starts from an empty Options instead of super.getOptions, so this mode offers only the
        // package source folder and a required AppleIdOption, none of the base operation's
        // options.
        Options options = new Options();
        options.addOption(new PackageSourceFolderOption());
        options.addOption(new AppleIdOption(AppleIdOption.Variant.Generic).setRequiredFluently(true));

        return options;
    }
}
