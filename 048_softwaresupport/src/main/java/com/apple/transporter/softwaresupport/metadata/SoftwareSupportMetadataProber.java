/*
 * Reads a software5 package's metadata XML and copies selected values into a results map supplied
 * by the caller. canProbe picks packages by version prefix. probe then runs two lookups in a fixed
 * order against the same document and XPath: first the attributes of the software_assets element,
 * then the type attribute of each asset under it. The itunes prefix in the expressions must be
 * resolvable by the given XPath's namespace context.
 */
package com.apple.transporter.softwaresupport.metadata;

import com.apple.transporter.metadata.api.MetadataProber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.osgi.service.component.annotations.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MetadataProber for ITMS software 5 packages.
 *
 */
@Component
public class SoftwareSupportMetadataProber implements MetadataProber {

    @Override
    public boolean canProbe(@Nonnull String packageVersion) {
        assert null != packageVersion;
        // Because the dot is part of the prefix, "software5.0" matches but "software50.1" and
        // plain "software5" do not.
        return packageVersion.startsWith("software5.");
    }

    @Override
    public void probe(
            @Nonnull Document metadataXMLDocument,
            @Nonnull XPath xpath,
            @Nonnull Map<String, Object> results)
            throws Exception {
        assert null != metadataXMLDocument;
        assert null != xpath;
        assert null != results;
        // If software_assets is missing, this call throws, so asset_types is never stored for that
        // document.
        this.findSoftwareAssetInfo(metadataXMLDocument, xpath, results);
        this.findAssetInfo(metadataXMLDocument, xpath, results);
    }

    private void findSoftwareAssetInfo(
            @Nonnull Document metadataXMLDocument,
            @Nonnull XPath xpath,
            @Nonnull Map<String, Object> results)
            throws Exception {
        XPathExpression expr = xpath.compile("/itunes:package/itunes:software_assets");
        Element softwareAssetElement =
                (Element) expr.evaluate(metadataXMLDocument, XPathConstants.NODE);
        // A NODE evaluation with no match yields null, which is turned into an exception here.
        if (null == softwareAssetElement) {
            throw new IllegalStateException("could not find the software_assets element");
        }
        for (String attributeName :
                new String[] {
                    "app_platform",
                    "apple_id",
                    "bundle_identifier",
                    "bundle_version",
                    "bundle_short_version_string",
                    "primary_bundle_identifier",
                    "device_id"
                }) {
            // Each attribute is stored under its own name, replacing any entry already in results
            // with that key.
            this.getAndStoreAttribute(softwareAssetElement, attributeName, results);
        }
    }

    private void findAssetInfo(
            @Nonnull Document metadataXMLDocument,
            @Nonnull XPath xpath,
            @Nonnull Map<String, Object> results)
            throws Exception {
        List<String> list = new ArrayList<>();
        XPathExpression expr =
                xpath.compile("/itunes:package/itunes:software_assets/itunes:asset/@type");
        NodeList nodes =
                (NodeList) expr.evaluate(metadataXMLDocument, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            // Each node is an attribute node, so its value is the type text. With no asset
            // elements, an empty list is still stored.
            list.add(nodes.item(i).getNodeValue());
        }
        results.put("asset_types", list);
    }

    private void getAndStoreAttribute(
            @Nonnull Element element,
            @Nonnull String attributeName,
            @Nonnull Map<String, Object> results) {
        String attributeValue = element.getAttribute(attributeName);
        // DOM's getAttribute gives an empty string for an absent attribute, so absent attributes
        // end up in results as empty strings.
        if (null != attributeValue) {
            results.put(attributeName, attributeValue);
        }
    }
}
