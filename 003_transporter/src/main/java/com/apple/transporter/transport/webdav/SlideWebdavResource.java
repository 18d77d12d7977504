/*
 * Implements WebDAV access by delegating each call to a Slide WebdavResource, turning the
 * library's HttpException into this package's HttpException and its URIException into
 * URISyntaxException. The expected order is: construct from a URI, optionally set user and proxy
 * info, then call init() to create wdr. Every method that uses wdr depends on init having run
 * first. A java.net.URI is kept next to the Slide URL so that getAsResource can report the current
 * location. getResources caches each listed child by name, and getResource reads from that cache.
 */
package com.apple.transporter.transport.webdav;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.http.HttpEntity;
import org.apache.http.client.utils.URIBuilder;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavResources;

/**
 * A WebDAV implementation using Slide.
 */
public class SlideWebdavResource implements WebDAV {

    /**
     * Null until init() runs.
     */
    private WebdavResource wdr;
    private final HttpURL hrl;
    /**
     * A null proxyHost makes init connect without a proxy.
     */
    private String proxyHost;
    private int proxyPort;
    /**
     * Not final because setPath replaces it with a URI carrying the new path.
     */
    private URI uri;

    /**
     * Empty until getResources succeeds, then refilled on each successful listing.
     */
    private final Map<String, Resource> childResources = new HashMap<>();

    public SlideWebdavResource(URI uri) throws URISyntaxException {
        this.uri = uri;
        try {
            // uri must be absolute, since getScheme returns null for a relative URI; only the
            // exact lowercase "https" selects HttpsURL.
            if (uri.getScheme().equals("https")) {
                hrl = new HttpsURL(uri.toString());
            } else {
                hrl = new HttpURL(uri.toString());
            }
        } catch (URIException e) {
            throw new URISyntaxException(uri.toString(), e.getReason());
        }
    }

    @Override
    public void setUserInfo(String username, String password) throws URISyntaxException {
        try {
            hrl.setUserinfo(username, password);
        } catch (URIException e) {
            throw new URISyntaxException(hrl.toString(), e.getReason());
        }
    }

    public void setProxyInfo(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    @Override
    public void init() throws IOException, HttpException {
        try {
            // Picks the proxy-aware constructor only when setProxyInfo supplied a host.
            wdr = proxyHost == null
                    ? new WebdavResource(hrl)
                    : new WebdavResource(hrl, proxyHost, proxyPort);
        } catch (org.apache.commons.httpclient.HttpException httpex) {
            throw new HttpException(httpex);
        }
    }

    @Override
    public String getPath() {
        return wdr.getPath();
    }

    @Override
    public void setPath(String remoteFolderPath) throws IOException, HttpException {
        try {
            wdr.setPath(remoteFolderPath);
        } catch (org.apache.commons.httpclient.HttpException httpex) {
            throw new HttpException(httpex);
        }

        // Also update the uri.
        URIBuilder builder = new URIBuilder(uri);
        // Only the path changes; scheme, host, port and query from the previous uri are kept, so
        // getAsResource matches the folder wdr now points at.
        builder.setPath(remoteFolderPath);
        try {
            uri = builder.build();
        } catch (URISyntaxException e) {
            // Rethrown unchecked because this method does not declare URISyntaxException.
            throw new IllegalArgumentException("Invalid URI path: " + remoteFolderPath, e);
        }
    }

    @Override
    public boolean isSecure() {
        return hrl instanceof HttpsURL;
    }

    @Override
    public void close() throws IOException {
        wdr.close();
    }

    @Override
    public Resource getAsResource() {
        // Length and last-modified come from wdr's GET properties for the current path.
        return new Resource(uri, wdr.getGetContentLength(), wdr.getGetLastModified());
    }

    @Override
    public boolean createDirectoryOnServer(String remoteFolderPath) throws IOException, HttpException {
        try {
            return wdr.mkcolMethod(remoteFolderPath);
        } catch (org.apache.commons.httpclient.HttpException httpex) {
            throw new HttpException(httpex);
        }
    }

    public boolean uploadFileToServerUsingStream(String filePath, InputStream inputStream) throws URISyntaxException, IOException, HttpException {
        try {
            return wdr.putMethod(filePath, inputStream);
        } catch (org.apache.commons.httpclient.HttpException httpex) {
            throw new HttpException(httpex);
        }
    }

    @Override
    public boolean uploadFileToServer(String filePath, HttpEntity reqEntity) throws URISyntaxException, IOException, HttpException {
        // try-with-resources closes the entity's stream after the PUT, whether it succeeds or
        // throws.
        try (InputStream inputStream = reqEntity.getContent()) {
            return uploadFileToServerUsingStream(filePath, inputStream);
        }
    }

    @Override
    public boolean uploadFileToServer(String filePath, File oneFileInPkg) throws IOException, HttpException {
        try {
            return wdr.putMethod(filePath, oneFileInPkg);
        } catch (org.apache.commons.httpclient.HttpException httpex) {
            throw new HttpException(httpex);
        }
    }

    // Reads the chunk from the file's current position and uploads it as a partial PUT.
    @Override
    public boolean uploadFileChunkToServer(String filePath, ChunkedFileSource oneFileInPkg, long start, long end) throws IOException, HttpException {
        // Both bounds are inclusive: with start 0, end 1023 and a 4096-byte file, 1024 bytes are
        // sent, while end 4096 is rejected below.
        if (start > end) {
            throw new IndexOutOfBoundsException("The start index cannot be greater than the end index.");
        }
        long fileLength = oneFileInPkg.length();
        if (end >= fileLength) {
            throw new IndexOutOfBoundsException("The end index cannot be greater than or equal to the file's length.");
        }

        long dataLength = end - start + 1;
        // The chunk length is cast to int, so one chunk must fit in a Java array.
        byte[] data = new byte[(int) dataLength];
        // The caller must have placed the source at start, because readFully reads from the
        // current position rather than seeking.
        oneFileInPkg.readFully(data);
        try {
            return wdr.putPartialMethod(filePath, data, start, end, fileLength);
        } catch (org.apache.commons.httpclient.HttpException httpex) {
            throw new HttpException(httpex);
        }
    }

    @Override
    public int getStatusCode() {
        return wdr.getStatusCode();
    }

    @Override
    public boolean deleteFileOnServer(String filePath) throws IOException, HttpException {
        try {
            return wdr.deleteMethod(filePath);
        } catch (org.apache.commons.httpclient.HttpException httpex) {
            throw new HttpException(httpex);
        }
    }

    @Override
    public Iterator<Resource> getResources() throws HttpException, IOException, URISyntaxException {
        try {
            WebdavResources resources = wdr.getChildResources();
            // On a null listing, the earlier cache is left as it was, so getResource still returns
            // the old entries.
            if (resources == null) {
                return null;
            }
            // Cleared so that files missing from this listing no longer show up through
            // getResource.
            childResources.clear();
            Enumeration alreadyUploadedFilesEnum = resources.getResources();

            while (alreadyUploadedFilesEnum.hasMoreElements()) {
                WebdavResource oneResourceOnWD = (WebdavResource) alreadyUploadedFilesEnum.nextElement();
                Resource child = resourceFromWebdavResource(oneResourceOnWD);
                // Children with the same name overwrite one another, so the last one listed wins.
                childResources.put(child.getName(), child);
            }

            // The iterator walks the map's value view, which the next getResources call clears and
            // refills.
            return childResources.values().iterator();
        } catch (org.apache.commons.httpclient.HttpException httpex) {
            throw new HttpException(httpex);
        }
    }

    @Override
    public Resource getResource(String destinationFilename) {
        if (childResources == null) {
            return null;
        }
        // Returns null for any name not in the latest listing, including before getResources has
        // been called.
        return childResources.get(destinationFilename);
    }

    private Resource resourceFromWebdavResource(WebdavResource source) throws URISyntaxException {
        try {
            // Use the full URI from the HTTP URL.
            return new Resource(new URI(source.getHttpURL().getURI()),
                                source.getGetContentLength(),
                                source.getGetLastModified());
        } catch (URIException erruri) {
            throw new URISyntaxException(source.getPath(), erruri.getReason());
        }
    }
}
