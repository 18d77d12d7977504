package com.apple.transporter.osgi;

import com.apple.transporter.metadata.api.MetadataProber;
import com.apple.transporter.metadata.api.MetadataProberRegistry;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.w3c.dom.Document;

/**
 * The registry of the {@link MetadataProber} services: a metadata.xml is handed to each prober that
 * can probe its package version (the {@code version} attribute of the root element), with an XPath
 * that binds the {@code itunes} prefix to the document's namespace.
 */
@Component(service = MetadataProberRegistry.class)
public class MetadataProberRegistryImpl implements MetadataProberRegistry {

    private final List<MetadataProber> probers = new CopyOnWriteArrayList<>();

    @Override
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    public void addMetadataProber(final MetadataProber mediaProber) {
        probers.add(mediaProber);
    }

    public void removeMetadataProber(final MetadataProber mediaProber) {
        probers.remove(mediaProber);
    }

    @Override
    public Map<String, Object> probe(File file) throws Exception {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        final Document document = dbf.newDocumentBuilder().parse(file);
        final String namespace = document.getDocumentElement().getNamespaceURI();
        final String version = document.getDocumentElement().getAttribute("version");

        final XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                return "itunes".equals(prefix) && namespace != null ? namespace : XMLConstants.NULL_NS_URI;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                return Collections.emptyIterator();
            }
        });

        final Map<String, Object> results = new HashMap<>();
        for (MetadataProber prober : probers) {
            if (prober.canProbe(version)) {
                prober.probe(document, xPath, results);
            }
        }
        return results;
    }
}
