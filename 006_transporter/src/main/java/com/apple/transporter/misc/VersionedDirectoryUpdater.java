/*
 * Fills in bundle jars that the local directory lacks for one version, by reading a remote
 * repository index and downloading whatever is missing. The private update(StopWatch) first probes
 * candidate repository URLs with HEAD requests, from the running Java major version downward. It
 * then parses the first reachable repository.xml with a streaming parser into Resource records and
 * drops each record already satisfied by a local jar or system bundle. The rest are downloaded to
 * a scratch folder and moved into place only when their MD5 matches. Probing sets bundleJreString
 * and parsing sets lastModified, and getTargetDirectory needs both, so the probe must come before
 * the parse and both before any download.
 */
package com.apple.transporter.misc;

import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.util.StringUtil;
import com.apple.transporter.launcher.osgi.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class VersionedDirectoryUpdater {

    /**
     * One entry of the repository index, filled from the attributes of a resource element and the
     * text of its size child; fname is the last path segment of uri and is what local jars are
     * matched against.
     */
    private static class Resource {
        public Long size;
        public String md5;
        public String uri;
        public String fname;
        public String symbolicName;
        public String version;
    }
    
    private final File directory;
    private final Version version;
    /**
     * Extra jars that count as already present; they are checked alongside the jars found under
     * directory.
     */
    private final List<File> systemBundles;
    
    /**
     * Set by getRepositoryUrlAndEtag to the edition name for the Java version whose repository
     * answered; used as the first folder level under directory.
     */
    private String bundleJreString;
    /**
     * Set while parsing the root repository element, with every dot removed; used as the suffix of
     * the bundles.<lastModified> target folder.
     */
    private String lastModified;
    
    public VersionedDirectoryUpdater(final File directory, final Version version, final List<File> systemBundles) {
        this.directory = directory;
        this.version = version;
        this.systemBundles = systemBundles;
    }
    
    /**
     * The finally block stops the watch and prints every split to standard error when the system
     * property displayMissingBundleTimings or outputStopWatch is true, even if the check threw.
     */
    public void update() {
        
        final StopWatch stopWatch = new StopWatch("Missing bundle check for version: " + version.toString());
        try {
            update(stopWatch);
        } finally {
            stopWatch.stop();
            
            if (Boolean.getBoolean("displayMissingBundleTimings") || Boolean.getBoolean("outputStopWatch")) {
                stopWatch.printSplits(System.err);
            }
        }
    }
    private void update(final StopWatch stopWatch) {
        
        final Pair<URL, String> urlAndEtag = getRepositoryUrlAndEtag();
        stopWatch.split("getRepositoryUrlAndEtag"); //$NON-NLS-1$
        if (null == urlAndEtag) {
            // could not talk to server/repository...
            return;
        }
        
        // A parse failure yields an empty or partial list, so fewer or no files are then
        // downloaded.
        final List<Resource> resourcesToDownload = getResources(urlAndEtag.left);
        stopWatch.split("getResources"); //$NON-NLS-1$
        
        final List<File> jars = JarTools.findJars(directory, 3);
        stopWatch.split("findJars"); //$NON-NLS-1$
        
        // Local jars plus the system bundles form the set of files treated as already on disk.
        jars.addAll(systemBundles);
        
        final List<Resource> foundResources = new LinkedList<VersionedDirectoryUpdater.Resource>();
        
        // filter out resources that are already there
        for (final File jar : jars) {
            
            // A resource counts as present when its fname equals the jar's name and the index
            // either gives no size or gives the jar's exact length; e.g. an entry a.jar with size
            // 1200 is not satisfied by a local a.jar of 1100 bytes and stays on the download list.
            for (final Resource r : resourcesToDownload) {
                
                if (r.fname.equals(jar.getName())) {
                    
                    if (null != r.size) {
                        
                        if (r.size.longValue() == jar.length()) {
                            foundResources.add(r);
                        }
                        
                    } else {
                        foundResources.add(r);
                    }
                }
            }
            // Removal waits until the inner loop is done so the list is not changed while it is
            // being iterated; clearing foundResources makes each jar start fresh.
            resourcesToDownload.removeAll(foundResources);
            foundResources.clear();
        }
        
        if (!resourcesToDownload.isEmpty()) {
            
            // write missing files to scratch dir before moving to target directory
            // this way we can verify checksums before putting them in the final destination (target directory)
            final File targetDir = getTargetDirectory();
            // The scratch folder is a sibling of the target folder inside the bundleJreString
            // folder, so a finished file only moves between two folders with the same parent.
            final File scratchDir = new File(targetDir.getParent(), "scratch"); //$NON-NLS-1$
            if (!scratchDir.exists()) {
                scratchDir.mkdirs();
            }
            
            System.err.println("Downloading missing resources for version: " + version.toString()); //$NON-NLS-1$
            // Each resource is handled on its own; downloadResource logs its own failures, so the
            // loop always goes on to the next one.
            for (final Resource r : resourcesToDownload) {
                downloadResource(r, scratchDir, targetDir);
                stopWatch.split("DL: " + r.fname); //$NON-NLS-1$
            }
        }
    }

    /**
     * Builds a repository URL from each version's edition string and the requested version,
     * stepping down from the running Java major version to 5, and returns the first URL that
     * answers HEAD with 200 together with its Etag header, which may be null. Any other status, a
     * malformed URL or an I/O error moves on to the next lower version; if none answers, the
     * result is null and bundleJreString stays unset.
     */
    private Pair<URL, String> getRepositoryUrlAndEtag() {
        for (int javaMajorVersion = RuntimeUtils.getJavaMajorVersion(); javaMajorVersion >= 5; --javaMajorVersion) {
            final String edition = RuntimeUtils.getJavaEditionString(javaMajorVersion);
            final String uri = String.format("https://repository-host.example/transporter/repositories/%1$s/%2$s/repository.xml", edition, version);
            
            // we need to find fs location where bundles exist...
            HttpURLConnection conn = null;
            try {
                final URL url = new URL(uri); 
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("HEAD");
                conn.connect();
                final int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // continue still runs the finally block, so this connection is disconnected
                    // before the next attempt.
                    continue;
                }
                this.bundleJreString = RuntimeUtils.getBundleJreVersionString(javaMajorVersion);
                final String etag = conn.getHeaderField("Etag");
                return Pair.of(url, etag);
            } catch (final MalformedURLException murx) {
                murx.printStackTrace(System.err);
            } catch (final IOException iox) {
                System.err.println("An error occurred checking the HEAD for: " + uri + " " + iox.getMessage());
            } finally {
                if (null != conn) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }
    
    /**
     * Returns directory/<bundleJreString>/bundles.<lastModified> and creates it when absent; e.g.
     * with lastModified 12 the folder is bundles.12. Throws IllegalStateException when either
     * field has not been set yet.
     */
    private File getTargetDirectory() {
        if (null == bundleJreString) {
            throw new IllegalStateException("No bundleJreString, getRepositoryUrlAndEtag should have been called before this"); //$NON-NLS-1$
        }
        if (null == lastModified) {
            throw new IllegalStateException("No lastModified, getResources should have been called before this"); //$NON-NLS-1$
        }
        final File f1 = new File(directory, bundleJreString);
        final File f2 = new File(f1, "bundles." + lastModified);
        if (!f2.exists()) {
            f2.mkdirs();
        }
        return f2;
    }

    /**
     * Streams one resource into a uniquely named .tmp file in scratchDir while computing its MD5,
     * and renames it into targetDir under its fname only when the hex digest equals the index
     * value, ignoring case. Every error is printed rather than thrown, so one bad resource cannot
     * stop the others.
     */
    private void downloadResource(final Resource resource, final File scratchDir, final File targetDir) {
        final UUID uuid = UUID.randomUUID();
        final File tmpFile = new File(scratchDir, uuid.toString() + ".tmp"); //$NON-NLS-1$
        HttpURLConnection conn = null;
        try {

            final File ultimateTarget = new File(targetDir, resource.fname);
            // Names that resolve outside targetDir, such as a fname of .., are refused before any
            // network request is made.
            if (!isWithinDirectory(targetDir, ultimateTarget)) {
                System.err.println("Invalid file name on resource download for: " + resource.uri); //$NON-NLS-1$
                return;
            }

            final URL url = new URL(resource.uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            
            System.err.println(String.format("Analyzing remote bundle resource %s...", resource.symbolicName));
            
            final OutputStream os = Files.newOutputStream(tmpFile.toPath(), StandardOpenOption.CREATE);
            final byte[] digest = copyStreamReturningDigest(conn.getInputStream(), os, "MD5"); //$NON-NLS-1$
            final String downloadedMD5 = StringUtil.byteArrayToHexString(digest);
            
            // equalsIgnoreCase is false when the index gave no md5, so such a resource is never
            // moved into the target folder.
            if (downloadedMD5.equalsIgnoreCase(resource.md5)) {
                tmpFile.renameTo(ultimateTarget);
                System.err.println("  ... updated bundle successfully retrieved.");
            } else {
                System.err.println("Invalid checksum on resource download for: " + resource.uri); //$NON-NLS-1$
            }
        } catch (final MalformedURLException murx) {
            murx.printStackTrace(System.err);
        } catch (final NoSuchAlgorithmException nsax) {
            nsax.printStackTrace(System.err);
        } catch (final Exception ex) {
            System.err.println("An error occurred downloading: " + resource.uri + " " + ex.getMessage()); //$NON-NLS-1$
        } finally {
            // Removes a temp file left after a checksum mismatch or an error; if it cannot be
            // deleted now, it is scheduled for deletion at JVM exit.
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    tmpFile.deleteOnExit();
                }
            }
            if (null != conn) {
                conn.disconnect();
            }
        }
       
    }
    
    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The file
     * must start with the base path plus a separator and be longer than that prefix, which also
     * excludes the base itself; for base /a/b, /a/b/c.jar passes while /a/bc.jar and /a/b fail.
     */
    private static boolean isWithinDirectory(final File baseDir, final File file) throws IOException {
        final String basePath = baseDir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix) && filePath.length() > prefix.length();
    }

    /**
     * Copies is to os in 8192-byte chunks through a DigestOutputStream, so the digest covers
     * exactly the bytes written, then closes both streams and returns the digest bytes, 16 for
     * MD5. An unknown algorithm name throws NoSuchAlgorithmException before any byte is read.
     */
    public byte[] copyStreamReturningDigest(final InputStream is, final OutputStream os, final String digestAlgorithm) 
            throws NoSuchAlgorithmException, IOException {
        
        assert null != is;
        assert null != digestAlgorithm;
        
        final byte[] buf = new byte[8192];
        int bytesRead;
        final BufferedInputStream bis = new BufferedInputStream(is);
        
        final DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream(os), MessageDigest.getInstance(digestAlgorithm));
        while (-1 != (bytesRead = bis.read(buf))) {
            dos.write(buf, 0, bytesRead);
        }
        // The flush is needed because the BufferedOutputStream may still hold the last chunk,
        // which closing os directly would drop.
        dos.flush();
        os.close();
        is.close();
        return dos.getMessageDigest().digest();
    }

    /**
     * Fetches the index with GET and passes each StAX event to handleEvent, which adds finished
     * Resource records to results. External entities and DTD processing are switched off on the
     * factory. Any exception is printed, and the records collected so far are returned.
     */
    private List<Resource> getResources(final URL repositoryURL) {
        final List<Resource> results = new ArrayList<Resource>();
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

        XMLEventReader reader = null;
        HttpURLConnection conn = null;
        try {
            // The round trip through toURI throws URISyntaxException for a URL that is not a valid
            // URI, which the catch below turns into an empty result.
            final URL url = repositoryURL.toURI().toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            reader = factory.createXMLEventReader(conn.getInputStream());
            // elementStack holds one child-first path per open element; stack holds the Resource
            // being built for the currently open resource element.
            final Stack<Resource> stack = new Stack<VersionedDirectoryUpdater.Resource>();
            final Stack<String> elementStack = new Stack<String>(); 
            
            while (reader.hasNext()) {
                final XMLEvent event = reader.nextEvent();
                handleEvent(event, elementStack, stack, results);
            }

        } catch (final Exception e) {
            e.printStackTrace();
            
        } finally {
            if (null != reader) {
                try { reader.close(); } catch (final XMLStreamException e) {/**/}
            }
        }

        return results;
    }

    /**
     * Only start, end and character events are passed on; comments, processing instructions and
     * document events are ignored.
     */
    private void handleEvent(final XMLEvent event, final Stack<String> elementStack, final Stack<Resource> stack, final List<Resource> results) {
        switch (event.getEventType()) {

        case XMLEvent.START_ELEMENT:
            handleStartElement(event.asStartElement(), elementStack, stack);
            break;

        case XMLEvent.END_ELEMENT:
            handleEndElement(event.asEndElement(), elementStack, stack, results);
            break;

        case XMLEvent.CHARACTERS:
            handleCharacters(event.asCharacters(), elementStack, stack);
            break;
        }

    }

    /**
     * Pushes a path built child-first from the parent's path: a resource inside the root
     * repository gives resource/repository, and a size inside that gives size/resource/repository.
     * Only a resource directly under the root starts a new Resource, and only the root repository
     * element sets lastModified.
     */
    private void handleStartElement(final StartElement event, final Stack<String> elementStack, final Stack<Resource> stack) {
        final String tagName = event.getName().getLocalPart();
        final String path;
        if (elementStack.isEmpty()) {
            path = tagName;
            elementStack.push(tagName);
        } else {
            final String previousPath = elementStack.peek();
            path = tagName + "/" + previousPath; //$NON-NLS-1$
            elementStack.push(path);
        }

        if ("resource/repository".equals(path)) { //$NON-NLS-1$
            final Resource r = new Resource();
            stack.push(r);
            
            @SuppressWarnings("unchecked")
            final Iterator<Attribute> attributes = event.getAttributes();
            while(attributes.hasNext()) {
                final Attribute attr = attributes.next();
                
                final String name = attr.getName().getLocalPart();
                if ("md5".equals(name)) {//$NON-NLS-1$
                    r.md5 = attr.getValue();
                } else if ("symbolicname".equals(name)) { //$NON-NLS-1$
                    r.symbolicName = attr.getValue();
                } else if ("uri".equals(name)) { //$NON-NLS-1$
                    r.uri = attr.getValue();
                    // split drops trailing empty strings, so a uri ending in /lib/a-1.0.jar gives
                    // a-1.0.jar, and one ending in /lib/ gives lib.
                    final String[] pathComponents = r.uri.split("/"); //$NON-NLS-1$
                    r.fname = pathComponents[pathComponents.length - 1];
                } else if ("version".equals(name)) { //$NON-NLS-1$
                    r.version = attr.getValue();
                }
            }
        } else if ("repository".equals(path)) { //$NON-NLS-1$
            
            @SuppressWarnings("unchecked")
            final Iterator<Attribute> attributes = event.getAttributes();
            while(attributes.hasNext()) {
                final Attribute attr = attributes.next();
                
                final String name = attr.getName().getLocalPart();
                if ("lastmodified".equals(name)) {//$NON-NLS-1$
                    // e.g. a lastmodified value of 1.2 is stored as 12.
                    lastModified = attr.getValue().replace(".", ""); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /**
     * Sets size only for text inside the size element of the current resource. Whitespace is
     * trimmed, and text that is not a long leaves size null, which the caller treats as matching
     * any local length. If the parser splits the text into several events, each piece is parsed
     * separately and the last valid one is kept.
     */
    private void handleCharacters(final Characters event, final Stack<String> elementStack, final Stack<Resource> stack) {
        if (elementStack.isEmpty()) {
            return;
        }
        final String element = elementStack.peek();
        if ("size/resource/repository".equals(element)) { //$NON-NLS-1$
            if (!stack.isEmpty()) {
                final String size = event.getData().trim();
                try {
                    final long l = Long.parseLong(size);
                    final Resource r = stack.peek();
                    r.size = Long.valueOf(l);
                } catch (final NumberFormatException e) {/**/}
            }
        }
    }

    /**
     * Pops the path pushed by the matching start element; closing a resource element moves its
     * finished record into results.
     */
    private void handleEndElement(final EndElement event, final Stack<String> elementStack, final Stack<Resource> stack, final List<Resource> results) {
        final String path = elementStack.pop();

        if ("resource/repository".equals(path)) { //$NON-NLS-1$
            results.add(stack.pop());
        }
    }
}
