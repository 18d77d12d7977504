/*
 * Defines the request for creating reservations for a package's files, and chooses the web service
 * method that sends it and returns Reservations.Results. The request carries the new package name
 * and one FileDescription per file, added through addFileDescription. serviceMethod picks the ITP
 * or EH method for the endpoint, and uses the test operation name when isDiagnostic is set.
 */
package com.apple.transporter.transport.http.ws;

import com.apple.transporter.core.util.Log;
import com.apple.transporter.core.webservice.AbstractWebServiceMethod;
import com.apple.transporter.core.webservice.EncodingHouseServiceMethod;
import com.apple.transporter.core.webservice.ItunesProducerServiceMethod;
import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.core.ws.dto.requests.AuthenticationArguments;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public interface CreateReservation {

    public static final String OPERATION_NAME = "createReservation";
    static final String TEST_OPERATION_NAME = "createTestReservation";

    public static class Request extends AuthenticationArguments {

        @JsonProperty("NewPackageName")
        @Log
        public String newPackageName;

        /**
         * Stays null until the first addFileDescription call, so a request built with no files
         * keeps a null list here.
         */
        @JsonProperty
        @Log(value = Log.Loggability.COUNT_OF, objectType = "FileDescription")
        private List<Reservations.FileDescription> fileDescriptions;

        /**
         * Returns a read-only view, or an empty list when nothing was added, so callers never get
         * null and cannot change the request through the result.
         */
        public List<Reservations.FileDescription> getFileDescriptions() {
            if (null == fileDescriptions) {
                return Collections.emptyList();
            }
            return Collections.unmodifiableList(fileDescriptions);
        }

        /**
         * Creates the list on first use; entries keep insertion order, which is the order the
         * caller passes the files in.
         */
        public void addFileDescription(Reservations.FileDescription fd) {
            if (null == fileDescriptions) {
                fileDescriptions = new LinkedList<>();
            }
            fileDescriptions.add(fd);
        }
    }

    public static class ITP extends ItunesProducerServiceMethod<Request, Reservations.Results> {

        public ITP(boolean isDiagnostic) {
            super(isDiagnostic ? TEST_OPERATION_NAME : OPERATION_NAME, new Request(), Reservations.Results.class);
        }
    }

    public static class EH extends EncodingHouseServiceMethod<Request, Reservations.Results> {
        public EH(boolean isDiagnostic) {
            super(isDiagnostic ? TEST_OPERATION_NAME : OPERATION_NAME, new Request(), Reservations.Results.class);
        }
    }

    /**
     * Only ITunesProducer and EncodingHouse map to a method; any other endpoint throws
     * IllegalArgumentException, and the message names the non-test operation even in diagnostic
     * mode.
     */
    static AbstractWebServiceMethod<Request, Reservations.Results> serviceMethod(WebServiceEndpoint endpoint, boolean isDiagnostic) {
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
