/*
 * Starts the application in a fresh class loader built by BootstrapHelper and exits the JVM with
 * the code it returns. It first removes old leftovers under the local configuration home. It then
 * calls BootstrapperPhase1.bootstrap reflectively, and if that call throws, it calls
 * OSGiBootstrapper with the helper's computed version, arguments and properties. The thread's
 * context class loader points at the new loader while these calls run and is restored afterwards.
 */
package com.apple.transporter.osgi;

import com.apple.transporter.bootstrap.BootstrapHelper;
import com.apple.transporter.bootstrap.BootstrapperPhase1;
import com.apple.transporter.launcher.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/***
 * 
 * Runs BootstrapperPhase1 through a fresh class loader and falls back to OSGiBootstrapper when that fails.
 */
public class FelixOSGiBootstrapper {

    /**
     * Both bootstrap classes are loaded by name through the new loader rather than used directly,
     * so they and their dependencies resolve inside that loader. A result that is not an Integer
     * leaves the exit code at 0. Exceptions other than InvocationTargetException, including any
     * from the fallback path, propagate past System.exit.
     */
    public void bootstrap(final String[] argv) throws Exception {
        
        cleanup();
        
        ClassLoader saveContextCL = Thread.currentThread().getContextClassLoader();
        
        final BootstrapHelper helper = new BootstrapHelper(argv, null);
        final ClassLoader classLoader = helper.setupClassLoader(this.getClass());
        
        int exitValue = 0;
        try {
            Thread.currentThread().setContextClassLoader(classLoader);

            @SuppressWarnings("unchecked")
            final Class<? extends BootstrapperPhase1> bphase1Class = (Class<? extends BootstrapperPhase1>) classLoader.loadClass(BootstrapperPhase1.class.getName());
            final Object instance = bphase1Class.newInstance();
            final Method method = bphase1Class.getMethod("bootstrap", new Class[] {String[].class});
            final Object result = method.invoke(instance, new Object[] {argv});
            if (result instanceof Integer) {
                exitValue = ((Integer)result).intValue();
            }
            
            
        } catch (final InvocationTargetException ix) {
            // Details of the first failure are printed only when the system property
            // enableOSGiLogging is true; the fallback runs either way.
            if (Boolean.getBoolean("enableOSGiLogging")) {
                Throwable ex = ix.getTargetException();
                if (null == ex) {
                    ex = ix.getCause();
                }
                if (null != ex) {
                    if (ex instanceof UnsupportedOperationException) {
                        log("WARN: The following may be an acceptable error when running older transporter versions", ex); //$NON-NLS-1$
                    } else {
                        log("ERROR: " + ex.getMessage(), ex); //$NON-NLS-1$
                    }
                }
            }
            @SuppressWarnings("unchecked")
            final Class<? extends OSGiBootstrapper> bphase1Class = (Class<? extends OSGiBootstrapper>) classLoader.loadClass(OSGiBootstrapper.class.getName());
            final Object instance = bphase1Class.newInstance();
            Method method = bphase1Class.getMethod("setVersionToRun", new Class[] {String.class});
            method.invoke(instance, new Object[] {helper.computeVersionToRun().toString()});
            method = bphase1Class.getMethod("bootstrap", new Class[] {String[].class, Properties.class});
            final Object result = method.invoke(instance, new Object[] {helper.argv, helper.props});
            if (result instanceof Integer) {
                exitValue = ((Integer)result).intValue();
            }
            
        } finally {
            Thread.currentThread().setContextClassLoader(saveContextCL);
        }
        System.exit(exitValue);
        
    }

    /**
     * When a folder named 1.9.7 exists under the local config home, deletes every update_check.*
     * file next to it and then the folder recursively. Without a known config home, a temp file is
     * created and deleted only to obtain a path that no longer exists, so the check finds nothing.
     */
    private void cleanup() {
        File localConfigHome = FileUtil.localConfigHome();
        if (localConfigHome == null) {
            try {
                localConfigHome = File.createTempFile("itmstransporter_", null);
                localConfigHome.delete();
            } catch (IOException e) {
                log("Could not determine OSGi cache folder", e);
            } catch (Exception re) {
                log("An error occurred while trying to determine OSGi cache folder.", re);
            }
        }
        File version197Folder = new File(localConfigHome, "1.9.7");
        if (version197Folder.exists()) {
            for (File f : localConfigHome.listFiles()) {
                if (f.getName().startsWith("update_check.")) {
                    log("removing file " + f.getAbsolutePath(), null);

                    if (!f.delete()) {
                        f.deleteOnExit();
                    }
                }
            }
            log("removing folder " + version197Folder.getAbsolutePath(), null);
            purgeFile(version197Folder);
        }
    }

    private void log(String message, Throwable e) {
        System.err.println(message);
        if (e != null) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Deletes children depth-first before the directory itself, since a non-empty directory cannot
     * be deleted; anything that will not delete now is scheduled for deletion at JVM exit.
     */
    private void purgeFile(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    purgeFile(f);
                }
            }
            
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }
}
