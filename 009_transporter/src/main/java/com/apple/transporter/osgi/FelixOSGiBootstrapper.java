/*
 * Starts the program by checking the Java runtime, clearing an old framework cache and then
 * passing control to a bootstrap class loaded through a class loader that BootstrapHelper builds.
 * It first calls BootstrapperPhase1 by reflection. If that call throws, it falls back to
 * OSGiBootstrapper, giving it the helper's computed version and then the helper's cleaned
 * arguments and properties. The new loader is the thread's context class loader only while these
 * calls run. The Integer returned by whichever call completes becomes the process exit code.
 */
package com.apple.transporter.osgi;

import com.apple.transporter.bootstrap.BootstrapHelper;
import com.apple.transporter.bootstrap.BootstrapUtil;
import com.apple.transporter.bootstrap.BootstrapperPhase1;
import com.apple.transporter.launcher.util.ApplicationUtils;
import com.apple.transporter.launcher.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.util.Properties;

public class FelixOSGiBootstrapper {
    public void bootstrap(String[] argv) throws Exception {
        try {
            ApplicationUtils.checkJavaRuntimeCompatibility();
        } catch (UnsupportedOperationException uox) {
            // An incompatible runtime ends the process with status 1 before any cleanup or class
            // loading happens.
            log(uox.getMessage(), (Throwable)null);
            System.exit(1);
        }

        // remove apache felix cache
        cleanup();

        // Stays 0 unless the invoked bootstrap method returns an Integer, so a null or non-Integer
        // result exits with 0.
        int exitValue = 0;

        // Saved so the finally block can put it back whichever path the launch takes.
        final ClassLoader saveContextCL = Thread.currentThread().getContextClassLoader();

        final BootstrapHelper helper = new BootstrapHelper(BootstrapUtil.checkAndCleanArguments(argv), null);
        // Phase 1 below receives the raw argv, while only the fallback path uses the cleaned
        // helper.argv.
        final ClassLoader classLoader = helper.setupClassLoader(getClass());

        try {
            Thread.currentThread().setContextClassLoader(classLoader);

            // Loading by name makes the class come from classLoader, or whatever it delegates to,
            // rather than from the loader of this class.
            Class<?> klass = classLoader.loadClass(BootstrapperPhase1.class.getName());
            Object instance = klass.getDeclaredConstructor().newInstance();
            Method method = klass.getMethod("bootstrap", new Class[] { String[].class });
            Object result = method.invoke(instance, new Object[] { argv });
            if (result instanceof Integer) {
                exitValue = (int)result;
            }
        } catch (InvocationTargetException ix) {
            // Only an exception thrown inside phase 1's bootstrap lands here, while load or
            // construction failures propagate after the finally block. Details are printed only
            // when the system property enableOSGiLogging is "true", ignoring case.
            if (Boolean.getBoolean("enableOSGiLogging")) {
                Throwable ex = ix.getTargetException();
                if( null == ex ) {
                    ex = ix.getCause();
                }
                if( null != ex ) {
                    // UnsupportedOperationException is reported as a warning and any other cause
                    // as an error, and in every case the fallback still runs.
                    if( ex instanceof UnsupportedOperationException ) {
                        log("WARN: The following may be an acceptable error when running older transporter versions", ex);
                    }
                    else {
                        log("ERROR: " + ex.getMessage(), ex);
                    }
                }
            }
            Class<?> klass = classLoader.loadClass(OSGiBootstrapper.class.getName());
            Object instance = klass.getDeclaredConstructor().newInstance();
            Method setVersionToRunMethod = klass.getMethod("setVersionToRun", new Class[] { String.class });
            // The version is set before bootstrap is invoked and is passed in its String form.
            setVersionToRunMethod.invoke(instance, new Object[] { helper.computeVersionToRun().toString() });
            Method method = klass.getMethod("bootstrap", new Class[] { String[].class, Properties.class });
            Object result = method.invoke(instance, new Object[] { helper.argv, helper.props });
            if (result instanceof Integer) {
                exitValue = (int)result;
            }
        } finally {
            // Runs on every path, including when the fallback itself throws.
            Thread.currentThread().setContextClassLoader(saveContextCL);
        }

        // Reached only when no exception escapes, and it ends the JVM even if other non-daemon
        // threads are still running.
        System.exit(exitValue);
    }

    /**
     * Uses the local config home. When none is reported, it uses a fresh temp-file path that is
     * created and deleted at once, so only its name is kept. If a "1.9.7" folder exists there, the
     * update_check.* files beside it are removed first and then the folder itself.
     */
    private void cleanup() {
        File localConfigHome = FileUtil.localConfigHome();

        if( localConfigHome == null) {
            try {
                localConfigHome = File.createTempFile("itmstransporter_", null);
                localConfigHome.delete();
            } catch (IOException e) {
                log("Could not determine OSGi cache folder", e);
            } catch (Exception re) {
                log("An error occurred while trying to determine OSGi cache folder.", re);
            }
        }

        /* Will remove update check files and the apache felix cache folder 1.9.7. */
        File version197Folder = new File( localConfigHome, "1.9.7" );
        if (version197Folder.exists() ) {
            for( File f : localConfigHome.listFiles() ) {
                if( f.getName().startsWith("update_check.") ) {
                    log("removing file " + f.getAbsolutePath(), null);
                    // A file that cannot be deleted now is scheduled for deletion at JVM exit.
                    if( !f.delete() )
                        f.deleteOnExit();
                }
            }

            log("removing folder " + version197Folder.getAbsolutePath(), null);
            purgeFile( version197Folder);
        }

    }


    static {
        // Runs when the class is initialised, so the default file system is set up before
        // bootstrap swaps the thread's context class loader.
        FileSystems.getDefault();
    }

    /**
     * Writes to stderr, and a null throwable prints the message alone.
     */
    private void log(final String message, final Throwable e) {
		System.err.println(message);
		if (e != null) {
			e.printStackTrace( System.err );
		}
	}

    /**
     * Depth-first, so a directory's children go before the directory itself, since File.delete
     * fails on a non-empty directory. Anything not deletable now is left to deleteOnExit.
     */
    private void purgeFile( File file ) {
        if( file.exists() ) {
            if( file.isDirectory() ) {
                File[] files = file.listFiles();
                for( File f : files ) {
                    purgeFile( f );
                }
            }

            if( !file.delete() ) {
                file.deleteOnExit();
            }
        }
    }
}
