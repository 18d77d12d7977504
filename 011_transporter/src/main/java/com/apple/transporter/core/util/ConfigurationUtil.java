package com.apple.transporter.core.util;

import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Functions used to manage configuration data.
 *
 */
public class ConfigurationUtil {

    /**
     * @return - The URL prefix used by the Transporter client to query the static content server for all static
     * configuration data (remote config files, icons, etc.). By default this is:
     * "https://contentdelivery.itunes.apple.com/transporter/"
     *
     * It can be overridden by the Java System variable "com.apple.transporter.static.content.baseUrl"
     *
     * If the override does not end with a forward slash ("/"), one will be added.
     */
    public static String defaultStaticUrlPrefix() {
        String s = SysProps.getString("com.apple.transporter.static.content.baseUrl", "https://contentdelivery.itunes.apple.com/transporter/").get();
        s=s.trim();
        return s.endsWith("/") ? s : s+"/";
    }

    /**
     * @return - The URL used by Transporter client to query the static content server for a property listing of default
     * values for all command line arguments and JVM arguments of the Transporter client.
     */
    public static String defaultsPropertiesURL() {
        return defaultStaticUrlPrefix() + defaultsPropertiesFileName;
    }

    /**
     * Loads a set of default system properties from the Defaults.properties configuration file (see
     * {@link #getConfigurationFileStream(String, String)}).  Each loaded value replaces an existing system property
     * of the same key, unless the system property "&lt;key&gt;.ignore" is set to true.
     */
    public static void loadPropertyDefaults() {

        loadResourceProperties();

        InputStream propertiesStream = null;

        try {
            // The remote copy, when fetched, is saved locally first and then read back through the
            // local path lookup below.
            propertiesStream = getConfigurationFileStream(refreshDefaultsFromRemote()?defaultsPropertiesURL():null, defaultsPropertiesFileName);
            if (propertiesStream != null) {
                Properties props = new Properties();
                // The outer reference is cleared so ownership passes to try-with-resources.
                try (InputStream pstream = propertiesStream) {propertiesStream = null; props.load(pstream);}
                for (Object o: props.keySet()) {
                    String key = (String)o;
                    String value = props.getProperty(key);

                    // if, and only if, there is a <key>.ignore=true entry in the system properties, then ignore this property
                    if (Boolean.getBoolean(key+".ignore")) {
                        Logger.debug("Ignoring Defaults.properties property for key: \""+key+"\" with: \""+value+"\".");
                    } else {
                        // Defaults.properties values override existing system properties, unlike
                        // the resource properties loaded above.
                        String oldValue = System.setProperty(key, value);
                        if (oldValue != null && !Objects.equals(value, oldValue)) {
                            Logger.debug("Replacing System.property for key: \"" + key + "\" with: \"" + value + "\", old value: \"" + oldValue+"\"");
                        }
                    }

                }
            }
        } catch (IOException iox) {
            // swallow exceptions loading the default properties
        }
    }

    /**
     * Loads default properties from resources rather than JVM arguments
     */

    public static void loadResourceProperties() {
        try {
            loadNamedResourceProperties("Properties");
            loadNamedResourceProperties("build-version.properties");
        } catch (IOException iox) {
            // Missing bundled resources are treated as a broken install and abort startup.
            String message = "An expected configuration file was not found.  Please reinstall Transporter.\n" + iox.getMessage();
            Logger.error(message);
            throw new IllegalStateException(message);
        }

    }

    private static void loadNamedResourceProperties(String name) throws StreamUtil.ResourceNotFoundException, IOException {
        try (InputStream is = StreamUtil.getResourceAsStream(TransporterGlobalValues.getMainBundle(), name)) {
            Properties props = new Properties();
            props.load(is);
            Properties sysProps = System.getProperties();
            for (Map.Entry<Object, Object> entry: props.entrySet()) {
                // Existing system properties win; resource values only fill gaps.
                sysProps.putIfAbsent(entry.getKey(), entry.getValue());
            }
            System.setProperties(sysProps);
        }
    }

    /**
     * Returns an inputstream for the named configuration file.
     *
     * If a remote URL is given, the file is first downloaded from the static content server and an attempt is made
     * to write the downloaded data to the configuration data home directory.
     *
     * If the file exists in the configuration data home directory, the first of the following that can be opened
     * is used:
     *
     * <ol>
     *   <li>The configuration override directory</li>
     *   <li>The configuration data home directory</li>
     * </ol>
     *
     * Otherwise the bundled resource of that name is used.
     *
     * @param remoteUrl The URL to the static content server.  If the url is null, no attempt is made to contact the server
     * @param name The name of the file
     *
     * @return An InputStream for the file's data
     */
    public static InputStream getConfigurationFileStream(String remoteUrl, String name) {

        File localConfigHome = CoreFileUtil.localConfigHome();
        File localConfigFullPath = null;
        File localConfigOverrideFullPath = null;


        if (localConfigHome != null) {
            localConfigFullPath = new File(localConfigHome.getAbsolutePath(), name);
            localConfigOverrideFullPath = new File(CoreFileUtil.localConfigHomeOverride(), name);
        }

        if (remoteUrl != null) {
            byte[] remoteData = fetchRemoteConfig(remoteUrl);
            try {
                if (remoteData != null) {
                    // if we can write the file to the standard location for local configs, go ahead and write it
                    if (localConfigFullPath != null &&
                        ((localConfigFullPath.exists() && localConfigFullPath.canWrite()) || localConfigHome.canWrite()))
                    {
                        Logger.debug("Saving configuration to local path: "+localConfigFullPath);
                        FileUtils.writeByteArrayToFile(localConfigFullPath, remoteData);
                    } else {
                        Logger.warn("Cannot save local copy of remote diagnostic configuration; local path is not writable");
                    }
                }
            } catch (IOException e) {
                Logger.error("Exception writing local configuration file: "+name,e);
            }
        }

        // if there is an override file or a file in our local config home already, prefer the override file, then the local one
        if (localConfigFullPath != null && (localConfigOverrideFullPath.exists() || localConfigFullPath.exists())) {
            try {
                return new FileInputStream(localConfigOverrideFullPath);
            } catch (FileNotFoundException e) {
                try {
                    return new FileInputStream(localConfigFullPath);
                } catch (FileNotFoundException e1) {
                    Logger.extreme("unable to find configuration file", e1);
                    // falling thru to use the default resource
                }
            }
        }

        // Bundled resource is the last fallback; its absence is fatal.
        try {
            return StreamUtil.getResourceAsStream(TransporterGlobalValues.getMainBundle(), name);
        } catch (IOException iox) {
            String message = "An expected configuration file was not found.  Please reinstall Transporter.\n" + iox.getMessage();
            Logger.error(message);
            throw new IllegalStateException(message);
        }
    }

    /**
     * Allows the data center host name of the static content server to be overridden with a System
     * property.  If property is present and non-null, the hostname is overridden with its value
     */
    private static String dataCenterAdjustRemoteURL(String remoteUrl) throws URISyntaxException {
        final String dataCenter = System.getProperty("DataCenter.static.content");
        if (null == dataCenter) return remoteUrl;

        final URI uri = URI.create(remoteUrl);
        // Only the host is replaced; user info is dropped while scheme, port, path, query and
        // fragment are kept.
        final URI adjustedURI = new URI(uri.getScheme(), null, dataCenter, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
        return adjustedURI.toString();
    }

    /**
     * Attempts to download data from a remote URL; returns the bytes downloaded from the URL as a byte array if it
     * was successful, or null if it was not successful
     */
    private static byte[] fetchRemoteConfig(String remoteUrl) {
        byte[] remoteData = null;
        final String adjustedRemoteUrl;
        try {
            adjustedRemoteUrl = dataCenterAdjustRemoteURL(remoteUrl);
            Logger.debug("Attempting refresh of configuration data from " + adjustedRemoteUrl);
        } catch (URISyntaxException usx) {
            // A malformed URL is a programming error, not a network failure, so it is rethrown
            // rather than logged.
            throw new IllegalArgumentException("Could not adjust the remoteURL: " + remoteUrl, usx);
        }

        try {
            remoteData = CoreFileUtil.fetchFileAtURL(adjustedRemoteUrl);
            Logger.debug("Configuration refresh successful.");
        } catch (FileNotFoundException e) {
            Logger.debug("No remote configuration found.");
        } catch (IOException e) {
            Logger.error("Could not retrieve remote configuration details.",e);
        }

        return remoteData;
    }

    /**
     * Returns true if the defaults.properties data file should be refreshed from the remote if it is present in the local
     * configuration directory.
     */
    public static boolean refreshDefaultsFromRemote() {
        return true;
    }
    /**
     * Get the ServiceReference identified by the given version
     *
     * @param version           - the version by which to select a ServiceReference
     * @param serviceReferences - the list of ServiceReferences from which to pick
     * @return Select the ServiceReference based on the specified version, throwing an NullPointerException
     * if serviceReferences parameter is null
     */
    public static ServiceReference<?> getServiceReference(String version, ServiceReference<?>[] serviceReferences) {
        if (serviceReferences == null) {
            throw new NullPointerException("serviceReferences parameter cannot be null");
        }

        ServiceReference<?> serviceReference = null;
        for (ServiceReference<?> ref : serviceReferences) {
            // With no version, the first reference seeds the search and later ones replace it only
            // when their bundle version is higher.
            if (version == null && serviceReference == null) {
                serviceReference = ref;
            } else if (version == null && ref.getBundle().getVersion().compareTo(serviceReference.getBundle().getVersion()) > 0) {
                serviceReference = ref;
            } else if (version != null && version.equals(ref.getBundle().getVersion().toString())) {
                serviceReference = ref;
                break;
            }
        }
        return serviceReference;
    }

    /**
     * Deletes the defaults.properties data file from the local configuration home.
     */
    public static void deleteDefaultsPropertiesFile() {
        File localConfigHome = CoreFileUtil.localConfigHome();
        File localConfigFullPath= new File(localConfigHome.getAbsolutePath(), defaultsPropertiesFileName);

        if (localConfigFullPath.exists()) {
            try {
                // The boolean result of delete() is not checked, so a failed delete without an
                // exception goes unreported.
                localConfigFullPath.delete();
            } catch (SecurityException e) {
                Logger.warn("Unable to delete "+localConfigFullPath.toString()+".");
            }
        }
    }

    public static void checkConfigHomeFreeSpace() {
        try {
            long free = CoreFileUtil.localConfigHome().getFreeSpace();
            long megabyte = 1024L * 1024L;
            // The threshold is 1000 megabytes, e.g. 1,048,576,000 bytes.
            if (free < megabyte * 1000) {
                Logger.warn("Your configuration home partition has fewer than 100 megabytes free; for best results Apple recommends increasing the amount of free space.");
            }
        } catch (java.lang.NoSuchMethodError error) {
            // ignored
        }
    }

    public static String getBaseInstallVersion() {
        // return it if it is already set
        if (baseInstallVersion != null) return baseInstallVersion;

        // set it to "Unknown" by default
        baseInstallVersion = "Unknown";

		// The resources jar is preferred; Info.plist is only consulted when that yields no
		// version.
		if (!extractBaseInstallVersionFromProperties()) {
			for (String infoPlistPath : infoPlistPaths()) {
				File infoPlist = new File(infoPlistPath);
				if (infoPlist.exists() && infoPlist.canRead()) {
					// Return it even if we failed to read the right version.
					extractBaseInstallVersionFromInfoPlist(infoPlistPath);
					break;
				}
			}
		}

        return baseInstallVersion;
    }
	
	private static boolean extractBaseInstallVersionFromProperties() {
		File osgiBundles = null;
		for (String osgiBundle : osgiBundlesPaths()) {
			// If no candidate is a directory, the last path is kept anyway; listFiles then returns
			// null and the method returns false.
			osgiBundles = new File(osgiBundle);
			if (osgiBundles.exists() && osgiBundles.isDirectory()) {
				break;
			}
		}
		
		if (osgiBundles == null) return false;
		
		File[] resourceFiles = osgiBundles.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name){
				return name != null && name.startsWith("com.apple.transporter.resources") && name.endsWith(".jar");
			}
		});

		if (resourceFiles == null || resourceFiles.length == 0) return false;
		// find the jar, take the first in the list (there should be only one)
		ZipFile resourceJar = null;
		try {
			// Only the first matching jar is read; order of listFiles is not defined.
			resourceJar = new ZipFile(resourceFiles[0]);
			ZipEntry buildVersionEntry = resourceJar.getEntry(buildVersionFileName());
			if (buildVersionEntry != null) {
				InputStream buildVersionStream = resourceJar.getInputStream(buildVersionEntry);
				try {
					Properties props = new Properties();
					props.load(buildVersionStream);
					String version = props.getProperty(versionKey());
					if (version != null && version.trim().length() != 0) {
						baseInstallVersion = version.trim();
						return true;
					}
				}
				finally { buildVersionStream.close(); }
			}
		}
		catch(Exception e) {
			Logger.debug("Unable to extract BaseInstallVersion", e);
		}
		finally {
			if (resourceJar != null) {
				try {resourceJar.close(); }
				catch(IOException e) { Logger.extreme("Trouble closing jar", e); }
			}
		}

		return false;
	}

    private static void extractBaseInstallVersionFromInfoPlist(String infoPlistPath) {
        try {

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Secure processing and disabled DTD loading stop the parser from fetching external
            // DTDs declared in the plist.
            docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            docBuilderFactory.setAttribute("http://xml.org/sax/features/validation", false);
            docBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            docBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setValidating(false);

            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(infoPlistPath));

            XPathFactory factory = XPathFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            XPath xpath = factory.newXPath();
            XPathExpression expression = xpath.compile("/plist/dict/key[.='CFBundleShortVersionString']/following-sibling::*[1]");
            baseInstallVersion = expression.evaluate(document);
            // A short version of "1" is treated as uninformative and replaced by CFBundleVersion.
            if (baseInstallVersion == null || baseInstallVersion.equals("1")) {
                expression = xpath.compile("/plist/dict/key[.='CFBundleVersion']/following-sibling::*[1]");
                baseInstallVersion = expression.evaluate(document);
            }
        } catch (Exception e) {
            Logger.debug("Unable to extract BaseInstallVersion", e);
        }

    }

    private static String installationRoot() {
        String path = System.getProperty("user.dir");
        return path;
    }

    private static List<String> infoPlistPaths() {
        return Arrays.asList((installationRoot() + File.separatorChar + "Info.plist"),
                (installationRoot() + File.separatorChar + "Contents" + File.separatorChar + "Info.plist"));
    }
	
	private static List<String> osgiBundlesPaths() {
		// The doubled separator yields an empty path segment, which the file system treats as a
		// single separator.
		return Arrays.asList((installationRoot() + File.separatorChar + "share" + File.separatorChar + "OSGi-Bundles"),
							 (installationRoot() + File.separatorChar + File.separatorChar + "Contents" + File.separatorChar + "OSGi-Bundles"));
	}
	
	
	private static String buildVersionFileName() { return "Properties"; }
	private static String versionKey() { return "versionNumber"; }
	
    private static final String defaultsPropertiesFileName = "Defaults.properties";
    private static String baseInstallVersion;
}
