/*
 * Checks how AppStoreConnectEndpoint forms URIs from a freshly initialized
 * DefaultDataCenterProvider. The provider reads the DataCenters, DataCenter.port and
 * DataCenter.scheme system properties. clear() removes them after each test so the default case
 * sees none.
 */
package com.apple.transporter.software.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.apple.transporter.core.impl.DefaultDataCenterProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The App Store Connect URIs follow the program's data-center settings.
 */
class AppStoreConnectEndpointTest {

    @AfterEach
    void clear() {
        System.clearProperty("DataCenters");
        System.clearProperty("DataCenter.port");
        System.clearProperty("DataCenter.scheme");
    }

    /**
     * Built inside each assertion, after the properties are set, so initialize() sees them.
     */
    private static DefaultDataCenterProvider provider() {
        DefaultDataCenterProvider provider = new DefaultDataCenterProvider();
        provider.initialize();
        return provider;
    }

    @Test
    void theCurrentDataCenterTakesThePlaceOfTheHost() {
        System.setProperty("DataCenters", "127.0.0.1");
        System.setProperty("DataCenter.port", "8443");
        System.setProperty("DataCenter.scheme", "http");

        // Scheme, host and port all come from the properties, and the provider id follows
        // /iris/provider/.
        assertEquals("http://127.0.0.1:8443/iris/provider/P1",
                AppStoreConnectEndpoint.AppStoreConnect.providerUri(provider(), "P1"));
    }

    @Test
    void withoutDataCentersTheServiceHostStays() {
        // With no properties set, the base URI keeps the service's own https host.
        assertEquals("https://api.appstoreconnect.apple.com", AppStoreConnectEndpoint.AppStoreConnect.baseUri(provider()));
    }
}
