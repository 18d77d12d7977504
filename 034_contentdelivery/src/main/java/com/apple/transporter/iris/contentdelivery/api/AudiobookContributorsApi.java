package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.AudiobookContributorCreateRequest;
import com.apple.transporter.iris.contentdelivery.model.AudiobookContributorResponse;
import com.apple.transporter.iris.contentdelivery.model.AudiobookDeliveryResponse;
import com.apple.transporter.iris.contentdelivery.model.ContributorResponse;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.util.List;

/**
 * This API lets you manage audiobook contributors.
 */
public class AudiobookContributorsApi extends AbstractApi {

    /**
     * Every request from this instance uses the given client's settings: the base URI, the HTTP
     * client, the object mapper, the timeout and the interceptors.
     */
    public AudiobookContributorsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Builds the API with a newly created client, so nothing is shared with other instances.
     */
    public AudiobookContributorsApi() {
        this(new ApiClient());
    }

    /**
     * Immutable set of arguments for the audiobook-delivery lookup. Only id is required; each
     * optional list or limit left null is passed on as null.
     */
    public static final class AudiobookContributorsAudiobookDeliveryGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsAudiobooks;
        private final List<String> fieldsAudiobookDeliveries;
        private final List<String> fieldsAudiobookContributors;
        private final Integer limitAudiobookContributors;
        private final List<String> include;

        /**
         * Checks id again here because a Builder whose id setter was never called still holds
         * null. Calling build() without id therefore throws NullPointerException, not
         * ApiException.
         */
        private AudiobookContributorsAudiobookDeliveryGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            java.util.Objects.requireNonNull(builder, "builder cannot be null");
            this.id = java.util.Objects.requireNonNull(builder.id, "id cannot be null");
            // The lists are stored as given, without copying, so later changes to a caller's list
            // show up in this request.
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.fieldsAudiobookDeliveries = builder.fieldsAudiobookDeliveries;
            this.fieldsAudiobookContributors = builder.fieldsAudiobookContributors;
            this.limitAudiobookContributors = builder.limitAudiobookContributors;
            this.include = builder.include;
        }

        /**
         * audiobookContributor identifier
         * @return id
         **/
        public String id() {
            return id;
        }

        /**
         * the fields to include for returned resources of type audiobooks
         * @return fieldsAudiobooks
         **/
        public List<String> fieldsAudiobooks() {
            return fieldsAudiobooks;
        }

        /**
         * the fields to include for returned resources of type audiobookDeliveries
         * @return fieldsAudiobookDeliveries
         **/
        public List<String> fieldsAudiobookDeliveries() {
            return fieldsAudiobookDeliveries;
        }

        /**
         * the fields to include for returned resources of type audiobookContributors
         * @return fieldsAudiobookContributors
         **/
        public List<String> fieldsAudiobookContributors() {
            return fieldsAudiobookContributors;
        }

        /**
         * maximum number of related audiobookContributors returned (when they are included)
         * @return limitAudiobookContributors
         **/
        public Integer limitAudiobookContributors() {
            return limitAudiobookContributors;
        }

        /**
         * relationship data to include in the response
         * @return include
         **/
        public List<String> include() {
            return include;
        }

        /**
         * Execute audiobookContributorsAudiobookDeliveryGetToOneRelated request
         * @return AudiobookDeliveryResponse
         * @throws ApiException if fails to make API call
         */
        public AudiobookDeliveryResponse executeUsingApi(@Nonnull AudiobookContributorsApi api) throws ApiException {
            // A null api fails here with NullPointerException, before any request is built.
            java.util.Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookContributorsAudiobookDeliveryGetToOneRelated(this);
        }

        /**
         * Creates builder to build AudiobookContributorsAudiobookDeliveryGetToOneRelatedApiRequest.
         * @return created builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable and not synchronized. Each setter overwrites the earlier value, and one Builder
         * can produce several request objects.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsAudiobooks;
            private List<String> fieldsAudiobookDeliveries;
            private List<String> fieldsAudiobookContributors;
            private Integer limitAudiobookContributors;
            private List<String> include;

            /**
             * audiobookContributor identifier (required)
             * @param id
             * @return Builder
             */
            public Builder id(@Nonnull String id) {
                // Rejects null at once, so a missing id is reported at the setter call instead of
                // at build().
                this.id = java.util.Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * the fields to include for returned resources of type audiobooks (optional)
             * @param fieldsAudiobooks
             * @return Builder
             */
            public Builder fieldsAudiobooks(@Nullable List<String> fieldsAudiobooks) {
                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }

            /**
             * the fields to include for returned resources of type audiobookDeliveries (optional)
             * @param fieldsAudiobookDeliveries
             * @return Builder
             */
            public Builder fieldsAudiobookDeliveries(@Nullable List<String> fieldsAudiobookDeliveries) {
                this.fieldsAudiobookDeliveries = fieldsAudiobookDeliveries;
                return this;
            }

            /**
             * the fields to include for returned resources of type audiobookContributors (optional)
             * @param fieldsAudiobookContributors
             * @return Builder
             */
            public Builder fieldsAudiobookContributors(@Nullable List<String> fieldsAudiobookContributors) {
                this.fieldsAudiobookContributors = fieldsAudiobookContributors;
                return this;
            }

            /**
             * maximum number of related audiobookContributors returned (when they are included) (optional)
             * @param limitAudiobookContributors
             * @return Builder
             */
            public Builder limitAudiobookContributors(@Nullable Integer limitAudiobookContributors) {
                this.limitAudiobookContributors = limitAudiobookContributors;
                return this;
            }

            /**
             * relationship data to include in the response (optional)
             * @param include
             * @return Builder
             */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Builds call's configuration object.
             * @return configuration
             */
            public AudiobookContributorsAudiobookDeliveryGetToOneRelatedApiRequest build() {
                return new AudiobookContributorsAudiobookDeliveryGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
     * Returns only the decoded body; the status code and headers are dropped.
     */
    public AudiobookDeliveryResponse audiobookContributorsAudiobookDeliveryGetToOneRelated(@Nonnull AudiobookContributorsAudiobookDeliveryGetToOneRelatedApiRequest apiRequest) throws ApiException {
        return this.audiobookContributorsAudiobookDeliveryGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * The audiobook delivery associated with the specified audiobook contributor ID.
     * @param apiRequest the request object
     * @return ApiResponse&lt;AudiobookDeliveryResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AudiobookDeliveryResponse> audiobookContributorsAudiobookDeliveryGetToOneRelatedWithHttpInfo(@Nonnull AudiobookContributorsAudiobookDeliveryGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // A null request object fails here with NullPointerException, not ApiException.
        java.util.Objects.requireNonNull(apiRequest, "apiRequest is required");
        var id = apiRequest.id();
        var fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        var fieldsAudiobookDeliveries = apiRequest.fieldsAudiobookDeliveries();
        var fieldsAudiobookContributors = apiRequest.fieldsAudiobookContributors();
        var limitAudiobookContributors = apiRequest.limitAudiobookContributors();
        var include = apiRequest.include();
        // Passes the fields in the order the positional overload expects, which is not their
        // declaration order for every operation.
        return this.audiobookContributorsAudiobookDeliveryGetToOneRelatedWithHttpInfo(id, fieldsAudiobooks, fieldsAudiobookDeliveries, fieldsAudiobookContributors, limitAudiobookContributors, include);
    }

    /**
     * Get the audiobookDelivery related resource of an audiobookContributor.
     * The audiobook delivery associated with the specified audiobook contributor ID.
     * @param id audiobookContributor identifier (required)
     * @param fieldsAudiobooks the fields to include for returned resources of type audiobooks (optional)
     * @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
     * @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
     * @param limitAudiobookContributors maximum number of related audiobookContributors returned (when they are included) (optional)
     * @param include relationship data to include in the response (optional)
     * @return AudiobookDeliveryResponse
     * @throws ApiException if fails to make API call
     */
    public AudiobookDeliveryResponse audiobookContributorsAudiobookDeliveryGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookDeliveries, @Nullable List<String> fieldsAudiobookContributors, @Nullable Integer limitAudiobookContributors, @Nullable List<String> include) throws ApiException {
        // Here a null id is not checked early. It reaches the request builder and becomes an
        // ApiException with code 400.
        ApiResponse<AudiobookDeliveryResponse> localVarResponse = this.audiobookContributorsAudiobookDeliveryGetToOneRelatedWithHttpInfo(id, fieldsAudiobooks, fieldsAudiobookDeliveries, fieldsAudiobookContributors, limitAudiobookContributors, include);
        return localVarResponse.getData();
    }

    /**
     * Get the audiobookDelivery related resource of an audiobookContributor.
     * The audiobook delivery associated with the specified audiobook contributor ID.
     * @param id audiobookContributor identifier (required)
     * @param fieldsAudiobooks the fields to include for returned resources of type audiobooks (optional)
     * @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
     * @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
     * @param limitAudiobookContributors maximum number of related audiobookContributors returned (when they are included) (optional)
     * @param include relationship data to include in the response (optional)
     * @return ApiResponse&lt;AudiobookDeliveryResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AudiobookDeliveryResponse> audiobookContributorsAudiobookDeliveryGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookDeliveries, @Nullable List<String> fieldsAudiobookContributors, @Nullable Integer limitAudiobookContributors, @Nullable List<String> include) throws ApiException {
        // Building the request can throw ApiException before anything is sent, either for a
        // missing id or from the request interceptor.
        var localVarRequestBuilder = audiobookContributorsAudiobookDeliveryGetToOneRelatedRequestBuilder(id, fieldsAudiobooks, fieldsAudiobookDeliveries, fieldsAudiobookContributors, limitAudiobookContributors, include);
        try {
            // Blocking call. The body is read as a stream so it can be handed to the mapper
            // without first being buffered as a string.
            var localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                java.net.http.HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor runs before the status check, so it also sees error
            // responses.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division groups codes by their first digit. For example 200 and 204 give 2
            // and pass, while 304 gives 3, 404 gives 4 and 500 gives 5, and these throw. Redirect
            // codes therefore count as failures too.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobookContributorsAudiobookDeliveryGetToOneRelated", localVarResponse);
            }
            // The ApiResponse carries the status and the full header map. The body is decoded only
            // when a stream is present, and otherwise the data is null.
            return new ApiResponse<AudiobookDeliveryResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                    localVarResponse.body(),
                    new TypeReference<AudiobookDeliveryResponse>() {}
                )
            );
        } catch (IOException e) {
            // Network and decoding failures, including bad JSON in a 2xx body, are all wrapped the
            // same way. The caller only sees ApiException.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still tell the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookContributorsAudiobookDeliveryGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookDeliveries, @Nullable List<String> fieldsAudiobookContributors, @Nullable Integer limitAudiobookContributors, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Status 400 is set by this client. The server never sees this call.
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobookContributorsAudiobookDeliveryGetToOneRelated");
        }
        var localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is encoded before it replaces the placeholder, so it is inserted into the path in
        // encoded form.
        var localVarPath = "/v1/audiobookContributors/{id}/audiobookDelivery"
                .replace("{id}", ApiClient.urlEncode(id));

        var localVarQueryParams = new java.util.ArrayList<Pair>();
        var localVarQueryStringJoiner = new java.util.StringJoiner("&");
        // Parameters are added in a fixed order, and the query string keeps that order. A null
        // list is handed to parameterToPairs unchanged.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookDeliveries]", fieldsAudiobookDeliveries));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookContributors]", fieldsAudiobookContributors));
        // The limit has no collection format, unlike the list parameters, which are joined as csv.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[audiobookContributors]", limitAudiobookContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

        // With no pairs, the URI gets no trailing '?'.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath));
        } else {
            var queryJoiner = new java.util.StringJoiner("&");
            // Each pair is written as name=value joined with '&', for example
            // fields[audiobooks]=X&include=Y when only those two are set.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if(localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        // Only JSON is requested. The response is always decoded as JSON below.
        localVarRequestBuilder.header("Accept", "application/json");

        // A GET is sent with an explicitly empty body.
        localVarRequestBuilder.method("GET", java.net.http.HttpRequest.BodyPublishers.noBody());
        // Without a configured timeout, the request keeps the HttpClient default.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, so it can replace any header, URI or timeout set
        // above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * Immutable arguments for the contributor lookup. id is required and the field list is
     * optional.
     */
    public static final class AudiobookContributorsContributorGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsContributors;

        private AudiobookContributorsContributorGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            java.util.Objects.requireNonNull(builder, "builder cannot be null");
            // Fails with NullPointerException when build() runs before id() was set.
            this.id = java.util.Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsContributors = builder.fieldsContributors;
        }

        /**
         * audiobookContributor identifier
         * @return id
         **/
        public String id() {
            return id;
        }

        /**
         * the fields to include for returned resources of type contributors
         * @return fieldsContributors
         **/
        public List<String> fieldsContributors() {
            return fieldsContributors;
        }

        /**
         * Execute audiobookContributorsContributorGetToOneRelated request
         * @return ContributorResponse
         * @throws ApiException if fails to make API call
         */
        public ContributorResponse executeUsingApi(@Nonnull AudiobookContributorsApi api) throws ApiException {
            // A null api fails here, before any request is built.
            java.util.Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookContributorsContributorGetToOneRelated(this);
        }

        /**
         * Creates builder to build AudiobookContributorsContributorGetToOneRelatedApiRequest.
         * @return created builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable and not synchronized. Each setter replaces the earlier value.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsContributors;

            /**
             * audiobookContributor identifier (required)
             * @param id
             * @return Builder
             */
            public Builder id(@Nonnull String id) {
                this.id = java.util.Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * the fields to include for returned resources of type contributors (optional)
             * @param fieldsContributors
             * @return Builder
             */
            public Builder fieldsContributors(@Nullable List<String> fieldsContributors) {
                this.fieldsContributors = fieldsContributors;
                return this;
            }

            /**
             * Builds call's configuration object.
             * @return configuration
             */
            public AudiobookContributorsContributorGetToOneRelatedApiRequest build() {
                return new AudiobookContributorsContributorGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
     * Returns only the decoded body, without status or headers.
     */
    public ContributorResponse audiobookContributorsContributorGetToOneRelated(@Nonnull AudiobookContributorsContributorGetToOneRelatedApiRequest apiRequest) throws ApiException {
        return this.audiobookContributorsContributorGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * The contributor associated with the specified audiobook contributor ID.
     * @param apiRequest the request object
     * @return ApiResponse&lt;ContributorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<ContributorResponse> audiobookContributorsContributorGetToOneRelatedWithHttpInfo(@Nonnull AudiobookContributorsContributorGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // A null request object gives NullPointerException, not ApiException.
        java.util.Objects.requireNonNull(apiRequest, "apiRequest is required");
        var id = apiRequest.id();
        var fieldsContributors = apiRequest.fieldsContributors();
        return this.audiobookContributorsContributorGetToOneRelatedWithHttpInfo(id, fieldsContributors);
    }

    /**
     * Get the contributor related resource of an audiobookContributor.
     * The contributor associated with the specified audiobook contributor ID.
     * @param id audiobookContributor identifier (required)
     * @param fieldsContributors the fields to include for returned resources of type contributors (optional)
     * @return ContributorResponse
     * @throws ApiException if fails to make API call
     */
    public ContributorResponse audiobookContributorsContributorGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsContributors) throws ApiException {
        // A null id is not rejected here. It becomes an ApiException with code 400 in the request
        // builder.
        ApiResponse<ContributorResponse> localVarResponse = this.audiobookContributorsContributorGetToOneRelatedWithHttpInfo(id, fieldsContributors);
        return localVarResponse.getData();
    }

    /**
     * Get the contributor related resource of an audiobookContributor.
     * The contributor associated with the specified audiobook contributor ID.
     * @param id audiobookContributor identifier (required)
     * @param fieldsContributors the fields to include for returned resources of type contributors (optional)
     * @return ApiResponse&lt;ContributorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<ContributorResponse> audiobookContributorsContributorGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsContributors) throws ApiException {
        var localVarRequestBuilder = audiobookContributorsContributorGetToOneRelatedRequestBuilder(id, fieldsContributors);
        try {
            // Blocking send. The body arrives as a stream for the mapper.
            var localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                java.net.http.HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor also sees non-2xx responses, since it runs before the
            // status check.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Only codes 200 to 299 pass. For example 201/100 gives 2, while 302/100 gives 3 and
            // throws.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobookContributorsContributorGetToOneRelated", localVarResponse);
            }
            // The data stays null when no body stream is present.
            return new ApiResponse<ContributorResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                    localVarResponse.body(),
                    new TypeReference<ContributorResponse>() {}
                )
            );
        } catch (IOException e) {
            // Covers both transport failures and JSON that does not match ContributorResponse.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to callers after the exception is wrapped.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookContributorsContributorGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsContributors) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Client-side failure; no request is sent.
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobookContributorsContributorGetToOneRelated");
        }
        var localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is encoded before it is substituted into the path.
        var localVarPath = "/v1/audiobookContributors/{id}/contributor"
                .replace("{id}", ApiClient.urlEncode(id));

        var localVarQueryParams = new java.util.ArrayList<Pair>();
        var localVarQueryStringJoiner = new java.util.StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[contributors]", fieldsContributors));

        // The URI has no '?' when fields[contributors] yields no pairs.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath));
        } else {
            var queryJoiner = new java.util.StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if(localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        // The response is always parsed as JSON, so JSON is the only type requested.
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", java.net.http.HttpRequest.BodyPublishers.noBody());
        // The timeout is applied only when configured.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The interceptor runs after every default, so its changes win.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * Holds the body for the create call. The body is required, and a Builder left without it
     * fails at build() with NullPointerException.
     */
    public static final class AudiobookContributorsCreateInstanceApiRequest {
        private final AudiobookContributorCreateRequest audiobookContributorCreateRequest;

        private AudiobookContributorsCreateInstanceApiRequest(@Nonnull Builder builder) {
            java.util.Objects.requireNonNull(builder, "builder cannot be null");
            this.audiobookContributorCreateRequest = java.util.Objects.requireNonNull(builder.audiobookContributorCreateRequest, "audiobookContributorCreateRequest cannot be null");
        }

        /**
         * Get audiobookContributorCreateRequest
         * @return audiobookContributorCreateRequest
         **/
        public AudiobookContributorCreateRequest audiobookContributorCreateRequest() {
            return audiobookContributorCreateRequest;
        }

        /**
         * Execute audiobookContributorsCreateInstance request
         * @return AudiobookContributorResponse
         * @throws ApiException if fails to make API call
         */
        public AudiobookContributorResponse executeUsingApi(@Nonnull AudiobookContributorsApi api) throws ApiException {
            // A null api fails before serialization or sending.
            java.util.Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookContributorsCreateInstance(this);
        }

        /**
         * Creates builder to build AudiobookContributorsCreateInstanceApiRequest.
         * @return created builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable and not synchronized. Setting the body again replaces it.
         */
        public static class Builder {
            private AudiobookContributorCreateRequest audiobookContributorCreateRequest;

            /**
             * Set audiobookContributorCreateRequest (required)
             * @param audiobookContributorCreateRequest
             * @return Builder
             */
            public Builder audiobookContributorCreateRequest(@Nonnull AudiobookContributorCreateRequest audiobookContributorCreateRequest) {
                this.audiobookContributorCreateRequest = java.util.Objects.requireNonNull(audiobookContributorCreateRequest, "audiobookContributorCreateRequest cannot be null");
                return this;
            }

            /**
             * Builds call's configuration object.
             * @return configuration
             */
            public AudiobookContributorsCreateInstanceApiRequest build() {
                return new AudiobookContributorsCreateInstanceApiRequest(this);
            }
        }
    }

    /**
     * Returns the decoded created resource only.
     */
    public AudiobookContributorResponse audiobookContributorsCreateInstance(@Nonnull AudiobookContributorsCreateInstanceApiRequest apiRequest) throws ApiException {
        return this.audiobookContributorsCreateInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Creates an audiobook contributor.
     * @param apiRequest the request object
     * @return ApiResponse&lt;AudiobookContributorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AudiobookContributorResponse> audiobookContributorsCreateInstanceWithHttpInfo(@Nonnull AudiobookContributorsCreateInstanceApiRequest apiRequest) throws ApiException {
        // A null request object gives NullPointerException, not ApiException.
        java.util.Objects.requireNonNull(apiRequest, "apiRequest is required");
        var audiobookContributorCreateRequest = apiRequest.audiobookContributorCreateRequest();
        return this.audiobookContributorsCreateInstanceWithHttpInfo(audiobookContributorCreateRequest);
    }

    /**
     * Create an audiobook contributor
     * Creates an audiobook contributor.
     * @param audiobookContributorCreateRequest  (required)
     * @return AudiobookContributorResponse
     * @throws ApiException if fails to make API call
     */
    public AudiobookContributorResponse audiobookContributorsCreateInstance(@Nonnull AudiobookContributorCreateRequest audiobookContributorCreateRequest) throws ApiException {
        // A null body reaches the request builder and becomes an ApiException with code 400.
        ApiResponse<AudiobookContributorResponse> localVarResponse = this.audiobookContributorsCreateInstanceWithHttpInfo(audiobookContributorCreateRequest);
        return localVarResponse.getData();
    }

    /**
     * Create an audiobook contributor
     * Creates an audiobook contributor.
     * @param audiobookContributorCreateRequest  (required)
     * @return ApiResponse&lt;AudiobookContributorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AudiobookContributorResponse> audiobookContributorsCreateInstanceWithHttpInfo(@Nonnull AudiobookContributorCreateRequest audiobookContributorCreateRequest) throws ApiException {
        var localVarRequestBuilder = audiobookContributorsCreateInstanceRequestBuilder(audiobookContributorCreateRequest);
        try {
            // The same send, interceptor and status handling as the GET calls, but for a POST.
            var localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                java.net.http.HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Any code outside 200 to 299 throws. For example 201 passes, while 409/100 gives 4
            // and throws.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobookContributorsCreateInstance", localVarResponse);
            }
            return new ApiResponse<AudiobookContributorResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                    localVarResponse.body(),
                    new TypeReference<AudiobookContributorResponse>() {}
                )
            );
        } catch (IOException e) {
            // Transport and response-decoding failures are wrapped alike.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookContributorsCreateInstanceRequestBuilder(@Nonnull AudiobookContributorCreateRequest audiobookContributorCreateRequest) throws ApiException {
        // verify the required parameter 'audiobookContributorCreateRequest' is set
        if (audiobookContributorCreateRequest == null) {
            // Client-side failure; nothing is serialized or sent.
            throw new ApiException(400, "Missing the required parameter 'audiobookContributorCreateRequest' when calling audiobookContributorsCreateInstance");
        }
        var localVarRequestBuilder = HttpRequest.newBuilder();

        var localVarPath = "/v1/audiobookContributors";

        // There is no id and no query string, so the URI is the base plus the fixed collection
        // path.
        localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + "/v1/audiobookContributors"));

        // The body is sent as JSON and a JSON answer is expected.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // Serialization happens before sending. A body the mapper cannot write fails here as
            // ApiException and is never sent.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(audiobookContributorCreateRequest);
            // The whole body is held in memory as one byte array.
            localVarRequestBuilder.method("POST", java.net.http.HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        // The timeout is applied only when configured.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The interceptor runs after the body is set, so it sees the complete POST.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * Immutable arguments for fetching one contributor. id is required, and the three optional
     * lists may be null.
     */
    public static final class AudiobookContributorsGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsAudiobookContributors;
        private final List<String> include;
        private final List<String> fieldsAudiobookDeliveries;

        private AudiobookContributorsGetInstanceApiRequest(@Nonnull Builder builder) {
            java.util.Objects.requireNonNull(builder, "builder cannot be null");
            // Throws NullPointerException when build() runs without id.
            this.id = java.util.Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsAudiobookContributors = builder.fieldsAudiobookContributors;
            this.include = builder.include;
            this.fieldsAudiobookDeliveries = builder.fieldsAudiobookDeliveries;
        }

        /**
         * audiobookContributor identifier
         * @return id
         **/
        public String id() {
            return id;
        }

        /**
         * the fields to include for returned resources of type audiobookContributors
         * @return fieldsAudiobookContributors
         **/
        public List<String> fieldsAudiobookContributors() {
            return fieldsAudiobookContributors;
        }

        /**
         * relationship data to include in the response
         * @return include
         **/
        public List<String> include() {
            return include;
        }

        /**
         * the fields to include for returned resources of type audiobookDeliveries
         * @return fieldsAudiobookDeliveries
         **/
        public List<String> fieldsAudiobookDeliveries() {
            return fieldsAudiobookDeliveries;
        }

        /**
         * Execute audiobookContributorsGetInstance request
         * @return AudiobookContributorResponse
         * @throws ApiException if fails to make API call
         */
        public AudiobookContributorResponse executeUsingApi(@Nonnull AudiobookContributorsApi api) throws ApiException {
            // A null api fails before any request is built.
            java.util.Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookContributorsGetInstance(this);
        }

        /**
         * Creates builder to build AudiobookContributorsGetInstanceApiRequest.
         * @return created builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable and not synchronized. Each setter overwrites the earlier value.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsAudiobookContributors;
            private List<String> include;
            private List<String> fieldsAudiobookDeliveries;

            /**
             * audiobookContributor identifier (required)
             * @param id
             * @return Builder
             */
            public Builder id(@Nonnull String id) {
                this.id = java.util.Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * the fields to include for returned resources of type audiobookContributors (optional)
             * @param fieldsAudiobookContributors
             * @return Builder
             */
            public Builder fieldsAudiobookContributors(@Nullable List<String> fieldsAudiobookContributors) {
                this.fieldsAudiobookContributors = fieldsAudiobookContributors;
                return this;
            }

            /**
             * relationship data to include in the response (optional)
             * @param include
             * @return Builder
             */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * the fields to include for returned resources of type audiobookDeliveries (optional)
             * @param fieldsAudiobookDeliveries
             * @return Builder
             */
            public Builder fieldsAudiobookDeliveries(@Nullable List<String> fieldsAudiobookDeliveries) {
                this.fieldsAudiobookDeliveries = fieldsAudiobookDeliveries;
                return this;
            }

            /**
             * Builds call's configuration object.
             * @return configuration
             */
            public AudiobookContributorsGetInstanceApiRequest build() {
                return new AudiobookContributorsGetInstanceApiRequest(this);
            }
        }
    }

    /**
     * Returns only the decoded body.
     */
    public AudiobookContributorResponse audiobookContributorsGetInstance(@Nonnull AudiobookContributorsGetInstanceApiRequest apiRequest) throws ApiException {
        return this.audiobookContributorsGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Gets information about the specified audiobook contributor ID.
     * @param apiRequest the request object
     * @return ApiResponse&lt;AudiobookContributorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AudiobookContributorResponse> audiobookContributorsGetInstanceWithHttpInfo(@Nonnull AudiobookContributorsGetInstanceApiRequest apiRequest) throws ApiException {
        // A null request object gives NullPointerException, not ApiException.
        java.util.Objects.requireNonNull(apiRequest, "apiRequest is required");
        var id = apiRequest.id();
        var fieldsAudiobookContributors = apiRequest.fieldsAudiobookContributors();
        var include = apiRequest.include();
        var fieldsAudiobookDeliveries = apiRequest.fieldsAudiobookDeliveries();
        // The arguments follow the positional overload's order: id, contributor fields, include,
        // then delivery fields.
        return this.audiobookContributorsGetInstanceWithHttpInfo(id, fieldsAudiobookContributors, include, fieldsAudiobookDeliveries);
    }

    /**
     * Get an audiobook contributor
     * Gets information about the specified audiobook contributor ID.
     * @param id audiobookContributor identifier (required)
     * @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
     * @param include relationship data to include in the response (optional)
     * @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
     * @return AudiobookContributorResponse
     * @throws ApiException if fails to make API call
     */
    public AudiobookContributorResponse audiobookContributorsGetInstance(@Nonnull String id, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> include, @Nullable List<String> fieldsAudiobookDeliveries) throws ApiException {
        // A null id becomes an ApiException with code 400 in the request builder.
        ApiResponse<AudiobookContributorResponse> localVarResponse = this.audiobookContributorsGetInstanceWithHttpInfo(id, fieldsAudiobookContributors, include, fieldsAudiobookDeliveries);
        return localVarResponse.getData();
    }

    /**
     * Get an audiobook contributor
     * Gets information about the specified audiobook contributor ID.
     * @param id audiobookContributor identifier (required)
     * @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
     * @param include relationship data to include in the response (optional)
     * @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
     * @return ApiResponse&lt;AudiobookContributorResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AudiobookContributorResponse> audiobookContributorsGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> include, @Nullable List<String> fieldsAudiobookDeliveries) throws ApiException {
        var localVarRequestBuilder = audiobookContributorsGetInstanceRequestBuilder(id, fieldsAudiobookContributors, include, fieldsAudiobookDeliveries);
        try {
            // Blocking send. The body is streamed to the mapper.
            var localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                java.net.http.HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor sees every response, including failures.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Only codes 200 to 299 pass. For example 404/100 gives 4 and throws.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobookContributorsGetInstance", localVarResponse);
            }
            // The data is null when no body stream is present.
            return new ApiResponse<AudiobookContributorResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                    localVarResponse.body(),
                    new TypeReference<AudiobookContributorResponse>() {}
                )
            );
        } catch (IOException e) {
            // Transport and JSON decoding failures are wrapped alike.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookContributorsGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> include, @Nullable List<String> fieldsAudiobookDeliveries) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Client-side failure; no request is sent.
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobookContributorsGetInstance");
        }
        var localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is encoded before it is substituted into the path.
        var localVarPath = "/v1/audiobookContributors/{id}"
                .replace("{id}", ApiClient.urlEncode(id));

        var localVarQueryParams = new java.util.ArrayList<Pair>();
        var localVarQueryStringJoiner = new java.util.StringJoiner("&");
        // The query string follows this order: contributor fields, include, then delivery fields.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookContributors]", fieldsAudiobookContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookDeliveries]", fieldsAudiobookDeliveries));

        // No '?' is added when none of the lists yields pairs.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath));
        } else {
            var queryJoiner = new java.util.StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if(localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        // Responses are always decoded as JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", java.net.http.HttpRequest.BodyPublishers.noBody());
        // Without a configured timeout, the HttpClient default applies.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The interceptor runs last and can override anything set above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

}
