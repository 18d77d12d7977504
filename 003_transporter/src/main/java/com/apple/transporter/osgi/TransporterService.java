package com.apple.transporter.osgi;

import com.apple.transporter.Application;
import com.apple.transporter.core.api.TransporterServices;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.log.UploadNotificationListener;
import com.apple.transporter.util.SoftwareDescriberLocatorFactory;

import java.util.Collection;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * This is the entry point for Transporter Service.
 * <p>
 */
@SuppressWarnings({"unused", "RedundantThrows"})
public class TransporterService {

    private final BundleContext bundleContext;

    public TransporterService(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Allows the caller to run Transporter with the given command line arguments.
     *
     * @param argv The arguments to run Transporter service with
     * @return Returns the exit code that was computed by Transporter.
     */
    public int run(String[] argv) throws Exception {
        try {
            // Unlike start(), this logs the exception and rethrows it. Exceptions from
            // Application.begin are still turned into exit code 1 inside start().
            return start(argv, null, new Properties());
        } catch (Exception ex) {
            Logger.error("Error occurred while running Transporter Service", ex);
            throw ex;
        }
    }

    /**
     * Allows the caller to run Transporter with the given command line arguments.
     *
     * @param argv    The arguments to run Transporter with
     * @param version Version id of the tool (currently unused)
     * @return Returns the exit code that was computed by Transporter.
     */
    public int start(String[] argv, String version) throws Exception {
        return start(argv, version, new Properties());
    }

    /**
     * Wires up the Transporter services and runs Transporter with the given command line arguments.
     *
     * @param argv       The arguments to run Transporter with
     * @param version    Version id of the tool (currently unused)
     * @param properties Additional properties (currently unused)
     * @return Returns the exit code that was computed by Transporter, or 1 if running it failed.
     */
    public int start(String[] argv, String version, Properties properties) throws Exception {

        TransporterServices serviceHolder = null;
        try {
            Collection<ServiceReference<TransporterServices>> serviceReferences = bundleContext.getServiceReferences(TransporterServices.class, null);
            if (serviceReferences.isEmpty()) {
                Logger.extreme("error setting up Transporter Services");
            } else {
                // When several TransporterServices are registered, the first in collection order
                // is used.
                ServiceReference<TransporterServices> serviceReference = serviceReferences.stream().findFirst().get();
                serviceHolder = bundleContext.getService(serviceReference);
                // The reference is released right after lookup, while the returned object is still
                // kept and used.
                bundleContext.ungetService(serviceReference);
            }
        } catch (InvalidSyntaxException e) {
            Logger.extreme("error setting up Transporter Services", e);
        }

        if (null == serviceHolder) {
            // Thrown when no service was found or the lookup filter was invalid. Both cases were
            // only logged above.
            throw new IllegalStateException("Could not start up needed transporter services. Add -DdebugComponents=true to the command line parameters for a stack trace.");
        }
        // These globals must be set before Application.begin runs, because the run depends on
        // them.
        Application.setTransporterServices(serviceHolder);
        Application.setDataCenterProvider(serviceHolder.getDataCenterProvider());
        Application.setToolRegistry(serviceHolder.getToolRegistry());
        Application.setStatisticCollector(serviceHolder.getStatisticCollector());
        SoftwareDescriberLocatorFactory.softwareSupportService = serviceHolder.getSoftwareSupportService();

        try {
            // The listener is closed when begin returns or throws.
            try (UploadNotificationListener uploadListener = new UploadNotificationListener()) {
                //a try with resources method call, uploadListener should close after this block
                return Application.begin(argv);
            }
        } catch (Exception ex) {
            Logger.error("Error occurred while running Transporter Service", ex);
            // Any exception from the run becomes exit code 1 instead of being propagated.
            return 1;
        }
    }
}
