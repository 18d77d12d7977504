/*
 * Finds a reachable repository.xml over HTTP, parses it into a list of bundle resources, and
 * downloads and checksum-verifies a chosen bundle into a per-repository directory.
 * loadResourcesFromRepository must run first and only once. It probes candidate URLs with HEAD
 * requests through getRepositoryUriAndEtag and testConnection. getResources then reads the XML,
 * from a local cache when one matches the URI and Etag, filling the resources field and repoName.
 * downloadResource later filters that list by symbolic name and version range, and rewrites each
 * resource URI onto the repository's scheme, host and port before fetching it.
 */
package com.apple.transporter.misc;

import com.apple.transporter.bootstrap.BootstrapUtil;
import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.DirectoryLock;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.util.StringUtil;
import com.apple.transporter.launcher.util.osgi.Version;
import com.apple.transporter.launcher.util.osgi.VersionRange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class RemoteBundleRepository {
    /**
     * Read both in the constructor and in getRepositoryUriAndEtag; when set, the whole
     * repository.xml URL comes from this property instead of the built candidate paths.
     */
    static final String OVERRIDE_REPO_XML_URL_KEY = "com.apple.transporter.updater.repository.url";
    /**
     * Set by repositoryXmlInputStream to the absolute path of the cached repository.xml whenever
     * that cache file is the stream returned.
     */
    static final String CACHED_REPO_XML_FILE_KEY = "com.apple.transporter.updater.repository.cachedfile";
    /**
     * Integer cap on the Java major version used to build candidate repository paths; the lower of
     * this value and the running version wins.
     */
    static final String UPDATER_MAX_RUNTIME_KEY = "com.apple.transporter.updater.maximum.jre";
    /**
     * Null means the candidate path uses "latest" in place of a version string.
     */
    private final Version versionOption;
    private final LaunchLogger logger;
    private final String dataCenter;
    /**
     * Scheme, host and port that every resource URI is rewritten onto before download; port -1
     * means none was given.
     */
    private final String repositoryScheme;
    private final String repositoryHost;
    private final int repositoryPort;

    /**
     * Filled from the repository element's name attribute during parsing, and used as the
     * subdirectory name under the download target root.
     */
    private String repoName;
    private String lastModified;
    /**
     * Null until loadResourcesFromRepository runs; it doubles as the flag that loading happened,
     * checked under this object's monitor.
     */
    private List<RemoteBundleRepository.Resource> resources;

    /**
     * One resource element of repository.xml; a field stays null when the matching attribute or
     * size text is absent.
     */
    static class Resource {
        public String symbolicName;
        public Version version;
        public String uri;
        public String md5;
        public String sha256;
        /**
         * Parsed from the text of the size child element; it stays null if that text is not a
         * valid long.
         */
        public Long size;
        /**
         * Last slash-separated segment of uri, used as the saved file name in the target
         * directory.
         */
        public String fname;

        public Resource() {}

        /**
         * Keeps the listed URI when scheme and host match ignoring case and the port matches
         * exactly. Otherwise it rebuilds the URI with the given scheme, host and port, keeping
         * user info, path, query and fragment. For example, a listed http URI on host h1 port
         * 8080, adjusted to https, host dc and port -1, becomes an https URI on dc with no
         * explicit port and the same path.
         */
        public URI getAdjustedURI(String scheme, String host, int port) throws URISyntaxException {
            URI originalURI = new URI(uri);

            // A URI without a scheme or host returns null from its getter, which equalsIgnoreCase
            // treats as unequal, so such URIs are rebuilt.
            boolean isSame = scheme.equalsIgnoreCase(originalURI.getScheme()) &&
                    host.equalsIgnoreCase(originalURI.getHost()) &&
                    port == originalURI.getPort();

            if (isSame) { return originalURI; }

            return new URI(scheme, originalURI.getUserInfo(), host, port, 
                originalURI.getPath(), originalURI.getQuery(), originalURI.getFragment());
        }
    }

    /**
     * Fixes the repository endpoint for the object's lifetime: from the override property when
     * set, else https on the dataCenter host with no port.
     */
    public RemoteBundleRepository(Version versionOption, LaunchLogger logger, String dataCenter) {
        assert(logger != null);
        assert(dataCenter != null);
        this.versionOption = versionOption;
        this.logger = logger;
        this.dataCenter = dataCenter;

        String repositoryUrlOverride = System.getProperty(OVERRIDE_REPO_XML_URL_KEY);
        if (repositoryUrlOverride != null) {
            URI uri = URI.create(repositoryUrlOverride);

            // A mismatch only logs warnings; the override is still used.
            if (!dataCenter.equalsIgnoreCase(uri.getHost())) {
                logger.log("WARN: The property " + OVERRIDE_REPO_XML_URL_KEY + " points to a different datacenter.");
				logger.log("WARN: DataCenter = " + dataCenter + ", URL = " + repositoryUrlOverride);
            }

            String scheme = uri.getScheme();
            // Parts missing from the override fall back to https and the dataCenter host; getPort
            // yields -1 when no port is written.
            this.repositoryScheme = scheme != null ? scheme : "https";
            String host = uri.getHost();
            this.repositoryHost = host != null ? host : dataCenter;
            this.repositoryPort = uri.getPort();

        } else {
            this.repositoryScheme = "https";
            this.repositoryHost = dataCenter;
            this.repositoryPort = -1;
        }
    }

    public RemoteBundleRepository(LaunchLogger logger, String dataCenter) {
        this(null, logger, dataCenter);
    }

    /**
     * A second call throws, and the lock makes the check and the assignment atomic against
     * concurrent callers. If probing throws IOException, resources stays null, so the call can be
     * repeated.
     */
    public void loadResourcesFromRepository() throws IOException {
        synchronized (this) {
            if (resources != null) {
                throw new IllegalStateException("loadResourcesFromRepository has already been called.");
            }
            Pair<URI, String> repoInfo = getRepositoryUriAndEtag();
            resources = getResources(repoInfo);
        }
    }

    /**
     * Returns the first resource, in repository.xml order, whose symbolic name matches, whose
     * version is in range and which downloads with a valid checksum. Candidates that fail are
     * skipped. Null is returned when nothing matches or nothing succeeds.
     */
    public File downloadResource(final String symbolicName, final VersionRange range, final File scratchDir, final File targetRootDir) throws IOException {
        synchronized (this) {
            if (resources == null) {
                throw new IllegalStateException("loadResourcesFromRepository() should be called first");
            }
        }

        // Files land in a subdirectory named after the repository, created here if absent, so
        // different repositories stay apart.
        File targetDir = new File(targetRootDir, this.repoName);
        Files.createDirectories(targetDir.toPath());
        DirectoryLock dirLock = null;

        try {
            // The lock on targetDir is held across all download attempts. It is released in the
            // finally block, even when a download returns early or throws.
            dirLock = new DirectoryLock(targetDir);
            dirLock.lock();
            for (Resource r : this.resources) {
                if (r.symbolicName.equals(symbolicName) && range.isInRange(r.version)) {
                    File downloadedFile = downloadResource(r, scratchDir, targetDir);
                    if (downloadedFile != null) { return downloadedFile; }
                }
            }
        } finally {
            if (dirLock != null) {
                try {
                    // Errors while releasing the lock are swallowed so they cannot replace the
                    // returned file or an earlier exception.
                    dirLock.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the first repository.xml URI that answers a HEAD request with 200, paired with a
     * string built from its Etag and content length; that string feeds the cache file name.
     */
    Pair<URI, String> getRepositoryUriAndEtag() throws IOException {
        String repositoryUrlOverride = System.getProperty(OVERRIDE_REPO_XML_URL_KEY);

        if (repositoryUrlOverride != null) {
            try {
                URI uri = URI.create(repositoryUrlOverride);
                if (!dataCenter.equalsIgnoreCase(uri.getHost())) {
                    logger.log("WARN: The property " + OVERRIDE_REPO_XML_URL_KEY + " points to a different datacenter.");
    				logger.log("WARN: DataCenter = " + dataCenter + ", URL = " + repositoryUrlOverride);
                }
            } catch (IllegalArgumentException iax) {
                // A malformed override is reported as an IOException rather than an unchecked
                // exception.
                throw new IOException("Could not parse the property: " + OVERRIDE_REPO_XML_URL_KEY, iax.getCause());
            }

            // The override URL is probed exactly as written, not rebuilt from the scheme and host
            // fields. If the probe fails, the search ends with an IOException instead of falling
            // back to the built paths.
            Pair<URI, String> overridenInfo = testConnection(repositoryUrlOverride);
            if (overridenInfo != null) {
                logger.log("Using repository at: " + repositoryUrlOverride);
                return overridenInfo;
            }
            throw new IOException("could not connect to overriden repository");
        }

        // Candidates start at the running Java major version, lowered by the cap property. With
        // Java 17 and a cap of 11, versions 11 down to 5 are tried, which is seven HEAD requests
        // at most. A non-numeric cap is logged and ignored.
        int maximumUpdaterRuntimeVersion = RuntimeUtils.getJavaMajorVersion();
        String maxJreVersion = System.getProperty(UPDATER_MAX_RUNTIME_KEY);
        if (maxJreVersion != null) {
            try {
                int x = Integer.parseInt(maxJreVersion);
                maximumUpdaterRuntimeVersion = Math.min(maximumUpdaterRuntimeVersion, x);
            } catch (NumberFormatException nfx) {
                logger.logError("Could not parse the \"" + UPDATER_MAX_RUNTIME_KEY + "\" property with value of: " + maxJreVersion, nfx);
            }
        }

        // Newer runtime versions are tried first, so the most recent edition that answers wins.
        for (int javaMajorVersion = maximumUpdaterRuntimeVersion; javaMajorVersion >= 5 ;javaMajorVersion--) {
            String edition = RuntimeUtils.getJavaEditionString(javaMajorVersion);
            String versionString = (versionOption != null) ? versionOption.toString() : "latest";

            // Each candidate path is built from the edition for that runtime version, followed by
            // the version string or latest, ending in repository.xml.
            String uri = String.format("%1$s://%2$s/transporter/repositories/%3$s/%4$s/repository.xml",
                this.repositoryScheme, this.repositoryHost, edition, versionString);
            
            Pair<URI, String> repositoryInfo = testConnection(uri);
            if (repositoryInfo != null) { 
                return repositoryInfo; 
            }
        }
        throw new IOException("Could not connect to any repositories");
    }

    /**
     * Issues a HEAD request and accepts only status 200. Any other status, or any exception (which
     * is logged), yields null. The info string looks like Etag=<value>|content-length=<n>, with
     * null when the header is missing and -1 when the length is unknown.
     */
    private Pair<URI, String> testConnection(final String urlString) {
        HttpURLConnection conn = null;
        try {
            final URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            BootstrapUtil.setUserAgent(conn);
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String etag = conn.getHeaderField("Etag");
            long contentLength = conn.getContentLengthLong();
            final String info = "Etag=" + etag + "|content-length=" + String.valueOf(contentLength);
            return Pair.of(url.toURI(), info);
        } catch (Exception iox) { 
            logger.logError("An error occurred checking the HEAD for: " + urlString + " " + iox.getMessage(), iox);
            return null;
        } finally {
            if (conn != null) {
                // Disconnect runs on every path, including failures.
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads into a randomly named .tmp file in scratchDir, so concurrent downloads do not
     * share a file there. It verifies the digest and only then moves the file into targetDir.
     */
    private File downloadResource(Resource resource, File scratchDir, File targetDir) {
        final UUID uuid = UUID.randomUUID();
        final File tmpFile = new File(scratchDir, uuid.toString() + ".tmp");
        HttpURLConnection conn = null;
        try {
            final URI adjustedURI = resource.getAdjustedURI(this.repositoryScheme, this.repositoryHost, this.repositoryPort);
            final URL url = adjustedURI.toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            BootstrapUtil.setUserAgent(conn);
            conn.connect();

            logger.log(String.format("Analyzing remote bundle resource %s...", resource.symbolicName));
            OutputStream os = Files.newOutputStream(tmpFile.toPath(), StandardOpenOption.CREATE);
            // SHA-256 is preferred when the resource lists a non-blank value; otherwise MD5 is
            // used and compared against the md5 attribute.
            final boolean useSha256 = resource.sha256 != null && !resource.sha256.trim().isEmpty();
            final String expectedDigest = useSha256 ? resource.sha256.trim() : resource.md5;
            byte[] digest = copyStreamReturningDigest(conn.getInputStream(), os, useSha256 ? "SHA-256" : "MD5");

            String downloadedDigest = StringUtil.byteArrayToHexString(digest);

            // The hex comparison ignores case, so upper- and lower-case digests in repository.xml
            // both match.
            if (downloadedDigest.equalsIgnoreCase(expectedDigest)) {
                final File ultimateTarget = new File(targetDir, resource.fname);
                // REPLACE_EXISTING overwrites an earlier copy with the same file name. After a
                // successful move the temp file no longer exists, so the cleanup below leaves it
                // alone.
                Files.move(tmpFile.toPath(), ultimateTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.log("  ... updated bundle successfully retrieved.");
                return ultimateTarget;
            } 

            // A checksum mismatch falls through to return null, so the caller can try the next
            // matching resource.
            logger.logError("Invalid checksum on resource download for: " + adjustedURI + " expected: " + expectedDigest + ", received: " + downloadedDigest, null);
        } catch (Exception ex) { 
            logger.logError("An error occurred downloading: " + resource.uri + " " + ex.getMessage(), ex);
            return null;
        } finally {
            // Removes the temp file after a mismatch or failure; if deletion fails, the file is
            // scheduled for deletion at JVM exit.
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    tmpFile.deleteOnExit();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Copies is to os in 8192-byte chunks while the DigestOutputStream updates the digest with
     * every byte written, so the returned hash covers exactly the bytes stored. Both streams
     * passed in are closed here.
     */
    private byte[] copyStreamReturningDigest(InputStream is, OutputStream os, String digestAlgorithm) throws NoSuchAlgorithmException, IOException {
        assert(is != null);
        assert(digestAlgorithm != null);

        final byte[] buf = new byte[8192];
        final BufferedInputStream bis = new BufferedInputStream(is);
        final DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream(os), MessageDigest.getInstance(digestAlgorithm));
        int bytesRead;
        while(true) {
            bytesRead = bis.read(buf);
            if (-1 == bytesRead) { break; }
            dos.write(buf, 0, bytesRead);
        }
        // Flushing pushes the buffered bytes through to os before it is closed; without it the
        // tail of the file could be lost.
        dos.flush();
        os.close();
        is.close();
        return dos.getMessageDigest().digest();
    }

    /**
     * Derives a cache name by hashing the URI text, then the Etag and length string, with SHA-256,
     * hex-encoded with a .repo.xml suffix. A changed Etag or length therefore gives a new name and
     * forces a fresh download.
     */
    String repositoryFileName(Pair<URI, String> pair) {
        try {
            final byte[] uriBytes = pair.left.toString().getBytes(StandardCharsets.UTF_8); 
            final byte[] etagBytes = pair.right.getBytes(StandardCharsets.UTF_8);
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(uriBytes);
            digest.update(etagBytes);
            return StringUtil.byteArrayToHexString(digest.digest()) + ".repo.xml";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("Could not find SHA-256 algorithm, please re-install iTMSTransporter.");
        }
    }

    /*
     * Caches the repository file under a name derived from its URI and Etag, so an unchanged file
     * is not downloaded again.
     */
    InputStream repositoryXmlInputStream(final Pair<URI, String> pair) throws IOException {
        // The cache lives in an etc directory under the local config home; a plain file with that
        // name is deleted and replaced by a directory when possible.
        File etcDir = new File(FileUtil.localConfigHome(), "etc");
        if (etcDir.exists()) {
            if (etcDir.isFile()) {
                if (etcDir.delete()) {
                    etcDir.mkdirs();
                } else {
                        logger.logError("Cannot create directory, because it is a file and cannot be deleted. " + etcDir.getAbsolutePath(), null);
                }
            }
        } else {
            etcDir.mkdirs();
        }

        // When the directory still does not exist, the XML is streamed straight from the server
        // without caching.
        final boolean canCache = etcDir.exists();
        if (!canCache) {
            final URL url = pair.left.toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            BootstrapUtil.setUserAgent(conn);
            conn.connect();
            return conn.getInputStream();
        }

        final String cachedRepositoryFileName = repositoryFileName(pair);
        final File cachedRepositoryFile = new File(etcDir, cachedRepositoryFileName); 
        // A file with this name was stored for the same URI and Etag, so it is reused without a
        // network request.
        if (cachedRepositoryFile.exists()) {
            logger.log("Using cached repository.xml file at: " + cachedRepositoryFile.getAbsolutePath());
            System.setProperty(CACHED_REPO_XML_FILE_KEY, cachedRepositoryFile.getAbsolutePath());
            return Files.newInputStream(cachedRepositoryFile.toPath(), StandardOpenOption.READ);
        }

        // The download goes to a temp file first, so a partial transfer never appears under the
        // cache name.
        final File tmpFile = File.createTempFile(cachedRepositoryFileName, ".repo.xml");
        final URL url = pair.left.toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        BootstrapUtil.setUserAgent(conn);
        conn.connect();

        long bytesWritten = Files.copy(conn.getInputStream(), tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // renameTo can fail, for instance across file systems, so copying is the fallback.
        if (!tmpFile.renameTo(cachedRepositoryFile)) {
            Files.copy(tmpFile.toPath(), cachedRepositoryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // The cache file is used only if its length equals the bytes downloaded; otherwise the
        // temp file's contents are returned directly.
        if (cachedRepositoryFile.exists() && cachedRepositoryFile.length() == bytesWritten) {
            logger.log("Using cached repository.xml file at: " + cachedRepositoryFile.getAbsolutePath() + " (" + bytesWritten + " bytes)");
            System.setProperty(CACHED_REPO_XML_FILE_KEY, cachedRepositoryFile.getAbsolutePath());
            return Files.newInputStream(cachedRepositoryFile.toPath(), StandardOpenOption.READ);
        }

        return Files.newInputStream(tmpFile.toPath(), StandardOpenOption.READ);
    }

    /**
     * Parses repository.xml with a StAX event reader, with external entities and DTDs disabled.
     * Parsing errors are logged and the resources parsed so far are still returned, so the list
     * can be partial or empty but is never null.
     */
    List<RemoteBundleRepository.Resource> getResources(Pair<URI, String> pair) {
        final List<RemoteBundleRepository.Resource> results = new ArrayList<>();
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        
        XMLEventReader reader = null;

        try {
            reader = factory.createXMLEventReader(repositoryXmlInputStream(pair));
            // elementStack tracks the path of the current element; stack holds the resource being
            // filled.
            Stack<RemoteBundleRepository.Resource> stack = new Stack<>();
            Stack<String> elementStack = new Stack<>();
            while(reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                handleEvent(event, elementStack, stack, results);
            }
        } catch (Exception e) {
            logger.logError(e.getMessage(), e);
        } 
        finally {
            if (reader != null) {
                try { reader.close(); } catch (XMLStreamException ex) { }
            }
        }

        return results;
    }

    private void handleEvent(XMLEvent event, Stack<String> elementStack, Stack<Resource> stack, List<Resource> results) {
        switch (event.getEventType()) {
            case XMLStreamConstants.START_ELEMENT:
                handleStartElement(event.asStartElement(), elementStack, stack);
                break;
            case XMLStreamConstants.END_ELEMENT:
                handleEndElement(event.asEndElement(), elementStack, stack, results);
                break;
            case XMLStreamConstants.CHARACTERS:
                handleCharacters(event.asCharacters(), elementStack, stack);
                break;
        }
    }

    /**
     * Paths are built innermost first: repository, then resource/repository, then
     * size/resource/repository for a size element inside a resource. Only resource elements
     * directly under a top-level repository element start a new Resource, filled from its
     * attributes.
     */
    private void handleStartElement(StartElement event, Stack<String> elementStack, Stack<RemoteBundleRepository.Resource> stack) {
        String tagName = event.getName().getLocalPart();
        String path;
        if (elementStack.isEmpty()) {
            path = tagName;
            elementStack.push(tagName);
        } else {
            String previousPath = elementStack.peek();
            path = tagName + "/" + previousPath;
            elementStack.push(path);
        }

        if ("resource/repository".equals(path)) {
            final RemoteBundleRepository.Resource r = new RemoteBundleRepository.Resource();
            stack.push(r);
            Iterator<Attribute> attributes = event.getAttributes();
            while(attributes.hasNext()) {
                Attribute attr = attributes.next();
                String name = attr.getName().getLocalPart();
                if ("md5".equals(name)) {
                    r.md5 = attr.getValue();
                } else if ("sha256".equals(name)) {
                    r.sha256 = attr.getValue();
                } else if ("symbolicname".equals(name)) {
                    r.symbolicName = attr.getValue();
                } else if ("uri".equals(name)) {
                    r.uri = attr.getValue();

                    // For a uri ending in a/b/bundle-1.0.jar, fname becomes bundle-1.0.jar.
                    String[] pathComponents = r.uri.split("/");
                    r.fname = pathComponents[pathComponents.length - 1];
            
                } else if ("version".equals(name)) {
                    String v = attr.getValue();
                    if (v != null) {
                        r.version = Version.parseVersion(attr.getValue());
                    } else {
                        r.version = Version.emptyVersion;
                    }
                }
            }
        } else if ("repository".equals(path)) {
            Iterator<Attribute> attributes = event.getAttributes();
            while(attributes.hasNext()) {
                Attribute attr = attributes.next();
                String name = attr.getName().getLocalPart();
                if ("name".equals(name)) {
                    this.repoName = attr.getValue();
                }
                if ("lastmodified".equals(name)) {
                    // Dots are stripped from the lastmodified value before it is stored.
                    this.lastModified = attr.getValue().replace(".", "");
                }
            }
        }
    }

    /**
     * Only text inside a size element of a resource is used. It is trimmed and parsed as a long;
     * text that does not parse is ignored, leaving size unchanged.
     */
    private void handleCharacters(Characters event, Stack<String> elementStack, Stack<Resource> stack) {
        if (elementStack.isEmpty()) { return; }
        String element = elementStack.peek();
        if ("size/resource/repository".equals(element)) {
            if (!stack.isEmpty()) {
                String size = event.getData().trim();
                try {
                    long l = Long.parseLong(size);
                    Resource r = stack.peek();
                    r.size = l;
                } catch (NumberFormatException e) {
                    // do nothing.
                }
            }
        }
    }

    /**
     * Every end element pops its path, which keeps elementStack aligned with start elements;
     * closing a resource element moves the finished Resource into results.
     */
    private void handleEndElement(EndElement event, Stack<String> elementStack, Stack<Resource> stack, List<Resource> results) {
        String path = elementStack.pop();
        if ("resource/repository".equals(path)) {
            results.add(stack.pop());
        }
    }
}
