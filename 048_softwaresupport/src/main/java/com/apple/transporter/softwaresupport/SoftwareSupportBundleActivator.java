/*
 * Publishes a single SoftwareSupportServiceImpl as the OSGi SoftwareSupportService, then connects
 * it to two other services once they exist. A StatisticCollector is handed to that instance, and a
 * ToolRegistry is asked to load this bundle's tools from a properties file. For each dependency it
 * looks up a current reference first; if none exists, it installs a ServiceListener that performs
 * the same setup when a matching service registers. stop removes only those listeners.
 */
package com.apple.transporter.softwaresupport;

import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.transporter.stats.api.StatisticCollector;
import com.apple.transporter.toolregistry.api.ToolRegistry;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class SoftwareSupportBundleActivator implements BundleActivator {
	/**
	 * Assigned first in start because every helper except registerService, and both listeners,
	 * read this field rather than a parameter.
	 */
	BundleContext bundleContext = null;
	/**
	 * Created with the activator, so the object registered in start is the same one that later
	 * receives the statistics collector.
	 */
	SoftwareSupportServiceImpl service = new SoftwareSupportServiceImpl();

    /**
     * Stays null when a dependency was already present at start; stop relies on that null to skip
     * removal.
     */
    ServiceListener statsCollectorListener = null;
    ServiceListener toolRegistryListener = null;
	
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		this.bundleContext = bundleContext;
        registerService(bundleContext);
        setupStatisticsCollector();
        registerTools();
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
        if( null != statsCollectorListener ) {
            bundleContext.removeServiceListener( statsCollectorListener );
        }
        if( null != toolRegistryListener ) {
            bundleContext.removeServiceListener( toolRegistryListener );
        }
	}
	
	private void registerService(BundleContext bundleContext)
	{  
		// Registered under the interface name with an empty property table, before any collector
		// is attached.
		bundleContext.registerService( SoftwareSupportService.class.getName(), service, new Hashtable<String, String>());
	}

	private void setupStatisticsCollector () throws InvalidSyntaxException {
		ServiceReference<StatisticCollector> svcRef = bundleContext.getServiceReference( StatisticCollector.class );
        if( null != svcRef ) {
            setupStatisticsCollectorByReference( svcRef );
        } else {
            statsCollectorListener = new ServiceListener() {
        	    @Override		    	
				public void serviceChanged(ServiceEvent event) {
					switch( event.getType() )
					{
                        // Only registrations act, and the listener stays installed until stop, so
                        // each later collector registration replaces the one held by the service.
                        case ServiceEvent.REGISTERED:
						    setupStatisticsCollectorByReference( event.getServiceReference() );
                            break;
                        default:
                            break;
					}
				}
            };
            // An LDAP-style filter on objectClass, so the listener is notified only about services
            // registered under the StatisticCollector interface name.
            String filter = "(objectClass=" + StatisticCollector.class.getName() + ")";
            bundleContext.addServiceListener( statsCollectorListener, filter );
        }
	}
	
	private void setupStatisticsCollectorByReference(ServiceReference svcRef) {
		StatisticCollector statsCollector = (StatisticCollector) bundleContext.getService( svcRef );
		if( null != statsCollector ) {
			service.setStatisticCollector( statsCollector );
			// Releases the use count taken by getService right after the collector object has been
			// passed on.
			bundleContext.ungetService( svcRef );
		}
	}
	
	private void registerTools() throws InvalidSyntaxException {
        ServiceReference<ToolRegistry> svcRef = bundleContext.getServiceReference( ToolRegistry.class );
        if( null != svcRef ) {
            registerTools( svcRef );
        } else {
            toolRegistryListener = new ServiceListener() {
                public void serviceChanged(ServiceEvent event) {
                     switch( event.getType() ) {
                     case ServiceEvent.REGISTERED:
                         registerTools( event.getServiceReference() );
                         break;
                     default:
                         break;
                     }
                }
            };
            String filter = "(objectClass=" + ToolRegistry.class.getName() + ")";
            bundleContext.addServiceListener(toolRegistryListener, filter);
        }
	}

    private void registerTools(ServiceReference svcRef) {
        ToolRegistry registry = (ToolRegistry) bundleContext.getService(svcRef);
        if( null != registry ) {
            // Handed the bundle itself, so the registry reads this properties file from the
            // softwaresupport bundle.
            registry.registerToolsInBundleFromProperties( bundleContext.getBundle(), "softwaresupport.tool.properties" );
            bundleContext.ungetService( svcRef );
        }
    }
}
