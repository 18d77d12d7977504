package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileCreateRequest;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileResponse;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileUpdateRequest;
import com.apple.transporter.iris.contentdelivery.model.BuildResponse;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;

/**
 * BuildDeliveryFiles API
 */
public class BuildDeliveryFilesApi extends AbstractApi {

    /**
     * All HTTP settings, the mapper, the timeout and the interceptors come from the given
     * ApiClient through AbstractApi; this class keeps no state of its own.
     */
    public BuildDeliveryFilesApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Uses a default ApiClient, so the base URI and other settings are whatever that client starts
     * with.
     */
    public BuildDeliveryFilesApi() {
        this(new ApiClient());
    }

    /**
    * Get the build a delivery file belongs to.
    * @param apiRequest the request object
    * @return BuildResponse
    * @throws ApiException if fails to execute or unexpected response
    */
    public BuildResponse buildDeliveryFilesBuildGetToOneRelated(
        @jakarta.annotation.Nonnull final BuildDeliveryFilesBuildGetToOneRelatedApiRequest apiRequest
    ) throws ApiException {
        // The cast only narrows the generic data; the status code and headers in the ApiResponse
        // are dropped for this convenience form.
        return (BuildResponse) this.buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(
            apiRequest
        ).getData();
    }

    /**
    * Get the build a delivery file belongs to and the HTTP info.
    * @param apiRequest the request object
    * @return ApiResponse&lt;BuildResponse&gt;
    * @throws ApiException if fails to execute or unexpected response
    */
    private ApiResponse<BuildResponse> buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(
        @jakarta.annotation.Nonnull final BuildDeliveryFilesBuildGetToOneRelatedApiRequest apiRequest
    ) throws ApiException {
        // A null request object fails here with NullPointerException, not ApiException; required
        // fields inside it were already checked when it was built.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        java.util.List<String> fieldsDeliveryNotifications = apiRequest.fieldsDeliveryNotifications();
        java.util.List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        java.util.List<String> fieldsApps = apiRequest.fieldsApps();
        java.util.List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        Integer limitBuildDeliveryFiles = apiRequest.limitBuildDeliveryFiles();
        Integer limitDeliveryNotifications = apiRequest.limitDeliveryNotifications();
        java.util.List<String> include = apiRequest.include();

        // This delegates to the positional overload, so both entry points share one request
        // builder and one response path.
        return this.buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(
            id,
            fieldsDeliveryNotifications,
            fieldsBuildDeliveryFiles,
            fieldsApps,
            fieldsBuilds,
            limitBuildDeliveryFiles,
            limitDeliveryNotifications,
            include
        );
    }

    /**
     * Positional form of the call. The id must be non-null; every other argument may be null, and
     * a null one is simply left out of the query.
     */
    public BuildResponse buildDeliveryFilesBuildGetToOneRelated(
        @jakarta.annotation.Nonnull final String id,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsDeliveryNotifications,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuildDeliveryFiles,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsApps,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuilds,
        @jakarta.annotation.Nullable final Integer limitBuildDeliveryFiles,
        @jakarta.annotation.Nullable final Integer limitDeliveryNotifications,
        @jakarta.annotation.Nullable final java.util.List<String> include
    ) throws ApiException {
        return (BuildResponse) this.buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(
            id, 
            fieldsDeliveryNotifications,
            fieldsBuildDeliveryFiles,
            fieldsApps,
            fieldsBuilds,
            limitBuildDeliveryFiles,
            limitDeliveryNotifications,
            include
        ).getData();
    }

    /**
    * Get the build a delivery file belongs to and the HTTP info.
    * @param id the id of the buildDeliveryFile (required)
    * @param fieldsDeliveryNotifications the fields to include for returned resources of type deliveryNotifications (optional)
    * @param fieldsBuildDeliveryFiles the fields to include for returned resources of type buildDeliveryFiles (optional)
    * @param fieldsApps the fields to include for returned resources of type apps (optional)
    * @param fieldsBuilds the fields to include for returned resources of type builds (optional)
    * @param limitBuildDeliveryFiles maximum number of related buildDeliveryFiles returned (when they are included) (optional)
    * @param limitDeliveryNotifications maximum number of related deliveryNotifications returned (when they are included) (optional)
    * @param include relationship data to include in the response (optional)
    * @return ApiResponse&lt;BuildResponse&gt;
    * @throws ApiException if fails to execute or unexpected response
    */
    private ApiResponse<BuildResponse> buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(
        @jakarta.annotation.Nonnull final String id,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsDeliveryNotifications,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuildDeliveryFiles,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsApps,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuilds,
        @jakarta.annotation.Nullable final Integer limitBuildDeliveryFiles,
        @jakarta.annotation.Nullable final Integer limitDeliveryNotifications,
        @jakarta.annotation.Nullable final java.util.List<String> include
    ) throws ApiException {
        // Building the request may throw ApiException for a missing id before the try block, so
        // that error is never wrapped again as an IOException cause.
        HttpRequest.Builder localVarRequestBuilder = buildDeliveryFilesBuildGetToOneRelatedRequestBuilder(
            id,
            fieldsDeliveryNotifications,
            fieldsBuildDeliveryFiles,
            fieldsApps,
            fieldsBuilds,
            limitBuildDeliveryFiles,
            limitDeliveryNotifications,
            include
        );
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream()
            );
            // The response interceptor runs before the status check, so it sees error responses as
            // well as successful ones, and it runs while the body stream is still unread.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps only the hundreds digit, so every status from 200 to 299
            // counts as success and anything else, including 1xx and 3xx codes that reach this
            // point, is turned into an ApiException named after this operation.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("buildDeliveryFilesBuildGetToOneRelated", localVarResponse);
            }
            // The body is read only after the status check has passed, so an error body is left
            // for getApiException to consume. A null body gives null data rather than a parse
            // attempt.
            return new ApiResponse<BuildResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null
                    ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildResponse>() {}
                    )
            );
        } catch (IOException e) {
            // Transport and JSON parsing failures both surface as an ApiException that wraps the
            // cause, so callers only need to handle one checked exception type.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before wrapping; without this, code further up the stack that polls the flag would
            // never learn the call was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds but does not send the request; the caller owns the returned builder and calls build()
     * on it once.
     */
    private HttpRequest.Builder buildDeliveryFilesBuildGetToOneRelatedRequestBuilder(
        @jakarta.annotation.Nonnull final String id,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsDeliveryNotifications,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuildDeliveryFiles,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsApps,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuilds,
        @jakarta.annotation.Nullable final Integer limitBuildDeliveryFiles,
        @jakarta.annotation.Nullable final Integer limitDeliveryNotifications,
        @jakarta.annotation.Nullable final java.util.List<String> include
    ) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(
                400,
                "Missing the required parameter 'id' when calling buildDeliveryFilesBuildGetToOneRelated"
            );
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The id is URL-encoded before it is substituted, so a value containing a slash or a
        // question mark stays inside its path segment and cannot alter the route or start a query
        // string.
        String localVarPath = "/v1/buildDeliveryFiles/{id}/build"
            .replace("{id}", ApiClient.urlEncode(id));
        java.util.List<Pair> localVarQueryParams = new java.util.ArrayList<Pair>();
        java.util.StringJoiner localVarQueryStringJoiner = new java.util.StringJoiner("&");
        // Each list is sent as one comma-separated parameter under its bracketed JSON:API style
        // name, in the order added here. A null list adds no pairs, so the parameter is simply
        // left out.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[deliveryNotifications]", fieldsDeliveryNotifications));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        // Limits use the single-value overload with no collection format; a null Integer adds
        // nothing to the query.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[buildDeliveryFiles]", limitBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[deliveryNotifications]", limitDeliveryNotifications));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // The '?' is appended only when at least one pair or raw fragment exists, so a request
        // with no optional parameters ends at the path with no trailing '?'.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            java.util.StringJoiner queryJoiner = new java.util.StringJoiner("&");
            // Pairs are joined as name=value with '&', in the order they were added above.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // The base URI is joined by plain string concatenation, so memberVarBaseUri must not
            // end with a slash, or the path will contain a double slash.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        }
        localVarRequestBuilder.header("Accept", "application/json");

        // GET is sent with an empty body publisher; only Accept is set, since there is no body to
        // describe with Content-Type.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // A null read timeout leaves the builder with no per-request timeout, so the HttpClient's
        // own behaviour applies.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, after the URI, headers, method and timeout are set,
        // so it can see or override any of them; moving it earlier would let these steps overwrite
        // its changes.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * A request object with all the parameters necessary to make a remote call.
    */
    public static final class BuildDeliveryFilesBuildGetToOneRelatedApiRequest {
        private final String id;
        private final java.util.List<String> fieldsDeliveryNotifications;
        private final java.util.List<String> fieldsBuildDeliveryFiles;
        private final java.util.List<String> fieldsApps;
        private final java.util.List<String> fieldsBuilds;
        private final Integer limitBuildDeliveryFiles;
        private final Integer limitDeliveryNotifications;
        private final java.util.List<String> include;

        private BuildDeliveryFilesBuildGetToOneRelatedApiRequest(@jakarta.annotation.Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() fails here when id() was never called on the builder, because the builder's
            // field starts out null.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsDeliveryNotifications = builder.fieldsDeliveryNotifications;
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsApps = builder.fieldsApps;
            this.fieldsBuilds = builder.fieldsBuilds;
            this.limitBuildDeliveryFiles = builder.limitBuildDeliveryFiles;
            this.limitDeliveryNotifications = builder.limitDeliveryNotifications;
            this.include = builder.include;
        }

        public String id() {
            return this.id;
        }

        public java.util.List<String> fieldsDeliveryNotifications() {
            return this.fieldsDeliveryNotifications;
        }

        public java.util.List<String> fieldsBuildDeliveryFiles() {
            return this.fieldsBuildDeliveryFiles;
        }

        public java.util.List<String> fieldsApps() {
            return this.fieldsApps;
        }

        public java.util.List<String> fieldsBuilds() {
            return this.fieldsBuilds;
        }

        public Integer limitBuildDeliveryFiles() {
            return this.limitBuildDeliveryFiles;
        }

        public Integer limitDeliveryNotifications() {
            return this.limitDeliveryNotifications;
        }

        public java.util.List<String> include() {
            return this.include;
        }

        /**
        * Get the build a delivery file belongs to.
        */
        public BuildResponse executeUsingApi(
            @jakarta.annotation.Nonnull final BuildDeliveryFilesApi api
        ) throws ApiException {
            // The api is passed in, not stored, so the same request object can be sent through
            // different clients.
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildDeliveryFilesBuildGetToOneRelated(this);
        }

        /**
         * A builder for a request object; the builder will be used to create the request object.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable and not thread-safe. Setters may be called in any order and repeated, with the
         * last value winning; a setter given null for an optional field clears it.
         */
        public static class Builder {
            private String id;
            private java.util.List<String> fieldsDeliveryNotifications;
            private java.util.List<String> fieldsBuildDeliveryFiles;
            private java.util.List<String> fieldsApps;
            private java.util.List<String> fieldsBuilds;
            private Integer limitBuildDeliveryFiles;
            private Integer limitDeliveryNotifications;
            private java.util.List<String> include;

            /**
             * The id of the buildDeliveryFile.
             * @param id (required to create the request object)
             * @return this builder
             */
            public Builder id(@jakarta.annotation.Nonnull final String id) {
                // Rejecting null here reports the error where it was passed, rather than later in
                // build().
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * The fields to include for returned resources of type deliveryNotifications.
             * @param fieldsDeliveryNotifications (optional)
             * @return this builder
             */
            public Builder fieldsDeliveryNotifications(@jakarta.annotation.Nullable final java.util.List<String> fieldsDeliveryNotifications) {
                // Null is allowed and means the parameter is omitted; an empty list is passed on
                // unchanged to parameterToPairs.
                this.fieldsDeliveryNotifications = fieldsDeliveryNotifications;
                return this;
            }

            /**
             * The fields to include for returned resources of type buildDeliveryFiles.
             * @param fieldsBuildDeliveryFiles (optional)
             * @return this builder
             */
            public Builder fieldsBuildDeliveryFiles(@jakarta.annotation.Nullable final java.util.List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            public Builder fieldsApps(@jakarta.annotation.Nullable final java.util.List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            /**
             * The fields to include for returned resources of type builds.
             * @param fieldsBuilds (optional)
             * @return this builder
             */
            public Builder fieldsBuilds(@jakarta.annotation.Nullable final java.util.List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * The maximum number of related buildDeliveryFiles returned (when they are included).
             * @param limitBuildDeliveryFiles (optional)
             * @return this builder
             */
            public Builder limitBuildDeliveryFiles(@jakarta.annotation.Nullable final Integer limitBuildDeliveryFiles) {
                this.limitBuildDeliveryFiles = limitBuildDeliveryFiles;
                return this;
            }

            /**
             * The maximum number of related deliveryNotifications returned (when they are included).
             * @param limitDeliveryNotifications (optional)
             * @return this builder
             */
            public Builder limitDeliveryNotifications(@jakarta.annotation.Nullable final Integer limitDeliveryNotifications) {
                this.limitDeliveryNotifications = limitDeliveryNotifications;
                return this;
            }

            /**
             * Relationship data to include in the response.
             * @param include (optional)
             * @return this builder
             */
            public Builder include(@jakarta.annotation.Nullable final java.util.List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Returns a {@code BuildDeliveryFilesBuildGetToOneRelatedApiRequest} built from the parameters previously set.
             * @return a {@code BuildDeliveryFilesBuildGetToOneRelatedApiRequest} built with parameters of this {@code BuildDeliveryFilesBuildGetToOneRelatedApiRequest} builder
             */
            public BuildDeliveryFilesBuildGetToOneRelatedApiRequest build() {
                // Each call creates a new request object from the current builder state, so one
                // builder can produce several requests.
                return new BuildDeliveryFilesBuildGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
    * Create a build delivery file.
    * @param apiRequest the request object
    * @return BuildDeliveryFileResponse
    * @throws ApiException if fails to execute or unexpected response
    */
    public BuildDeliveryFileResponse buildDeliveryFilesCreateInstance(
        @jakarta.annotation.Nonnull final BuildDeliveryFilesCreateInstanceApiRequest apiRequest
    ) throws ApiException {
        return (BuildDeliveryFileResponse) this.buildDeliveryFilesCreateInstanceWithHttpInfo(
            apiRequest
        ).getData();
    }

    /**
    * Create a build delivery file and the HTTP info.
    * @param apiRequest the request object
    * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
    * @throws ApiException if fails to execute or unexpected response
    */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesCreateInstanceWithHttpInfo(
        @jakarta.annotation.Nonnull final BuildDeliveryFilesCreateInstanceApiRequest apiRequest
    ) throws ApiException {
        // Unwraps the single body field; the request object already guarantees it is non-null.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest = apiRequest.buildDeliveryFileCreateRequest();

        return this.buildDeliveryFilesCreateInstanceWithHttpInfo(
            buildDeliveryFileCreateRequest
        );
    }

    public BuildDeliveryFileResponse buildDeliveryFilesCreateInstance(
        @jakarta.annotation.Nonnull final BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest
    ) throws ApiException {
        // Positional form of the create call; the body must be non-null or the request builder
        // throws ApiException with code 400.
        return (BuildDeliveryFileResponse) this.buildDeliveryFilesCreateInstanceWithHttpInfo(
            buildDeliveryFileCreateRequest
        ).getData();
    }

    /**
    * Create a build delivery file and the HTTP info.
    * @param buildDeliveryFileCreateRequest the build delivery file resource to create (required)
    * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
    * @throws ApiException if fails to execute or unexpected response
    */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesCreateInstanceWithHttpInfo(
        @jakarta.annotation.Nonnull final BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest
    ) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildDeliveryFilesCreateInstanceRequestBuilder(
            buildDeliveryFileCreateRequest
        );
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream()
            );
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("buildDeliveryFilesCreateInstance", localVarResponse);
            }
            return new ApiResponse<BuildDeliveryFileResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null
                    ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildDeliveryFileResponse>() {}
                    )
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder buildDeliveryFilesCreateInstanceRequestBuilder(
        @jakarta.annotation.Nonnull final BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest
    ) throws ApiException {
        // verify the required parameter 'buildDeliveryFileCreateRequest' is set
        if (buildDeliveryFileCreateRequest == null) {
            // This check repeats the builder's for the positional path, so a null body is rejected
            // before serialization.
            throw new ApiException(
                400,
                "Missing the required parameter 'buildDeliveryFileCreateRequest' when calling buildDeliveryFilesCreateInstance"
            );
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The create endpoint has no id and no query parameters, so the URI is always just the
        // base plus the path.
        String localVarPath = "/v1/buildDeliveryFiles";
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        // Content-Type is set because this request carries a JSON body; the GET builders leave it
        // out.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // Serializing before the method is set means a Jackson failure aborts with
            // ApiException and no request builder is returned.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(buildDeliveryFileCreateRequest);
            // The body is written fully into a byte array, so its length is known up front and the
            // request can be sent again without serializing it twice.
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * A request object with all the parameters necessary to make a remote call.
    */
    public static final class BuildDeliveryFilesCreateInstanceApiRequest {
        private final BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest;

        private BuildDeliveryFilesCreateInstanceApiRequest(@jakarta.annotation.Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Null is rejected at build time, so executeUsingApi never sends a create request with
            // no body.
            this.buildDeliveryFileCreateRequest = Objects.requireNonNull(builder.buildDeliveryFileCreateRequest, "buildDeliveryFileCreateRequest cannot be null");
        }

        public BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest() {
            return this.buildDeliveryFileCreateRequest;
        }

        /**
        * Create a build delivery file.
        */
        public BuildDeliveryFileResponse executeUsingApi(
            @jakarta.annotation.Nonnull final BuildDeliveryFilesApi api
        ) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildDeliveryFilesCreateInstance(this);
        }

        /**
         * A builder for a request object; the builder will be used to create the request object.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Only one field is required, so build() succeeds only after
         * buildDeliveryFileCreateRequest has been given a non-null value.
         */
        public static class Builder {
            private BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest;

            /**
             * The build delivery file resource to create.
             * @param buildDeliveryFileCreateRequest (required to create the request object)
             * @return this builder
             */
            public Builder buildDeliveryFileCreateRequest(@jakarta.annotation.Nonnull final BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest) {
                this.buildDeliveryFileCreateRequest = Objects.requireNonNull(buildDeliveryFileCreateRequest, "buildDeliveryFileCreateRequest cannot be null");
                return this;
            }

            /**
             * Returns a {@code BuildDeliveryFilesCreateInstanceApiRequest} built from the parameters previously set.
             * @return a {@code BuildDeliveryFilesCreateInstanceApiRequest} built with parameters of this {@code BuildDeliveryFilesCreateInstanceApiRequest} builder
             */
            public BuildDeliveryFilesCreateInstanceApiRequest build() {
                return new BuildDeliveryFilesCreateInstanceApiRequest(this);
            }
        }
    }

    /**
    * Get a build delivery file.
    * @param apiRequest the request object
    * @return BuildDeliveryFileResponse
    * @throws ApiException if fails to execute or unexpected response
    */
    public BuildDeliveryFileResponse buildDeliveryFilesGetInstance(
        @jakarta.annotation.Nonnull final BuildDeliveryFilesGetInstanceApiRequest apiRequest
    ) throws ApiException {
        return (BuildDeliveryFileResponse) this.buildDeliveryFilesGetInstanceWithHttpInfo(
            apiRequest
        ).getData();
    }

    /**
    * Get a build delivery file and the HTTP info.
    * @param apiRequest the request object
    * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
    * @throws ApiException if fails to execute or unexpected response
    */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesGetInstanceWithHttpInfo(
        @jakarta.annotation.Nonnull final BuildDeliveryFilesGetInstanceApiRequest apiRequest
    ) throws ApiException {
        // The three lists are read in the same order as the positional parameters; that order
        // differs from the field order used in the related-build call, so check the names when
        // editing.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        java.util.List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        java.util.List<String> include = apiRequest.include();
        java.util.List<String> fieldsBuilds = apiRequest.fieldsBuilds();

        return this.buildDeliveryFilesGetInstanceWithHttpInfo(
            id,
            fieldsBuildDeliveryFiles,
            include,
            fieldsBuilds
        );
    }

    /**
     * Positional form of the get call; the argument order is id, fieldsBuildDeliveryFiles,
     * include, fieldsBuilds.
     */
    public BuildDeliveryFileResponse buildDeliveryFilesGetInstance(
        @jakarta.annotation.Nonnull final String id,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuildDeliveryFiles,
        @jakarta.annotation.Nullable final java.util.List<String> include,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuilds
    ) throws ApiException {
        return (BuildDeliveryFileResponse) this.buildDeliveryFilesGetInstanceWithHttpInfo(
            id, 
            fieldsBuildDeliveryFiles,
            include,
            fieldsBuilds
        ).getData();
    }

    /**
    * Get a build delivery file and the HTTP info.
    * @param id the id of the buildDeliveryFile (required)
    * @param fieldsBuildDeliveryFiles the fields to include for returned resources of type buildDeliveryFiles (optional)
    * @param include relationship data to include in the response (optional)
    * @param fieldsBuilds the fields to include for returned resources of type builds (optional)
    * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
    * @throws ApiException if fails to execute or unexpected response
    */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesGetInstanceWithHttpInfo(
        @jakarta.annotation.Nonnull final String id,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuildDeliveryFiles,
        @jakarta.annotation.Nullable final java.util.List<String> include,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuilds
    ) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildDeliveryFilesGetInstanceRequestBuilder(
            id,
            fieldsBuildDeliveryFiles,
            include,
            fieldsBuilds
        );
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream()
            );
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("buildDeliveryFilesGetInstance", localVarResponse);
            }
            return new ApiResponse<BuildDeliveryFileResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null
                    ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildDeliveryFileResponse>() {}
                    )
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder buildDeliveryFilesGetInstanceRequestBuilder(
        @jakarta.annotation.Nonnull final String id,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuildDeliveryFiles,
        @jakarta.annotation.Nullable final java.util.List<String> include,
        @jakarta.annotation.Nullable final java.util.List<String> fieldsBuilds
    ) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // A missing id is rejected with code 400 before any URI is built, because urlEncode
            // below would otherwise receive null.
            throw new ApiException(
                400,
                "Missing the required parameter 'id' when calling buildDeliveryFilesGetInstance"
            );
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        String localVarPath = "/v1/buildDeliveryFiles/{id}"
            .replace("{id}", ApiClient.urlEncode(id));
        java.util.List<Pair> localVarQueryParams = new java.util.ArrayList<Pair>();
        java.util.StringJoiner localVarQueryStringJoiner = new java.util.StringJoiner("&");
        // The query parameters come out in this order in the URL; the server reads them by name,
        // so the order only affects the URL text.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            java.util.StringJoiner queryJoiner = new java.util.StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        }
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * A request object with all the parameters necessary to make a remote call.
    */
    public static final class BuildDeliveryFilesGetInstanceApiRequest {
        private final String id;
        private final java.util.List<String> fieldsBuildDeliveryFiles;
        private final java.util.List<String> include;
        private final java.util.List<String> fieldsBuilds;

        private BuildDeliveryFilesGetInstanceApiRequest(@jakarta.annotation.Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.include = builder.include;
            this.fieldsBuilds = builder.fieldsBuilds;
        }

        public String id() {
            return this.id;
        }

        public java.util.List<String> fieldsBuildDeliveryFiles() {
            return this.fieldsBuildDeliveryFiles;
        }

        public java.util.List<String> include() {
            return this.include;
        }

        public java.util.List<String> fieldsBuilds() {
            return this.fieldsBuilds;
        }

        /**
        * Get a build delivery file.
        */
        public BuildDeliveryFileResponse executeUsingApi(
            @jakarta.annotation.Nonnull final BuildDeliveryFilesApi api
        ) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildDeliveryFilesGetInstance(this);
        }

        /**
         * A builder for a request object; the builder will be used to create the request object.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * The setters are independent; build() fails unless id has been set to a non-null value.
         */
        public static class Builder {
            private String id;
            private java.util.List<String> fieldsBuildDeliveryFiles;
            private java.util.List<String> include;
            private java.util.List<String> fieldsBuilds;

            /**
             * The id of the buildDeliveryFile.
             * @param id (required to create the request object)
             * @return this builder
             */
            public Builder id(@jakarta.annotation.Nonnull final String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * The fields to include for returned resources of type buildDeliveryFiles.
             * @param fieldsBuildDeliveryFiles (optional)
             * @return this builder
             */
            public Builder fieldsBuildDeliveryFiles(@jakarta.annotation.Nullable final java.util.List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            /**
             * Relationship data to include in the response.
             * @param include (optional)
             * @return this builder
             */
            public Builder include(@jakarta.annotation.Nullable final java.util.List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * The fields to include for returned resources of type builds.
             * @param fieldsBuilds (optional)
             * @return this builder
             */
            public Builder fieldsBuilds(@jakarta.annotation.Nullable final java.util.List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * Returns a {@code BuildDeliveryFilesGetInstanceApiRequest} built from the parameters previously set.
             * @return a {@code BuildDeliveryFilesGetInstanceApiRequest} built with parameters of this {@code BuildDeliveryFilesGetInstanceApiRequest} builder
             */
            public BuildDeliveryFilesGetInstanceApiRequest build() {
                return new BuildDeliveryFilesGetInstanceApiRequest(this);
            }
        }
    }

    /**
    * Update a build delivery file.
    * @param apiRequest the request object
    * @return BuildDeliveryFileResponse
    * @throws ApiException if fails to execute or unexpected response
    */
    public BuildDeliveryFileResponse buildDeliveryFilesUpdateInstance(
        @jakarta.annotation.Nonnull final BuildDeliveryFilesUpdateInstanceApiRequest apiRequest
    ) throws ApiException {
        return (BuildDeliveryFileResponse) this.buildDeliveryFilesUpdateInstanceWithHttpInfo(
            apiRequest
        ).getData();
    }

    /**
    * Update a build delivery file and the HTTP info.
    * @param apiRequest the request object
    * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
    * @throws ApiException if fails to execute or unexpected response
    */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesUpdateInstanceWithHttpInfo(
        @jakarta.annotation.Nonnull final BuildDeliveryFilesUpdateInstanceApiRequest apiRequest
    ) throws ApiException {
        // Both fields are non-null by the request object's own checks, so the null checks further
        // down only matter for the positional overload.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest = apiRequest.buildDeliveryFileUpdateRequest();

        return this.buildDeliveryFilesUpdateInstanceWithHttpInfo(
            id,
            buildDeliveryFileUpdateRequest
        );
    }

    /**
     * Positional form of the update call; both arguments are required, and a null one is rejected
     * with ApiException code 400 before anything is sent.
     */
    public BuildDeliveryFileResponse buildDeliveryFilesUpdateInstance(
        @jakarta.annotation.Nonnull final String id,
        @jakarta.annotation.Nonnull final BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest
    ) throws ApiException {
        return (BuildDeliveryFileResponse) this.buildDeliveryFilesUpdateInstanceWithHttpInfo(
            id, 
            buildDeliveryFileUpdateRequest
        ).getData();
    }

    /**
    * Update a build delivery file and the HTTP info.
    * @param id The id of the buildDeliveryFile being updated. (required)
    * @param buildDeliveryFileUpdateRequest The buildDeliveryFile resource to update. (required)
    * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
    * @throws ApiException if fails to execute or unexpected response
    */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesUpdateInstanceWithHttpInfo(
        @jakarta.annotation.Nonnull final String id,
        @jakarta.annotation.Nonnull final BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest
    ) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildDeliveryFilesUpdateInstanceRequestBuilder(
            id,
            buildDeliveryFileUpdateRequest
        );
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream()
            );
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("buildDeliveryFilesUpdateInstance", localVarResponse);
            }
            return new ApiResponse<BuildDeliveryFileResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null
                    ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildDeliveryFileResponse>() {}
                    )
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder buildDeliveryFilesUpdateInstanceRequestBuilder(
        @jakarta.annotation.Nonnull final String id,
        @jakarta.annotation.Nonnull final BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest
    ) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(
                400,
                "Missing the required parameter 'id' when calling buildDeliveryFilesUpdateInstance"
            );
        }
        // verify the required parameter 'buildDeliveryFileUpdateRequest' is set
        if (buildDeliveryFileUpdateRequest == null) {
            throw new ApiException(
                400,
                "Missing the required parameter 'buildDeliveryFileUpdateRequest' when calling buildDeliveryFilesUpdateInstance"
            );
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The same path template as the get call; only the HTTP method and the body tell the two
        // requests apart.
        String localVarPath = "/v1/buildDeliveryFiles/{id}"
            .replace("{id}", ApiClient.urlEncode(id));
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(buildDeliveryFileUpdateRequest);
            // PATCH is given through method(), because HttpRequest.Builder has no shortcut for it.
            // The body holds only what the update request serializes.
            localVarRequestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            // A serialization failure stops the build here, so no PATCH is ever sent with a
            // partial body.
            throw new ApiException(e);
        }
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * A request object with all the parameters necessary to make a remote call.
    */
    public static final class BuildDeliveryFilesUpdateInstanceApiRequest {
        private final String id;
        private final BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest;

        private BuildDeliveryFilesUpdateInstanceApiRequest(@jakarta.annotation.Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.buildDeliveryFileUpdateRequest = Objects.requireNonNull(builder.buildDeliveryFileUpdateRequest, "buildDeliveryFileUpdateRequest cannot be null");
        }

        public String id() {
            return this.id;
        }

        public BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest() {
            return this.buildDeliveryFileUpdateRequest;
        }

        /**
        * Update a build delivery file.
        */
        public BuildDeliveryFileResponse executeUsingApi(
            @jakarta.annotation.Nonnull final BuildDeliveryFilesApi api
        ) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildDeliveryFilesUpdateInstance(this);
        }

        /**
         * A builder for a request object; the builder will be used to create the request object.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Both setters reject null at once, so a failed build() can only mean that a setter was
         * never called.
         */
        public static class Builder {
            private String id;
            private BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest;

            /**
             * The id of the buildDeliveryFile being updated.
             * @param id (required to create the request object)
             * @return this builder
             */
            public Builder id(@jakarta.annotation.Nonnull final String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * The buildDeliveryFile resource to update.
             * @param buildDeliveryFileUpdateRequest (required to create the request object)
             * @return this builder
             */
            public Builder buildDeliveryFileUpdateRequest(@jakarta.annotation.Nonnull final BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest) {
                this.buildDeliveryFileUpdateRequest = Objects.requireNonNull(buildDeliveryFileUpdateRequest, "buildDeliveryFileUpdateRequest cannot be null");
                return this;
            }

            /**
             * Returns a {@code BuildDeliveryFilesUpdateInstanceApiRequest} built from the parameters previously set.
             * @return a {@code BuildDeliveryFilesUpdateInstanceApiRequest} built with parameters of this {@code BuildDeliveryFilesUpdateInstanceApiRequest} builder
             */
            public BuildDeliveryFilesUpdateInstanceApiRequest build() {
                // Each build() call yields a separate immutable request that shares the body
                // object it was given; it does not copy it.
                return new BuildDeliveryFilesUpdateInstanceApiRequest(this);
            }
        }
    }

}
