package com.apple.transporter.operation.onix;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Consumes an ONIX file and produces events for an <code>OnixlingConsumer</code>.
 * 
 */
public class OnixlingProducer {

    /**
     * The consumer.
     */
    private OnixlingConsumer consumer;

    /**
     * A null consumer is allowed; the handler then builds no Onixlings.
     */
    public OnixlingProducer(OnixlingConsumer inConsumer) {
        super();
        consumer = inConsumer;
    }

    /**
     * Streams the input source into the consumer.  Guarantees the underlying handler is clear after completion.
     */
    public void stream(InputSource inputSource) throws SAXException {
        XMLReader xmlReader;
        // A fresh handler is made for each call, so streams never share scope state.
        OnixlingSAXHandler handler = new OnixlingSAXHandler();
        try {
            handler.setConsumer(consumer);
            try {
                xmlReader = OnixlingSAXHandler.createReader(handler);
            } catch (ParserConfigurationException ex) {
                // Configuration and I/O failures are wrapped unchecked; only SAX parse errors
                // reach the caller as SAXException.
                throw new RuntimeException("Unexpected parser exception.", ex);
            }
            try {
                xmlReader.parse(inputSource);
            } catch (IOException ex) {
                throw new RuntimeException("Unexpected parser exception.", ex);
            }
        } finally {
            // Runs even when parsing throws, leaving both stacks empty.
            handler.clear();
        }

    }
}
