/*
 * Defines the request for looking up existing reservations by id, and chooses the web service
 * method that sends it and returns Reservations.Results. Unlike create and commit, this operation
 * has no diagnostic variant: serviceMethod takes only the endpoint and always uses OPERATION_NAME.
 * File descriptions can be kept on the request but are left out of the JSON.
 */
package com.apple.transporter.transport.http.ws;

import com.apple.transporter.core.util.Log;
import com.apple.transporter.core.webservice.AbstractWebServiceMethod;
import com.apple.transporter.core.webservice.EncodingHouseServiceMethod;
import com.apple.transporter.core.webservice.ItunesProducerServiceMethod;
import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.core.ws.dto.requests.AuthenticationArguments;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public interface GetReservation {

    public static final String OPERATION_NAME = "getReservation";

    public static class Request extends AuthenticationArguments {

        @JsonProperty("NewPackageName")
        @Log
        public String newPackageName;

        /**
         * Ids of the reservations to fetch; it starts empty and callers may replace the whole
         * list.
         */
        @JsonProperty()
        @Log
        public List<String> reservations = new ArrayList<>();

        /**
         * Left out of the JSON, so file descriptions added here are never sent with the request.
         */
        @JsonIgnore
        private List<Reservations.FileDescription> fileDescriptions;

        /**
         * Returns a read-only view, or an empty list when nothing was added.
         */
        public List<Reservations.FileDescription> getFileDescriptions() {
            if (null == fileDescriptions) {
                return Collections.emptyList();
            }
            return Collections.unmodifiableList(fileDescriptions);
        }

        /**
         * Creates the list on first use and keeps insertion order.
         */
        public void addFileDescription(Reservations.FileDescription fd) {
            if (null == fileDescriptions) {
                fileDescriptions = new LinkedList<>();
            }
            fileDescriptions.add(fd);
        }
    }

    public static class ITP extends ItunesProducerServiceMethod<Request, Reservations.Results> {

        public ITP() {
            super(OPERATION_NAME, new Request(), Reservations.Results.class);
        }
    }

    public static class EH extends EncodingHouseServiceMethod<Request, Reservations.Results> {
        public EH() {
            super(OPERATION_NAME, new Request(), Reservations.Results.class);
        }
    }

    /**
     * Throws IllegalArgumentException for any endpoint other than ITunesProducer or EncodingHouse.
     */
    static AbstractWebServiceMethod<Request, Reservations.Results> serviceMethod(WebServiceEndpoint endpoint) {
        if (endpoint == WebServiceEndpoint.ITunesProducer) {
            return new ITP();
        } else if (endpoint == WebServiceEndpoint.EncodingHouse) {
            return new EH();
        } else {
            throw new IllegalArgumentException(
                 "There is not a "+OPERATION_NAME+" web service method available for the endpoint: "+endpoint.name());
        }
    }
}
