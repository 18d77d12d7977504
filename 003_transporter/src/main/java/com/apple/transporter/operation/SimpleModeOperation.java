/*
 * Base for operations that delegate their work to an OSGi SimpleMode service chosen by component
 * name; each subclass supplies that name through getModeServiceName. execute finds the service in
 * the bundle holding the concrete class, runs it through a SimpleModeDriver and reduces the Result
 * to true or false. The service is released afterwards.
 */
package com.apple.transporter.operation;

import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.mode.SimpleMode;
import com.apple.transporter.core.mode.SimpleModeDriver;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.results.api.Result;

import javax.annotation.Nonnull;

import org.apache.commons.cli.Options;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public abstract class SimpleModeOperation extends Operation {

    public SimpleModeOperation(WebService webService) {
        super(webService);
    }

    @Override
    public boolean execute() {
        // getClass() is the runtime subclass, so the bundle context comes from the bundle that
        // defines that subclass.
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();

        try {
            ServiceReference<SimpleMode> ref = getServiceRef(bundleContext);
            try {
                SimpleModeDriver driver = new SimpleModeDriver();
                SimpleMode<?, ?> mode = bundleContext.getService(ref);
                Result<?, ?> result = driver.execute(mode);

                return result.didSucceed();
            } finally {
                bundleContext.ungetService(ref);
            }
        } catch (Exception ex) {
            // A missing service, which getServiceRef raises as IllegalStateException, is logged
            // and reported as failure, as is any other exception.
            Logger.error(ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    public Options getOptions(boolean showHidden, String modeValue) {
        Options options = new Options();
        // Authentication options are added only when the subclass requires authentication.
        if (requiresAuthentication())  {
            OptionHelper.addAuthenticationOptions(options, false, showHidden);
        }
        return options;
    }

    /**
     * The component name used to look up the SimpleMode service.
     */
    @Nonnull
    public abstract String getModeServiceName();

    @Nonnull
    protected ServiceReference<SimpleMode> getServiceRef(@Nonnull BundleContext bundleContext) throws Exception {

        // For a service name such as foo the filter is (component.name=foo); the first reference
        // the returned collection yields is used.
        String filterString = String.format("(component.name=%s)", getModeServiceName());
        var serviceRefs_sorted = bundleContext.getServiceReferences(SimpleMode.class, filterString);
        return serviceRefs_sorted.stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("No SimpleMode service found for " + getModeServiceName()));
    }
}
