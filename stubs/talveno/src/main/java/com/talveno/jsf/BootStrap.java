// Stand-in for BootStrap of the Talveno service framework (jsf), which is not in the tree: the
// per-JVM registry that starts the framework's services on first use, holds their configuration
// properties, and lists the classes of a package.
package com.talveno.jsf;

import com.talveno.jsf.services.Service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Service registry and configuration of the framework. Properties are read from the system
 * properties.
 */
public class BootStrap
{
    private static final BootStrap instance = new BootStrap();

    private final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();

    public static BootStrap getInstance()
    {
        return instance;
    }

    /**
     * Returns the running service of the given class. The first request creates the service,
     * initializes and starts it; null when it cannot be created or initialized.
     */
    public synchronized Service getService(Class<?> serviceClass)
    {
        Service service = services.get(serviceClass);
        if (service == null)
        {
            try
            {
                service = (Service) serviceClass.getDeclaredConstructor().newInstance();
                service.init();
                service.start();
                services.put(serviceClass, service);
            }
            catch (Exception e)
            {
                System.err.println("Unable to start service " + serviceClass.getName() + ": " + e);
                return null;
            }
        }
        return service;
    }

    /**
     * Stops the running services, the last started first, and forgets them.
     */
    public synchronized void stopServices()
    {
        List<Service> running = new ArrayList<Service>(services.values());
        services.clear();
        for (int i = running.size() - 1; i >= 0; i--)
        {
            try
            {
                running.get(i).stop();
            }
            catch (RuntimeException e)
            {
                System.err.println("Unable to stop service " + running.get(i).getClass().getName() + ": " + e);
            }
        }
    }

    /**
     * @return the configuration value, or null when it is not set
     */
    public String getProperty(String name)
    {
        return System.getProperty(name);
    }

    /**
     * The classes of a package whose class files lie in a directory of the class path.
     */
    public static Class<?>[] getClassesFromFilesystem(String packageName) throws IOException, ClassNotFoundException
    {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        String path = packageName.replace('.', '/');
        ClassLoader loader = BootStrap.class.getClassLoader();
        java.util.Enumeration<URL> roots = loader.getResources(path);
        while (roots.hasMoreElements())
        {
            URL root = roots.nextElement();
            if (!"file".equals(root.getProtocol()))
                continue;
            File[] files = new File(root.getPath()).listFiles();
            if (files == null)
                continue;
            for (File f : files)
            {
                String name = f.getName();
                if (f.isFile() && name.endsWith(".class"))
                    classes.add(Class.forName(packageName + "." + name.substring(0, name.length() - 6), false, loader));
            }
        }
        return classes.toArray(new Class<?>[0]);
    }

    /**
     * The classes of a package (not of its sub-packages) held in the jar at the given location.
     */
    public static Class<?>[] getClassesFromJar(URL location, String packageName) throws IOException, ClassNotFoundException
    {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        String prefix = packageName.replace('.', '/') + "/";
        ClassLoader loader = BootStrap.class.getClassLoader();
        InputStream in = location.openStream();
        try
        {
            JarInputStream jar = new JarInputStream(in);
            JarEntry entry;
            while ((entry = jar.getNextJarEntry()) != null)
            {
                String name = entry.getName();
                if (name.startsWith(prefix) && name.endsWith(".class") && name.indexOf('/', prefix.length()) < 0)
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            }
        }
        finally
        {
            in.close();
        }
        return classes.toArray(new Class<?>[0]);
    }
}
