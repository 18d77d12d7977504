package com.apple.transporter.asperasupport;

import com.apple.transporter.transport.service.AsperaSupportService;
import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.ProcUtil;
import com.apple.transporter.util.StreamUtil;
import com.apple.transporter.util.TransportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * This {@link ServiceFactory} provides non-singleton instances of implementations
 * of the {@link AsperaSupportService} service interface, implemented in the 
 * {@link AsperaSupportServiceImpl}.  ServiceFactories are registered within the 
 * framework, and defer to the ServiceFactory for retrieving instances of objects 
 * that implement the interfaces they provide. 
 *
 */
public class AsperaSupportServiceImpl implements AsperaSupportService, ServiceFactory {

    /**
     * Set by the bundle activator at start; null until then.
     */
    public static String version;
    private Properties props;
    private boolean hasSetup = false;
    /**
     * Also switched on at run time by getPathPrefix when an override directory exists, which skips
     * every later file check in this class loader.
     */
    private static boolean disableRefresh = false;
    static {
        // Boolean.parseBoolean returns false for a missing property, so refresh stays on by
        // default.
        String disableRefreshProperty = System.getProperty("com.apple.transporter.asperasupport.disableRefresh");        
        disableRefresh = Boolean.parseBoolean(disableRefreshProperty);
    }
    
    
    /**
     * Returns a new instance of the service implementation each time the service is retrieved.
     *
     * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle, org.osgi.framework.ServiceRegistration)
     */
    public Object getService(Bundle bundle, ServiceRegistration serviceRegistration) {
        return new AsperaSupportServiceImpl();
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.ServiceFactory#ungetService(org.osgi.framework.Bundle, org.osgi.framework.ServiceRegistration, java.lang.Object)
     */
    public void ungetService(Bundle bundle, ServiceRegistration serviceRegistration, Object service) {
    }

    /**
     * Synchronized and guarded by hasSetup, so a second call returns at once, even from the
     * getters that setup itself calls on the way.
     */
    private synchronized void setup() {
        if (!hasSetup) {
            // Do this only once
            hasSetup = true;
            try {
                // Load the properties
                InputStream propsStream = getClass().getClassLoader().getResourceAsStream("asperasupport.properties");
                props = new Properties();
                // A missing resource gives a null stream, and load then throws rather than raising
                // an IOException.
                props.load(propsStream);
                propsStream.close();

                // Create the directory structure
                String binDirPath = getBinPath();
                File binDir = new File(binDirPath);
                binDir.mkdirs();
                
                if (!binDir.exists()) {
                    throw new AsperaSupportException(
                            "Could not create path for Aspera binaries: " + binDirPath);
                }

                // Unpack all the binary files, and make the ascp file executable
                String[] binFiles = props.getProperty("bin." + getArchitecturePathElement() + ".files").split(",");
                for (int i = 0; i < binFiles.length; i++) {
                    String binFileName = binFiles[i];
                    String binFileResourcePath = props.getProperty("bin.prefix") + "/" + getArchitecturePathElement()
                                                + "/" + binFileName;
                    File binFile = new File(binDirPath + File.separator + binFileName);

                    // Must follow mkdirs, since extraction writes straight into the directory.
                    validateFileOnFileSystem(binFileResourcePath, binFile);
                }

                // Create the directory structure
                String etcDirPath = getEtcPath();
                File etcDir = new File(etcDirPath);
                etcDir.mkdirs();
                if (!etcDir.exists()) {
                    throw new AsperaSupportException(
                            "Could not create path for Aspera configuration: " + etcDirPath);
                }
                // Unpack all the configuration files
                String[] etcFiles = props.getProperty("etc.files").split(",");
                for (int i = 0; i < etcFiles.length; i++) {
                    String etcFileName = etcFiles[i];
                    String etcFileResourcePath = props.getProperty("etc.prefix") + "/" + etcFileName;
                    File etcFile = new File(etcDirPath + File.separator + etcFileName);

                    validateFileOnFileSystem(etcFileResourcePath, etcFile);
                }

            } catch (IOException e) {
                // Only IOException is wrapped here; other runtime failures pass through unchanged.
                throw new AsperaSupportException("Could not configure Aspera transport.", e);
            }
        }
    }


    /**
     * Validates that the given file matches the expected MD5 stored in the
     * ".md5" resource next to the source resource.
     * If it does not match, or does not exist, the file is created from the
     * source resource.
     *
     * @param sourceFileResourcePath
     * @param destinationFile
     *
     * @throws java.io.IOException if an error occurs replacing the file or modifying the file.
     */
    private void validateFileOnFileSystem(String sourceFileResourcePath, File destinationFile) throws IOException {

        // When refresh is off, nothing is checked or unpacked, and ascp is not made executable.
        if (disableRefresh) return;
        
        // Find the expected MD5
        String md5ResourcePath = sourceFileResourcePath + ".md5";
        InputStream expectedMD5Stream = getClass().getClassLoader().getResourceAsStream(md5ResourcePath);
        // Trimmed because a trailing newline in the .md5 resource would otherwise never match; the
        // comparison ignores case.
        String expectedMD5 = StreamUtil.streamToString(expectedMD5Stream).trim();
        expectedMD5Stream.close();
        
        try {
            if (destinationFile.exists()) {
                String actualMD5 = FileUtil.md5Hex(destinationFile);
                if (!expectedMD5.equalsIgnoreCase(actualMD5)) {
                    // A mismatched file is deleted so that the branch below writes it out again.
                    destinationFile.delete();
                }
            }
            if (!destinationFile.exists()) {
                // The resource is assumed to be present; after the copy, the hash is checked once
                // more to catch a short or corrupt write.
                StreamUtil.copyStream(new FileOutputStream(destinationFile),
                        getClass().getClassLoader().getResourceAsStream(sourceFileResourcePath));
                // stream the contents once again and verify that the MD5 matches
                String actualMD5 = FileUtil.md5Hex(destinationFile);
                if (!expectedMD5.equalsIgnoreCase(actualMD5)) {
                    throw new AsperaSupportException("Could not successfully extract binary to path: " + destinationFile.getPath());
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // ignore
        }

        // Make the ascp binary executable
        if (destinationFile.getName().toLowerCase().indexOf("ascp") != -1 && !TransportUtil.isOSWindows()) {
            ProcUtil.executeProcess(new String[]{"/bin/chmod", "a+x", destinationFile.getPath()});
        }
    }

    /**
     * Returns a name corresponding to the path element where the ascp binary can be found, based on the operating system.
     * @return
     */
    private String getArchitecturePathElement() {
        if (TransportUtil.isOSLinux()) {
            return "linux-32";
        } else if (TransportUtil.isOSMac()) {
            return "mac-universal";
        } else if (TransportUtil.isOSSolarisIntel()) {
            return "solaris-x86";
        } else if (TransportUtil.isOSWindows()) {
            return "windows-32";
        } else {
            throw new IllegalStateException("Aspera transporter cannot be used on unsupported operating system and/or hardware.");
        }
    }

    private String getPathPrefix() {
        // An "aspera" folder under the override home replaces the default location and also turns
        // off refresh.
        File override = FileUtil.localConfigHomeOverride();
        File overrideAspera = new File(override, "aspera");
        if (overrideAspera.exists()) {
            disableRefresh = true;
            return overrideAspera.getAbsolutePath() + File.separator;
        }

        return FileUtil.localConfigHome() + File.separator + "aspera" + File.separator;
    }
    
    public String getBinPath() {
        setup();
        // For example, a home of /h with bin.prefix "bin" on Linux gives /h/aspera/bin/linux-32.
        return getPathPrefix() + props.getProperty("bin.prefix") + File.separator + getArchitecturePathElement();
    }

    public String getAscpPath() {
        setup();
        // Windows adds ".exe"; no other platform adds a suffix.
        return getBinPath() + File.separator + "ascp" + (TransportUtil.isOSWindows() ? ".exe" : "");
    }

    public String getEtcPath() {
        setup();
        return getPathPrefix() + props.getProperty("etc.prefix");
    }

    public String getConfPath() {
        setup();
        return getEtcPath() + File.separator + "aspera.conf";
    }
}
