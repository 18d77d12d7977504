package com.apple.transporter.factory;

import com.apple.transporter.JSONService;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.osgi.TransporterBundleActivator;

import java.io.File;
import java.util.Dictionary;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.HttpResponseInterceptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A factory for creating web services.
 */
public class WebServiceFactory {
    private static final WebServiceFactory instance = new WebServiceFactory();
    
    /**
     * When null, the class is named by the WebServiceClass system property, which defaults to
     * JSONService.
     */
    private Class<? extends WebService> webServiceClass_ = null;

    /**
     * Returns the web service factory for creating web services.
     * 
     * @return the web service factory for creating web services
     */
    public static WebServiceFactory instance() {
        return instance;
    }
    
    private WebServiceFactory() {
    }
    
    /**
     * Sets a specific WebService class to return
     * @param webServiceClass a web service class to return
     */
    public void setWebServiceClass(final Class<? extends WebService> webServiceClass) {
        webServiceClass_ = webServiceClass;
    }
    
    /**
     * Returns a new web service, falling back to a {@link JSONService} when the
     * configured class cannot be instantiated.
     * 
     * @return a new web service
     */
    public WebService createWebService() {
        // A failure to load SCTB is logged only; the web service is still created.
        try {
            loadSmartClient();
        } catch (Exception ex) {
            Logger.error("Could not load SCTB", ex);
        }
        
        Class<? extends WebService> webServiceClass = webServiceClass_;
        // Read even when a class is set, so a failure message always has a name to show.
        final String webServiceClassName = System.getProperty("WebServiceClass", JSONService.class.getName());
        
        try {
            if (webServiceClass == null) {
                // Not doing a generics check as a lot can go wrong that compiler can't predict anyway
                @SuppressWarnings("unchecked")
                final Class<? extends WebService> tempClass = (Class<? extends WebService>) Class.forName(webServiceClassName);
                webServiceClass = tempClass;
            }
            // The class needs an accessible no-argument constructor; any failure falls back to a
            // new JSONService.
            return webServiceClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Logger.warn("unable to use WebService of type: " + ((webServiceClass != null) ? webServiceClass.getName() : webServiceClassName) + " using " + JSONService.class.getName() + " instead.", e);
            return new JSONService();
        }        
    }
    
    /**
     * Loads the SmartClient.
     * 
     * @throws Exception when the SmartClient cannot be loaded
     */
    private static void loadSmartClient() throws Exception {
        // Once set, the interceptor is not loaded again, so repeated calls don't install the
        // bundle twice.
        if (null != JSONService.SCTB) {
            // We are already loaded.
            return;
        }
        
        final BundleContext bundleContext = TransporterBundleActivator.BUNDLE_CONTEXT;
        
        // With no sctb.jar property nothing is loaded and SCTB stays null.
        final Optional<String> sctbLoc = SysProps.getString("sctb.jar");
        if (sctbLoc.isPresent()) {
            final File file = new File(sctbLoc.get());
            final String uri = file.toURI().toString();

            final Bundle sctbBundle = bundleContext.installBundle(uri);
            sctbBundle.start();
    
            final ServiceReference<?>[] services = sctbBundle.getRegisteredServices();
            if (null != services) {
                for (final ServiceReference<?> sr : services) {
                    // A service without an interceptor.name property yields null here and does not
                    // match.
                    final Dictionary<String, Object> props = sr.getProperties();
                    
                    final String interceptorName = (String) props.get("interceptor.name");
                    if (Objects.equals("SCTB", interceptorName)) {
                        // The first service named SCTB wins; if none matches, SCTB stays null and
                        // the next call tries to install the bundle again.
                        JSONService.SCTB = (HttpResponseInterceptor) sctbBundle.getBundleContext().getService(sr);
                        break;
                    }
                }
            }
        }
    }    
}
