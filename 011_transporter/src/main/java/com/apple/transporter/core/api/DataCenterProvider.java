/*
 * Contract for a source of data centers that must be initialised, reports current, next and prefix
 * values, supplies an HTTP route planner, and decides from a status line or a URL whether to fail
 * over.
 */
package com.apple.transporter.core.api;

import com.apple.transporter.core.webservice.WebServiceResultProcessor;

import java.util.Optional;

import org.apache.http.StatusLine;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.protocol.HttpContext;

public interface DataCenterProvider extends WebServiceResultProcessor {

    void initialize();

    boolean isInitialized();

    /**
     * Throws DataCentersExhaustedException when fail-over has no data center left to move to.
     */
    FailOverResult didFailOver(StatusLine statusLine, HttpContext context) throws DataCentersExhaustedException;

    FailOverResult tryToFailOver(String rasUrl) throws DataCentersExhaustedException;

    Optional<String> getCurrent();

    Optional<String> getCurrentPrefix();

    Optional<String> getNext();

    HttpRoutePlanner getRoutePlanner();

    /**
     * Pinning, reset and initialisation state are exposed so callers can query and restart the
     * provider.
     */
    boolean isPinned();

    void reset();

    /**
     * Outcome of a fail-over check, distinguishing good and bad status codes from an actual or
     * disabled fail-over.
     */
    enum FailOverResult {
        GOOD_STATUS_CODE,
        BAD_STATUS_CODE,
        FAIL_OVER,
        FAIL_OVER_DISABLED
    }
}
