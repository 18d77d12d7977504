package com.apple.transporter.osgi;

import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.api.EventLoggerSupplier;
import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.api.ToolRunner;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.api.TransporterServices;
import com.apple.transporter.core.auth.SessionAuthenticationInformation;
import com.apple.transporter.log4j2.BundleLoggingActivator;
import com.apple.transporter.log4j2.Log4J2ConfigurationTool;
import com.apple.transporter.metadata.api.MetadataProberRegistry;
import com.apple.transporter.stats.StatisticCollectorImpl;
import com.apple.transporter.stats.api.StatisticCollector;
import com.apple.transporter.toolregistry.ToolRegistryImpl;
import com.apple.transporter.toolregistry.api.ToolBundle;
import com.apple.transporter.toolregistry.api.ToolRegistry;

import java.util.List;

import org.osgi.framework.BundleContext;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

/**
 * The services the program runs with: the statistic collector and the tool registry are made here,
 * the others are the OSGi services of the core, logging and optional support bundles.
 */
@Component(service = TransporterServices.class, immediate = true)
public class TransporterServicesImpl implements TransporterServices {

    private final StatisticCollector statisticCollector = new StatisticCollectorImpl();
    private final ToolRegistry toolRegistry = new ToolRegistryImpl();

    @Reference
    private CorrelationKey correlationKey;

    @Reference
    private DataCenterProvider dataCenterProvider;

    @Reference
    private EventLoggerSupplier eventLoggerProvider;

    @Reference
    private OperatingSystemDetector operatingSystemDetector;

    @Reference(target = "(authInfo.name=AuthStateMachine)")
    private SessionAuthenticationInformation sessionAuthenticationInformation;

    @Reference
    private Log4J2ConfigurationTool log4j2ConfigurationTool;

    /** The logging of each bundle, started and stopped with the services. */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE)
    private List<BundleLoggingActivator> loggingActivators;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    private volatile MetadataProberRegistry metadataProberRegistry;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    private volatile SoftwareSupportService softwareSupportService;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY,
            target = "(swinfo.toolrunner=true)")
    private volatile ToolRunner swinfoToolRunner;

    /** The tool bundles, also those that start after the services. */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    void addToolBundle(ToolBundle toolBundle) {
        toolRegistry.registerToolBundle(toolBundle);
    }

    // The unbind method bnd requires of a dynamic reference.
    void removeToolBundle(ToolBundle toolBundle) {
    }

    @Activate
    void activate(BundleContext context) {
        // The logger reads the correlation key through the global value when it starts.
        TransporterGlobalValues.setTransporterServices(this);
        // The support services (Aspera, software) look the tool registry and the collector up as services.
        context.registerService(ToolRegistry.class, toolRegistry, null);
        context.registerService(StatisticCollector.class, statisticCollector, null);
    }

    @Override
    public CorrelationKey getCorrelationKey() {
        return correlationKey;
    }

    @Override
    public DataCenterProvider getDataCenterProvider() {
        return dataCenterProvider;
    }

    @Override
    public EventLoggerSupplier getEventLoggerProvider() {
        return eventLoggerProvider;
    }

    @Override
    public Log4J2ConfigurationTool getLog4j2ConfigurationTool() {
        return log4j2ConfigurationTool;
    }

    @Override
    public MetadataProberRegistry getMetadataProberRegistry() {
        return metadataProberRegistry;
    }

    @Override
    public OperatingSystemDetector getOperatingSystemDetector() {
        return operatingSystemDetector;
    }

    @Override
    public SessionAuthenticationInformation getSessionAuthenticationInformation() {
        return sessionAuthenticationInformation;
    }

    @Override
    public SoftwareSupportService getSoftwareSupportService() {
        return softwareSupportService;
    }

    @Override
    public StatisticCollector getStatisticCollector() {
        return statisticCollector;
    }

    @Override
    public ToolRunner getSwinfoToolRunner() {
        return swinfoToolRunner;
    }

    @Override
    public ToolRegistry getToolRegistry() {
        return toolRegistry;
    }

    @Override
    public void startServices() {
        loggingActivators.forEach(BundleLoggingActivator::activateLogging);
    }

    @Override
    public void stopServices() {
        loggingActivators.forEach(BundleLoggingActivator::deactivateLogging);
    }
}
