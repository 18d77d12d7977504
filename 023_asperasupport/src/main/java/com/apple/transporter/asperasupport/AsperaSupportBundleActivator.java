/*
 * When the bundle starts, it records the bundle version in a static field of the service
 * implementation, registers an AsperaSupportService instance with empty properties, then loads
 * this bundle's tool definitions from a properties file into the ToolRegistry. If no registry is
 * registered yet, a listener filtered on the registry's object class waits for one and does the
 * tool loading then; stop removes that listener when it was created.
 */
package com.apple.transporter.asperasupport;

import com.apple.transporter.asperasupport.impl.AsperaSupportServiceImpl;
import com.apple.transporter.toolregistry.api.ToolRegistry;
import com.apple.transporter.transport.api.AsperaSupportService;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

public class AsperaSupportBundleActivator implements BundleActivator {

    BundleContext bundleContext = null;
    ServiceListener toolRegistryListener = null;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        this.bundleContext = bundleContext;
        Version v = bundleContext.getBundle().getVersion();
        // The field is static, so setting it before the instance is built makes the version
        // visible to every instance.
        AsperaSupportServiceImpl.version = v.toString();
        registerService(bundleContext);
        registerTools();
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // The listener is only created when no registry existed at start, so it may be null here.
        if (null != toolRegistryListener) {
            bundleContext.removeServiceListener(toolRegistryListener);
        }
    }

    private void registerService(BundleContext bundleContext) {
        bundleContext.registerService(AsperaSupportService.class.getName(), new AsperaSupportServiceImpl(),
                new Hashtable<String, String>());
    }

    private void registerTools() throws InvalidSyntaxException {
        // register tool providers for this bundle
        ServiceReference<ToolRegistry> svcRef = bundleContext.getServiceReference(ToolRegistry.class);
        if (null != svcRef) {
            // registry already exists so tools can be registered right away
            registerTools(svcRef);
        } else {
            // listen for service creation
            toolRegistryListener = new ServiceListener() {
                public void serviceChanged(ServiceEvent ev) {
                    switch (ev.getType()) {
                    // Only REGISTERED events trigger tool loading; modification and unregistration
                    // events are ignored.
                    case ServiceEvent.REGISTERED:
                        registerTools(ev.getServiceReference());
                        break;
                    }
                }
            };

            // Yields "(objectClass=com.apple.transporter.toolregistry.api.ToolRegistry)", so only
            // registry registrations reach the listener.
            String filter = "(objectClass=" + ToolRegistry.class.getName() + ")";
            bundleContext.addServiceListener(toolRegistryListener, filter);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void registerTools(ServiceReference svcRef) {
        ToolRegistry reg = (ToolRegistry) bundleContext.getService(svcRef);
        // getService returns null if the registry was unregistered in the meantime; tools are then
        // not loaded and nothing is released.
        if (null != reg) {
            reg.registerToolsInBundleFromProperties(bundleContext.getBundle(), "asperasupport.tool.properties");

            // Releases the registry as soon as the tools are loaded, so the bundle holds no
            // lasting use of it.
            bundleContext.ungetService(svcRef);
        }
    }

}
