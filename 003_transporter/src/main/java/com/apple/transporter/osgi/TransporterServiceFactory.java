/*
 * Gives each requesting bundle its own TransporterService built from that bundle's BundleContext.
 * The OSGi framework calls getService once per bundle and ungetService on release, which does
 * nothing here.
 */
package com.apple.transporter.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

public class TransporterServiceFactory implements ServiceFactory<TransporterService>
{
    
    @Override
    public TransporterService getService(Bundle bundle, ServiceRegistration<TransporterService> serviceRegistration)
    {
        return new TransporterService(bundle.getBundleContext());
    }
    
    @Override
    public void ungetService(Bundle bundle, ServiceRegistration<TransporterService> serviceRegistration, TransporterService o)
    {
        
    }
    
    

}
