package com.apple.transporter.operation.onix;

import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.LocatorImpl;

/**
* SAX Handler to stream ONIX XML and create <code>Onixling</code> instances.
* 
*/
public class OnixlingSAXHandler extends DefaultHandler2 {

    protected static final String READER_PROPERTY_LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";
    protected static final String PARSER_PROPERTY_DTD_HANDLER = "http://xml.org/sax/properties/declaration-handler";

    /**
     * Each element with this normalized name starts a new scope and yields one Onixling when it
     * closes.
     */
    protected static final String ELEMENT_NAME_PRODUCT = "Product";

    /**
     * Keeps track of element names and how deep our scope is.
     */
    private List<String> elementStack = new ArrayList<String>();
    /**
     * The current scope.
     */
    private Stack<OnixlingSAXScope> scopeStack = new Stack<OnixlingSAXScope>();
    /**
     * The locator provided by the SAX parser.
     */
    private Locator locator = new LocatorImpl();
    /**
     * Handles <code>Onixling</code> instances.
     */
    private OnixlingConsumer consumer;
    /**
     * Just a convenience utility used for escaping entities.
     */
    private XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat().setLineSeparator("\n"));

    /**
     * Sets up the XML catalog for DTD resolution.
     * <p>
     * The static initializer copies the onix2.1 DTDs into the onix folder of the local config directory.  It also creates the
     * catalog.xml file.
     * </p>
     */
    static {
        // Runs once when the class loads; on I/O failure the class fails to initialize.
        File localConfigHome = FileUtil.localConfigHome();
        File folder = new File(localConfigHome, "onix");
        folder.mkdirs();
        File catalogFile = new File(folder, "catalog.xml");
        try {
            StreamUtil.copyResourceToFile("catalog.xml", catalogFile);
            String resourcesList = StreamUtil.getResourceAsString("Schema/onix2.1/files.list");
            // The list holds one resource name per line; each is trimmed to drop stray carriage
            // returns and spaces.
            String[] files = resourcesList.split("\n");
            for (String filename : files) {
                filename = filename.trim();
                StreamUtil.copyResourceToFile("Schema/onix2.1/" + filename, new File(folder, filename));
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        // Setting this global property makes every later CatalogManager load this catalog.
        System.setProperty("xml.catalog.files", "file://" + catalogFile.getAbsolutePath());
    }

    /**
     * Empties both stacks so the handler can be reused after a parse, including a failed one.
     */
    public void clear() {
        scopeStack.removeAllElements();
        elementStack.clear();
    }

    @Override
    public void startDocument() throws SAXException {
        // The document-level scope sits beneath every product scope; it holds the text outside
        // products, which prefixes each Onixling.
        OnixlingSAXScope scope = new OnixlingSAXScope();
        pushScope(scope);
    }

    @Override
    public void endDocument() throws SAXException {
        System.out.print("");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Every tag must map through TagMapUtil; an unknown tag aborts the parse.
        String normalizedQName = TagMapUtil.normalizeTag(qName);
        if (normalizedQName == null) {
            throw new OnixlingUnsupportedElementException(qName);
        }

        // The product scope is pushed before the start tag is written, so the Product tag lands in
        // its own buffer.
        if (ELEMENT_NAME_PRODUCT.equals(normalizedQName)) {
            OnixlingSAXScope productScope = new OnixlingSAXProductScope();
            pushScope(productScope);
        }

        // Maintain the element stack
        pushElementName(normalizedQName);

        OnixlingSAXScope scope = peekScope();
        scope.appendToBuffer("<");
        scope.appendToBuffer(normalizedQName);
        for (int i = 0; i < attributes.getLength(); i++) {
            String attributeName = attributes.getQName(i);
            String attributeValue = attributes.getValue(i);
            scope.appendToBuffer(" ");
            scope.appendToBuffer(attributeName);
            scope.appendToBuffer("=\"");
            // Attribute values arrive unescaped from SAX and are escaped again before buffering.
            scope.appendToBuffer(escapeAttributeEntities(attributeValue));
            scope.appendToBuffer("\"");
        }
        scope.appendToBuffer(">");
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        String normalizedQName = TagMapUtil.normalizeTag(qName);
        if (normalizedQName == null) {
            throw new OnixlingUnsupportedElementException(qName);
        }

        // The end tag is written to the current scope first, so a product scope buffer ends with
        // its own closing Product tag.
        OnixlingSAXScope scope = peekScope();
        scope.appendToBuffer("</");
        scope.appendToBuffer(normalizedQName);
        scope.appendToBuffer(">");

        popElementName();

        if (ELEMENT_NAME_PRODUCT.equals(normalizedQName)) {

            // Pop the product scope.
            popScope();

            // Without a consumer there is nobody to notify.
            if (consumer == null) {
                return;
            }

            // Notify delegate of an Onixling
            OnixlingSAXProductScope productScope = (OnixlingSAXProductScope) scope;
            OnixlingSAXScope parentScope = peekScope();
            // Fragment = document prefix + product buffer + closing tags for open ancestors. With
            // ancestors ONIXMessage only, that gives
            // "<ONIXMessage>...<Product>...</Product></ONIXMessage>\n".
            StringBuilder onixlingBuilder = new StringBuilder(parentScope.toString());
            onixlingBuilder.append(scope.toString());

            // Close the still open ancestor elements
            for (int i = elementStack.size() - 1; i >= 0; i--) {
                onixlingBuilder.append("</");
                onixlingBuilder.append(elementStack.get(i));
                onixlingBuilder.append(">\n");
            }

            // Trimmed because the reference text may arrive over several characters() calls with
            // surrounding whitespace.
            String recordReference = productScope.getRecordReference().trim();
            String content = onixlingBuilder.toString();
            Onixling onixling = new Onixling(recordReference, content);

            consumer.onixlingCreated(onixling);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        OnixlingSAXScope scope = peekScope();

        String value = new String(ch, start, length);
        // Text inside CDATA is kept raw, because the buffer already holds the CDATA markers;
        // elsewhere it is escaped again.
        scope.appendToBuffer(scope.isInCDATA() ? value : escapeElementEntities(value));

        // Maintain the record reference if applicable, using the unescaped text.
        if (scope instanceof OnixlingSAXProductScope) {
            String path = getElementPath();
            // Matches any RecordReference directly inside the current path, and the unescaped text
            // is appended.
            if (path.endsWith("/RecordReference")) {
                OnixlingSAXProductScope productScope = (OnixlingSAXProductScope) scope;
                productScope.appendToRecordReference(value);
            }
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // Whitespace is kept so fragments preserve the original layout.
        characters(ch, start, length);
    }

    @Override
    public void startCDATA() throws SAXException {
        OnixlingSAXScope scope = peekScope();
        scope.appendToBuffer("<![CDATA[");
        scope.setInCDATA(true);
    }

    @Override
    public void endCDATA() throws SAXException {
        OnixlingSAXScope scope = peekScope();
        scope.appendToBuffer("]]>");
        scope.setInCDATA(false);
    }

    @Override
    public void startEntity(String name) throws SAXException {
        // We can't find a reliable way to reconstruct entities that are broken up at this interface, so we
        // ignore this.
    }

    @Override
    public void endEntity(String name) throws SAXException {
        // We can't find a reliable way to reconstruct entities that are broken up at this interface, so we
        // ignore this.
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        OnixlingSAXScope buffer = peekScope();
        // A skipped entity is written back as a reference so it survives in the fragment text.
        buffer.appendToBuffer("&");
        buffer.appendToBuffer(name);
        buffer.appendToBuffer(";");
    }

    /**
     * Pushes a scope onto the scope stack.
     */
    protected void pushScope(OnixlingSAXScope scope) {
        scopeStack.push(scope);
    }

    /**
     * Pops a scope from the scope stack.
     */
    protected OnixlingSAXScope popScope() {
        // An empty stack means an event arrived outside any document, which is treated as a state
        // error.
        if (scopeStack.isEmpty()) {
            throw new IllegalStateException("Scope stack is empty.");
        }
        return scopeStack.pop();
    }

    /**
     * Peeks at the top element on the stack.
     */
    protected OnixlingSAXScope peekScope() {
        if (scopeStack.isEmpty()) {
            throw new IllegalStateException("Scope stack is empty.");
        }
        return scopeStack.peek();
    }

    /**
     * Returns a new parser configured to operate with an OnixlingSAXHandler.
     */
    protected static XMLReader createReader(OnixlingSAXHandler handler) throws SAXException, ParserConfigurationException {

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();

        // Both properties must be set for startCDATA, endCDATA and entity callbacks to reach this
        // handler.
        parser.setProperty(READER_PROPERTY_LEXICAL_HANDLER, handler);
        parser.setProperty(PARSER_PROPERTY_DTD_HANDLER, handler);

        XMLReader xmlReader = parser.getXMLReader();
        // Gives qualified names with prefixes, which startElement normalizes and writes back.
        xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        // With external general entities off, such references are reported to skippedEntity
        // instead of being expanded.
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);

        // Set up a CatalogResolver; entities not listed in the catalog resolve to empty content
        final CatalogResolver catalogResolver = new CatalogResolver(new CatalogManager());
        xmlReader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                // Catalog entries come from the catalog written by the static initializer;
                // anything unlisted resolves to an empty document instead of being fetched.
                InputSource resolved = catalogResolver.resolveEntity(publicId, systemId);
                if (resolved != null) {
                    return resolved;
                }
                InputSource empty = new InputSource(new StringReader(""));
                empty.setPublicId(publicId);
                empty.setSystemId(systemId);
                return empty;
            }
        });

        xmlReader.setContentHandler(handler);
        xmlReader.setDTDHandler(handler);
        xmlReader.setErrorHandler(handler);
        return xmlReader;
    }

    /*
     * Bean accessors
     */
    public OnixlingConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(OnixlingConsumer inConsumer) {
        consumer = inConsumer;
    }

    public Locator getLocator() {
        return locator;
    }

    public void setLocator(Locator inLocator) {
        locator = inLocator;
    }

    /**
     * Pushes element name onto the stack.
     */
    private void pushElementName(String elementName) {
        elementStack.add(elementName);
    }

    /**
     * Pops and returns the topmost element name from the stack.
     */
    private String popElementName() {
        // Returns null instead of throwing when the stack is already empty.
        if (elementStack.isEmpty()) {
            return null;
        }
        int index = elementStack.size() - 1;
        String result = elementStack.get(index);
        elementStack.remove(index);
        return result;
    }

    /**
     * Returns the path to the element we're currently scoped in.
     */
    private String getElementPath() {
        // An empty path is returned outside any element. Example: ONIXMessage, Product,
        // RecordReference gives "ONIXMessage/Product/RecordReference".
        if (elementStack.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        out.append(elementStack.get(0));
        for (int i = 1; i < elementStack.size(); i++) {
            out.append("/");
            out.append(elementStack.get(i));
        }
        return out.toString();
    }

    /*
     * Utility methods for entity escaping
     */
    protected String escapeAttributeEntities(String s) {
        return xmlOutputter.escapeAttributeEntities(s);
    }

    protected String escapeElementEntities(String s) {
        return xmlOutputter.escapeElementEntities(s);
    }
}
