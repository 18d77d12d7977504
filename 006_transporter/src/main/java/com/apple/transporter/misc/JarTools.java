package com.apple.transporter.misc;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Tools for accessing jar files and their contents.
 */
public class JarTools {

	public static class ResourceNotFoundException extends Exception {
		private static final long serialVersionUID = 611351049835630303L;

		public ResourceNotFoundException(final String resourcePath) {
			super("Resource Not Found: " + resourcePath);
		}
	}
	
    /*
     * Results read from a jar need the jar to stay open, so the JarFile is returned along with the
     * result and the client is responsible for calling close() to release both.
     */
    public static class JarPair<T> {
        private final JarFile jarFile;
        private final T result;

        public JarPair(final JarFile jarFile, final T result) {
            this.jarFile = jarFile;
            this.result = result;
        }

        public T getResult() {
            return result;
        }

        public void close() {
            // The result is closed before the jar it was read from.
            if (null != result && result instanceof Closeable) {
                try {
                    ((Closeable)result).close();
                } catch (IOException ioe) {
                    // swallow and continue
                }
            }
            if (null != jarFile) {
                try {
                    jarFile.close();
                } catch (IOException ioe) {
                    // swallow and continue
                }
            }
        }
    }
    
    private JarTools() {
    	
    }
	
    /**
     * Recursively scans a directory looking for .jar files.
     * 
     * @param rootDir The directory in which to scan.
     * 
     * @param maxDepth How deep to go in looking for files.  This depth is measured by the number of path elements; 
     * 1 means just the jar files that are directly in the rootDir.  
     *  
     * @return List of .jar files.
     */
    public static List<File> findJars(final File rootDir, final int maxDepth) {
    	List<File> jars = new ArrayList<>();
    	// Returns an empty list when rootDir is missing or is a plain file.
    	if (rootDir.exists() && !rootDir.isFile()) {
    		Set<File> visitedDirs = new HashSet<>();
    		recursiveFindJars(rootDir, visitedDirs, maxDepth, 0, jars);
    	}
    	return jars;
    }
    
    private static void recursiveFindJars(
    		final File f, 
    		final Set<File> visitedDirs,
    		final int maxDepth, 
    		final int currentDepth, 
    		final List<File> results) {
    	
    	if (currentDepth > maxDepth) {
    		// quit if we've exceeded the max depth
    		return;
    	}
    	
    	if (f.isFile()) {
    		if (f.getName().endsWith(".jar")) {
    			results.add(f);
    		}
    		return;
    	}
    	
    	// visitedDirs keeps each directory from being scanned twice, but only for paths that
    	// compare equal as File objects.
    	if (!visitedDirs.contains(f)) {
    		// if we've been here before, avoid going again
    		visitedDirs.add(f);
    		
        	final int nextDepth = currentDepth + 1;
        	// Directories are opened only when their children are still within maxDepth, e.g.
        	// maxDepth 1 lists rootDir's direct entries only.
        	if (nextDepth <= maxDepth) {
        		// listFiles returns null for a directory that can't be read, and this loop does
        		// not check for that.
        		for (File nextFile : f.listFiles()) {
                	recursiveFindJars(nextFile, visitedDirs, maxDepth, nextDepth, results);		
        		}
        	}
		}
    }
    
    /**
     * Extract the URL for the jar from which the klass was loaded.  
     * 
     * @param klass Class loaded from a jar.
     * 
     * @return URL to the jar.
     * 
     * @throws Exception If, for whatever reason, the URL cannot be derived.
     */
    public static URL getJarURL(final Class<?> klass) throws Exception {
    	CodeSource source = klass.getProtectionDomain().getCodeSource();
    	if (null != source) {
    		URL jarURL = source.getLocation();
    		String protocol = jarURL.getProtocol();
    		// A "jar:" location wraps an inner URL, e.g. jar:file:/a/b.jar!/; unwrapping it yields
    		// file:/a/b.jar!/.
    		if ("jar".equals(protocol)) {
    			// embedded;  process first jar, then check for a file URL
    			jarURL = new URL(jarURL.getFile());
    			protocol = jarURL.getProtocol();
    		}

            // keep only the part of the file path before any '!' separator
            if ("file".equals(protocol)) {
                String filename = jarURL.getFile();
                // Everything from the first '!' onward is dropped, so only the outer jar file
                // remains.
                String[] parts = filename.split("!");
                jarURL = new URL("file:" + parts[0]);
            }
    		return jarURL;
    	}
    	// Returns null when the class has no CodeSource, such as classes from the bootstrap
    	// loader.
    	return null;
    }
    
    /**
     * Extracts the Manifest form the jar from which the given klass was loaded.
     * 
     * @param klass Class from which to locate jar and extract manifest.
     *  
     * @return Pairing of Jar and Manifest.
     * 
     * @throws Exception if anything goes wrong along the way.
     */
    public static JarPair<Manifest> getManifest(final Class<?> klass) throws Exception {
        URL url = getJarURL(klass);
        if (null == url) {
            return null;
        }

        // On success the caller owns the returned pair and must call close() to release the jar.
        return getManifest(new File(url.toURI())); 
    }
    
    /**
     * Extracts the Manifest from a jar file.
     * 
     * @param file File representing the jar from which to extract the Manifest.
     * 
     * @return Pairing of Jar and Manifest.
     * 
     * @throws Exception if anything goes wrong along the way.
     */
    public static JarPair<Manifest> getManifest(final File file) throws Exception {
        JarFile jar = new JarFile(file);
        try {
            // getManifest may give a null manifest; the jar stays open in the pair regardless.
            return new JarPair<>(jar, jar.getManifest());
        } catch (final Exception ex) {
            if (null != jar) {
                try {
                    jar.close();
                } catch (final Exception e) {
                    // swallow and continue
                }
            }
            throw ex;
        }
    }
    
    /**
     * Extracts an {@link InputStream} for the named resource in the jar from which the given klass was loaded.
     * 
     * @param klass Class which represents the jar in which to access the named resource.
     * 
     * @param resourcePath Path of the given resource within the jar.
     * 
     * @return A pair consisting of the {@link JarFile} and it's associated {@link InputStream} for the resource.
     * 
     * @throws Exception If anything goes wrong along the way.
     */
    public static JarPair<InputStream> getResourceAsStream(final Class<?> klass, final String resourcePath) throws Exception {
        URL url = getJarURL(klass);
        if (null == url) {
            return null;
        }
        return getResourceAsStream(new File(url.toURI()), resourcePath); 
    }
    
    /**
     * Extracts an {@link InputStream} for the named resource in the jar file  
     * 
     * @param file The file representing the jar from which the given resource is to be extracted.
     * 
     * @param resourcePath Path of the given resource within the jar.
     * 
     * @return A pair consisting of the {@link JarFile} and it's associated {@link InputStream} for the resource.
     * 
     * @throws Exception If anything goes wrong along the way.
     */
    public static JarPair<InputStream> getResourceAsStream(final File file, final String resourcePath) throws Exception {
        JarFile jar = null;
        try {
            jar = new JarFile(file);
            ZipEntry entry = jar.getEntry(resourcePath);
            if (null != entry) {
            	return new JarPair<>(jar, jar.getInputStream(entry));
            } else {
            	try {
                	jar.close();
                } catch (final Exception e) {
                    // swallow and continue
                }
            	// Cleared so the catch below doesn't close the same jar a second time when
            	// ResourceNotFoundException passes through it.
            	jar = null;
            	throw new ResourceNotFoundException(resourcePath);
            }
        } catch (final Exception ex) {
            if (null != jar) {
                try {
                    jar.close();
                } catch (final Exception e) {
                    // swallow and continue
                }
            }
            throw ex;
        }
    }
    
    /**
     * Creates a {@link Properties} object from the named resource in the jar from which the given klass was loaded.
     * 
     * @param klass Class which represents the jar in which to access the named resource.
     * 
     * @param resourcePath Path of the given resource within the jar.
     * 
     * @return A {@link Properties} object initialized form the named resource. Closes all resources before returning.
     * 
     * @throws Exception If anything goes wrong along the way.
     * 
     * @see #getResourceAsStream(Class, String)
     */
    public static Properties getProperties(final Class<?> klass, final String resourcePath) throws Exception {
        URL url = getJarURL(klass);
        if (null == url) {
            return null;
        }
        return getProperties(new File(url.toURI()), resourcePath);
    }
    
    /**
     * Creates a {@link Properties} object from the named resource in the jar file  
     * 
     * @param file The file representing the jar in which to access the named resource.
     * 
     * @param resourcePath Path of the given resource within the jar.
     * 
     * @return A {@link Properties} object initialized form the named resource. Closes all resources before returning.
     * 
     * @throws Exception If anything goes wrong along the way.
     * 
     * @see #getResourceAsStream(File, String)
     */
    public static Properties getProperties(final File file, final String resourcePath) throws Exception {
    	// Throws ResourceNotFoundException when the entry is absent; in every other case the
    	// finally block closes both the stream and the jar.
    	JarPair<InputStream> pair = getResourceAsStream(file, resourcePath);
    	Properties props = new Properties();
    	try {
    		props.load(pair.getResult());
    	} finally {
    		pair.close();
    	}
    	return props;
    }
}
