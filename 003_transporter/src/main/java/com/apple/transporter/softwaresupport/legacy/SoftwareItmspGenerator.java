package com.apple.transporter.softwaresupport.legacy;

import com.apple.transporter.softwaresupport.metadata.SoftwareMetadataXml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Completes a software .itmsp offline: each software asset's data_file gets the size and MD5
 * checksum of the file it names, and the metadata.xml is written back.
 */
public class SoftwareItmspGenerator {
    private final Path itmspPath;
    private final SoftwareMetadataXml metadata;

    public SoftwareItmspGenerator(Path itmspPath, SoftwareMetadataXml metadata) {
        this.itmspPath = itmspPath;
        this.metadata = metadata;
    }

    /**
     * Writes the package into outputDirectory (the assets are copied there), or in place when it
     * is null.
     *
     * @return the folder of the generated package
     */
    public Path generateItmsp(Path outputDirectory) throws Exception {
        if (null == metadata.softwareAsset || metadata.softwareAsset.assets.isEmpty()) {
            throw new IllegalArgumentException("The metadata.xml in " + itmspPath + " has no software assets.");
        }
        Path target = null == outputDirectory ? itmspPath : outputDirectory;
        Files.createDirectories(target);

        Document document = SoftwareMetadataXml.parse(itmspPath.resolve("metadata.xml"));
        Element softwareAssets = SoftwareMetadataXml.child(document.getDocumentElement(), "software_assets");
        for (Element asset : SoftwareMetadataXml.children(softwareAssets, "asset")) {
            Element dataFile = SoftwareMetadataXml.child(asset, "data_file");
            String fileName = SoftwareMetadataXml.child(dataFile, "file_name").getTextContent().trim();
            Path file = itmspPath.resolve(fileName);
            if (!Files.isRegularFile(file)) {
                throw new FileNotFoundException("The asset file " + fileName + " named in metadata.xml is not in " + itmspPath);
            }
            setText(dataFile, "size", String.valueOf(Files.size(file)));
            setText(dataFile, "checksum", md5(file)).setAttribute("type", "md5");
            if (!target.equals(itmspPath)) {
                Files.copy(file, target.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        TransformerFactory factory = TransformerFactory.newInstance();
        var transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(target.resolve("metadata.xml").toFile()));
        return target;
    }

    /** Sets the text of the child element, adding it (in the package's namespace) when missing. */
    private static Element setText(Element parent, String localName, String text) {
        Element element = SoftwareMetadataXml.child(parent, localName);
        if (null == element) {
            element = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), localName);
            parent.appendChild(element);
        }
        element.setTextContent(text);
        return element;
    }

    private static String md5(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(java.io.OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
