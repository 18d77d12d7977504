package com.apple.transporter.softwaresupport;

import com.apple.jingle.leghorn.fileformat.DescriptionWrapper;
import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.jingle.leghorn.software.ToolInvoker;
import com.apple.transporter.log.Logger;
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
 * Each instance copies the bundled tools until one copy has succeeded, and only when a tool path is
 * needed that is neither overridden nor fixed.
 */
public class SoftwareSupportServiceImpl implements SoftwareSupportService, ServiceFactory {

    private boolean hasSetup = false;
    private Properties props;

    @Override
    public Object getService(Bundle bundle, ServiceRegistration serviceRegistration) {
        // Each bundle gets a fresh instance, so the hasSetup flag and loaded properties are never
        // shared between bundles.
        return new SoftwareSupportServiceImpl();
    }

    @Override
    public void ungetService(Bundle bundle, ServiceRegistration serviceRegistration, Object o) {
        // no need for special clean up of our resources
    }

    /**
     * Set the java environment up for using the command line tools.
     * You can access the tools by calling {@link #getToolPath(com.apple.jingle.leghorn.software.SoftwareSupportService.Tool) getToolPath} and
     * {@link #getToolInvoker(com.apple.jingle.leghorn.software.SoftwareSupportService.Tool) getToolInvoker}
     * Any errors encountered during the initialization will be logged via {@link Logger Logger}.
     * Once a call has set them up, later calls do no work.
     * The bundled files are copied into the local config directory, checked against their MD5 sums
     * and marked executable, and the configured symlinks are created.
     */
    private void setup() {
        if (hasSetup) {
            return;
        }
        try {
            InputStream propsStream = getClass().getClassLoader().getResourceAsStream("softwaresupport.properties");
            props = new Properties();
            props.load(propsStream);
            propsStream.close();
            String binDirPath = getBinPath();
            File binDir = new File(binDirPath);
            binDir.mkdirs();
            if (!binDir.exists()) {
                Logger.error("Could not create path for software support: " + binDirPath);
            }
            // bin.files is a comma separated list of resource names under bin.prefix; each is
            // copied into the bin directory under the same name.
            String[] binFiles = props.getProperty("bin.files").split(",");
            for (String binFileName : binFiles) {
                String binFileResourcePath = props.getProperty("bin.prefix") + "/" + binFileName;
                File binFile = new File(binDirPath + File.separator + binFileName);
                validateFileOnFileSystem(binFileResourcePath, binFile);
            }
            // Each bin.symlinks entry has the form name=target; an entry without "=" makes
            // symlinkPair[1] throw an ArrayIndexOutOfBoundsException, which the IOException catch
            // does not handle.
            String[] binSymlinks = props.getProperty("bin.symlinks").split(",");
            for (String binSymlinkPair : binSymlinks) {
                String[] symlinkPair = binSymlinkPair.split("=");
                File binSymlink = new File(binDirPath + File.separator + symlinkPair[0]);
                String binSymlinkTarget = symlinkPair[1];
                validateSymlinkOnFileSystem(binSymlink, binSymlinkTarget);

            }
            // Set only once the work is done, so a failed setup is tried again on the next call.
            hasSetup = true;
        } catch (IOException e) {
            Logger.error("Could not configure software support.", e);
        }
    }

    /**
     * Any existing entry at the link path is removed first, because ln -s fails if the name
     * already exists; if it cannot be removed the link is left alone for this run.
     */
    private void validateSymlinkOnFileSystem(File binSymlink, String binSymlinkTarget) throws IOException {
        if (binSymlink.exists()) {
            if (false == binSymlink.delete()) {
                if (false == FileUtil.recursivelyDelete(binSymlink)) {
                    Logger.extreme("unable to repair symlink:[" + binSymlink + "]");
                    binSymlink.deleteOnExit();
                    return;
                }
            }
        }
        // The link is made by the system ln, so nothing happens on hosts without /bin/ln, and the
        // exit status is not checked.
        if ((new File("/bin/ln")).exists()) {
            ProcUtil.executeProcess(new String[]{"/bin/ln", "-s", binSymlinkTarget, binSymlink.getPath()});
        }
    }

    /**
     * Copies the resource only when the destination is missing or its MD5 differs from the
     * resource's .md5 companion, compared case insensitively.
     */
    private void validateFileOnFileSystem(String sourceFileResourcePath, File destinationFile) throws IOException {
        String md5ResourcePath = sourceFileResourcePath + ".md5";
        InputStream expectedMD5Stream = getClass().getClassLoader().getResourceAsStream(md5ResourcePath);
        String expectedMD5 = StreamUtil.streamToString(expectedMD5Stream).trim();
        expectedMD5Stream.close();
        try {
            if (destinationFile.exists()) {
                String actualMD5 = FileUtil.md5Hex(destinationFile);
                if (expectedMD5.equalsIgnoreCase(actualMD5)) {
                    // file passes validation so it exists and it is the right version
                } else {
                    // file fails validation so let's wipe it out and install again
                    destinationFile.delete();
                }
            }
            if (!destinationFile.exists()) {
                if (!destinationFile.getParentFile().exists()) {
                    if (!destinationFile.getParentFile().mkdirs()) {
                        Logger.error("Could not make parent directory for: " + destinationFile);
                    }
                }
                FileOutputStream destFileStream = null;
                try {
                    destFileStream = new FileOutputStream(destinationFile);
                    StreamUtil.copyStream(destFileStream, getClass().getClassLoader().getResourceAsStream(sourceFileResourcePath));
                    destFileStream.flush();
                }
                finally {
                    if (destFileStream != null) {
                        destFileStream.close();
                    }
                }
                // The copy is hashed again so a truncated or corrupt extraction is removed and not
                // left in place as a bad binary.
                String actualMD5 = FileUtil.md5Hex(destinationFile);
                if (expectedMD5.equalsIgnoreCase(actualMD5)) {
                } else {
                    Logger.error("Could not successfully extract binary to path: " + destinationFile.getPath());
                    if (false == destinationFile.delete()) {
                        destinationFile.deleteOnExit();
                    }
                }
            }
        } catch (NoSuchAlgorithmException e1) {
        }
        // chmod runs even when the file was already valid or the copy was removed, so a missing
        // file only causes a chmod failure that is not checked.
        if ((new File("/bin/chmod")).exists()) {
            ProcUtil.executeProcess(new String[]{"/bin/chmod", "a+x", destinationFile.getPath()});
        }
    }

    private String getPathPrefix() {
        // Example: with local config home H, the result is H/softwaresupport/ and the bin path is
        // H/softwaresupport/ followed by bin.prefix.
        return FileUtil.localConfigHome() + File.separator + "softwaresupport" + File.separator;
    }

    private String getBinPath() {
        return getPathPrefix() + props.getProperty("bin.prefix");
    }

    @Override
    public ToolInvoker getToolInvoker(Tool tool) {
        // Off OS X a stub is returned whose invoke always throws, so callers fail only when they
        // actually invoke.
        if (false == TransportUtil.isOSMac()) {
            return new ToolInvoker() {

                @Override
                public DescriptionWrapper invoke() throws Exception {
                    throw new UnsupportedOperationException("Uploads of Mac and iOS apps are only supported on OS X.");
                }

                @Override
                public ToolInvoker addTargetFilePath(String softwareFilePath) {
                    return this;
                }
            };
        }
        return new SoftwareSupportToolInvoker(tool, getToolPath(tool));
    }

    @Override
    public String getToolPath(Tool tool) {
        if (false == TransportUtil.isOSMac()) {
            return null;
        }
        // A system property named com.apple.transporter.<tool name>, for example
        // com.apple.transporter.SWINFO, takes precedence over everything else and skips setup.
        String toolPath = System.getProperty("com.apple.transporter." + tool.name());
        if (toolPath != null) {
            return toolPath;
        }
        // ProductUtil comes from the OS and is never extracted from the bundle.
        if (tool == Tool.ProductUtil) {
            return "/usr/libexec/productutil";
        }
        setup();
        // setup must run first, because props is null until it has been loaded.
        return getBinPath() + File.separator + props.getProperty(tool.name());
    }
}
