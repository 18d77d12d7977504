package com.apple.transporter.bootstrap;

import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.osgi.VersionRange;
import com.apple.transporter.launcher.util.DataCenterUtil;
import com.apple.transporter.launcher.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A process-wide singleton that cleans arguments, copies properties into system properties and
 * builds HTTP headers.
 */
public class BootstrapUtil {

    /**
     * Instance of DataCenterUtil for various data center related utilities.
     */
    private final DataCenterUtil dataCenterUtil;

    /**
     * Single instance of BootstrapUtil.
     */
    private static BootstrapUtil SHARED_INSTANCE;

    /**
     * Hidden constructor for utility class.
     */
    private BootstrapUtil(DataCenterUtil dataCenterUtil) {
        super();
        this.dataCenterUtil = dataCenterUtil;
    }

    public DataCenterUtil getDataCenterUtil() {
        return dataCenterUtil;
    }

    /**
     * Checks and cleans whacky arguments. Also enables OSGi logging.
     *
     * @param inputArgs Array of string arguments.
     * @return altered array of input values.
     */
    public String[] checkAndCleanArguments(String[] inputArgs) {
        // Arguments are matched one by one, with no look-ahead.
        List<String> argList = new ArrayList<String>(inputArgs.length);
        for (String arg : inputArgs) {
            boolean keep = true;

            // The -enableOSGiLogging flag turns on OSGi logging and is removed from the arguments.
            if (arg.equalsIgnoreCase("-enableOSGiLogging")) {
                // Matched case-insensitively. The flag is consumed and never reaches the launched
                // program.
                System.setProperty("enableOSGiLogging", String.valueOf(true));
                keep = false;
            }

            // If there is a com.apple.transporter.updater.repository.url
            // flag sent in, set it as a system property.
            if (arg.startsWith("-Dcom.apple.transporter.updater.repository.url=")) {
                // The value must not contain '='. With "a=b=c" the split gives three parts and the
                // property is silently not set. The argument itself is kept either way.
                String[] split = arg.split("=");
                if (split.length == 2) {
                    System.setProperty("com.apple.transporter.updater.repository.url", split[1]);
                }
            }

            if (keep) {
                argList.add(arg);
            }
        }

        return argList.toArray(new String[argList.size()]);
    }


    /**
     * Loads named properties file by searching the classloader for the corresponding resource.
     *
     * @param klass Class path to search for resources in.
     * @param name  File name of properties to load.
     */
    public Properties loadProperties(Class<?> klass, String name) throws IOException {
        // Read and parse failures are both turned into the single IOException below.
        try (InputStream is = klass.getClassLoader().getResourceAsStream(name)) {
            if (null != is) {
                Properties p = new Properties();
                p.load(is);
                return p;
            }
        } catch (IOException e) {
            // Fall back to IOException
        }
        // A missing resource and a read error are reported in the same way, so the caller cannot
        // tell them apart.
        throw new IOException("Could not load properties file: " + name);
    }

    /**
     * Given a properties object, iterates over the key=value pairs and sets those
     * properties that are globally relevant for other, non-bootstrapper classes in this VM.
     *
     * @param props
     */
    public void setSystemPropsFromProps(Properties props) {
        // What system properties do we need to set from the properties?
        String setSystemPropertiesKeyList = props.getProperty("setSystemProperties");
        if (null == setSystemPropertiesKeyList) {
            // Without the setSystemProperties key, no system properties are changed.
            return;
        }
        // Remove the set system properties, since we already know we're setting those.
        props.remove("setSystemProperties");

        // Break the list apart by , and loop.
        String[] keys = setSystemPropertiesKeyList.split(",");
        for (String key : keys) {
            // Trim may not be necessary.
            key = key.trim();

            // If they specified a * at the end, we need to find all properties
            // with that prefix and set all of those properties in the system properties space.
            if (key.endsWith("*")) {
                // Example: "http.*" becomes the prefix "http.", which copies every key that starts
                // with it. A lone "*" copies all properties.
                String keyPrefix = key.substring(0, key.length() - 1);

                // Now we have to process all of the keys in the properties file to see
                // which have keys starting with this prefix.
                for (String propKey : props.stringPropertyNames()) {
                    if (propKey.startsWith(keyPrefix)) {
                        String value = props.getProperty(propKey);
                        if (null != value) {
                            System.setProperty(propKey, value);
                        }
                    }
                }
            } else {
                // Listed keys that are absent are skipped and not cleared.
                String value = props.getProperty(key);
                if (null != value) {
                    System.setProperty(key, value);
                }
            }
        }
    }

    /**
     * <pre>
     * Determine the OSGi flavor for the given run version and return the symbolic
     * name of that flavor's OSGi framework.
     *
     * 2 levels of indirection here:
     *
     *      e.g. felix:felix.symbolicName -> org.apache.felix.framework
     *
     * The flavor comes from the first osgi.flavor.range.* entry whose range contains
     * the run version, or from osgi.flavor otherwise.
     * </pre>
     *
     * @param runVersion
     * @param props
     * @return
     */
    public String getOsgiFrameworkSymbolicName(final Version runVersion, final Properties props) {
        // This uses the same flavor selection as BootstrapHelper.setupClassLoader, and the same
        // non-deterministic ordering when ranges overlap. The casts fail if the properties hold
        // non-String keys or values.
        String osgiFlavor = props.entrySet().stream()
                // Limit only the keys that start with the osgi.flavor.range.
                .filter((Map.Entry<Object, Object> e) -> ((String) e.getKey()).startsWith("osgi.flavor.range."))
                // And then map them to create the list of raw ranges
                .map((Map.Entry<Object, Object> entry) -> {
                    String flavor = (String) entry.getValue();
                    String key = (String) entry.getKey();
                    String rangeString = key.substring("osgi.flavor.range.".length());
                    VersionRange range = VersionRange.parse(rangeString);
                    return Pair.of(range, flavor);
                })
                .filter(pair -> ((VersionRange) pair.left).isInRange(runVersion))
                .findFirst()
                .map(p -> (String) p.right)
                .orElse(props.getProperty("osgi.flavor"));
        // With the correct flavor identified, we now return the proper symbolic name
        final String symbolicName = props.getProperty(osgiFlavor + ".symbolicName");
        // Returns null when the flavor has no .symbolicName entry.
        return symbolicName;
    }

    /**
     * Sets the User-Agent request header from the http.agent system property, if set.
     *
     * @param conn HttpURLConnection to set connection user agent string on.
     */
    public static void setUserAgent(HttpURLConnection conn) {
        final String userAgent = System.getProperty("http.agent");

        // A blank agent is skipped so that the connection keeps its default User-Agent header.
        if (null != userAgent && !userAgent.trim().isEmpty()) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
    }

    /**
     * Factory method to return singleton instance of BootstrapUtil.
     *
     * @param dataCenterUtil
     * @return instance of BootstrapUtil
     */
    public static synchronized BootstrapUtil sharedInstance(final DataCenterUtil dataCenterUtil) {
        // Only the first call's argument is used. Later calls get the existing instance, whatever
        // they pass.
        if (null == SHARED_INSTANCE) {
            SHARED_INSTANCE = new BootstrapUtil(dataCenterUtil);
        }
        return SHARED_INSTANCE;
    }

    /**
     * Factory method to return singleton instance of BootstrapUtil
     *
     * @return instance of BootstrapUtil
     */
    public static synchronized BootstrapUtil sharedInstance() {
        if (null == SHARED_INSTANCE) {
            // Debug mode is read from the debugBootstrapper system property only when the instance
            // is first created.
            SHARED_INSTANCE = new BootstrapUtil(new DataCenterUtil(Boolean.getBoolean("debugBootstrapper")));
        }
        return SHARED_INSTANCE;
    }
}
