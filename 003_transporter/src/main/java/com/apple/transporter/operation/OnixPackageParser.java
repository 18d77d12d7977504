/*
 * Converts an ONIX XML stream into a map from each Onixling's record reference to its metadata
 * rendered as an XML string, filling the map through a callback that the producer calls while
 * streaming.
 */
package com.apple.transporter.operation;

import com.apple.transporter.operation.onix.Onixling;
import com.apple.transporter.operation.onix.OnixlingConsumer;
import com.apple.transporter.operation.onix.OnixlingProducer;
import com.apple.transporter.operation.onix.OutputPublicationMetadataDocument;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OnixPackageParser {

    public Map<String, String> extractMetadata(final String providerShortName, InputStream onixXmlFile) throws SAXException {

        // Declared final so the anonymous listener can write into it.
        final Map<String, String> results = new HashMap<String, String>();

        OnixlingConsumer onixlingListener = new OnixlingConsumer() {
            public void onixlingCreated(Onixling onixling) {
                Document document = new OutputPublicationMetadataDocument(providerShortName, onixling);
                XMLOutputter outputter = new XMLOutputter();
                String metadataString = outputter.outputString(document);
                // A repeated record reference overwrites the earlier entry, so only the last
                // record with that reference remains.
                results.put(onixling.getRecordReference(), metadataString);
            }
        };

        OnixlingProducer producer = new OnixlingProducer(onixlingListener);
        InputSource inputSource = new InputSource(onixXmlFile);
        producer.stream(inputSource);

        // Returned only after stream finishes, so the map holds whatever the callback stored
        // during that call.
        return results;
    }

}
