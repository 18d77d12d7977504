/*
 * Static helpers shared by the bootstrap code: argument cleanup that turns certain flags into
 * system properties, loading and promoting properties, recursive deletion of paths, and adjusting
 * request URIs and headers. Most failures are reported and swallowed; BOOTSTRAP_LOGGER is used
 * when it is set, otherwise stack traces go to stderr.
 */
package com.apple.transporter.bootstrap;

import com.apple.transporter.launcher.api.LaunchLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BootstrapUtil {
    /**
     * Optional logger for purgePath; while it is null, failures print stack traces instead.
     */
    public static LaunchLogger BOOTSTRAP_LOGGER;

    private BootstrapUtil() {
    } // this class is design to never be instaniated.

    /**
     * Returns a new array without -enableOSGiLogging (matched ignoring case), which sets the
     * enableOSGiLogging property instead. The repository URL argument stays in the list but is
     * also copied to a system property, and only when the value holds no further '='; a value like
     * x=y splits into three parts and is ignored.
     */
    public static String[] checkAndCleanArguments(String[] inputArgs) {

        List<String> argList = new ArrayList<>(inputArgs.length);

        for (String arg : inputArgs) {
            boolean keep = true;
            if (arg.equalsIgnoreCase("-enableOSGiLogging")) {
                System.setProperty("enableOSGiLogging", String.valueOf(true));
                keep = false;
            }

            if (arg.startsWith("-Dcom.apple.transporter.updater.repository.url=")) {
                String[] split = arg.split("=");
                if (split.length == 2)
                    System.setProperty("com.apple.transporter.updater.repository.url", split[1]);
            }

            if (keep) argList.add(arg);
        }

        return argList.toArray(new String[argList.size()]);
    }

    /**
     * Reads the resource through the class's own loader; a missing resource raises IOException,
     * and the stream is closed in every case, with errors from close ignored.
     */
    public static Properties loadProperties(Class<?> klass, String name) throws IOException {
        InputStream is = null;

        try {
            is = klass.getClassLoader().getResourceAsStream(name);
            if (null == is) {
                throw new IOException("Could not load properties file: " + name);
            }

            Properties p = new Properties();
            p.load(is);

            return p;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * setSystemProperties holds a comma-separated key list; each listed key that has a value is
     * copied to the system properties after trimming, so "a, b" copies a and b. Removing the list
     * key makes a second call do nothing.
     */
    public static void setSystemPropsFromProps(Properties props) {
        String setSystemPropertiesKeyList = props.getProperty("setSystemProperties");
        if (null == setSystemPropertiesKeyList) {
            return;
        }

        props.remove("setSystemProperties");

        String[] keys = setSystemPropertiesKeyList.split(",");
        for (String key : keys) {
            key = key.trim(); // remove any spaces.
            String value = props.getProperty(key);
            if (null != value) {
                System.setProperty(key, value);
            }
        }
    }

    public static void purgeFile(File file) {
        Path path = file.toPath();
        purgePath(path);
    }

    /**
     * Deletes each file as it is visited and each directory after its contents, so the tree is
     * removed bottom-up; a plain file path is deleted too. A path that does not exist counts as
     * already purged.
     */
    public static void purgePath(Path path) {
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);

                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (NoSuchFileException e) {
            // ignore error, we are purging, so it is already gone!  This is cool!
        } catch (DirectoryNotEmptyException dnex) {
            // log but ignore
            if (null != BOOTSTRAP_LOGGER) {
                BOOTSTRAP_LOGGER.logError("Could not remove directory: " + dnex.getFile() + " it is not empty.", null);
            } else {
                dnex.printStackTrace();
            }
        } catch (IOException iox) {
            // log but ignore
            if (null != BOOTSTRAP_LOGGER) {
                BOOTSTRAP_LOGGER.logError("Could not purge file: " + path.toAbsolutePath(), null);
            } else {
                iox.printStackTrace();
            }
        }
    }

    /**
     * Replaces the URI's host with the DataCenter.static.content property when that is set and
     * non-blank, keeping scheme, port, path, query and fragment but not user info. Malformed input
     * becomes an IllegalArgumentException.
     */
    public static URI adjustUriForDataCenter(String resourceUri) {
        try {
            URI uri = new URI(resourceUri);
            String dataCenter = System.getProperty("DataCenter.static.content");
            if (null == dataCenter || dataCenter.trim().isEmpty()) {
                return uri;
            }

            return new URI(uri.getScheme(), null, dataCenter.trim(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException usx) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Copies the http.agent value built by BootstrapHelper onto the connection; when it is unset
     * or blank, the connection's default header is left alone.
     */
    public static void setUserAgent(HttpURLConnection conn) {
        String userAgent = System.getProperty("http.agent");
        if (null != userAgent && !userAgent.trim().isEmpty()) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
    }
}
