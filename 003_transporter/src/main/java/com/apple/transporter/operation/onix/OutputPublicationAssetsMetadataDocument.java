package com.apple.transporter.operation.onix;

import java.io.File;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * XML document describing the assets to go along with the onix.
 */
public class OutputPublicationAssetsMetadataDocument extends OutputPublicationMetadataDocument {

    /**
     * Creates the "package" element (root element) based on the metadata information that should go along with the metadata XML file.
     */
    public OutputPublicationAssetsMetadataDocument(String provider,
            String vendorIdentifier,
            Map<File, String> assetFiles) {
        // One asset per file, in the map's iteration order; the map value is the first argument to
        // createAsset.
        Element assetsElement = new Element("assets");
        for (File key : assetFiles.keySet()) {
            String first = assetFiles.get(key);
            assetsElement.addContent(createAsset(first, key));
        }

        Element vendorElement = new Element("vendor_id");
        vendorElement.setText(vendorIdentifier);

        Element bookElement = new Element("book");
        bookElement.addContent(vendorElement);
        bookElement.addContent(assetsElement);

        Element providerElement = new Element("provider");
        providerElement.setText(provider);

        Element packageElement = new Element("package");
        // Children are added as provider then book, and the namespace is applied to the whole tree
        // only once it is fully built.
        packageElement.setAttribute("version", "publication4.3");
        packageElement.addContent(providerElement);
        packageElement.addContent(bookElement);
        // Run last so every element added above, assets included, is placed in this namespace.
        setNamespaceRecursively(packageElement, Namespace.getNamespace("http://apple.com/itunes/importer/publication"));
        setRootElement(packageElement);
    }
}
