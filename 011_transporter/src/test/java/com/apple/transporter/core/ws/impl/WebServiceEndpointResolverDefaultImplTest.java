package com.apple.transporter.core.ws.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.apple.transporter.core.impl.DefaultDataCenterProvider;
import com.apple.transporter.core.webservice.WebServiceEndpoint;

import java.net.URI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebServiceEndpointResolverDefaultImplTest {

    @AfterEach
    void clearProperties() {
        System.clearProperty("DataCenters");
        System.clearProperty("serviceAddress");
        System.clearProperty("iTPServiceAddress");
    }

    @Test
    void theEndpointsOwnAddressThenServiceAddressWinOverTheDefault() {
        System.setProperty("DataCenters", "127.0.0.1");
        System.setProperty("serviceAddress", "http://127.0.0.1:8081/json/Global");
        WebServiceEndpointResolverDefaultImpl resolver = new WebServiceEndpointResolverDefaultImpl();
        resolver.dataCenterProvider = new DefaultDataCenterProvider();
        resolver.dataCenterProvider.initialize();

        assertEquals(URI.create("http://127.0.0.1:8081/json/Global"), resolver.resolve(WebServiceEndpoint.EncodingHouse));
        System.setProperty("iTPServiceAddress", "http://127.0.0.1:8082/json/Producer");
        assertEquals(URI.create("http://127.0.0.1:8082/json/Producer"), resolver.resolve(WebServiceEndpoint.ITunesProducer));
    }
}
