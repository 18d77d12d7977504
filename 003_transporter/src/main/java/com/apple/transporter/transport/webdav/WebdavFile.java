/*
 * Implements the WebDAV upload subset with one Apache HttpClient and one base URI. Each request
 * copies requestUri and replaces only its path, so scheme, host, port and credentials scope stay
 * the same. getProperties sends PROPFIND at one of two depths: Self refreshes the single resource
 * (from init and setPath), and Children refills childResources (from getResources), which
 * getResource only reads. It therefore finds nothing until getResources has run. Only chunk
 * uploads keep their response for getStatusCode. Every response entity is consumed in a finally
 * block so the pooled connection is released. close shuts the connection manager down, after which
 * the client cannot send.
 */
package com.apple.transporter.transport.webdav;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class WebdavFile implements WebDAV {

    /**
     * Base URI, replaced only by setPath; the other requests borrow its scheme, host and port and
     * supply their own path.
     */
    private URI requestUri;
    private final SystemDefaultHttpClient client;
    /**
     * Written only by uploadFileChunkToServer; PROPFIND, MKCOL, DELETE and whole-file PUT keep
     * their responses in locals.
     */
    HttpResponse response;
    /**
     * Filled from the map returned by HttpPropfind.parseResponse and cleared on each
     * Children-depth PROPFIND, so it reflects only the latest listing.
     */
    private final Map<String, Resource> childResources = new HashMap<String, Resource>();
    private final Logger log;
    private Resource resource;

    
    /**
     * Makes no network call; with a null logfille the logger keeps its configured appenders.
     */
    public WebdavFile(URI uri, String logfille) {
        log = Logger.getLogger(this.getClass());
        this.requestUri = uri;
        client = new SystemDefaultHttpClient();
        //placeholder resource, will be updated w/actual values if init() is called
        resource = new Resource(uri, 0, 0);
        initLogging(logfille);
        log.debug("requestUri:[" + requestUri + "] resource:[" + resource + "]");
    }

    /**
     * log4j returns one logger per class name, so replacing appenders here affects every
     * WebdavFile instance, not just this one.
     */
    private void initLogging(String logfilepath) {
        if (logfilepath == null) return;
        //remove the console appender
        log.removeAppender("console");
        Appender fileAppender = log.getAppender("file");
        if (fileAppender != null) { //delete
           log.removeAppender(fileAppender);
        }
        try {
            PatternLayout   logLayout = new PatternLayout();
            // Prints elapsed milliseconds, thread, level, category, nested diagnostic context and
            // message.
            logLayout.setConversionPattern("%r [%t] %p %c %x - %m%n");
            fileAppender =  new FileAppender(logLayout , logfilepath); //create
            log.addAppender(fileAppender);
            // Turned off only after the file appender is added; if creation fails, output still
            // reaches parent appenders.
            log.setAdditivity(false); //don't propagate to parent appenders
        } catch (IOException ex) {
            com.apple.transporter.log.Logger.debug("unable to create WebDAV log file appender", ex);
        }

    }

    @Override
    public void init() throws IOException, HttpException {
        // A non-207 status throws HttpException, and the placeholder resource is then kept.
        getProperties(HttpPropfind.Depth.Self);
    }

    @Override
    public Resource getAsResource() {
       return resource;
    }

    @Override
    public String getPath() {
        return requestUri.getPath();
    }

    @Override
    public void setPath(String remoteFolderPath) throws IOException, HttpException, IllegalArgumentException {
        URIBuilder uribuilder = new URIBuilder(requestUri);
        uribuilder.setPath(remoteFolderPath);
        try {
            requestUri = uribuilder.build();
            // The resource is reset before the PROPFIND, so if that request throws, the new URI
            // stays paired with a zero-valued placeholder.
            resource = new Resource(requestUri, 0, 0);
            log.debug("requestUri:[" + requestUri + "] resource:[" + resource + "]");
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URI path: " + remoteFolderPath, e);
        }
        getProperties(HttpPropfind.Depth.Self);
    }

    @Override
    public boolean isSecure() {
        // Compares the scheme string case-sensitively; "https" gives true and "http" gives false.
        return requestUri.getScheme().startsWith("https");
    }
    
    @Override
    public void setUserInfo(String username, String password) {
        // Port -1 means any port, so these credentials answer challenges from this host on every
        // port through this client.
        client.getCredentialsProvider().setCredentials(
                new AuthScope(requestUri.getHost(), -1),
                new UsernamePasswordCredentials(username, password));
    }

    @Override
    public int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }

    @Override
    public void close() {
        client.getConnectionManager().shutdown();
    }

    @Override
    public Iterator<Resource> getResources() throws IOException, HttpException {
        // Null means the server answered 207 but parseResponse returned null; other statuses
        // throw. The iterator views live map values that a later listing clears.
        if (getProperties(HttpPropfind.Depth.Children)) {
            return childResources.values().iterator();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc} Returns a Resource only if resource is a child resource of the one on which getResources() was called
     * @param destinationFilename the filename only to be returned
     * @return the Resource object or null if not found
     */
    @Override
    public Resource getResource(String destinationFilename) {
       return childResources.get(destinationFilename);
    }

    /**
     * True when the 207 body parsed to a map, false when it parsed to null. The local response
     * shadows the field, so getStatusCode is unaffected.
     */
    private boolean getProperties(HttpPropfind.Depth depth) throws ClientProtocolException, IOException, HttpException {
        log.debug("PROPFIND depth:[" + depth.getValue() + "]");
        HttpPropfind method = new HttpPropfind(requestUri, depth);
        HttpResponse response = client.execute(method);
        try {
            int code = response.getStatusLine().getStatusCode();
            log.debug("PROPFIND statusCode:[" + code + "]");
            if (code == HttpStatus.SC_MULTI_STATUS) {
                // The current resource is passed in for the parser to use while reading the
                // multistatus body.
                Map<String, Resource> properties = method.parseResponse(response.getEntity(), getAsResource());
                if (properties != null) {
                    log.debug("PROPFIND children:[" + properties + "]");
                    if (depth == HttpPropfind.Depth.Children) {
                        childResources.clear();
                        childResources.putAll(properties);
                    } else if (!properties.isEmpty()) {   //if depth==Self, overwrite our resource w/actual values
                        resource = properties.values().iterator().next();
                        log.debug("resource:[" + resource + "]");
                    }
                    return true;
                }
            } else {
                throw new HttpException(response.getStatusLine());
            }
        } finally {
            // Runs also when HttpException is thrown, so a failed PROPFIND still releases its
            // connection.
            EntityUtils.consume(response.getEntity());
        }
        return false;
    }

    @Override
    public boolean createDirectoryOnServer(String remoteFolderPath) throws URISyntaxException, IOException {
        log.debug("MKCOL remoteFolderPath:[" + remoteFolderPath + "]");
        URIBuilder uribuilder = new URIBuilder(requestUri);
        uribuilder.setPath(remoteFolderPath);
        URI  directoryUri;
        try {
           directoryUri = uribuilder.build();
        } catch (URISyntaxException erruri) {
            // An unbuildable path yields false here, whereas deleteFileOnServer and the PUT
            // methods let URISyntaxException propagate.
            return false;
        }
        HttpMkcol method = new HttpMkcol(directoryUri);
        HttpResponse response = client.execute(method);
        try {
            int code = response.getStatusLine().getStatusCode();
            log.debug("MKCOL statusCode:[" + code + "]");
            // Any 2xx counts as created, for example 201; any other code, such as 405, returns
            // false without throwing.
            return code >= 200 && code < 300;
        } finally {
            EntityUtils.consume(response.getEntity());
        }
    }

    @Override
    public boolean deleteFileOnServer(String filePath) throws IOException, URISyntaxException {
        log.debug("DELETE filePath:[" + filePath + "]");
        URIBuilder uribuilder = new URIBuilder(requestUri);
        uribuilder.setPath(filePath);

        HttpDelete method = new HttpDelete(uribuilder.build());
        HttpResponse response = client.execute(method);
        try {
            int code = response.getStatusLine().getStatusCode();
            log.debug("DELETE statusCode:[" + code + "]");
            return code >= 200 && code < 300;
        } finally {
            EntityUtils.consume(response.getEntity());
        }
    }

    @Override
    public boolean uploadFileToServer(String filePath, HttpEntity reqEntity) throws URISyntaxException, IOException {
        log.debug("PUT filePath:[" + filePath + "]");
        URIBuilder uribuilder = new URIBuilder(requestUri);
        uribuilder.setPath(filePath);

        HttpPut method = new HttpPut(uribuilder.build());

        method.setEntity(reqEntity);

        HttpResponse response = client.execute(method);
        try {
            int code = response.getStatusLine().getStatusCode();
            log.debug("PUT statusCode:[" + code + "]");
            return code >= 200 && code < 300;
        } finally {
            EntityUtils.consume(response.getEntity());
        }
    }

    @Override
    public boolean uploadFileToServer(String filePath, File oneFileInPkg) throws URISyntaxException, IOException {
       // The FileEntity streams the file from disk during execute instead of loading it into
       // memory.
       return uploadFileToServer(filePath, new FileEntity(oneFileInPkg));
    }

    @Override
    public boolean uploadFileChunkToServer(String filePath, ChunkedFileSource oneFileInPkg, long start, long end) throws URISyntaxException, IOException {
        log.debug("PUT filePath:[" + filePath + "]" + " start:[" + start + "]" + " end:[" + end + "]");
        URIBuilder uribuilder = new URIBuilder(requestUri);
        uribuilder.setPath(filePath);

        HttpPut method = new HttpPut(uribuilder.build());

        //set the chunk's data as entity and its Content-Range header
        setByteArrayEntity(method, oneFileInPkg, start, end);

        HttpResponse response = client.execute(method);
        // Kept so getStatusCode can read the status line after the entity has been consumed.
        this.response = response;
        try {
            int code = response.getStatusLine().getStatusCode();
            log.debug("PUT statusCode:[" + code + "]");
            return code >= 200 && code < 300;
        } finally {
            EntityUtils.consume(response.getEntity());
        }
    }

    private void setByteArrayEntity(HttpPut method, ChunkedFileSource oneFileInPkg, long start, long end) throws IOException {
        // For a 5000-byte file, start 0 and end 1023 pass; end 5000 throws, and the last valid end
        // is 4999.
        if (start > end) {
            throw new IndexOutOfBoundsException("The start index cannot be greater than the end index.");
        }
        long fileLength = oneFileInPkg.length();
        if (end >= fileLength) {
            throw new IndexOutOfBoundsException("The end index cannot be greater than or equal to the file's length.");
        }
        // Both ends are inclusive: 0 to 1023 gives 1024 bytes, and the header becomes "bytes
        // 0-1023/5000".
        long dataLength = end - start + 1;
        //read all the data for this chunk into memory
        byte data[] = new byte[(int) dataLength];
        oneFileInPkg.readFully(data);
        //set Content-Range header w/unit, range start-end, size
        String rangeString = "bytes " + start + "-" + end + "/" + fileLength;
        method.setHeader("Content-Range", rangeString);
        log.debug("Content-Range:[" + rangeString + "]");
        ByteArrayEntity entity = new ByteArrayEntity(data);
        method.setEntity(entity);
    }
}
