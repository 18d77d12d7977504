package com.apple.transporter.launcher.loader;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Reusable utilities for the launcher.
 */
public class LauncherUtil {
    
    /**
     * Utils don't get instantiated.
     */
    private LauncherUtil() {
        // The private constructor blocks instantiation; all members are static.
        super();
    }

    /**
     * Forwards control to the bootstrapper with the specified command-line arguments. The bootstrapper class and method are read
     * from the bootstrapper properties.
     * 
     * @param cl phase II classLoader
     * @param argv String[] command-line parameters
     * @exception Exception exception during launch
     * @return exit status from bootloader
     */
    public static int launchBootstrapper(OSGIBootstrapClassLoader cl, String[] argv) throws Exception {
        
        // Stays 0 only until the invoke result is assigned; the bootstrap method's int return is
        // the exit status.
        int exitStatus = 0;
        
        final Properties properties = cl.getProperties();
        
        /* this is required for the bootstrapper to avoid recreating the OSGIBootstrapClassLoader. */
        properties.put("$NEW_CLASSLOADER_NEEDED$", Boolean.FALSE);
        
        /* pass along the sha256 of the bootstrapper.jar. */
        properties.setProperty("bootstrapper.sha256", cl.getSha256());
        
        // The properties come from the class loader, which has already checked them against their
        // signed checksum, so these overrides are verified content.
        String className = properties.getProperty("bootstrapper.className", "com.apple.transporter.bootstrap.BootstrapperPhase1");
        String methodName = properties.getProperty("bootstrapper.methodName", "bootstrap");
        
        // Loaded through the verifying loader, so the bootstrapper classes are checksum-checked as
        // they are defined.
        Class<?> klass = cl.loadClass(className);
        // The bootstrap class needs a public no-argument constructor.
        Object instance = klass.getDeclaredConstructor().newInstance();
        // The method must be public with exactly the signature (String[], Properties) returning
        // int; unboxing fails if it returns null.
        Method bootstrapMethod = klass.getMethod(methodName, String[].class, Properties.class);
        // Exceptions thrown by the bootstrap method arrive wrapped in InvocationTargetException.
        exitStatus = (int)bootstrapMethod.invoke(instance, argv, properties);
        
        return exitStatus;
    }
}
