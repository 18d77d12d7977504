/*
 * Reads and caches the version of the installed application and checks it against the running Java
 * major version. baseInstallVersion looks in share/OSGi-Bundles under the working directory for a
 * resources bundle jar and reads versionNumber from its Properties entry; failures there yield
 * 0.0.0. checkJavaRuntimeCompatibility compares that cached version with minimums for Java 9 and
 * 10 and for Java 11 and later, and throws when the install is too old.
 */
package com.apple.transporter.launcher.util;

import com.apple.transporter.launcher.osgi.Version;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ApplicationUtils {

    /**
     * This is null until the first call completes; after that it holds the result and
     * short-circuits later calls.
     */
    private static AtomicReference<Version> BASE_INSTALL_VERSION;

    private ApplicationUtils() {}

    public static synchronized Version baseInstallVersion() 	{
        if (null != BASE_INSTALL_VERSION) {
            return BASE_INSTALL_VERSION.get();
        }

        Version installVersion = new Version(0, 0, 0);

        try {
            String path = System.getProperty("user.dir");
            File userDir = new File(path);
            if (userDir.isDirectory()) {
                File bundlesDirectory = new File(new File(userDir, "share"), "OSGi-Bundles");
                if (bundlesDirectory.isDirectory()) {
                    //Get the resources bundle
                    File[] files = bundlesDirectory.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().startsWith("com.apple.transporter.resources-");
                        }
                    });
                    // Only the first matching jar that listFiles returns is read; that listing
                    // order is not defined, so with several matches the choice is arbitrary.
                    if (files.length > 0) {
                        JarFile jar = null;
                        // Any failure inside, such as an unreadable jar or a versionNumber that
                        // fails to parse, is swallowed and leaves 0.0.0.
                        try {
                            jar = new JarFile(files[0]);
                            ZipEntry entry = jar.getEntry("Properties");
                            Properties props = new Properties();
                            props.load(jar.getInputStream(entry));
                            Version v = Version.parseVersion(props.getProperty("versionNumber"));
                            installVersion = v;
                        } catch (Exception ex) {
                        } finally {
                            if (null != jar) {
                                try {
                                    jar.close();
                                } catch (IOException iox) {}
                            }
                        }
                    }
                }
            }
        } finally {
            //Ensure we return a non-null value
            BASE_INSTALL_VERSION = new AtomicReference<Version>(installVersion);
        }

        return BASE_INSTALL_VERSION.get();
    }

    public static void checkJavaRuntimeCompatibility() throws UnsupportedOperationException {
        String javaVersion = System.getProperty("java.version");
        String errorMessage = String.format("The installed version of Java (%s) is not compatible with the installed version of iTMSTransporter.  Please download and install the latest version of iTMSTransporter.", javaVersion);

        Version installedVersion = baseInstallVersion();
        int javaMajorVersion = RuntimeUtils.getJavaMajorVersion();

        // Java 8 and earlier pass without a check. For example, an install of 1.12.5 on Java 17
        // fails the 1.13.0 minimum, and the 0.0.0 fallback fails on any Java above 8.
        if (javaMajorVersion >= 11) {
            //Require 1.13 to run on jdk11
            Version jdk11_CompatibleVersion = new Version(1, 13, 0);

            if (installedVersion.compareTo(jdk11_CompatibleVersion) < 0) {
                throw new UnsupportedOperationException(errorMessage);
            }
        }

        if (javaMajorVersion > 8 && javaMajorVersion < 11) {
            //Require 1.9.7 to run on jdk 9 or 10
            Version jdk9_and_10_CompatibleVersion = new Version(1, 9, 7);

            if (installedVersion.compareTo(jdk9_and_10_CompatibleVersion) < 0) {
                throw new UnsupportedOperationException(errorMessage);
            }
        }
    }
}
