/*
 * Builds a WebDAV PROPFIND request that asks only for content length and last-modified time, and
 * turns the multistatus XML reply into a map of Resource objects. The constructor sets the URI,
 * the Depth header and a fixed XML body. After the request runs, parseResponse checks the content
 * type and parses the body with a namespace-aware DOM builder. It then selects each DAV response
 * element with lazily compiled shared XPath expressions and converts each one through
 * extractResource. The XPath expressions and the date formatter are static and shared, so their
 * use is guarded by locks on the class and on the formatter.
 */
package com.apple.transporter.transport.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HttpPropfind extends HttpEntityEnclosingRequestBase {
    // Request method and constants
    public static final String METHOD_NAME = "PROPFIND";

    // Depth
    public static enum Depth {
        /**
         * Self sends Depth 0, meaning only the target. Children sends Depth 1, meaning the target
         * plus its immediate members.
         */
        Self("0"), Children("1");
        private final String value;
        private Depth(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    // Request body
    private static final String PropfindXml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
            + "<d:propfind xmlns:d='DAV:'>"
            + "<d:prop>"
            + "<d:getcontentlength/>"
            + "<d:getlastmodified/>"
            + "</d:prop>"
            + "</d:propfind>";

    // For reading time information
    private static final SimpleDateFormat rfc1123DateFormat = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.US);
    
    // Response parsing
    private static boolean compiledXPaths = false;
    /**
     * Compiled once by compileXPaths and read only through the accessor methods below, which
     * compile them on first use.
     */
    private static XPathExpression responsesXPath;
    private static XPathExpression hrefXPath;
    private static XPathExpression getContentLengthXPath;
    private static XPathExpression getLastModifiedXPath;
    
    /**
     * Used again in parseResponse to decide whether the target's own entry or its children's
     * entries are returned.
     */
    private final Depth depth;

    public HttpPropfind(URI uri, Depth depth) {
        super();
        this.depth = depth;
        this.setURI(uri);
        this.setHeader("Depth", depth.getValue());

        StringEntity re = new StringEntity(PropfindXml, ContentType.APPLICATION_XML);
        this.setEntity(re);
    }

    /**
     * HttpEntityEnclosingRequestBase takes the request-line method from this override.
     */
    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

    /**
     * With Self, returns at most one entry, under ".", as soon as an entry equal to parent
     * appears; if none matches, the map is empty. With Children, entries equal to parent are
     * dropped and the rest are keyed by getName(), so a later duplicate name replaces an earlier
     * one. Non-IO failures, such as XPath, URI or date errors, are wrapped in IOException.
     */
    protected Map<String,Resource> parseResponse(HttpEntity entity, Resource parent) throws IOException {
        // Make sure response is XML
        ContentType contentType = ContentType.get(entity);
        // Compares MIME types alone, so a charset parameter on application/xml or text/xml is
        // still accepted.
        if (!ContentType.APPLICATION_XML.getMimeType().equals(contentType.getMimeType()) &&
            !ContentType.TEXT_XML.getMimeType().equals(contentType.getMimeType())) {
            throw new IOException("response Content-Type is unexpected: " + contentType);
        }

        // Parse PROPFIND response
        try {
            // Parse XML
            Document document = parseResponseXml(entity.getContent());

            // Get all response elements
            NodeList responses;
            // The shared static expressions are evaluated under the class lock, since
            // XPathExpression objects are not guaranteed thread-safe.
            synchronized (HttpPropfind.class) {
                responses = (NodeList)responsesXPath().evaluate(document, XPathConstants.NODESET);
            }
            Map<String,Resource> responseMap = new HashMap<String,Resource>(responses.getLength());
            for (int i = 0; i < responses.getLength(); i++) {
                Node responseNode = responses.item(i);
                Resource oneFile = extractResource(responseNode, parent);

                if (oneFile.equals(parent)) {
                    // Property information for resource itself
                    if (this.depth == Depth.Self) {
                        responseMap.put(".", oneFile);
                        return responseMap;
                    }

                } else {
                    // Property information for a child resource
                    // Ignore child resource information when only the resource itself was requested
                    if (this.depth != Depth.Self) {
                        responseMap.put(oneFile.getName(), oneFile);
                    }
                }
            }
            return responseMap;
        } catch (IOException errio) {
            // Rethrown unchanged so the generic catch below does not wrap it a second time.
            throw errio;
        } catch (Exception ex) {
            throw new IOException("Unable to parse WebDAV PROPFIND response.", ex);
        }
    }

    private Document parseResponseXml(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns on the JAXP secure-processing feature, which limits parser resource use on XML
        // sent by the server.
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setValidating(false);
        // Needed so that the namespace-uri() checks in the XPath expressions can match 'DAV:'.
        factory.setNamespaceAware(true);

        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(stream);
    }

    private Resource extractResource(Node responseNode, Resource parent) throws XPathExpressionException, URISyntaxException,
            ParseException {
        String href;
        String getContentLength;
        String getLastModified;
        synchronized (HttpPropfind.class) {
            // String evaluation yields the text of the first matching node, or an empty string
            // when nothing matches.
            href = hrefXPath().evaluate(responseNode);
            getContentLength = getContentLengthXPath().evaluate(responseNode);
            getLastModified = getLastModifiedXPath().evaluate(responseNode);
        }

        URI newUri;
        if (href.charAt(0) == '/') {
            newUri = parent.getHref().resolve(href);
        } else {
            newUri = new URI(href);
        }

        // A missing getcontentlength element evaluates to an empty string, which gives length 0.
        long contentLength = (getContentLength == null || getContentLength.length() == 0) ? 0 : Long
                .parseLong(getContentLength);
        long lastModified;
        // SimpleDateFormat is not thread-safe and this instance is static, so parsing locks on it.
        // An empty or non-RFC 1123 value throws ParseException.
        synchronized (rfc1123DateFormat) {
            lastModified = rfc1123DateFormat.parse(getLastModified).getTime();
        }
        
        return new Resource(newUri, contentLength, lastModified);
    }

    /**
     * Synchronized on the class so that concurrent first callers compile only once. compiledXPaths
     * is set only after all four expressions are assigned.
     */
    private static synchronized void compileXPaths() throws XPathExpressionException {
        if (compiledXPaths) {
            return;
        }

        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();

        // The local-name() and namespace-uri() predicates match DAV elements whatever prefix the
        // server uses.
        responsesXPath = xpath
                .compile("/*[local-name()='multistatus' and namespace-uri()='DAV:']" + "/*[local-name()='response' and namespace-uri()='DAV:']");

        hrefXPath = xpath.compile("*[local-name()='href' and namespace-uri()='DAV:']");

        // The property element itself is matched by local name only, with no namespace check.
        getContentLengthXPath = xpath
                .compile("*[local-name()='propstat' and namespace-uri()='DAV:']" + "/*[local-name()='prop' and namespace-uri()='DAV:']"
                        + "/*[local-name()='getcontentlength']");

        getLastModifiedXPath = xpath
                .compile("*[local-name()='propstat' and namespace-uri()='DAV:']" + "/*[local-name()='prop' and namespace-uri()='DAV:']"
                        + "/*[local-name()='getlastmodified']");

        compiledXPaths = true;
    }

    private static XPathExpression responsesXPath() throws XPathExpressionException {
        compileXPaths();
        return responsesXPath;
    }

    private static XPathExpression hrefXPath() throws XPathExpressionException {
        compileXPaths();
        return hrefXPath;
    }

    private static XPathExpression getContentLengthXPath() throws XPathExpressionException {
        compileXPaths();
        return getContentLengthXPath;
    }

    private static XPathExpression getLastModifiedXPath() throws XPathExpressionException {
        compileXPaths();
        return getLastModifiedXPath;
    }
}
