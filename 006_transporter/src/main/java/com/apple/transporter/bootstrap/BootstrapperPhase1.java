/*
 * Checks for Java 8 or later, turns on OSGi logging when asked, and loads properties from the jar
 * if none were supplied. It then makes sure each bundle listed under the bootstrap.bundles. keys
 * is found locally or downloaded, and hands off to BootstrapperPhase2's start, returning its int
 * result. Properties must be set before startOSGiFramework, because BootstrapHelper is built from
 * them and selects the OSGi framework and class loader.
 */
package com.apple.transporter.bootstrap;

import com.apple.transporter.launcher.api.Bootstrappable;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.launcher.util.osgi.VersionRange;
import com.apple.transporter.launcher.util.osgi.manifest.Clause;
import com.apple.transporter.launcher.util.osgi.manifest.Parser;
import com.apple.transporter.misc.BootstrapLogger;
import com.apple.transporter.misc.BundleLocationInfo;
import com.apple.transporter.misc.RemoteBundleRepository;
import com.apple.transporter.misc.SpecificBundleFinder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BootstrapperPhase1 implements Bootstrappable {

	private String[] argv;

	private Properties props;
	public Properties getProperties() {
		return this.props;
	}

	@Override
    public void setProperties(Properties props) {
    	// The assert only runs with assertions enabled; otherwise a null is stored, and
    	// bootstrap(argv) then loads the properties from the jar.
    	assert null != props;
    	this.props = props;
    }

	protected void loadProperties() throws IOException {
		setProperties(BootstrapUtil.loadProperties(getClass(), "osgibootstrapper.properties"));
	}


    @Override
    public int bootstrap(String[] argv, Properties props) throws Exception {
    	setProperties(props);
    	
    	return bootstrap(argv);
    }

    @Override
    public int bootstrap(String[] argv) throws Exception {

    	
    	if (!RuntimeUtils.isJava18OrBetter()) {
    		throw new UnsupportedOperationException("BootstrapperPhase1 requires java 8+");
    	}

       	// The copy is what later goes to BootstrapHelper and BootstrapperPhase2, so changes the
       	// caller makes to its array afterwards do not reach them.
       	this.argv = argv.clone();
    	for (String arg : argv) {
    		if (arg.equalsIgnoreCase("-enableOSGiLogging")) {
    			 System.setProperty("enableOSGiLogging", "true"); //$NON-NLS-1$
    			 break;
    		}
    	}
    	
    	// Created only when unset, so a logger assigned earlier is kept; RemoteBundleRepository
    	// reports through it.
    	if (null == this.logger) {
    		logger = new BootstrapLogger();
    	}
    	
    	if (null == this.props) {
    		loadProperties();
    	}

    	preflight();
    	
        downloadNeededBundles();
        
        return startOSGiFramework();
    }

    public void preflight() throws Exception {
    	
    	File localConfigHome = FileUtil.localConfigHome();
    	
    	if (localConfigHome == null) {
    		// fall back to a temporary location when no local config home is available
    		localConfigHome = File.createTempFile("itmstransporter_",null);
    		localConfigHome.delete();
    	}
    }

    private BootstrapLogger logger;

    private void downloadNeededBundles() throws IOException, BundleNotFoundException {

    	List<String> bootstrapKeys = new ArrayList<>();
        for (Map.Entry<Object, Object> e : props.entrySet()) {
        	Object key = e.getKey();
        	// Non-String keys are skipped, so only real property names can match the prefix.
        	if (key instanceof String) {
        		String k = (String)key;
        		if (k.startsWith("bootstrap.bundles.")) {
        			bootstrapKeys.add(k);
        		}
        	}
        }
        
        if (bootstrapKeys.isEmpty()) {
            throw new IllegalStateException("bootstrap.bundles cannot be empty"); //$NON-NLS-1$
        }

        // Keys sort as strings, so bootstrap.bundles.10 is handled before bootstrap.bundles.2.
        Collections.sort(bootstrapKeys);

        RemoteBundleRepository bundleRepository = new RemoteBundleRepository(logger);
        
        // The same map is passed to every finder call in the loop below.
        Map<String, Integer> symbolicNameMap = new HashMap<>();

        // createDirectories does not fail if the obr directory already exists; the scratch
        // directory gets a unique name inside it for each run.
        File obrRootDir = Files.createDirectories(new File(FileUtil.localConfigHome(), "obr").toPath()).toFile(); //$NON-NLS-1$
        File scratchDir = Files.createTempDirectory(obrRootDir.toPath(),"bootstrap-scratch").toFile(); //$NON-NLS-1$

        try {
        	for (String key : bootstrapKeys) {
        		String header = (String) props.get(key);
        		Clause[] bundleClauses = Parser.parseHeader(header);

        		for (Clause c : bundleClauses) {
        			String symbolicName = c.getName();
        			// Each clause names a bundle by symbolic name, and its version attribute gives
        			// the acceptable range.
        			VersionRange versionRange = VersionRange.parse(c.getAttribute("version"));
        			SpecificBundleFinder finder = new SpecificBundleFinder(symbolicName, null, versionRange);
        			List<BundleLocationInfo> bundles = finder.locateBundles(symbolicNameMap);

        			// A download is tried only when no local bundle matches, and a null result
        			// aborts the whole process with BundleNotFoundException.
        			if (bundles.isEmpty()) {
        				File file = bundleRepository.downloadResource(symbolicName, versionRange, scratchDir, obrRootDir);

        				if (null == file) {
        					throw new BundleNotFoundException(symbolicName, versionRange);
        				}
        			}
        		}
        	}
        } finally {
	        // delete fails on a directory that still has content; deletion is then put off until
	        // the JVM exits.
	        if (!scratchDir.delete()) {
	        	scratchDir.deleteOnExit();
	        }
        }
    }

    public int startOSGiFramework() throws Exception {

        // Saved so the finally block restores the context loader even when setup or phase 2
        // throws.
        ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
        
        try {
        
	        BootstrapHelper helper = new BootstrapHelper(this.argv, getProperties());
	        ClassLoader classLoader = helper.setupClassLoader(this.getClass());
	        
	        // Identity comparison: the helper returns this same loader when the current framework
	        // already fits or the existing loader accepted the framework jar.
	        if (classLoader == saveClassLoader) {
	            // we're running in the same classLoader that was used to start us.
	            BootstrapperPhase2 phase2 = new BootstrapperPhase2();
	            return phase2.start(this.argv, this.props);
	        } else {
	            // we are not in the same classLoader, but the dependent classes are in the same jar file as us
	            // Therefore, we load the class through the new classLoader and call it by reflection

	            Thread.currentThread().setContextClassLoader(classLoader);
	            // Loaded by name through the new loader, the class differs from the
	            // BootstrapperPhase2 compiled here, so a cast would fail and the call goes through
	            // reflection.
	            Class<?> klass = classLoader.loadClass(BootstrapperPhase2.class.getName());
	            
	            Method method = klass.getMethod("start", String[].class, Properties.class);

	            Object phase2 = klass.newInstance();
	            Object result = method.invoke(phase2, this.argv, this.props);
	            // A null or non-Integer result is reported as 0.
	            if (!(result instanceof Integer)) {
	                return 0;
	            } else {
	                return (Integer)result;
	            }
	        }
        } finally {
        	Thread.currentThread().setContextClassLoader(saveClassLoader);
        }
    }
}
