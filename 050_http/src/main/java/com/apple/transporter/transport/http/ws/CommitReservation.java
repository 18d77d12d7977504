/*
 * Defines the request and result types for committing reservations, and picks the web service
 * method that sends them. serviceMethod maps the endpoint to an ITP or EH method, each built with
 * a fresh Request. The diagnostic flag switches the operation name to the test variant. Callers
 * fill newPackageName and reservations on the method's request before invoking it, and the reply
 * is only checked for success or failure.
 */
package com.apple.transporter.transport.http.ws;

import com.apple.transporter.core.util.Log;
import com.apple.transporter.core.webservice.AbstractWebServiceMethod;
import com.apple.transporter.core.webservice.EncodingHouseServiceMethod;
import com.apple.transporter.core.webservice.ItunesProducerServiceMethod;
import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.core.ws.dto.requests.AuthenticationArguments;
import com.apple.transporter.core.ws.dto.results.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public interface CommitReservation {

    public static final String OPERATION_NAME = "commitReservation";
    /**
     * Sent instead of OPERATION_NAME when isDiagnostic is true; the error message in serviceMethod
     * still names OPERATION_NAME.
     */
    static final String TEST_OPERATION_NAME = "commitTestReservation";

    public static class Request extends AuthenticationArguments {

        @JsonProperty("NewPackageName")
        @Log
        public String newPackageName;

        /**
         * No name is given, so the field's own name is used in JSON; it starts as an empty list so
         * callers can add ids without a null check.
         */
        @JsonProperty()
        @Log
        public List<String> reservations = new ArrayList<>();
    }

    public static class Results extends BaseResults {
    }

    public static class ITP extends ItunesProducerServiceMethod<Request, Results> {

        public ITP(boolean isDiagnostic) {
            super(isDiagnostic ? TEST_OPERATION_NAME : OPERATION_NAME, new Request(), Results.class);
        }
    }

    public static class EH extends EncodingHouseServiceMethod<Request, Results> {
        public EH(boolean isDiagnostic) {
            super(isDiagnostic ? TEST_OPERATION_NAME : OPERATION_NAME, new Request(), Results.class);
        }
    }

    /**
     * Only the ITunesProducer and EncodingHouse endpoints are handled; any other value throws
     * IllegalArgumentException, and a null endpoint fails both comparisons and then throws
     * NullPointerException from endpoint.name().
     */
    static AbstractWebServiceMethod<Request, Results> serviceMethod(WebServiceEndpoint endpoint, boolean isDiagnostic) {
        if (endpoint == WebServiceEndpoint.ITunesProducer) {
            return new ITP(isDiagnostic);
        } else if (endpoint == WebServiceEndpoint.EncodingHouse) {
            return new EH(isDiagnostic);
        } else {
            throw new IllegalArgumentException(
                 "There is not a "+OPERATION_NAME+" web service method available for the endpoint: "+endpoint.name());
        }
    }
}
