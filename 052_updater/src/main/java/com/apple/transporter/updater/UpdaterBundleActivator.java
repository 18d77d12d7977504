/*
 * On start, registers an UpdaterServiceFactory under the UpdaterService type with empty
 * properties, so each requesting bundle gets its own UpdaterService; stop does nothing.
 */
package com.apple.transporter.updater;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class UpdaterBundleActivator implements BundleActivator {
	
	BundleContext bundleContext = null;
	
    public void start(BundleContext bundleContext) throws Exception {
    	this.bundleContext = bundleContext;
         registerService(bundleContext);
    }

    public void stop(BundleContext bundleContext) throws Exception {
      
    }

   private void registerService(BundleContext bundleContext) {
        // Registering a factory rather than one instance makes the framework build the service per
        // requesting bundle.
        bundleContext.registerService(UpdaterService.class,
            new UpdaterServiceFactory(), new Hashtable<String, String>());
    }
}
