/*
 * Performs a single HTTP GET that fetches one app availability resource by id and returns it as an
 * AppAvailabilityResponse. Callers pass either a request object built with the nested Builder or
 * the three raw arguments, and both routes reach one private method. That method asks the
 * request-builder helper for the URI, query pairs, Accept header, optional timeout and request
 * interceptor, then sends the request, runs the response interceptor, rejects non-2xx statuses and
 * deserializes the body. The HTTP client, object mapper, base URI, timeout and both interceptors
 * are fields inherited from AbstractApi and read on every call.
 */
package com.apple.transporter.iris.asc.api;

import com.apple.transporter.iris.asc.model.AppAvailabilityResponse;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

public class AppAvailabilitiesApi extends AbstractApi {
    public AppAvailabilitiesApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Builds a new ApiClient for each instance made with this constructor.
     */
    public AppAvailabilitiesApi() {
        this(new ApiClient());
    }

    /**
     * Fetches a single app availability resource.
     *
     * @param apiRequest The request object
     * @return AppAvailabilityResponse
     * @throws ApiException if fails to make API call
     */
    public AppAvailabilityResponse appAvailabilitiesGetInstance(@Nonnull AppAvailabilitiesGetInstanceApiRequest apiRequest) throws ApiException {
        // Returns only the deserialized data and drops the status code and headers held in the
        // ApiResponse.
        return appAvailabilitiesGetInstanceWithHttpInfo(apiRequest).getData();
    }

    private ApiResponse<AppAvailabilityResponse> appAvailabilitiesGetInstanceWithHttpInfo(@Nonnull AppAvailabilitiesGetInstanceApiRequest apiRequest) throws ApiException {
        // A null request fails here with NullPointerException, not ApiException.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsAppAvailabilities = apiRequest.fieldsAppAvailabilities();
        List<String> include = apiRequest.include();
        return appAvailabilitiesGetInstanceWithHttpInfo(id, fieldsAppAvailabilities, include);
    }

    /**
     * Holds the arguments of one fetch, and its constructor is reachable only through
     * Builder.build(). The lists are stored as the same references passed to the builder.
     */
    public static final class AppAvailabilitiesGetInstanceApiRequest {

        private final String id;

        private final List<String> fieldsAppAvailabilities;

        private final List<String> include;

        private AppAvailabilitiesGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() throws NullPointerException if id() was never called, so every built request
            // carries a non-null id.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsAppAvailabilities = builder.fieldsAppAvailabilities;
            this.include = builder.include;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsAppAvailabilities() {
            return fieldsAppAvailabilities;
        }

        public List<String> include() {
            return include;
        }

        /**
         * Lets a prepared request be sent through any AppAvailabilitiesApi instance by delegating
         * to its request-object overload.
         */
        public AppAvailabilityResponse executeUsingApi(@Nonnull AppAvailabilitiesApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.appAvailabilitiesGetInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;

            private List<String> fieldsAppAvailabilities;

            private List<String> include;

            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Null is accepted, and leaving this unset has the same effect, since both leave the
             * field null.
             */
            public Builder fieldsAppAvailabilities(@Nullable List<String> fieldsAppAvailabilities) {
                this.fieldsAppAvailabilities = fieldsAppAvailabilities;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public AppAvailabilitiesGetInstanceApiRequest build() {
                return new AppAvailabilitiesGetInstanceApiRequest(this);
            }
        }
    }

    /**
     * Fetches a single app availability resource.
     *
     * @param id the resource id (required)
     * @param fieldsAppAvailabilities the fields to include for returned resources of type appAvailabilities (optional)
     * @param include comma-separated list of relationships to include (optional)
     * @return AppAvailabilityResponse
     * @throws ApiException if fails to make API call
     */
    public AppAvailabilityResponse appAvailabilitiesGetInstance(@Nonnull String id, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> include) throws ApiException {
        ApiResponse<AppAvailabilityResponse> response = appAvailabilitiesGetInstanceWithHttpInfo(id, fieldsAppAvailabilities, include);
        return response.getData();
    }

    /**
     * Fetches a single app availability resource, with status code and headers.
     *
     * @param id the resource id (required)
     * @param fieldsAppAvailabilities the fields to include for returned resources of type appAvailabilities (optional)
     * @param include comma-separated list of relationships to include (optional)
     * @return ApiResponse&lt;AppAvailabilityResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AppAvailabilityResponse> appAvailabilitiesGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> include) throws ApiException {
        HttpRequest.Builder requestBuilder = appAvailabilitiesGetInstanceRequestBuilder(id, fieldsAppAvailabilities, include);
        try {
            // Blocks until the response headers arrive, and the body is kept as an unread
            // InputStream for the mapper.
            HttpResponse<InputStream> response = memberVarHttpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            // The interceptor runs before the status check, so it also sees error responses.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(response);
            }
            // Integer division keeps only the status class, so 204 / 100 = 2 passes while 301 /
            // 100 = 3 and 404 / 100 = 4 throw.
            if (response.statusCode()/ 100 != 2) {
                throw getApiException("appAvailabilitiesGetInstance", response);
            }
            // A null body produces an ApiResponse whose data is null rather than an error.
            return new ApiResponse<AppAvailabilityResponse>(
                    response.statusCode(),
                    response.headers().map(),
                    response.body() == null ? null : memberVarObjectMapper.readValue(response.body(), new TypeReference<AppAvailabilityResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see the interrupt after it is wrapped.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder appAvailabilitiesGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // No request is sent in this case, and the 400 status is set locally. The raw-argument
            // overload can reach it with a null id because it has no other null check.
            throw new ApiException(400, "Missing the required parameter 'id' when calling appAvailabilitiesGetInstance");
        }
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
        // The id is URL-encoded before it is substituted, so characters such as '/' cannot change
        // the path.
        String localVarPath = "/v1/appAvailabilities/{id}"
                .replace("{id}", ApiClient.urlEncode(id));

        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        final ArrayList<Pair> localVarQueryParams = new ArrayList<Pair>();
        // Pairs for fields[appAvailabilities] are added first and pairs for include second, and
        // this order is kept in the query string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[appAvailabilities]", fieldsAppAvailabilities));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // When neither list produces a pair, the URI is the base plus the path with no trailing
        // '?'.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            requestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {

            final StringJoiner queryJoiner = new StringJoiner("&");
            // Each pair becomes name=value joined by '&', for example
            // fields[appAvailabilities]=...&include=..., and the values are used as Pair returns
            // them.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + "=" + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            requestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner));
        }
        requestBuilder.header("Accept", "application/json");
        requestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // The timeout is set on this single request, so leaving it null means the request has no
        // per-request limit.
        if (this.memberVarReadTimeout != null) {
            requestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // The interceptor runs last and gets the finished builder, so it can change the
            // headers, method or URI set above.
            memberVarInterceptor.accept(requestBuilder);
        }
        return requestBuilder;
    }
}
