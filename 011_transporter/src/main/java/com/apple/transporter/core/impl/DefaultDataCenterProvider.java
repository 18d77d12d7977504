package com.apple.transporter.core.impl;

import com.apple.transporter.core.api.DataCenterProperties;
import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.api.DataCentersExhaustedException;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.StatusLine;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * The data centers named by the DataCenters system property (comma-separated hosts, set by the
 * launcher or bootstrapper from -DDataCenters), used in order: a server error (5xx) or a failed
 * connection moves to the next one. DataCenters.ignore=true pins the first one. Without the
 * property no data center is current and requests keep their own host.
 */
@Component(scope = ServiceScope.SINGLETON, service = DataCenterProvider.class)
public class DefaultDataCenterProvider implements DataCenterProvider {
    private List<String> dataCenters = Collections.emptyList();
    private int currentIndex = 0;
    private boolean initialized = false;
    private HttpRoutePlanner routePlanner;

    @Override
    public synchronized void initialize() {
        List<String> hosts = new ArrayList<>();
        // Blank entries are dropped, so " a, ,b" gives [a, b]. A missing property gives an empty
        // list.
        for (String dc : SysProps.getString("DataCenters").orElse("").split(",")) {
            if (!dc.trim().isEmpty()) {
                hosts.add(dc.trim());
            }
        }
        dataCenters = Collections.unmodifiableList(hosts);
        // Initializing again rereads the property and returns to the first data center.
        currentIndex = 0;
        initialized = true;
        Logger.debug("Data centers: " + dataCenters + (isPinned() ? " (pinned)" : ""));
    }

    @Override
    public synchronized boolean isInitialized() {
        return initialized;
    }

    @Override
    public synchronized FailOverResult didFailOver(StatusLine statusLine, HttpContext context) throws DataCentersExhaustedException {
        int statusCode = statusLine.getStatusCode();
        if (statusCode >= 200 && statusCode <= 299) {
            return FailOverResult.GOOD_STATUS_CODE;
        }
        // Only 5xx fails over. Any other status outside 2xx is BAD_STATUS_CODE and keeps the
        // current data center.
        if (statusCode >= 500 && statusCode <= 599) {
            return failOver("HTTP status " + statusCode);
        }
        return FailOverResult.BAD_STATUS_CODE;
    }

    @Override
    public synchronized FailOverResult tryToFailOver(String rasUrl) throws DataCentersExhaustedException {
        // rasUrl is used only as the reason text in the message.
        return failOver(rasUrl);
    }

    /**
     * Moves to the next data center; throws once the last one has failed.
     */
    private FailOverResult failOver(String reason) {
        // With no data centers, or when pinned, the index is left alone and nothing is thrown.
        if (dataCenters.isEmpty() || isPinned()) {
            return FailOverResult.FAIL_OVER_DISABLED;
        }
        // With [a, b, c] at index 2, the next failure throws and the index stays on c.
        if (currentIndex + 1 >= dataCenters.size()) {
            throw new DataCentersExhaustedException("All data centers failed (" + reason + "): " + dataCenters, dataCenters);
        }
        currentIndex++;
        Logger.info("Failing over to data center: " + dataCenters.get(currentIndex) + " (" + reason + ")");
        return FailOverResult.FAIL_OVER;
    }

    @Override
    public synchronized Optional<String> getCurrent() {
        // An empty list gives empty, since index 0 is not below size 0.
        return currentIndex < dataCenters.size() ? Optional.of(dataCenters.get(currentIndex)) : Optional.empty();
    }

    /**
     * The host prefix from dc.prefix (for example "itms5-"), empty when none is set.
     */
    @Override
    public Optional<String> getCurrentPrefix() {
        // This is not synchronized, because it reads no state of this provider.
        String prefix = DataCenterProperties.getPrefix();
        return prefix.isEmpty() ? Optional.empty() : Optional.of(prefix);
    }

    @Override
    public synchronized Optional<String> getNext() {
        return currentIndex + 1 < dataCenters.size() ? Optional.of(dataCenters.get(currentIndex + 1)) : Optional.empty();
    }

    @Override
    public synchronized HttpRoutePlanner getRoutePlanner() {
        // The planner is created once, lazily, under the lock, and the same instance is returned
        // after that.
        if (null == routePlanner) {
            routePlanner = new DataCenterRoutePlanner(this);
        }
        return routePlanner;
    }

    @Override
    public boolean isPinned() {
        // This is read on every call, so changing the property takes effect at once. Only "true",
        // in any case, pins.
        return Boolean.getBoolean("DataCenters.ignore");
    }

    @Override
    public synchronized void reset() {
        // The list is kept; only the index goes back to the first data center.
        currentIndex = 0;
    }

    /**
     * A good response keeps the current data center.
     */
    @Override
    public void updateStateWithResults(StatusLine status, String operationName, Map<String, ?> results) {
    }
}
