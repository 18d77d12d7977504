/*
 * Unpacks and checks the Aspera native files that ascp needs, then hands their local paths to the
 * transport. The first call to any path getter runs setup once. Setup finds the tool bundle whose
 * Provide-Capability header announces FASP and loads asperasupport.properties from it into props.
 * It then extracts each listed bin and etc resource under the local config home after an MD5
 * check, and runs ascp -A to prove it starts. Every path is built from getPathPrefix plus prefixes
 * read from props, so props must be loaded before any path is formed, which setup ensures.
 */
package com.apple.transporter.asperasupport;

import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.toolregistry.api.ToolBundle;
import com.apple.transporter.toolregistry.api.ToolRegistry;
import com.apple.transporter.transport.api.AsperaSupportService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class AsperaSupportServiceImpl implements AsperaSupportService {
    
    /**
     * Null until first needed. It is then forced to TRUE by getPathPrefix when the override folder
     * exists, or otherwise taken from the disableRefresh system property, and kept for the
     * component's lifetime.
     */
    private Boolean disableRefresh;
    private ToolRegistry toolRegistry;
    private OperatingSystemDetector osDetector;
    /**
     * Bundle version string, static so all instances share it; null until activate runs.
     */
    public static String version;

    /**
     * Guards setup; read and written only inside the synchronized setup method.
     */
    private boolean hasSetup = false;
    /**
     * Holds the keys read from asperasupport.properties: bin.subfolder, bin.files, bin.prefix,
     * etc.files and etc.prefix.
     */
    private final Properties props = new Properties();
    
    @Reference
    protected void setToolRegistry(ToolRegistry toolRegistry) {
        this.toolRegistry = toolRegistry;
    }
    
    @Reference
    protected void setOperatingSystemDetector(OperatingSystemDetector osDetector) {
        this.osDetector = osDetector;
    }

    @Activate
    protected void activate(ComponentContext componentContext) {
        version = componentContext.getBundleContext().getBundle().getVersion().toString();
    }
    
    /**
     * Synchronized so concurrent first calls to the path getters extract files only once; later
     * calls return at once.
     */
    private synchronized void setup() {
        if(hasSetup) {
            return;
        }
        
        // Set before the work because getBinPath and getEtcPath, called below, call setup again on
        // the same thread, and the early flag makes those nested calls return instead of
        // recursing. It also means a setup that throws is not attempted again.
        hasSetup = true;
        try {
            // Accepts only bundles whose Provide-Capability header starts with the FASP native
            // capability; bundles without the header are rejected.
            Predicate<ToolBundle> toolBundleFilter = tb -> {
                String header = tb.getBundle().getHeaders().get("Provide-Capability");
                if(null == header) {
                    return false;
                }
                
                return header.startsWith("aspera.native;transport.type=FASP;");
            };
            
            // If several bundles match, the first one in the registry's stream order is used.
            Optional<ToolBundle> optBundle = toolRegistry.getToolBundles().stream().filter(toolBundleFilter).findFirst();

            ToolBundle toolBundle = optBundle.orElseThrow(() -> {
                throw new AsperaSupportException("Could not find Aspera native bundle");
            });
            
            // getEntry looks inside that bundle only, so the properties must ship with the native
            // bundle.
            URL url = toolBundle.getBundle().getEntry("asperasupport.properties");
            if(null == url) {
                throw new IllegalStateException("Could not find asperasupport.properties resource from bundle: " + toolBundle.getBundle().getSymbolicName());
            }
            
            try(InputStream propsStream = url.openStream()) {            
                props.load(propsStream);
            }

            // Example: with bin.prefix bin and bin.subfolder x64, this yields <config
            // home>/aspera/bin/x64, with platform separators.
            String binDirPath = getBinPath();
            File binDir = new File(binDirPath);         
            if(!binDir.exists() && !binDir.mkdirs()) {
                throw new AsperaSupportException("Could not create path for Aspera binaries: " + binDirPath);
            }
            
            String binSubfolder = props.getProperty("bin.subfolder");
            if(StringUtil.stringIsNullOrEmpty(binSubfolder)) {
                throw new AsperaSupportException("The bin.subforlder property is missing from asperasupport.properties");
            }
            // bin.files is a comma list. Each entry is looked up in the bundle at
            // bin.prefix/bin.subfolder/name and written flat into binDir under the same name.
            String[] binFiles = props.getProperty("bin.files").split(",");
            for(String binFileName : binFiles) {
                String binFileResourcePath = props.getProperty("bin.prefix") + "/" + binSubfolder + "/" + binFileName;                
                File binFile = new File(binDir, binFileName);
                validateFileOnFileSystem(optBundle.get().getBundle(), binFileResourcePath, binFile);
            }            
            
            String etcDirPath = getEtcPath();
            File etcDir = new File(etcDirPath);
            if(!etcDir.exists()) {
                etcDir.mkdirs();
            }
            // Checked again after mkdirs, so a failed creation is reported here rather than as a
            // write error later.
            if(!etcDir.exists()) {
                throw new AsperaSupportException("Could not create path for Aspera configuration: " + etcDirPath);
            }

            // etc resources sit directly under etc.prefix, with no subfolder.
            String[] etcFiles = props.getProperty("etc.files").split(",");
            for(String etcFileName : etcFiles) {
                String etcFileResourcePath = props.getProperty("etc.prefix") + "/" + etcFileName;
                File etcFile = new File(etcDirPath + File.separator + etcFileName);
                validateFileOnFileSystem(optBundle.get().getBundle(), etcFileResourcePath, etcFile);
            }            
            
            // Make sure ascp works
            verifyThatItWorks();
        } catch (IOException e) {
            // IO failures anywhere in setup, including loading the properties and extracting
            // files, surface as one AsperaSupportException.
            throw new AsperaSupportException("Could not configure Aspera transport.", e);
        }
    }
    
    /**
     * Runs ascp -A and logs its standard output line by line, skipping lines about missing version
     * information. A start failure or, under the commons-exec default, a non-zero exit raises
     * ExecuteException, which becomes AsperaSupportException.
     */
    private void verifyThatItWorks() throws AsperaSupportException {
        try {
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            PumpStreamHandler psh = new PumpStreamHandler(stdout);
            
            CommandLine cl = new CommandLine(getAscpPath());
            cl.addArgument("-A");
            
            DefaultExecutor exec = new DefaultExecutor();
            exec.setStreamHandler(psh);
            exec.execute(cl);

            String output = stdout.toString();

            if(null != output) {
                String[] split = output.split("\n");
                
                for(String s : split) {
                    if(!s.contains("version information not found")) {
                        Logger.info("Aspera: " + s.trim());                        
                    }
                }
            }
        } catch (ExecuteException e) {
            throw new AsperaSupportException("Could not execute the Aspera binary. Please try another transport.", e);
        } catch (IOException e) {
            throw new AsperaSupportException("Could not execute the Aspera binary. Please try another transport.", e);
        }
    }
    
    /**
     * Makes destinationFile match the bundle resource by MD5, re-extracting it when it is missing
     * or different, then marks ascp executable. Each resource needs a sibling resource with .md5
     * appended that holds the expected hex digest; that digest is trimmed and compared
     * case-insensitively.
     */
    private void validateFileOnFileSystem(Bundle toolBundle, String sourceFileResourcePath, File destinationFile) throws IOException {
        // See if we should not be refreshing files
        if(null == disableRefresh) {
            disableRefresh = Boolean.getBoolean("com.apple.transporter.asperasupport.disableRefresh");
        }
        
        // With refresh disabled the file is used as found: no digest check, no extraction and no
        // permission change.
        if(disableRefresh) {
            return;
        }
        
        // Make sure the file exists and has the latest contents
        try {
            String md5ResourcePath = sourceFileResourcePath + ".md5";            
            String expectedMD5 = StreamUtil.getResourceAsString(toolBundle, md5ResourcePath).trim();
            
            if(destinationFile.exists()) {
                String actualMD5 = CoreFileUtil.md5Hex(destinationFile);
                
                if(!expectedMD5.equalsIgnoreCase(actualMD5)) {
                    // A stale file is removed so the extraction step below replaces it.
                    destinationFile.delete();
                }
            }
            
            if(!destinationFile.exists()) {
                try {
                    // The digest is computed during the copy, so the written bytes are checked
                    // without reading the file again.
                    String actualMD5 = StreamUtil.copyResourceToFile(toolBundle, sourceFileResourcePath, destinationFile, "MD5");   
                    
                    if(!expectedMD5.equalsIgnoreCase(actualMD5)) {
                        // This exception is also caught just below, so the mismatched file is
                        // deleted before it propagates.
                        throw new AsperaSupportException("Could not successfully extract binary to path: " + destinationFile.getPath());
                    }
                } catch(Exception ex) {
                    // If there was an exception, destinationFile may not be fully written
                    if(destinationFile.exists()) {
                        destinationFile.delete();
                    }
                    
                    // Rethrow the exception
                    throw ex;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new AsperaSupportException("MD5 is not available", e);
        }   
        
        // Is this ascp? If so make it executable if we are not on Windows
        if(destinationFile.getName().toLowerCase().indexOf("ascp") != -1 && !osDetector.isWindows()) {
            // rwxr-xr-x is 755: the owner may write, and everyone may read and run.
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
            Files.setPosixFilePermissions(destinationFile.toPath(), perms);
        }
    }
    
    /**
     * Returns the aspera folder under the config home, always ending with a separator. An existing
     * aspera folder under the override location wins, and refresh is then disabled so its files
     * are used without MD5 checks or extraction.
     */
    private String getPathPrefix() {
        File override = CoreFileUtil.localConfigHomeOverride();
        File overrideAspera = new File(override, "aspera");
        
        if(overrideAspera.exists()) {
            disableRefresh = Boolean.TRUE;
            return overrideAspera.getAbsolutePath() + File.separator;
        }
        
        return CoreFileUtil.localConfigHome() + File.separator + "aspera" + File.separator;
    }
    
    /**
     * Calls setup first because the path depends on props; the result has no trailing separator.
     */
    public String getBinPath() {
        setup();
        
        String subfolder = props.getProperty("bin.subfolder");
        return getPathPrefix() + props.getProperty("bin.prefix") + File.separator + subfolder;
    }
    
    @Override
    public String getAscpPath() {
        setup();
        
        // Example: on Windows this is <bin path>\ascp.exe, elsewhere <bin path>/ascp.
        return getBinPath() + File.separator + (osDetector.isWindows() ? "ascp.exe" : "ascp");
    }
    
    public String getEtcPath() {
        setup();
        
        // etc.prefix is appended directly, relying on the separator that getPathPrefix ends with.
        return getPathPrefix() + props.getProperty("etc.prefix");
    }
    
    public String getConfPath() {
        setup();
        
        return getEtcPath() + File.separator + "aspera.conf";
    }
}
