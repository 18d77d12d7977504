/*
 * Single access point to the shared services: correlation key, data-center provider, event-logger
 * supplier, logging configuration, metadata prober registry, OS detection, session authentication,
 * software support, statistics, a tool runner and the tool registry.
 */
package com.apple.transporter.core.api;

import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.transporter.core.auth.SessionAuthenticationInformation;
import com.apple.transporter.log4j2.Log4J2ConfigurationTool;
import com.apple.transporter.metadata.api.MetadataProberRegistry;
import com.apple.transporter.stats.api.StatisticCollector;
import com.apple.transporter.toolregistry.api.ToolRegistry;

/**
 * TransporterServices提供Transporter使用的各项服务
 */
public interface TransporterServices {

    CorrelationKey getCorrelationKey();

    DataCenterProvider getDataCenterProvider();

    EventLoggerSupplier getEventLoggerProvider();

    Log4J2ConfigurationTool getLog4j2ConfigurationTool();

    MetadataProberRegistry getMetadataProberRegistry();

    OperatingSystemDetector getOperatingSystemDetector();

    SessionAuthenticationInformation getSessionAuthenticationInformation();

    SoftwareSupportService getSoftwareSupportService();

    StatisticCollector getStatisticCollector();

    ToolRunner getSwinfoToolRunner();

    ToolRegistry getToolRegistry();

    /**
     * Lifecycle calls for the whole group, with startServices and stopServices as a pair.
     */
    void startServices();

    void stopServices();
}
