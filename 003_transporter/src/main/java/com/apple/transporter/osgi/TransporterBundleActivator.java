/*
 * OSGi activator that, on start, keeps the bundle context in a static field, starts each resolved
 * non-fragment bundle, records its own bundle as the main bundle, registers a TransporterService
 * and passes any ArgumentPreProcessor service to Application. The service registration and
 * preprocessor lookup run after the forced starts. stop does nothing.
 */
package com.apple.transporter.osgi;

import com.apple.transporter.Application;
import com.apple.transporter.core.api.ArgumentPreProcessor;
import com.apple.transporter.core.api.TransporterGlobalValues;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleRevision;

/**
 * This is the entry point for Transporter.
 * <p>
 */
@SuppressWarnings({"unused", "RedundantThrows"})
public class TransporterBundleActivator implements BundleActivator {

    // Null until start is called; set before the forced bundle starts.
    public static BundleContext BUNDLE_CONTEXT = null;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        BUNDLE_CONTEXT = bundleContext;
        // force every resolved, non-fragment bundle in the container to start
        Bundle[] bundles = bundleContext.getBundles();
        for (Bundle bundle : bundles) {
            int state = bundle.getState();
            // Only bundles in the RESOLVED state are started; installed, starting and active
            // bundles are skipped.
            if (state == Bundle.RESOLVED) {
                BundleRevision bundleRevision = bundle.adapt(BundleRevision.class);
                // Fragments are excluded because OSGi does not allow starting a fragment bundle.
                if ((bundleRevision.getTypes() & BundleRevision.TYPE_FRAGMENT) == 0) {
                    try {
                        // Tracing is printed only when the enableOSGiLogging system property is
                        // "true".
                        if (Boolean.getBoolean("enableOSGiLogging")) {
                            System.err.println("forcing start of bundle: " + bundle.toString());
                        }
                        bundle.start();
                    } catch (Exception ex) {
                        // A failure to start one bundle is printed and the loop continues with the
                        // next bundle.
                        ex.printStackTrace();
                    }
                }
            }
        }

        TransporterGlobalValues.setMainBundle(bundleContext.getBundle());

        registerService(bundleContext);
        registerCommandLinePreProcessor(bundleContext);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
    }


    private void registerService(BundleContext bundleContext) {
        // Registered under the TransporterService class with an empty property table.
        bundleContext.registerService(TransporterService.class, new TransporterService(bundleContext), new Hashtable<String, Object>());
    }

    private void registerCommandLinePreProcessor(BundleContext bundleContext) throws InvalidSyntaxException {
        ServiceReference<ArgumentPreProcessor> clppRef = bundleContext.getServiceReference(ArgumentPreProcessor.class);
        // When no ArgumentPreProcessor service is registered, Application's command line
        // preprocessor is left unset.
        if(null != clppRef) {
            ArgumentPreProcessor commandLinePreProcessor = bundleContext.getService(clppRef);
            Application.setCommandLinePreProcessor(commandLinePreProcessor);
        }

    }
}
