package com.apple.transporter.update;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import org.apache.felix.bundlerepository.Resource;

/**
 * A {@code Callable} task that downloads a jar file, storing it to disk.
 */
public class ResourceDownloader implements Callable<ResourceDownload> {

    public final Resource resource;
    public final String scheme;
    public final String host;
    public final int port;
    public final File targetDir;
    private final LaunchLogger logger;

    /**
     * Constructs a new instance of the ResourceDownloader task that downloads the
     * resource named by {@code resource} using the {@code scheme}, {@code host}
     * and {@code port}, relative to the {@code targetDir}.
     * @param resource  the resource to download
     * @param scheme    scheme of URI to use
     * @param host      the hostname of the URI to use
     * @param port      the port number of the URI to use
     * @param targetDir the destination directory
     * @param logger    the logger for download progress and errors
     */
    public ResourceDownloader(Resource resource, String scheme, String host, int port, File targetDir, LaunchLogger logger) {
        this.resource = resource;
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.targetDir = targetDir;
        this.logger = logger;
    }

    /**
     * Creates a URI from the {@code resource} and the {@code scheme}, {@code host}, and
     * {@code port} of this task. The userInfo, path, query and fragment will match those
     * found in {@code resource}.
     *
     * @return the URI to use for downloading this resource
     * @throws URISyntaxException if the new URI can't be created
     */
    private URI getURI() throws URISyntaxException {
        URI originalURI = new URI(this.resource.getURI());

        // if scheme, host and port already match, the original URI is used as is
        if(this.scheme.equalsIgnoreCase(originalURI.getScheme())
                && this.host.equalsIgnoreCase(originalURI.getHost())
                && this.port == originalURI.getPort()) {
            return originalURI;
        }

        return new URI(this.scheme,
                originalURI.getUserInfo(),
                this.host,
                this.port,
                originalURI.getPath(),
                originalURI.getQuery(),
                originalURI.getFragment());
    }

    /**
     * Compares the computed checksums with the expected ones. The SHA-256 value is
     * used whenever the resource provides one; the MD5 value is only consulted when
     * no SHA-256 value is available.
     */
    private static boolean checksumsMatch(Pair<String, String> checksums, String md5, String sha256) {
        // A blank or missing sha256 makes the check fall back to md5. If md5 is also null,
        // equalsIgnoreCase returns false and the file is treated as corrupt.
        if (null != sha256 && !sha256.trim().isEmpty()) {
            return checksums.right.equalsIgnoreCase(sha256);
        }
        return checksums.left.equalsIgnoreCase(md5);
    }

    @Override
    public ResourceDownload call() throws Exception {

        // The cache file name is symbolic name plus version, such as "a-1.0.0.jar". A file with a
        // matching checksum from an earlier run is reused without downloading.
        final String fileName = String.format("%s-%s.jar", this.resource.getSymbolicName(),
                                                       this.resource.getVersion().toString());
        final File file = new File(this.targetDir, fileName);
        final Path filePath = file.toPath();
        String md5 = (String)this.resource.getProperties().get("md5");
        String sha256 = (String)this.resource.getProperties().get("sha256");
        if (file.exists()) {
            // This stream is handed to FileUtil and is not closed in this method.
            InputStream is = Files.newInputStream(filePath, StandardOpenOption.READ);
            Pair<String, String> checksums = FileUtil.md5AndSha256InputStream(is);
            if (checksumsMatch(checksums, md5, sha256)) {
                return new ResourceDownload(resource, file, checksums.left, checksums.right);
            }
            // else existing downloaded file is wrong, so delete and start over
            if (!file.delete()) {
                throw new Exception("could not remove file: " + file.getAbsolutePath());
            }
        }

        // need to download the file.
        try {
            final URI resourceURI = getURI();
            URL resourceURL = resourceURI.toURL();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection)resourceURL.openConnection();

                String userAgent = System.getProperty("http.agent");
                if (null !=userAgent && !userAgent.trim().isEmpty()) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }

                conn.connect();
                // TRUNCATE_EXISTING makes sure a partial earlier write cannot survive. The
                // checksums are computed over the exact bytes written.
                final OutputStream os = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                final Pair<String, String> checksums = FileUtil.md5AndSha256WhileCopying(conn.getInputStream(), os);

                if (checksumsMatch(checksums, md5, sha256)){
                    logger.log("Download complete for: " + this.resource + ".");
                    return new ResourceDownload(resource, file, checksums.left, checksums.right);
                } else {
                    // On a mismatch, execution falls through to the deletion and failure exception
                    // below, so a corrupt file is never returned.
                    logger.logError("A downloaded software component is corrupted and will not be used. " + resourceURI, null);
                }
            } finally {
                if (null != conn) {
                    conn.disconnect();
                }
            }
        } catch (URISyntaxException usx) {
            logger.logError(usx.getMessage(), usx);
        } catch (IOException iox) {
            // file not found, perhaps
            logger.logError("Unable to download a software component: " + resource, iox);
        }

        // Every failure path reaches this point and removes the partial file. If deletion fails
        // now, the file is scheduled for removal when the JVM exits.
        if (!file.delete()) {
            file.deleteOnExit();
        }
        // abnormal termination
        throw new Exception("Download failed for resource: " + this.resource.getURI());
    }
}
