/*
 * Finds a remote bundle repository, reads its repository.xml index, and downloads bundles listed
 * in it whose MD5 checksum matches. The caller must first run loadResourcesFromRepository, which
 * picks a repository URL, fetches the index (cached on disk under a name derived from the URL and
 * its HEAD headers), and parses it into a list of Resource entries. downloadResource then filters
 * that list by symbolic name and version range. It fetches each match into a scratch file and
 * moves the first one that verifies into a per-repository folder, holding a directory lock the
 * whole time. The scheme, host and port chosen in the constructor are shared by every request, so
 * each bundle is fetched from that server whatever host its index entry names.
 */
package com.apple.transporter.misc;

import com.apple.transporter.bootstrap.BootstrapUtil;
import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.DirectoryLock;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.util.StringUtil;
import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.osgi.VersionRange;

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
     * System property names: a full repository.xml URL that replaces the normal search, the
     * property this class sets to the cached index path, and a cap on the Java major version used
     * when building repository URLs.
     */
    static final String OVERRIDE_REPO_XML_URL_KEY = "com.apple.transporter.updater.repository.url";
    static final String CACHED_REPO_XML_FILE_KEY = "com.apple.transporter.updater.repository.cachedfile";
    static final String UPDATER_MAX_RUNTIME_KEY = "com.apple.transporter.updater.maximum.jre";

    /**
     * One resource element from repository.xml, filled from its attributes and its size child
     * element while the index is parsed.
     */
    static class Resource {
        public String md5;
        public String sha256;
        public String symbolicName;
        public String uri;
        public String fname;
        public Version version;
        public Long size;

        public Resource() { }

        public URI getAdjustedURI(String scheme, String host, int port) throws URISyntaxException {
            URI originalURI = new URI(this.uri);

            if (scheme.equalsIgnoreCase(originalURI.getScheme()) && host.equalsIgnoreCase(originalURI.getHost()) && port == originalURI.getPort()) {
                return originalURI;
            } else {
                return new URI(scheme,
                    originalURI.getUserInfo(),
                    host,
                    port,
                    originalURI.getPath(),
                    originalURI.getQuery(),
                    originalURI.getFragment());
            }
        }
    }

    /**
     * Bundle version put into repository URLs; null means "latest".
     */
    private final Version versionOption;
    private final LaunchLogger logger;
    private final String dataCenter;
    private final String repositoryScheme;
    private final String repositoryHost;
    private final int repositoryPort;
    /**
     * Set from the repository element's name attribute during parsing, and used as the subfolder
     * of the download root.
     */
    private String repoName;
    /**
     * Set from the repository element's lastmodified attribute with every dot removed, for example
     * "1.2.3" becomes "123".
     */
    private String lastModified;
    /**
     * Stays null until loadResourcesFromRepository runs; a non-null value, even an empty list,
     * marks the repository as loaded.
     */
    private List<Resource> resources;

    /**
     * Works out scheme, host and port once, from the override property or else from the data
     * center. A malformed override makes URI.create throw IllegalArgumentException out of the
     * constructor.
     */
    public RemoteBundleRepository(Version versionOption, LaunchLogger logger, String dataCenter) {
        assert null != logger;
        assert null != dataCenter;

        this.versionOption = versionOption;
        this.logger = logger;
        this.dataCenter = dataCenter;

        String repositoryUrlOverride = System.getProperty(OVERRIDE_REPO_XML_URL_KEY);
        if (null != repositoryUrlOverride) {
            URI uri = URI.create(repositoryUrlOverride);

            // The host check ignores case; an override with no host also triggers the warning,
            // since equalsIgnoreCase(null) is false.
            if (!dataCenter.equalsIgnoreCase(uri.getHost())) {
                // DataCenters do not match, append a message to the logger.
                logger.log("WARN: The property com.apple.transporter.updater.repository.url points to a different datacenter.");
                logger.log("WARN: DataCenter = " + dataCenter + ", URL = " + repositoryUrlOverride);
            }

            String scheme = uri.getScheme();
            // Parts missing from the override fall back to the defaults: https, the data center
            // host, and port -1, which URI returns when no port is given.
            this.repositoryScheme = (null != scheme) ? scheme : "https";

            String host = uri.getHost();
            this.repositoryHost = (null != host) ? host : dataCenter;

            this.repositoryPort = uri.getPort();
        }
        else {
            this.repositoryScheme = "https";
            this.repositoryHost   = dataCenter;
            this.repositoryPort   = -1;
        }
    }

    public RemoteBundleRepository(LaunchLogger logger, String dataCenter) {
        this(null, logger, dataCenter);
    }

    /**
     * Allowed only once per instance, because the lock and null check turn a second call into
     * IllegalStateException. Parse errors are logged inside getResources and give a shorter or
     * empty list, so a failed parse still counts as loaded. A failed repository lookup throws
     * IOException and leaves resources null.
     */
    public void loadResourcesFromRepository() throws IOException {
        synchronized(this) {
            if (null != this.resources) {
                throw new  IllegalStateException("loadResourcesFromRepository has already been called.");
            }

            Pair<URI, String> repoInfo = this.getRepositoryUriAndEtag();
            this.resources = this.getResources(repoInfo);
        }
    }

    public File downloadResource(String symbolicName, VersionRange range, File scratchDir, File targetRootDir) throws IOException {
        synchronized(this) {
            if (null == resources) {
                throw new IllegalStateException("loadResourcesFromRepository() should be called first");
            }
        }

        // childOf throws IOException if the repository name resolves to the root itself or to
        // somewhere outside it.
        File targetDir = childOf(targetRootDir, repoName);


        Files.createDirectories(targetDir.toPath());


        DirectoryLock dirLock = null;
        try {
            // The lock on the target folder is held while matching resources are downloaded and
            // moved in. It is closed in finally, and errors from closing are swallowed so they
            // cannot hide the result.
            dirLock = new DirectoryLock(targetDir);
            dirLock.lock();

            // Resources are tried in index order. A match whose download or checksum fails is
            // skipped, so a later match can still succeed, and null means no match verified.
            for(Resource r : resources) {
                if (r.symbolicName.equals(symbolicName) && range.isInRange(r.version)) {
                    File downloadedFile = downloadResource(r, scratchDir, targetDir);

                    if (null != downloadedFile) {
                        return downloadedFile;
                    }
                }
            }

            return null;
        } finally {
            if (null != dirLock) {
                try {
                    dirLock.close();
                } catch (Exception exIgnore) { }
            }
        }
    }

    /**
     * Returns the index URI paired with a string made from its ETag and content length; that
     * string later keys the cache file name. With the override set, only that URL is tried and any
     * failure is an IOException. Otherwise the URL is built from the edition and version and
     * probed from the highest allowed Java major version down to 5, and the first one answering
     * HTTP 200 wins.
     */
    Pair<URI, String> getRepositoryUriAndEtag() throws IOException {
        /*
         * If this property is set, then essentially override any behavior and use the string.
         */
        String repositoryUrlOverride = System.getProperty(OVERRIDE_REPO_XML_URL_KEY);
        if (null != repositoryUrlOverride) {
            try {
                URI uri = URI.create(repositoryUrlOverride);

                if (!dataCenter.equalsIgnoreCase(uri.getHost())) {
                    // DataCenters do not match, append a message to the logger.
                    logger.log("WARN: The property com.apple.transporter.updater.repository.url points to a different datacenter.");
                    logger.log("WARN: DataCenter = " + dataCenter + ", URL = " + repositoryUrlOverride);
                }
            }
            catch(IllegalArgumentException iax) {
                // Only the cause of the IllegalArgumentException is attached, not the exception
                // itself.
                throw new IOException("Could not parse the property: " + OVERRIDE_REPO_XML_URL_KEY, iax.getCause());
            }

            Pair<URI, String> overridenInfo = testConnection(repositoryUrlOverride);
            if (null != overridenInfo) {
                logger.log("Using repository at: " + repositoryUrlOverride);
                return overridenInfo;
            }

            throw new IOException("could not connect to overriden repository");
        }

        /*
            <scheme>://<host>/transporter/repositories/<edition>/<version>/repository.xml

            <edition> - the Java edition string for the runtime version being tried
            <version> - the version of the bundle. If missing then "latest" is assumed.
        */

        /*
            The default is to use the same runtime version as the parent (no property override).
            The property override can lower the highest JRE version that is looked for.
         */
        int maximumUpdaterRuntimeVersion = RuntimeUtils.getJavaMajorVersion();//the runtime this JVM is using
        // The property can only lower the limit. On a Java 17 runtime, "11" probes editions for 11
        // down to 5, while "21" still starts at 17. A value that is not a number is logged and the
        // runtime version is kept.
        String maxJreVersion = System.getProperty(UPDATER_MAX_RUNTIME_KEY);
        if (null != maxJreVersion) {
            try {
                int x = Integer.parseInt(maxJreVersion);
                /*
                    The max is wherever the updater is running OR the selected version,
                    whichever is smaller.
                 */
                maximumUpdaterRuntimeVersion = Math.min(maximumUpdaterRuntimeVersion, x);

            } catch(NumberFormatException nfx) {
                logger.logError("Could not parse the \"" + UPDATER_MAX_RUNTIME_KEY + "\" property with value of: " + maxJreVersion, nfx);
            }
        }

        for(int javaMajorVersion = maximumUpdaterRuntimeVersion; javaMajorVersion >= 5; --javaMajorVersion) {
            String edition = RuntimeUtils.getJavaEditionString(javaMajorVersion);
            String versionString = (versionOption != null) ? versionOption.toString() : "latest";
            String uri = String.format("%1$s://%2$s/transporter/repositories/%3$s/%4$s/repository.xml",
                repositoryScheme, repositoryHost, edition, versionString);
            Pair<URI, String> repositoryInfo = testConnection(uri);
            if (null != repositoryInfo) {
                return repositoryInfo;
            }
        }

        throw new IOException("Could not connect to any repositories");
    }

    /**
     * Sends a HEAD request and returns null for anything other than 200, including any thrown
     * exception, which is logged. The connection is always disconnected.
     */
    private Pair<URI, String> testConnection(String urlString) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("HEAD");
            BootstrapUtil.setUserAgent(conn);

            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String etag = conn.getHeaderField("Etag");
            long contentLength = conn.getContentLengthLong();

            // A missing ETag header turns into the text "null", and an unknown length into -1. The
            // result is still a usable cache key, but it is less specific.
            String info = "Etag=" + etag + "|content-length=" + String.valueOf(contentLength);

            return Pair.<URI, String>of(url.toURI(), info);
        }
        catch(Exception iox) {
            logger.logError("An error occurred checking the HEAD for: " + urlString + " " + iox.getMessage(), iox);
        }
        finally {
            if (null != conn) {
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * Each attempt writes to a fresh random name in scratchDir, so concurrent or leftover
     * downloads never share a temp file. Returns null on a checksum mismatch or any exception,
     * after logging it.
     */
    private File downloadResource(Resource resource, File scratchDir, File targetDir) {
        UUID uuid = UUID.randomUUID();
        File tmpFile = new File(scratchDir, uuid.toString() + ".tmp");

        HttpURLConnection conn = null;

        try {
            URI adjustedURI = resource.getAdjustedURI(repositoryScheme, repositoryHost, repositoryPort);

            URL url = adjustedURI.toURL();
            conn              = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            BootstrapUtil.setUserAgent(conn);

            conn.connect();

            logger.log (String.format ("Analyzing remote bundle resource %s...", resource.symbolicName));

            // CREATE without TRUNCATE_EXISTING is enough here because the UUID name is new.
            // copyStreamReturningDigest closes this stream and the connection's input stream.
            OutputStream os = Files.newOutputStream(tmpFile.toPath(), StandardOpenOption.CREATE);

            byte[] digest = copyStreamReturningDigest(conn.getInputStream(), os, "MD5");

            String downloadedMD5 = StringUtil.byteArrayToHexString(digest);

            // The hex digest is compared ignoring case, so an index that lists the checksum in
            // uppercase still matches.
            if (downloadedMD5.equalsIgnoreCase(resource.md5)) {
                File ultimateTarget = childOf(targetDir, resource.fname);
                // REPLACE_EXISTING overwrites a bundle of the same file name already in the
                // folder. After the move the temp file is gone, so the cleanup in finally does
                // nothing.
                Files.move(tmpFile.toPath(), ultimateTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);

                logger.log ("  ... updated bundle successfully retrieved.");

                return ultimateTarget;
            } else {
                logger.logError("Invalid checksum on resource download for: " + adjustedURI + " expected: " + resource.md5 + ", received: " + downloadedMD5, null);
            }
        } catch(Exception ex) {
            logger.logError("An error occurred downloading: " + resource.uri + " " + ex.getMessage(), ex);
        }
        finally {
            // This runs on every path. It removes the temp file after a bad checksum or a failed
            // copy, or marks it for deletion at JVM exit if the delete fails.
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    // best attempt at cleaning up the bad download
                    tmpFile.deleteOnExit();
                }
            }

            if (null != conn) {
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * Resolves name against baseDir and rejects results that canonicalize to the base itself or
     * outside it. For example, "." and "../x" both throw IOException, while "bundle.jar" returns
     * baseDir/bundle.jar. The returned File is not the canonical form.
     */
    private static File childOf(File baseDir, String name) throws IOException {
        File base = baseDir.getCanonicalFile();
        File child = new File(baseDir, name);
        File canonicalChild = child.getCanonicalFile();
        if (canonicalChild.equals(base) || !canonicalChild.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid name outside of directory " + base.getAbsolutePath() + ": " + name);
        }
        return child;
    }

    /**
     * Copies in 8192-byte chunks through a DigestOutputStream, so the digest covers exactly the
     * bytes written. The flush must happen before os is closed, or bytes still in the
     * BufferedOutputStream would be missing from the file. The digest stays correct either way,
     * since it is updated on write. Both streams passed in are closed here.
     */
    private byte[] copyStreamReturningDigest(final InputStream is, final OutputStream os, final String digestAlgorithm) throws NoSuchAlgorithmException, IOException {
        assert null != is;
        assert null != digestAlgorithm;

        int bytesRead;
        byte[] buf = new byte[8192];
        BufferedInputStream bis = new BufferedInputStream(is);
        DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream(os), MessageDigest.getInstance(digestAlgorithm));

        while(-1 != (bytesRead = bis.read(buf))) {
            dos.write(buf, 0, bytesRead);
        }

        dos.flush();
        os.close();
        is.close();

        return dos.getMessageDigest().digest();
    }

    /**
     * The name is the hex SHA-256 of the URI text followed by the ETag/length string, plus
     * ".repo.xml". A new ETag or size gives a new name, so an outdated cached index is never
     * picked up again.
     */
    String repositoryFileName(Pair<URI, String> pair) {
        try {
            byte[] uriBytes = pair.left.toString().getBytes(StandardCharsets.UTF_8);
            byte[] etagBytes = pair.right.getBytes(StandardCharsets.UTF_8);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(uriBytes);
            digest.update(etagBytes);

            return StringUtil.byteArrayToHexString(digest.digest()) + ".repo.xml";
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("Could not find SHA-256 algorithm, please re-install iTMSTransporter.");
        }
    }

    /**
     * In order to prevent repeated downloading of the repository.xml file this method will create an InputStream
     * for the XML parser, caching the repository.xml in the "etc" directory of transporter's local configuration home.
     *
     * The download is first written to the .scratch directory and then moved into its final location. This is only
     * done when there isn't an existing cached repository.xml file in its final location.
     *
     * Once a file is properly cached, the code will skip caching repository.xml on subsequent runs.
     */
    InputStream repositoryXmlInputStream(Pair<URI, String> pair) throws IOException {
		/*
			The cached file name is derived from the uri + Etag.
		 */

        File etcDir = new File (FileUtil.localConfigHome(), "etc");

        // check to make sure the etc dir isn't a FILE
        if (etcDir.exists()) {
            // A plain file in the place of etc is deleted and replaced by a directory. If it
            // cannot be deleted, caching is turned off and the index is streamed straight from the
            // server.
            if (etcDir.isFile()) {
                if (etcDir.delete()) {
                    etcDir.mkdirs();
                }else
                    logger.logError("Cannot create directory, because it is a file and cannot be deleted. " + etcDir.getAbsolutePath(), null);
            }
        }else {
            etcDir.mkdirs();
        }
        // Also false when mkdirs failed, which leads to the uncached path below.
        boolean canCache = etcDir.exists();

        if(!canCache) {
            URL url = pair.left.toURL();
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            BootstrapUtil.setUserAgent(conn);

            conn.connect();

            return conn.getInputStream();
		}

        // A cache hit opens the local copy without any network request, and the URI/ETag lookup
        // has already shown the content is current.
        String cachedRepositoryFileName = repositoryFileName(pair);
        File cachedRepositoryFile = new File(etcDir, cachedRepositoryFileName );
        if (cachedRepositoryFile.exists()) {
            logger.log ("Using cached repository.xml file at: " + cachedRepositoryFile.getAbsolutePath());

            // saves the location of the repository file
            System.setProperty(CACHED_REPO_XML_FILE_KEY, cachedRepositoryFile.getAbsolutePath());

            return Files.newInputStream(cachedRepositoryFile.toPath(), StandardOpenOption.READ);
        }

        File tmpDir = new File(etcDir,".scratch");
        tmpDir.mkdirs();
        // The download goes to a unique temp file in .scratch first, so a half-finished transfer
        // never shows up under the cached name.
        File tmpFile = File.createTempFile(cachedRepositoryFileName, ".repo.xml", tmpDir);

        URL url = pair.left.toURL();
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        BootstrapUtil.setUserAgent(conn);
        conn.connect();

        try(InputStream is = conn.getInputStream()) {
            Files.copy(is, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // If the rename fails, the file is copied instead and the temp file is then deleted or
        // marked for deletion at exit. A failed copy is only printed, and the existence check
        // below decides what happens next.
        if (!tmpFile.renameTo(cachedRepositoryFile)) {
            try {
                        /*
                            Fall back to copying when the rename fails.
                         */
                Files.copy(tmpFile.toPath(), cachedRepositoryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception iex) {
                iex.printStackTrace();
            } finally {
                if (!tmpFile.delete()) {
                    tmpFile.deleteOnExit();
                }
            }
        }

        if (cachedRepositoryFile.exists()) {
            logger.log ("Caching repository.xml file to: " + cachedRepositoryFile.getAbsolutePath());
            // saves the location of the repository file
            System.setProperty(CACHED_REPO_XML_FILE_KEY, cachedRepositoryFile.getAbsolutePath());
            return Files.newInputStream(cachedRepositoryFile.toPath(), StandardOpenOption.READ);
        } else {
			/*
			 The cache could not be written, so retrieve the xml content again.
			 */
            URL url2 = pair.left.toURL();
            // This third request is made only when the cache file could not be created, so the
            // caller still gets the index content.
            HttpURLConnection conn2 = (HttpURLConnection) url2.openConnection();
            conn2.setRequestMethod("GET");
            BootstrapUtil.setUserAgent(conn2);
            conn2.connect();
            return conn2.getInputStream();
        }
    }

    /**
     * Disables external entities, then passes every StAX event to handleEvent. One stack holds the
     * element paths and the other holds the resources still open. Any exception is logged and ends
     * parsing, and whatever resources were already complete are returned, so the result is never
     * null.
     */
    List<Resource> getResources(Pair<URI, String> pair) {
        List<Resource> results = new ArrayList<>();

        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLEventReader reader = null;
        try {
            reader = factory.createXMLEventReader(repositoryXmlInputStream(pair));
            Stack<Resource> stack = new Stack<>();
            Stack<String> elementStack = new Stack<>();

            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                // The two stacks are created fresh for each parse, and handleEvent is the only
                // thing that changes them.
                handleEvent(event, elementStack, stack, results);
            }
        }
        catch(Exception e) {
            logger.logError(e.getMessage(), e);
        }
        finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch(XMLStreamException ignore) { }
            }
        }

        return results;
    }

    private void handleEvent(XMLEvent event, Stack<String> elementStack, Stack<Resource> stack, List<Resource> results) {
        switch(event.getEventType()) {
            case XMLStreamConstants.START_ELEMENT:
                this.handleStartElement(event.asStartElement(), elementStack, stack);
                break;

            case XMLStreamConstants.END_ELEMENT:
                this.handleEndElement(event.asEndElement(), elementStack, stack, results);
                break;

            case XMLStreamConstants.CHARACTERS:
                this.handleCharacters(event.asCharacters(), elementStack, stack);
                break;

            default:
                // left intentionally empty
                break;
        }
    }

    /**
     * Each path is the tag name followed by the parent's path, so nesting reads innermost-first.
     * For example, resource inside repository gives "resource/repository", and size inside that
     * gives "size/resource/repository". Only a resource element directly under the root repository
     * element starts a new Resource.
     */
    private void handleStartElement(StartElement event, Stack<String> elementStack, Stack<Resource> stack) {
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
            Resource r = new Resource();
            stack.push(r);
            Iterator<Attribute> attributes = event.getAttributes();
            while (attributes.hasNext()) {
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

                    String[] pathComponents = r.uri.split("/");
                    r.fname = pathComponents[pathComponents.length - 1];
                } else if ("version".equals(name)) {
                    String v = attr.getValue();
                    if (null != v) {
                        r.version = Version.parseVersion(attr.getValue());
                    }else
                        r.version = Version.emptyVersion;
                }
            }
        } else if ("repository".equals(path)) {
            Iterator<Attribute> attributes = event.getAttributes();
            while (attributes.hasNext()) {
                Attribute attr = attributes.next();
                String name = attr.getName().getLocalPart();
                if ("name".equals(name)) {
                    this.repoName = attr.getValue();
                }
                if(("lastmodified").equals(name)){
                    // Every dot is removed; for example "1.2.3" is stored as "123".
                    this.lastModified = attr.getValue().replace(".","");
                }
            }
        }
    }

    /**
     * Only text inside a size element directly under an open resource is used. It is trimmed, and
     * text that does not parse as a long leaves size unset.
     */
    private void handleCharacters(Characters event, Stack<String> elementStack, Stack<Resource> stack) {
        if (elementStack.isEmpty()) {
            return;
        }
        String element = elementStack.peek();
        if ("size/resource/repository".equals(element) && !stack.isEmpty()) {
            String size = event.getData().trim();
            try {
                long l = Long.parseLong(size);
                Resource r = stack.peek();
                r.size = l;
            } catch (NumberFormatException ex) {
                // ignored
            }
        }
    }

    /**
     * Every end tag pops one path, which keeps elementStack in step with the nesting. Closing a
     * resource moves its finished Resource into the results in document order.
     */
    private void handleEndElement(EndElement event, Stack<String> elementStack, Stack<Resource> stack, List<Resource> results) {
        String path = elementStack.pop();
        if ("resource/repository".equals(path)) {
            results.add(stack.pop());
        }
    }

}
