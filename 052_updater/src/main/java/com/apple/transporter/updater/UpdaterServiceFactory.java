/*
 * Gives each bundle that requests the updater service a new UpdaterService; releasing it needs no
 * cleanup.
 */
package com.apple.transporter.updater;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

public class UpdaterServiceFactory implements ServiceFactory<UpdaterService> {

    @Override
    public UpdaterService getService(Bundle bundle, ServiceRegistration<UpdaterService> serviceRegistration) {
        // The service uses the requester's context to find RepositoryAdmin and list bundles.
        return new UpdaterService(bundle.getBundleContext());
    }

    @Override
    public void ungetService(Bundle bundle, ServiceRegistration<UpdaterService> serviceRegistration, UpdaterService o) {
        //nothing to clean up here
    }
}
