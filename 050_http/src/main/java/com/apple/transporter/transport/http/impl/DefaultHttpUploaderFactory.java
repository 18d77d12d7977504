/*
 * Sizes the HTTP upload thread pool and the connection limit from transport properties and the
 * processor count, then hands out executors and uploaders built from those numbers. activate runs
 * once when the component starts and fixes the thread and connection counts. getExecutor and
 * getUploader only read those counts, so both depend on activate having run first. Each call to
 * either method builds a new object rather than returning a shared one.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.api.ThroughPut;
import com.apple.transporter.core.collections.ImmutableMapBuilder;
import com.apple.transporter.core.concurrent.RateLimitedThreadPoolExecutor;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.log.PackageProgressReporter;
import com.apple.transporter.core.transport.util.DefaultThroughputMonitor;
import com.apple.transporter.core.webservice.WebServiceMethodInvoker;
import com.apple.transporter.transport.http.HTTPTransportProperties;
import com.apple.transporter.transport.http.apache.ApacheClientUploader;
import com.apple.transporter.transport.http.api.HttpUploader;
import com.apple.transporter.transport.http.api.HttpUploaderFactory;
import com.apple.transporter.transport.http.vbtx.VoiceBoxClientUploader;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class DefaultHttpUploaderFactory implements HttpUploaderFactory {

    @Reference
    private TransportHostTracker hostTracker;
    
    @Reference
    private WebServiceMethodInvoker webServiceMethodInvoker;
    
    /**
     * Written only by activate; the executor reads the thread counts and the uploaders read
     * maxConnections.
     */
    private int processorCount;
    private double perCoreThreadMultiplier;
    private int coreThreads;
    private int maxThreads;
    private int minConnections;
    private int maxConnections;

    @Activate
    private void activate() {
        this.processorCount            = Runtime.getRuntime().availableProcessors();
        this.perCoreThreadMultiplier   = HTTPTransportProperties.maxThreadsPerCore();

        this.minConnections = HTTPTransportProperties.minConnections();
        // Only the lower bound is rejected outright; maxConnections and the thread cap are clamped
        // below instead of validated.
        if (this.minConnections < 0) throw new IllegalArgumentException("HTTP.transport.minConnections is a negative number.");

        int adjustableMaxConnections = Math.max(
                                                this.minConnections,
                                                HTTPTransportProperties.maxConnections());

        Optional<Integer> optMaxThreads = HTTPTransportProperties.maxThreads();
        this.coreThreads = this.minConnections;
        // Without an explicit maxThreads property, the cap is the per-core multiplier times the
        // processor count, rounded down; for example 2.0 on 8 processors gives 16.
        int maxPotentialThreads = optMaxThreads.orElseGet( () -> {
                final double computedThreads = Math.floor(this.perCoreThreadMultiplier * this.processorCount);
                return (int) computedThreads;
            }).intValue();

        // The thread cap is never allowed below coreThreads, which equals minConnections.
        maxPotentialThreads = Math.max(this.coreThreads, maxPotentialThreads);

        // Leaves room for one thread beyond the connection count. With minConnections 4,
        // maxConnections 32 and a cap of 16, connections drop to 15 and maxThreads becomes 16.
        if (adjustableMaxConnections > maxPotentialThreads) adjustableMaxConnections = maxPotentialThreads - 1;
        // Restores the lower bound if the previous step pushed connections below minConnections.
        // With minConnections 20 and a cap of 20, connections go from 32 to 19 and back to 20, so
        // maxThreads ends at 21, one above the cap.
        if (this.minConnections > adjustableMaxConnections) adjustableMaxConnections = (int)this.minConnections;

        this.maxThreads = adjustableMaxConnections + 1;    //: one thread more than the connection count
        this.maxConnections = adjustableMaxConnections;
    }

    /*
     * @returns RateLimitedThreadPoolExecutor
     */
    @Override
    public RateLimitedThreadPoolExecutor getExecutor() {
        // The configured rate in KB/s is converted to bytes per second, and that figure becomes
        // the executor's permits per second.
        final long   kiloBytesPerSecond = HTTPTransportProperties.transferRateMaxKBs();
        final long   permitsPerSecond   = ThroughPut.KBS.bytesPerSecond(kiloBytesPerSecond);

        // Records the derived sizing next to the rate limit so that the executor carries a
        // description of how it was configured.
        final Map<String, Object> configInfo = new ImmutableMapBuilder()
                .put("processors",             this.processorCount)
                .put("perCoreThreadMultiplier", this.perCoreThreadMultiplier)
                .put("coreThreads",            this.coreThreads)
                .put("maxThreads",             this.maxThreads)
                .put("minConnections",         this.minConnections)
                .put("maxConnections",         this.maxConnections)
                .put("rateLimit",              (kiloBytesPerSecond + " KBs"))
                .build();

        // Idle threads above coreThreads are kept alive for one minute.
        RateLimitedThreadPoolExecutor uploadExecutor = new RateLimitedThreadPoolExecutor(
                this.coreThreads,
                this.maxThreads,
                1,
                TimeUnit.MINUTES,
                permitsPerSecond);

        uploadExecutor.setConfigInfo(configInfo);
        return uploadExecutor;
    }
    
    @Override
    public HttpUploader getUploader() {
        
        // Each uploader gets its own throughput monitor, so measurements are not shared between
        // uploaders.
        DefaultThroughputMonitor throughputMonitor = new DefaultThroughputMonitor();
        final HttpUploader uploader;
        
        // VoiceBoxClientUploader is used only when it reports itself enabled. Otherwise
        // ApacheClientUploader is built, and it also receives the web service invoker. Both are
        // capped at maxConnections.
        if ( VoiceBoxClientUploader.isEnabled() ) {
            uploader = new VoiceBoxClientUploader(this.maxConnections, throughputMonitor);
        } else {
            uploader = new ApacheClientUploader(webServiceMethodInvoker, this.maxConnections, throughputMonitor);
        }
        
        uploader.setTransportHostTracker(hostTracker);
        // Each uploader also gets a fresh progress reporter of its own.
        uploader.setTransportPackageReporter(new PackageProgressReporter());
        
        return uploader;
    }
    
}
