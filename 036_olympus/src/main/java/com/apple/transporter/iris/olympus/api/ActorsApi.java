package com.apple.transporter.iris.olympus.api;

import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.apple.transporter.iris.olympus.model.ActorResponse;
import com.apple.transporter.iris.olympus.model.ActorUpdateRequest;
import com.apple.transporter.iris.olympus.model.ActorsResponse;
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

/**
 * Client for the actors endpoints. Each operation has a request-object entry point and a
 * positional entry point, and both end in the same builder and send path.
 */
public class ActorsApi extends AbstractApi {
    public ActorsApi(ApiClient apiClient) {
        super(apiClient);
    }

    public ActorsApi() {
        // Uses a fresh default ApiClient. The HTTP client, mapper and base URI then come from that
        // client's defaults.
        this(new ApiClient());
    }

    /**
     * Lists actors.
     *
     * @param apiRequest Request object containing all parameters for the API call
     * @return ActorsResponse
     * @throws ApiException if fails to make API call
     */
    public ActorsResponse actorsGetCollection(@Nonnull final ActorsGetCollectionApiRequest apiRequest)
            throws ApiException {
        return actorsGetCollectionWithHttpInfo(apiRequest).getData();
    }

    /**
     * Lists actors.
     *
     * @param apiRequest Request object containing all parameters for the API call
     * @return ApiResponse&lt;ActorsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<ActorsResponse> actorsGetCollectionWithHttpInfo(
            @Nonnull final ActorsGetCollectionApiRequest apiRequest)
            throws ApiException {
        // Rejects a null request object with a NullPointerException before any parameter is read.
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final List<String> fieldsActors = apiRequest.fieldsActors();
        final Integer limit = apiRequest.limit();
        final List<String> include = apiRequest.include();
        final Integer limitUserModules = apiRequest.limitUserModules();

        // Delegates to the positional overload, so both entry points build identical requests.
        return actorsGetCollectionWithHttpInfo(fieldsActors, limit, include, limitUserModules);
    }

    /**
     * Lists actors.
     *
     * @param fieldsActors   Fields to return for each actor (optional)
     * @param limit          Limits the number of results (optional)
     * @param include        Related resources to include (optional)
     * @param limitUserModules Limits the number of included user modules (optional)
     * @return ActorsResponse
     * @throws ApiException if fails to make API call
     */
    public ActorsResponse actorsGetCollection(
            @Nullable final List<String> fieldsActors,
            @Nullable final Integer limit,
            @Nullable final List<String> include,
            @Nullable final Integer limitUserModules)
            throws ApiException {
        final ApiResponse<ActorsResponse> localVarResponse =
            actorsGetCollectionWithHttpInfo(fieldsActors, limit, include, limitUserModules);
        return localVarResponse.getData();
    }

    /**
     * Lists actors.
     *
     * @param fieldsActors   Fields to return for each actor (optional)
     * @param limit          Limits the number of results (optional)
     * @param include        Related resources to include (optional)
     * @param limitUserModules Limits the number of included user modules (optional)
     * @return ApiResponse&lt;ActorsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<ActorsResponse> actorsGetCollectionWithHttpInfo(
            @Nullable final List<String> fieldsActors,
            @Nullable final Integer limit,
            @Nullable final List<String> include,
            @Nullable final Integer limitUserModules)
            throws ApiException {
        final HttpRequest.Builder localVarRequestBuilder = actorsGetCollectionRequestBuilder(fieldsActors, limit,
            include, limitUserModules);
        try {
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());

            // The response interceptor runs before the status check, so it also sees error
            // responses. If it throws, the status check and body parsing are skipped.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division by 100 accepts every status from 200 to 299 as success, so 204
            // passes while 199 and 300 both fail. Redirect codes that reach this point are
            // therefore reported as errors, not followed.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("actorsGetCollection", localVarResponse);
            }
            // The headers are taken from the response as a map. The status is kept alongside the
            // decoded body for callers of the WithHttpInfo form.
            return new ApiResponse<ActorsResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<ActorsResponse>() {
                        }
                    )
            );
        } catch (final IOException e) {
            // Network, read and JSON parse failures are all wrapped in the same ApiException type.
            throw new ApiException(e);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that send cleared when it threw, so code further up the
            // stack can still see that this thread was asked to stop. The interruption is then
            // wrapped like any other transport failure.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder actorsGetCollectionRequestBuilder(
            @Nullable final List<String> fieldsActors,
            @Nullable final Integer limit,
            @Nullable final List<String> include,
            @Nullable final Integer limitUserModules) {
        final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        final String localVarPath =  "/v1/actors";

        final List<Pair> localVarQueryParams = new ArrayList<Pair>();
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");

        // The csv style sends a list as one comma-separated value under the single key
        // fields[actors], not as repeated keys.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[actors]", fieldsActors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // The brackets in this key are part of the name the server expects and are copied into the
        // query as written.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[userModules]", limitUserModules));

        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/actors"));
        } else {
            final StringJoiner queryJoiner = new StringJoiner("&");
            // Each pair becomes name=value joined with ampersands, in the order the pairs were
            // added above. For example, limit 5 and limit[userModules] 2 give
            // limit=5&limit[userModules]=2.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/actors?" + queryJoiner));
        }

        localVarRequestBuilder.header("Accept", "application/json");

        // GET with no body publisher keeps the request free of a body even if an interceptor later
        // adds a Content-Type.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // The timeout is set only when one is configured. Without it, the request has no
        // per-request timeout from this class.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor is applied last, after URI, headers, method and timeout are set.
        // It can therefore override any of them, including the Accept header or the timeout.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the collection call's parameters. Every field may be null, and a null
     * field is simply left out of the query.
     */
    public static final class ActorsGetCollectionApiRequest {
        private final List<String> fieldsActors;
        private final Integer limit;
        private final List<String> include;
        private final Integer limitUserModules;

        private ActorsGetCollectionApiRequest(@Nonnull final Builder builder) {
        	Objects.requireNonNull(builder, "builder cannot be null");
            // The lists are stored by reference, so changing a list after build() also changes
            // what a later call sends.
            this.fieldsActors = builder.fieldsActors;
            this.limit = builder.limit;
            this.include = builder.include;
            this.limitUserModules = builder.limitUserModules;
        }

        public List<String> fieldsActors() {
            return fieldsActors;
        }

        public Integer limit() {
            return limit;
        }

        public List<String> include() {
            return include;
        }

        public Integer limitUserModules() {
            return limitUserModules;
        }

        /**
         * Executes the actorsGetCollection request using the provided API instance.
         *
         * @param api the ActorsApi instance to use for the request
         * @return the response from the actorsGetCollection request
         * @throws ApiException if the API call fails
         */
        public ActorsResponse executeUsingApi(@Nonnull final ActorsApi api) throws ApiException {
            // The request does not hold an api, so one built request can be run against different
            // ActorsApi instances.
            Objects.requireNonNull(api, "api cannot be null");
            return api.actorsGetCollection(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private List<String> fieldsActors;
            private Integer limit;
            private List<String> include;
            private Integer limitUserModules;

            public Builder fieldsActors(@Nullable final List<String> fieldsActors) {
                this.fieldsActors = fieldsActors;
                return this;
            }

            public Builder limit(@Nullable final Integer limit) {
                this.limit = limit;
                return this;
            }

            public Builder include(@Nullable final List<String> include) {
                this.include = include;
                return this;
            }

            public Builder limitUserModules(@Nullable final Integer limitUserModules) {
                this.limitUserModules = limitUserModules;
                return this;
            }

            public ActorsGetCollectionApiRequest build() {
                return new ActorsGetCollectionApiRequest(this);
            }
        }
    }

    /**
     * Retrieves an individual actor by id.
     *
     * @param apiRequest Request object containing all parameters for the API call
     * @return ActorResponse
     * @throws ApiException if fails to make API call
     */
    public ActorResponse actorsGetInstance(@Nonnull final ActorsGetInstanceApiRequest apiRequest)
            throws ApiException {
        return actorsGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Retrieves an individual actor by id.
     *
     * @param apiRequest Request object containing all parameters for the API call
     * @return ApiResponse&lt;ActorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<ActorResponse> actorsGetInstanceWithHttpInfo(
            @Nonnull final ActorsGetInstanceApiRequest apiRequest)
            throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final List<String> fieldsActors = apiRequest.fieldsActors();
        final List<String> include = apiRequest.include();
        final Integer limitUserModules = apiRequest.limitUserModules();

        return actorsGetInstanceWithHttpInfo(id, fieldsActors, include, limitUserModules);
    }

    /**
     * Retrieves an individual actor by id.
     *
     * @param id            Actor id. (required)
     * @param fieldsActors Fields to return for the actor (optional)
     * @param include       Related resources to include (optional)
     * @param limitUserModules Limits the number of included user modules (optional)
     * @return ActorResponse
     * @throws ApiException if fails to make API call
     */
    public ActorResponse actorsGetInstance(
            @Nonnull final String id,
            @Nullable final List<String> fieldsActors,
            @Nullable final List<String> include,
            @Nullable final Integer limitUserModules)
            throws ApiException {
        final ApiResponse<ActorResponse> localVarResponse =
            actorsGetInstanceWithHttpInfo(id, fieldsActors, include, limitUserModules);
        return localVarResponse.getData();
    }

    /**
     * Retrieves an individual actor by id.
     *
     * @param id            Actor id. (required)
     * @param fieldsActors Fields to return for the actor (optional)
     * @param include       Related resources to include (optional)
     * @param limitUserModules Limits the number of included user modules (optional)
     * @return ApiResponse&lt;ActorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<ActorResponse> actorsGetInstanceWithHttpInfo(
            @Nonnull final String id,
            @Nullable final List<String> fieldsActors,
            @Nullable final List<String> include,
            @Nullable final Integer limitUserModules)
            throws ApiException {
        final HttpRequest.Builder localVarRequestBuilder = actorsGetInstanceRequestBuilder(id, fieldsActors, include, limitUserModules);
        try {
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());

            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Same success rule as the collection call: only statuses from 200 to 299 reach the
            // JSON parsing below.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("actorsGetInstance", localVarResponse);
            }
            return new ApiResponse<ActorResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<ActorResponse>() {
                        }
                    )
            );
        } catch (final IOException e) {
            throw new ApiException(e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder actorsGetInstanceRequestBuilder(
            @Nonnull final String id,
            @Nullable final List<String> fieldsActors,
            @Nullable final List<String> include,
            @Nullable final Integer limitUserModules) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // This runs before any network call, and the status 400 is set here on the client
            // side, not returned by a server. It is reachable only through the public overload,
            // because the request object rejects a null id when it is built.
            throw new ApiException(400, "Missing the required parameter 'id' when calling actorsGetInstance");
        }

        final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is encoded before substitution, so characters such as a slash stay inside one
        // path segment instead of changing the route.
        final String localVarPath = "/v1/actors/{id}".replace("{id}", ApiClient.urlEncode(id));

        final List<Pair> localVarQueryParams = new ArrayList<Pair>();
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");

        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[actors]", fieldsActors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[userModules]", limitUserModules));

        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            final StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }

        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // Applied last, so the interceptor sees the finished builder and its changes win over
        // everything set above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Holder for the single-actor GET. Only id is required, and it is checked both in the setter
     * and at build time.
     */
    public static final class ActorsGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsActors;
        private final List<String> include;
        private final Integer limitUserModules;

        private ActorsGetInstanceApiRequest(@Nonnull final Builder builder) {
        	Objects.requireNonNull(builder, "builder cannot be null");
            // The id is the only required field. A null here fails at build time with a
            // NullPointerException instead of sending a request.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsActors = builder.fieldsActors;
            this.include = builder.include;
            this.limitUserModules = builder.limitUserModules;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsActors() {
            return fieldsActors;
        }

        public List<String> include() {
            return include;
        }

        public Integer limitUserModules() {
            return limitUserModules;
        }

        /**
         * Executes the actorsGetInstance request using the provided API instance.
         *
         * @param api the ActorsApi instance to use for the request
         * @return the response from the actorsGetInstance request
         * @throws ApiException if the API call fails
         */
        public ActorResponse executeUsingApi(@Nonnull final ActorsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.actorsGetInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private List<String> fieldsActors;
            private List<String> include;
            private Integer limitUserModules;

            public Builder id(@Nonnull final String id) {
                // Rejects null immediately, so the error points at the setter call rather than at
                // build().
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder fieldsActors(@Nullable final List<String> fieldsActors) {
                this.fieldsActors = fieldsActors;
                return this;
            }

            public Builder include(@Nullable final List<String> include) {
                this.include = include;
                return this;
            }

            public Builder limitUserModules(@Nullable final Integer limitUserModules) {
                this.limitUserModules = limitUserModules;
                return this;
            }

            public ActorsGetInstanceApiRequest build() {
                return new ActorsGetInstanceApiRequest(this);
            }
        }
    }

    /**
     * Updates an individual actor by id.
     *
     * @param apiRequest Request object containing all parameters for the API call
     * @return ActorResponse
     * @throws ApiException if fails to make API call
     */
    public ActorResponse actorsUpdateInstance(@Nonnull final ActorsUpdateInstanceApiRequest apiRequest)
            throws ApiException {
        return actorsUpdateInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Updates an individual actor by id.
     *
     * @param apiRequest Request object containing all parameters for the API call
     * @return ApiResponse&lt;ActorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<ActorResponse> actorsUpdateInstanceWithHttpInfo(
            @Nonnull final ActorsUpdateInstanceApiRequest apiRequest)
            throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final ActorUpdateRequest actorUpdateRequest = apiRequest.actorUpdateRequest();

        return actorsUpdateInstanceWithHttpInfo(id, actorUpdateRequest);
    }

    /**
     * Updates an individual actor by id.
     *
     * @param id            Actor id. (required)
     * @param actorUpdateRequest The request object to update an actor. (required)
     * @return ActorResponse
     * @throws ApiException if fails to make API call
     */
    public ActorResponse actorsUpdateInstance(
            @Nonnull final String id,
            @Nonnull final ActorUpdateRequest actorUpdateRequest)
            throws ApiException {
        final ApiResponse<ActorResponse> localVarResponse =
            actorsUpdateInstanceWithHttpInfo(id, actorUpdateRequest);
        return localVarResponse.getData();
    }

    /**
     * Updates an individual actor by id.
     *
     * @param id            Actor id. (required)
     * @param actorUpdateRequest The request object to update an actor. (required)
     * @return ApiResponse&lt;ActorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<ActorResponse> actorsUpdateInstanceWithHttpInfo(
            @Nonnull final String id,
            @Nonnull final ActorUpdateRequest actorUpdateRequest) throws ApiException {
        final HttpRequest.Builder localVarRequestBuilder = actorsUpdateInstanceRequestBuilder(id, actorUpdateRequest);
        try {
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());

            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Same success rule as the other calls. A PATCH answered with any status outside 200
            // to 299 becomes an ApiException built from the full response.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("actorsUpdateInstance", localVarResponse);
            }
            return new ApiResponse<ActorResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<ActorResponse>() {
                        }
                    )
            );
        } catch (final IOException e) {
            throw new ApiException(e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder actorsUpdateInstanceRequestBuilder(
            @Nonnull final String id,
            @Nonnull final ActorUpdateRequest actorUpdateRequest) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // A client-side 400 raised before sending. Callers that pass through
            // ActorsUpdateInstanceApiRequest never reach it, because its builder and constructor
            // already reject null.
            throw new ApiException(400, "Missing the required parameter 'id' when calling actorsUpdateInstance");
        }
        // verify the required parameter 'actorUpdateRequest' is set
        if (actorUpdateRequest == null) {
            throw new ApiException(400,
                "Missing the required parameter 'actorUpdateRequest' when calling actorsUpdateInstance");
        }

        final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // Same encoding as in the GET builder, so the PATCH and the GET for one id address the
        // same path.
        final String localVarPath = "/v1/actors/{id}".replace("{id}", ApiClient.urlEncode(id));

        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

        // Content-Type is declared because this call, unlike the GETs, sends a JSON body.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // Serialization happens while the builder is assembled, so a body Jackson cannot write
            // fails here as an ApiException and no request is sent.
            final byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(actorUpdateRequest);
            // The whole body is held in memory as bytes, which gives the request a fixed length
            // and lets the same built request be sent more than once.
            localVarRequestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (final IOException e) {
            throw new ApiException(e);
        }
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // Applied after the PATCH body is attached, so the interceptor can still replace the
        // method, body or headers.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Holder for the PATCH call. Both the id and the update body must be set before build()
     * succeeds.
     */
    public static final class ActorsUpdateInstanceApiRequest {
        private final String id;
        private final ActorUpdateRequest actorUpdateRequest;

        private ActorsUpdateInstanceApiRequest(@Nonnull final Builder builder) {
        	Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // Both fields are required. build() fails fast if either setter was never called,
            // because the builder fields start as null.
            this.actorUpdateRequest = Objects.requireNonNull(builder.actorUpdateRequest, "actorUpdateRequest cannot be null");
        }

        public String id() {
            return id;
        }

        public ActorUpdateRequest actorUpdateRequest() {
            return actorUpdateRequest;
        }

        /**
         * Executes the actorsUpdateInstance request using the provided API instance.
         *
         * @param api the ActorsApi instance to use for the request
         * @return the response from the actorsUpdateInstance request
         * @throws ApiException if the API call fails
         */
        public ActorResponse executeUsingApi(@Nonnull final ActorsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.actorsUpdateInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private ActorUpdateRequest actorUpdateRequest;

            public Builder id(@Nonnull final String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder actorUpdateRequest(@Nonnull final ActorUpdateRequest actorUpdateRequest) {
                // Null is rejected at the setter. The check in the request constructor still
                // covers a builder whose setter was never called.
                this.actorUpdateRequest = Objects.requireNonNull(actorUpdateRequest, "actorUpdateRequest cannot be null");
                return this;
            }

            public ActorsUpdateInstanceApiRequest build() {
                return new ActorsUpdateInstanceApiRequest(this);
            }
        }
    }
}
