package com.apple.transporter;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.webservice.WebServiceEndpoint;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.Header;
import org.junit.jupiter.api.Test;

/** uploadDone needs both package names whatever the transport; only HTTP may go without a folder path. */
class WebServiceTest {

    @Test
    void uploadDoneOverHttpWithoutPackageNamesSendsNothing() {
        WebService service = new WebService() {
            @Override
            protected Map<String, Object> invoke(WebServiceEndpoint endpoint, String operationName, Map<String, Object> args, List<Header> headers) {
                throw new AssertionError("called " + operationName);
            }

            @Override
            protected boolean testServiceAddress(String serviceAddress) {
                return false;
            }

            @Override
            protected boolean testServiceEndpoint(WebServiceEndpoint endpoint) {
                return false;
            }
        };

        assertNull(service.uploadDoneOperation(null, null, null, false, 0L, Optional.empty(), Optional.empty(), 0L, null, null, null,
                TransportType.HTTP, false));
    }
}
