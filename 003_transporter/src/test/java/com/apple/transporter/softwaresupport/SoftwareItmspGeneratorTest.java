package com.apple.transporter.softwaresupport;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.apple.transporter.softwaresupport.legacy.SoftwareItmspGenerator;
import com.apple.transporter.softwaresupport.metadata.SoftwareMetadataXml;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** generateSoftwareItmsp, and the software-asset detection that every upload of an .itmsp runs. */
class SoftwareItmspGeneratorTest {

    private static final String SOFTWARE = """
            <?xml version="1.0" encoding="UTF-8"?>
            <package xmlns="http://apple.com/itunes/importer" version="software5.12">
              <software_assets apple_id="123456789" app_platform="ios">
                <asset type="bundle">
                  <data_file><file_name>App.ipa</file_name></data_file>
                </asset>
              </software_assets>
            </package>
            """;

    @TempDir
    Path dir;

    @Test
    void missingAssetFileFails() throws Exception {
        Path itmsp = Files.createDirectories(dir.resolve("App.itmsp"));
        Files.writeString(itmsp.resolve("metadata.xml"), SOFTWARE);
        SoftwareMetadataXml metadata = SoftwareMetadataXml.load(itmsp.resolve("metadata.xml"));
        assertThrows(FileNotFoundException.class, () -> new SoftwareItmspGenerator(itmsp, metadata).generateItmsp(null));
    }

    @Test
    void packageWithoutSoftwareAssetsIsNotSoftware() throws Exception {
        Path metadata = Files.writeString(dir.resolve("metadata.xml"),
                "<package xmlns=\"http://apple.com/itunes/importer\" version=\"film5.0\"><video/></package>");
        assertNull(SoftwareMetadataXml.load(metadata).softwareAsset);
    }

    @Test
    void malformedMetadataIsAParsingError() throws Exception {
        Path metadata = Files.writeString(dir.resolve("metadata.xml"), "<package><software_assets>");
        assertThrows(SoftwareMetadataXml.SoftwarePackageParsingException.class, () -> SoftwareMetadataXml.load(metadata));
    }
}
