package com.apple.transporter.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.apple.transporter.core.api.DataCenterProvider.FailOverResult;
import com.apple.transporter.core.api.DataCentersExhaustedException;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.message.BasicStatusLine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultDataCenterProviderTest {

    @AfterEach
    void clearProperties() {
        System.clearProperty("DataCenters");
        System.clearProperty("DataCenter.port");
        System.clearProperty("DataCenter.scheme");
    }

    private static HttpHost routeTarget(DefaultDataCenterProvider provider) throws Exception {
        HttpRoute route = provider.getRoutePlanner().determineRoute(new HttpHost("service.example", 80, "http"),
                new HttpPost("/json"), HttpClientContext.create());
        return route.getTargetHost();
    }

    @Test
    void routesToTheDataCentersInTurnOnServerErrors() throws Exception {
        System.setProperty("DataCenters", "dc1.example, dc2.example");
        System.setProperty("DataCenter.port", "8443");
        System.setProperty("DataCenter.scheme", "https");
        DefaultDataCenterProvider provider = new DefaultDataCenterProvider();
        provider.initialize();

        assertEquals(new HttpHost("dc1.example", 8443, "https"), routeTarget(provider));

        assertEquals(FailOverResult.GOOD_STATUS_CODE, provider.didFailOver(new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK"), null));
        assertEquals(FailOverResult.BAD_STATUS_CODE, provider.didFailOver(new BasicStatusLine(HttpVersion.HTTP_1_1, 404, "Not Found"), null));
        assertEquals(FailOverResult.FAIL_OVER, provider.didFailOver(new BasicStatusLine(HttpVersion.HTTP_1_1, 503, "Unavailable"), null));
        assertEquals(new HttpHost("dc2.example", 8443, "https"), routeTarget(provider));

        assertThrows(DataCentersExhaustedException.class, () -> provider.tryToFailOver("lookupSoftware"));
    }

    @Test
    void withoutDataCentersTheRequestHostIsKept() throws Exception {
        DefaultDataCenterProvider provider = new DefaultDataCenterProvider();
        provider.initialize();

        assertEquals(new HttpHost("service.example", 80, "http"), routeTarget(provider));
        assertEquals(FailOverResult.FAIL_OVER_DISABLED, provider.tryToFailOver("lookupSoftware"));
    }
}
