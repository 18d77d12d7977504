/*
 * A child-first class loader: it searches its own URLs before delegating to its parent. For names
 * under listed package prefixes, it defines its own copy of the parent's bytecode instead of
 * reusing the parent's Class. loadClass tries findClass, then redefineClass for matching prefixes,
 * then the parent. redefineClass gets bytes from a reflective loadClassData method on the parent's
 * class when one is declared, otherwise by reading the parent's .class resource. make builds an
 * instance with no URLs, so classes only become findable here once appendURL adds URLs.
 */
package com.apple.transporter.bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class TransporterClassLoader extends URLClassLoader {

    /**
     * Matched with startsWith against binary names, so entries end in a dot to keep
     * "com.apple.transporter." from matching "com.apple.transporterx.Foo".
     */
    final Set<String> ignorePackages;
    final boolean debugClassLoader;
    final Method loadClassMethod;

    public TransporterClassLoader(URL[] urls, ClassLoader parent, Set<String> ignorePackages) {
        super(urls, parent);
        this.ignorePackages = ignorePackages;
        // Tracing to stderr is on only when the system property debugClassLoader is "true".
        this.debugClassLoader = Boolean.getBoolean("debugClassLoader");
        // A null parent throws NullPointerException here.
        final Class<?> parentClass = parent.getClass();
        Method tmpMethod = null;
        try {
            // getDeclaredMethod only searches the parent's exact class, not its superclasses; when
            // absent, loadClassMethod stays null and redefineClass reads resources instead.
            tmpMethod = parentClass.getDeclaredMethod("loadClassData", String.class);
            tmpMethod.setAccessible(true);
        } catch (NoSuchMethodException ignore) {
        }
        this.loadClassMethod = tmpMethod;
    }

    public TransporterClassLoader(URL[] url, ClassLoader parent) {
        this(url, parent, Collections.singleton("com.apple.transporter."));
    }

    public void appendURL(URL url) {
        super.addURL(url);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        if (debugClassLoader) {
            System.err.println("getResourceAsStream: " + name);
        }
        InputStream is = super.getResourceAsStream(name);
        if (null != is) {
            return is;
        }
        return getParent().getResourceAsStream(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

        if (debugClassLoader) {
            System.err.println("loadClass: " + name + ", resolve: " + resolve);
        }

        // The per-name lock stops two threads from defining the same name twice, which defineClass
        // would reject with LinkageError.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loadedKlass = findLoadedClass(name);

            if (loadedKlass == null) {
                try {
                    if (null == loadedKlass) {
                        loadedKlass = findClass(name);
                    }
                } catch (ClassNotFoundException e) {
                    for (String packageName : ignorePackages) {
                        if (name.startsWith(packageName)) {
                            // A name such as "com.apple.transporter.Foo" missing from this
                            // loader's URLs is defined here from the parent's bytes, whereas
                            // "java.lang.String" goes to the parent. A ClassNotFoundException from
                            // redefineClass propagates, so the parent is not tried for matching
                            // names.
                            loadedKlass = redefineClass(name);
                            break;
                        }
                    }
                    if (null == loadedKlass) {
                        if (debugClassLoader) {
                            System.err.println("loading from parent, class: " + name);
                        }
                        loadedKlass = getParent().loadClass(name);
                    }
                }
            } else {
                if (debugClassLoader) {
                    System.err.println("findLoadedClass found: " + name);
                }
            }
            if (resolve) {
                resolveClass(loadedKlass);
            }
            return loadedKlass;
        }
    }

    private Class<?> redefineClass(String name) throws ClassNotFoundException {

        if (null != loadClassMethod) {

            if (debugClassLoader) {
                System.err.println("redefining class: " + name + " (loadClass)");
            }

            try {
                byte[] classBytes = (byte[])
                        loadClassMethod.invoke(getParent(), name);
                // A null result makes defineClass throw, which the generic catch prints before
                // falling back to resource reading.
                return defineClass(name, classBytes, 0, classBytes.length);
            } catch (InvocationTargetException e) {
                // A ClassNotFoundException from the parent's method ends the search; other causes
                // fall through to the resource path.
                if (e.getCause() instanceof ClassNotFoundException) {
                    throw (ClassNotFoundException) e.getCause();
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }

        if (debugClassLoader) {
            System.err.println("redefining class: " + name);
        }

        try {
            try (InputStream is = getParent().getResourceAsStream(resourceName(name))) {
                if (null == is) {
                    throw new ClassNotFoundException(name);
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, so the loop stops there.
                int count = is.read(buffer);
                while (count > 0) {
                    baos.write(buffer, 0, count);
                    count = is.read(buffer);
                }
                byte[] allBytes = baos.toByteArray();
                return defineClass(name, allBytes, 0, allBytes.length);
            }
        } catch (IOException iox) {
            // I/O failures surface only as ClassNotFoundException to loadClass.
            throw new ClassNotFoundException(name);
        }
    }

    private String resourceName(String name) {
        // "a.b.C" becomes "a/b/C.class"; a nested "a.B$C" becomes "a/B$C.class".
        return name.replace('.', '/') + ".class";
    }

    public static TransporterClassLoader make() {
        final ClassLoader parentClassLoader = TransporterClassLoader.class.getClassLoader();

        final Set<String> ignorePackages = new HashSet<>();
        ignorePackages.add("com.apple.transporter.");

        if (parentClassLoader instanceof URLClassLoader) {
            URLClassLoader urlClassLoader = (URLClassLoader) parentClassLoader;
            // Case-insensitive substring test on each URL's text; one match adds the OSGi and
            // Felix prefixes.
            Arrays.stream(urlClassLoader.getURLs())
                    .filter(url -> url.toString().toLowerCase().contains("/org.apache.felix.main"))
                    .findFirst()
                    .ifPresent(url -> ignorePackages.addAll(Arrays.asList("org.osgi.", "org.apache.felix.")));
        }
        final URL[] urls = new URL[0];
        return new TransporterClassLoader(urls, parentClassLoader, ignorePackages);
    }

    static boolean isTransporterClassLoader(ClassLoader classLoader) {
        // Compared by name rather than instanceof, because a copy of this class defined by another
        // loader is a different type that instanceof would reject.
        return Objects.equals(classLoader.getClass().getName(), TransporterClassLoader.class.getName());
    }

    static boolean appendURL(ClassLoader classLoader, URL url) {
        if (!isTransporterClassLoader(classLoader)) {
            return false;
        }
        try {
            // Reflection reaches appendURL on whichever copy of the class the loader belongs to;
            // any failure yields false.
            final Method method = classLoader.getClass().getMethod("appendURL", URL.class);
            method.invoke(classLoader, url);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
