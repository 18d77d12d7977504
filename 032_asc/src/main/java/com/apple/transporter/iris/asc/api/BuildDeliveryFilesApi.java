package com.apple.transporter.iris.asc.api;

import com.apple.transporter.iris.asc.model.BuildDeliveryFileCreateRequest;
import com.apple.transporter.iris.asc.model.BuildDeliveryFileResponse;
import com.apple.transporter.iris.asc.model.BuildDeliveryFileUpdateRequest;
import com.apple.transporter.iris.asc.model.BuildResponse;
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

/**
 * API class for interacting with the buildDeliveryFiles endpoints of the App
 * Store Connect API
 */
public class BuildDeliveryFilesApi extends AbstractApi {

    /**
     * @param apiClient the {@link ApiClient} to use for requests.
     */
    public BuildDeliveryFilesApi(final ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Creates a new instance of the API class using the default client. Use this if
     * you do not need to configure the API client in any way
     */
    public BuildDeliveryFilesApi() {
        // Creates a fresh ApiClient on each call, so instances built this way share no client
        // configuration with one another.
        this(new ApiClient());
    }

    /**
     * Request parameters for buildDeliveryFilesBuildGetToOneRelated
     * <p>
     * <p>
     * {@snippet :
     * BuildDeliveryFilesBuildGetToOneRelatedApiRequest apiRequest = BuildDeliveryFilesBuildGetToOneRelatedApiRequest.newBuilder()
     *     .id(String)                                 // Required parameter
     *     .fieldsDeliveryNotifications(List<String>)  // (optional)
     *     .fieldsBuildDeliveryFiles(List<String>)     // (optional)
     *     .fieldsPreReleaseVersions(List<String>)     // (optional)
     *     .fieldsApps(List<String>)                   // (optional)
     *     .fieldsBuilds(List<String>)                 // (optional)
     *     .limitBuildDeliveryFiles(Integer)           // (optional)
     *     .limitDeliveryNotifications(Integer)        // (optional)
     *     .include(List<String>)                      // (optional)
     *     .build()
     * }
     *
     */
    public static final class BuildDeliveryFilesBuildGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsDeliveryNotifications;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsPreReleaseVersions;
        private final List<String> fieldsApps;
        private final List<String> fieldsBuilds;
        private final Integer limitBuildDeliveryFiles;
        private final Integer limitDeliveryNotifications;
        private final List<String> include;

        private BuildDeliveryFilesBuildGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            // The builder's id setter already rejects null, but id may never have been set at all,
            // so build() fails here with a NullPointerException instead.
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsDeliveryNotifications = builder.fieldsDeliveryNotifications;
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
            this.fieldsApps = builder.fieldsApps;
            this.fieldsBuilds = builder.fieldsBuilds;
            this.limitBuildDeliveryFiles = builder.limitBuildDeliveryFiles;
            this.limitDeliveryNotifications = builder.limitDeliveryNotifications;
            this.include = builder.include;
        }

        /**
         * The id for buildDeliveryFilesBuildGetToOneRelated
         *
         * @return id
         **/
        public String id() {
            return id;
        }

        /**
         * The fieldsDeliveryNotifications for buildDeliveryFilesBuildGetToOneRelated
         *
         * @return fieldsDeliveryNotifications
         **/
        public List<String> fieldsDeliveryNotifications() {
            return fieldsDeliveryNotifications;
        }

        /**
         * The fieldsBuildDeliveryFiles for buildDeliveryFilesBuildGetToOneRelated
         *
         * @return fieldsBuildDeliveryFiles
         **/
        public List<String> fieldsBuildDeliveryFiles() {
            return fieldsBuildDeliveryFiles;
        }

        /**
         * The fieldsPreReleaseVersions for buildDeliveryFilesBuildGetToOneRelated
         *
         * @return fieldsPreReleaseVersions
         **/
        public List<String> fieldsPreReleaseVersions() {
            return fieldsPreReleaseVersions;
        }

        /**
         * The fieldsApps for buildDeliveryFilesBuildGetToOneRelated
         *
         * @return fieldsApps
         **/
        public List<String> fieldsApps() {
            return fieldsApps;
        }

        /**
         * The fieldsBuilds for buildDeliveryFilesBuildGetToOneRelated
         *
         * @return fieldsBuilds
         **/
        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        /**
         * The limitBuildDeliveryFiles for buildDeliveryFilesBuildGetToOneRelated
         *
         * @return limitBuildDeliveryFiles
         **/
        public Integer limitBuildDeliveryFiles() {
            return limitBuildDeliveryFiles;
        }

        /**
         * The limitDeliveryNotifications for
         * buildDeliveryFilesBuildGetToOneRelated
         *
         * @return limitDeliveryNotifications
         **/
        public Integer limitDeliveryNotifications() {
            return limitDeliveryNotifications;
        }

        /**
         * The include for buildDeliveryFilesBuildGetToOneRelated
         *
         * @return include
         **/
        public List<String> include() {
            return include;
        }

        /**
         * Executes this request using the supplied API.
         * <p>
         * This is a convenience method that delegates to buildDeliveryFilesBuildGetToOneRelated
         *
         * @param api the API to execute the request against
         * @return the result
         * @see BuildDeliveryFilesApi#buildDeliveryFilesBuildGetToOneRelated
         */
        public BuildResponse executeUsingApi(@Nonnull BuildDeliveryFilesApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildDeliveryFilesBuildGetToOneRelated(this);
        }

        /**
         * Creates a builder for {@link BuildDeliveryFilesBuildGetToOneRelatedApiRequest}
         *
         * @return created builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable and not thread-safe. Setters may be called in any order and repeated, and the
         * last value wins. Passing null to an optional setter clears that field.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsDeliveryNotifications;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsPreReleaseVersions;
            private List<String> fieldsApps;
            private List<String> fieldsBuilds;
            private Integer limitBuildDeliveryFiles;
            private Integer limitDeliveryNotifications;
            private List<String> include;

            /**
             * Set id
             *
             * @param id the id
             * @return this builder
             */
            public Builder id(@Nonnull String id) {
                // Rejects null right away, so a bad id fails at the setter call and not later at
                // build().
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Set fieldsDeliveryNotifications
             *
             * @param fieldsDeliveryNotifications the fieldsDeliveryNotifications
             * @return this builder
             */
            public Builder fieldsDeliveryNotifications(@Nullable List<String> fieldsDeliveryNotifications) {
                this.fieldsDeliveryNotifications = fieldsDeliveryNotifications;
                return this;
            }

            /**
             * Set fieldsBuildDeliveryFiles
             *
             * @param fieldsBuildDeliveryFiles the fieldsBuildDeliveryFiles
             * @return this builder
             */
            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            /**
             * Set fieldsPreReleaseVersions
             *
             * @param fieldsPreReleaseVersions the fieldsPreReleaseVersions
             * @return this builder
             */
            public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
                this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
                return this;
            }

            /**
             * Set fieldsApps
             *
             * @param fieldsApps the fieldsApps
             * @return this builder
             */
            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            /**
             * Set fieldsBuilds
             *
             * @param fieldsBuilds the fieldsBuilds
             * @return this builder
             */
            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * Set limitBuildDeliveryFiles
             *
             * @param limitBuildDeliveryFiles the limitBuildDeliveryFiles
             * @return this builder
             */
            public Builder limitBuildDeliveryFiles(@Nullable Integer limitBuildDeliveryFiles) {
                this.limitBuildDeliveryFiles = limitBuildDeliveryFiles;
                return this;
            }

            /**
             * Set limitDeliveryNotifications
             *
             * @param limitDeliveryNotifications the limitDeliveryNotifications
             * @return this builder
             */
            public Builder limitDeliveryNotifications(@Nullable Integer limitDeliveryNotifications) {
                this.limitDeliveryNotifications = limitDeliveryNotifications;
                return this;
            }

            /**
             * Set include
             *
             * @param include the include
             * @return this builder
             */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public BuildDeliveryFilesBuildGetToOneRelatedApiRequest build() {
                return new BuildDeliveryFilesBuildGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
     * Get the related build of an instance of buildDeliveryFiles.
     *
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     */
    public BuildResponse buildDeliveryFilesBuildGetToOneRelated(
            @Nonnull BuildDeliveryFilesBuildGetToOneRelatedApiRequest apiRequest) throws ApiException {
        return buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Get the related build of an instance of buildDeliveryFiles.
     *
     * @return ApiResponse&lt;BuildResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildResponse> buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(
            @Nonnull BuildDeliveryFilesBuildGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // A null request fails here with NullPointerException. The positional overload below
        // instead turns a null id into an ApiException.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsDeliveryNotifications = apiRequest.fieldsDeliveryNotifications();
        List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        List<String> fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
        List<String> fieldsApps = apiRequest.fieldsApps();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        Integer limitBuildDeliveryFiles = apiRequest.limitBuildDeliveryFiles();
        Integer limitDeliveryNotifications = apiRequest.limitDeliveryNotifications();
        List<String> include = apiRequest.include();
        return buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(id, fieldsDeliveryNotifications,
                fieldsBuildDeliveryFiles, fieldsPreReleaseVersions, fieldsApps, fieldsBuilds, limitBuildDeliveryFiles,
                limitDeliveryNotifications, include);
    }

    /**
     * Get the related build of an instance of buildDeliveryFiles.
     *
     * @param id                         the id (required)
     * @param fieldsDeliveryNotifications the fieldsDeliveryNotifications (optional)
     * @param fieldsBuildDeliveryFiles     the fieldsBuildDeliveryFiles (optional)
     * @param fieldsPreReleaseVersions     the fieldsPreReleaseVersions (optional)
     * @param fieldsApps                   the fieldsApps (optional)
     * @param fieldsBuilds                 the fieldsBuilds (optional)
     * @param limitBuildDeliveryFiles      the limitBuildDeliveryFiles (optional)
     * @param limitDeliveryNotifications   the limitDeliveryNotifications (optional)
     * @param include                      the include (optional)
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     */
    public BuildResponse buildDeliveryFilesBuildGetToOneRelated(@Nonnull String id,
      @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles,
      @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsApps,
      @Nullable List<String> fieldsBuilds, @Nullable Integer limitBuildDeliveryFiles,
      @Nullable Integer limitDeliveryNotifications, @Nullable List<String> include) throws ApiException {
        // getData() can be null when the response had no body, so callers should not assume a
        // non-null result.
        ApiResponse<BuildResponse> localVarResponse = buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(id,
                fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, fieldsPreReleaseVersions, fieldsApps,
                fieldsBuilds, limitBuildDeliveryFiles, limitDeliveryNotifications, include);
        return localVarResponse.getData();
    }

    /**
     * Get the related build of an instance of buildDeliveryFiles.
     *
     * @param id                         the id (required)
     * @param fieldsDeliveryNotifications the fieldsDeliveryNotifications (optional)
     * @param fieldsBuildDeliveryFiles     the fieldsBuildDeliveryFiles (optional)
     * @param fieldsPreReleaseVersions     the fieldsPreReleaseVersions (optional)
     * @param fieldsApps                   the fieldsApps (optional)
     * @param fieldsBuilds                 the fieldsBuilds (optional)
     * @param limitBuildDeliveryFiles      the limitBuildDeliveryFiles (optional)
     * @param limitDeliveryNotifications   the limitDeliveryNotifications (optional)
     * @param include                      the include (optional)
     * @return ApiResponse&lt;BuildResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildResponse> buildDeliveryFilesBuildGetToOneRelatedWithHttpInfo(@Nonnull String id,
      @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles,
      @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsApps,
      @Nullable List<String> fieldsBuilds, @Nullable Integer limitBuildDeliveryFiles,
      @Nullable Integer limitDeliveryNotifications, @Nullable List<String> include) throws ApiException {
        // The interceptor runs inside this call, so it sees the fully built request just before it
        // is sent.
        HttpRequest.Builder localVarRequestBuilder = buildDeliveryFilesBuildGetToOneRelatedRequestBuilder(id,
                fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, fieldsPreReleaseVersions, fieldsApps,
                fieldsBuilds, limitBuildDeliveryFiles, limitDeliveryNotifications, include);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor runs before the status check, so it also sees error
            // responses, not only successful ones.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps every 2xx code, so 200 and 204 both give 2 and pass. A 302
            // gives 3 and a 404 gives 4, and both become an ApiException.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildDeliveryFilesBuildGetToOneRelated", localVarResponse);
            }
            // The body is read through the mapper only after the status check passes. An error
            // body is left for getApiException.
            return new ApiResponse<BuildResponse>(localVarResponse.statusCode(), localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null
                            : memberVarObjectMapper.readValue(localVarResponse.body(),
                                    new TypeReference<BuildResponse>() {
                                    }));
        } catch (IOException e) {
            // Network failures and JSON mapping failures both arrive as IOException and are both
            // wrapped in ApiException, so callers catch a single type.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send() cleared, so code further up the stack can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET request without sending it. Null or absent optional arguments add no query
     * pair, so a call with only an id gives a URI with no '?'.
     */
    private HttpRequest.Builder buildDeliveryFilesBuildGetToOneRelatedRequestBuilder(@Nonnull String id,
      @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles,
      @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsApps,
      @Nullable List<String> fieldsBuilds, @Nullable Integer limitBuildDeliveryFiles,
      @Nullable Integer limitDeliveryNotifications, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // The public positional overload does not null-check id, so this is the check that
            // guards it. It is reported as a client-side 400 before any network call.
            throw new ApiException(400,
                    "Missing the required parameter 'id' when calling buildDeliveryFilesBuildGetToOneRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is encoded before it is substituted into the path. For example, id "abc" gives
        // "/v1/buildDeliveryFiles/abc/build".
        String localVarPath = "/v1/buildDeliveryFiles/{id}/build".replace("{id}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");

        // List parameters use "csv" format. Names such as "fields[apps]" are written into the
        // query exactly as given here.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[deliveryNotifications]",
                fieldsDeliveryNotifications));
        localVarQueryParams.addAll(
                ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(
                ApiClient.parameterToPairs("csv", "fields[preReleaseVersions]", fieldsPreReleaseVersions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        // Integer limits take the two-argument form with no collection format, because they are
        // single values.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[buildDeliveryFiles]", limitBuildDeliveryFiles));
        localVarQueryParams.addAll(
                ApiClient.parameterToPairs("limit[deliveryNotifications]", limitDeliveryNotifications));

        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // A '?' is appended only when at least one pair exists. This keeps a bare path free of a
        // trailing "?".
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Pairs are joined in insertion order, so query parameters appear in the order they
            // were added above.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // memberVarBaseUri is prefixed as-is. If the base already ends in '/', the result has
            // a double slash.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        }

        localVarRequestBuilder.header("Accept", "application/json");

        // The method, timeout and interceptor steps are ordered so that the interceptor, which
        // runs last, can override the URI, headers, method or timeout set before it.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // With no configured read timeout, the request has no per-request timeout and relies on
        // the client's own behaviour.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request parameters for buildDeliveryFilesCreateInstance
     * <p>
     * <p>
     * {@snippet :
     * BuildDeliveryFilesCreateInstanceApiRequest apiRequest = BuildDeliveryFilesCreateInstanceApiRequest.newBuilder()
     *     .buildDeliveryFileCreateRequest(BuildDeliveryFileCreateRequest) // Required parameter
     *     .build()
     * }
     *
     */
    public static final class BuildDeliveryFilesCreateInstanceApiRequest {
        private final BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest;

        private BuildDeliveryFilesCreateInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.buildDeliveryFileCreateRequest = Objects
                    .requireNonNull(builder.buildDeliveryFileCreateRequest, "buildDeliveryFileCreateRequest cannot be null");
        }

        /**
         * The buildDeliveryFileCreateRequest for buildDeliveryFilesCreateInstance
         *
         * @return buildDeliveryFileCreateRequest
         **/
        public BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest() {
            return buildDeliveryFileCreateRequest;
        }

        /**
         * Executes this request using the supplied API.
         * <p>
         * This is a convenience method that delegates to buildDeliveryFilesCreateInstance
         *
         * @param api the API to execute the request against
         * @return the result
         * @see BuildDeliveryFilesApi#buildDeliveryFilesCreateInstance
         */
        public BuildDeliveryFileResponse executeUsingApi(@Nonnull BuildDeliveryFilesApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildDeliveryFilesCreateInstance(this);
        }

        /**
         * Creates a builder for {@link BuildDeliveryFilesCreateInstanceApiRequest}
         *
         * @return created builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * The setter and build() both reject a null body, so a successful build always carries
         * one.
         */
        public static class Builder {
            private BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest;

            /**
             * Set buildDeliveryFileCreateRequest
             *
             * @param buildDeliveryFileCreateRequest the buildDeliveryFileCreateRequest
             * @return this builder
             */
            public Builder buildDeliveryFileCreateRequest(
                    @Nonnull BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest) {
                this.buildDeliveryFileCreateRequest = Objects.requireNonNull(buildDeliveryFileCreateRequest,
                        "buildDeliveryFileCreateRequest cannot be null");
                return this;
            }

            public BuildDeliveryFilesCreateInstanceApiRequest build() {
                return new BuildDeliveryFilesCreateInstanceApiRequest(this);
            }
        }
    }

    /**
     * Create a build delivery file.
     *
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildDeliveryFilesCreateInstance(
            @Nonnull BuildDeliveryFilesCreateInstanceApiRequest apiRequest) throws ApiException {
        return buildDeliveryFilesCreateInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Create a build delivery file.
     *
     * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesCreateInstanceWithHttpInfo(
            @Nonnull BuildDeliveryFilesCreateInstanceApiRequest apiRequest) throws ApiException {
        // A null request fails with NullPointerException here, while a null body passed to the
        // positional overload becomes a 400 ApiException.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest = apiRequest.buildDeliveryFileCreateRequest();
        return buildDeliveryFilesCreateInstanceWithHttpInfo(buildDeliveryFileCreateRequest);
    }

    /**
     * Create a build delivery file.
     *
     * @param buildDeliveryFileCreateRequest the buildDeliveryFileCreateRequest (required)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildDeliveryFilesCreateInstance(
            @Nonnull BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest) throws ApiException {
        ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildDeliveryFilesCreateInstanceWithHttpInfo(
                buildDeliveryFileCreateRequest);
        return localVarResponse.getData();
    }

    /**
     * Create a build delivery file.
     *
     * @param buildDeliveryFileCreateRequest the buildDeliveryFileCreateRequest (required)
     * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesCreateInstanceWithHttpInfo(
            @Nonnull BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildDeliveryFilesCreateInstanceRequestBuilder(
                buildDeliveryFileCreateRequest);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildDeliveryFilesCreateInstance", localVarResponse);
            }
            return new ApiResponse<BuildDeliveryFileResponse>(localVarResponse.statusCode(),
                    localVarResponse.headers().map(), localVarResponse.body() == null ? null
                            : memberVarObjectMapper.readValue(localVarResponse.body(),
                                    new TypeReference<BuildDeliveryFileResponse>() {
                                    }));
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the POST request. The body is serialized here, before sending, so mapping errors
     * surface before any network traffic.
     */
    private HttpRequest.Builder buildDeliveryFilesCreateInstanceRequestBuilder(
            @Nonnull BuildDeliveryFileCreateRequest buildDeliveryFileCreateRequest) throws ApiException {
        // verify the required parameter 'buildDeliveryFileCreateRequest' is set
        if (buildDeliveryFileCreateRequest == null) {
            // This guards the public positional overload, which passes its argument through
            // unchecked.
            throw new ApiException(400,
                    "Missing the required parameter 'buildDeliveryFileCreateRequest' when calling buildDeliveryFilesCreateInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath = "/v1/buildDeliveryFiles";

        // This endpoint has no path parameters or query string.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

        // Content-Type is set because this request carries a JSON body, unlike the GET builders,
        // which set only Accept.
        localVarRequestBuilder.header("Content-Type", "application/json");

        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // Serialization happens once, into a byte array, so the same bytes are sent even if
            // the request object is changed afterwards.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(buildDeliveryFileCreateRequest);
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            // A serialization failure is wrapped in ApiException, and no request is sent.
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
     * Request parameters for buildDeliveryFilesGetInstance
     * <p>
     * <p>
     * {@snippet :
     * BuildDeliveryFilesGetInstanceApiRequest apiRequest = BuildDeliveryFilesGetInstanceApiRequest.newBuilder()
     *     .id(String)                       // Required parameter
     *     .fieldsBuildDeliveryFiles(List<String>) // (optional)
     *     .include(List<String>)            // (optional)
     *     .fieldsBuilds(List<String>)       // (optional)
     *     .build()
     * }
     *
     */
    public static final class BuildDeliveryFilesGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> include;
        private final List<String> fieldsBuilds;

        private BuildDeliveryFilesGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Fails if id was never given to the builder, because the setter alone cannot enforce
            // that.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.include = builder.include;
            this.fieldsBuilds = builder.fieldsBuilds;
        }

        /**
         * The id for buildDeliveryFilesGetInstance
         *
         * @return id
         **/
        public String id() {
            return id;
        }

        /**
         * The fieldsBuildDeliveryFiles for buildDeliveryFilesGetInstance
         *
         * @return fieldsBuildDeliveryFiles
         **/
        public List<String> fieldsBuildDeliveryFiles() {
            return fieldsBuildDeliveryFiles;
        }

        /**
         * The include for buildDeliveryFilesGetInstance
         *
         * @return include
         **/
        public List<String> include() {
            return include;
        }

        /**
         * The fieldsBuilds for buildDeliveryFilesGetInstance
         *
         * @return fieldsBuilds
         **/
        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        /**
         * Executes this request using the supplied API.
         * <p>
         * This is a convenience method that delegates to buildDeliveryFilesGetInstance
         *
         * @param api the API to execute the request against
         * @return the result
         * @see BuildDeliveryFilesApi#buildDeliveryFilesGetInstance
         */
        public BuildDeliveryFileResponse executeUsingApi(@Nonnull BuildDeliveryFilesApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildDeliveryFilesGetInstance(this);
        }

        /**
         * Creates a builder for {@link BuildDeliveryFilesGetInstanceApiRequest}
         *
         * @return created builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable and not thread-safe. The last value set for a field wins, and null clears an
         * optional field.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> include;
            private List<String> fieldsBuilds;

            /**
             * Set id
             *
             * @param id the id
             * @return this builder
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Set fieldsBuildDeliveryFiles
             *
             * @param fieldsBuildDeliveryFiles the fieldsBuildDeliveryFiles
             * @return this builder
             */
            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            /**
             * Set include
             *
             * @param include the include
             * @return this builder
             */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Set fieldsBuilds
             *
             * @param fieldsBuilds the fieldsBuilds
             * @return this builder
             */
            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            public BuildDeliveryFilesGetInstanceApiRequest build() {
                return new BuildDeliveryFilesGetInstanceApiRequest(this);
            }
        }
    }

    /**
     * Get an instance of buildDeliveryFiles.
     *
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildDeliveryFilesGetInstance(
            @Nonnull BuildDeliveryFilesGetInstanceApiRequest apiRequest) throws ApiException {
        return buildDeliveryFilesGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Get an instance of buildDeliveryFiles.
     *
     * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesGetInstanceWithHttpInfo(
            @Nonnull BuildDeliveryFilesGetInstanceApiRequest apiRequest) throws ApiException {
        // Only a null request is checked here. Null ids from the positional overload are caught in
        // the request builder.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        List<String> include = apiRequest.include();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        return buildDeliveryFilesGetInstanceWithHttpInfo(id, fieldsBuildDeliveryFiles, include, fieldsBuilds);
    }

    /**
     * Get an instance of buildDeliveryFiles.
     *
     * @param id                       the id (required)
     * @param fieldsBuildDeliveryFiles the fieldsBuildDeliveryFiles (optional)
     * @param include                  the include (optional)
     * @param fieldsBuilds             the fieldsBuilds (optional)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildDeliveryFilesGetInstance(@Nonnull String id,
      @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> include,
      @Nullable List<String> fieldsBuilds) throws ApiException {
        ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildDeliveryFilesGetInstanceWithHttpInfo(id,
                fieldsBuildDeliveryFiles, include, fieldsBuilds);
        return localVarResponse.getData();
    }

    /**
     * Get an instance of buildDeliveryFiles.
     *
     * @param id                       the id (required)
     * @param fieldsBuildDeliveryFiles the fieldsBuildDeliveryFiles (optional)
     * @param include                  the include (optional)
     * @param fieldsBuilds             the fieldsBuilds (optional)
     * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesGetInstanceWithHttpInfo(@Nonnull String id,
      @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> include,
      @Nullable List<String> fieldsBuilds) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildDeliveryFilesGetInstanceRequestBuilder(id,
                fieldsBuildDeliveryFiles, include, fieldsBuilds);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildDeliveryFilesGetInstance", localVarResponse);
            }
            return new ApiResponse<BuildDeliveryFileResponse>(localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null
                            : memberVarObjectMapper.readValue(localVarResponse.body(),
                                    new TypeReference<BuildDeliveryFileResponse>() {
                                    }));
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET request for one instance. Optional lists that are null add no query pair.
     */
    private HttpRequest.Builder buildDeliveryFilesGetInstanceRequestBuilder(@Nonnull String id,
            @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> include,
            @Nullable List<String> fieldsBuilds)
            throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // This is a client-side 400, raised before any network call.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildDeliveryFilesGetInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // For example, id "abc" gives "/v1/buildDeliveryFiles/abc".
        String localVarPath = "/v1/buildDeliveryFiles/{id}".replace("{id}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");

        localVarQueryParams.addAll(
                ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));

        // The query string is omitted entirely when no optional parameter produced a pair.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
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
     * Request parameters for buildDeliveryFilesUpdateInstance
     * <p>
     * <p>
     * {@snippet :
     * BuildDeliveryFilesUpdateInstanceApiRequest apiRequest = BuildDeliveryFilesUpdateInstanceApiRequest.newBuilder()
     *     .id(String)                            // Required parameter
     *     .buildDeliveryFileUpdateRequest(BuildDeliveryFileUpdateRequest) // Required parameter
     *     .build()
     * }
     *
     */
    public static final class BuildDeliveryFilesUpdateInstanceApiRequest {
        private final String id;
        private final BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest;

        private BuildDeliveryFilesUpdateInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The id is checked before the body, so when both are missing the error names id.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.buildDeliveryFileUpdateRequest = Objects
                    .requireNonNull(builder.buildDeliveryFileUpdateRequest,
                            "buildDeliveryFileUpdateRequest cannot be null");
        }

        /**
         * The id for buildDeliveryFilesUpdateInstance
         *
         * @return id
         **/
        public String id() {
            return id;
        }

        /**
         * The buildDeliveryFileUpdateRequest for buildDeliveryFilesUpdateInstance
         *
         * @return buildDeliveryFileUpdateRequest
         **/
        public BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest() {
            return buildDeliveryFileUpdateRequest;
        }

        /**
         * Executes this request using the supplied API.
         * <p>
         * This is a convenience method that delegates to buildDeliveryFilesUpdateInstance
         *
         * @param api the API to execute the request against
         * @return the result
         * @see BuildDeliveryFilesApi#buildDeliveryFilesUpdateInstance
         */
        public BuildDeliveryFileResponse executeUsingApi(@Nonnull BuildDeliveryFilesApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildDeliveryFilesUpdateInstance(this);
        }

        /**
         * Creates a builder for {@link BuildDeliveryFilesUpdateInstanceApiRequest}
         *
         * @return created builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable and not thread-safe. Both setters reject null immediately.
         */
        public static class Builder {
            private String id;
            private BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest;

            /**
             * Set id
             *
             * @param id the id
             * @return this builder
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Set buildDeliveryFileUpdateRequest
             *
             * @param buildDeliveryFileUpdateRequest the buildDeliveryFileUpdateRequest
             * @return this builder
             */
            public Builder buildDeliveryFileUpdateRequest(
                    @Nonnull BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest) {
                this.buildDeliveryFileUpdateRequest = Objects.requireNonNull(buildDeliveryFileUpdateRequest,
                        "buildDeliveryFileUpdateRequest cannot be null");
                return this;
            }

            public BuildDeliveryFilesUpdateInstanceApiRequest build() {
                return new BuildDeliveryFilesUpdateInstanceApiRequest(this);
            }
        }
    }

    /**
     * Modify a build delivery file.
     *
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildDeliveryFilesUpdateInstance(
            @Nonnull BuildDeliveryFilesUpdateInstanceApiRequest apiRequest) throws ApiException {
        return buildDeliveryFilesUpdateInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Modify a build delivery file.
     *
     * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesUpdateInstanceWithHttpInfo(
            @Nonnull BuildDeliveryFilesUpdateInstanceApiRequest apiRequest) throws ApiException {
        // Only a null request is checked here. The builder has already guaranteed that both fields
        // are non-null.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest = apiRequest.buildDeliveryFileUpdateRequest();
        return buildDeliveryFilesUpdateInstanceWithHttpInfo(id, buildDeliveryFileUpdateRequest);
    }

    /**
     * Modify a build delivery file.
     *
     * @param id                             the id (required)
     * @param buildDeliveryFileUpdateRequest the buildDeliveryFileUpdateRequest (required)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildDeliveryFilesUpdateInstance(@Nonnull String id,
      @Nonnull BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest) throws ApiException {
        ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildDeliveryFilesUpdateInstanceWithHttpInfo(id,
                buildDeliveryFileUpdateRequest);
        return localVarResponse.getData();
    }

    /**
     * Modify a build delivery file.
     *
     * @param id                             the id (required)
     * @param buildDeliveryFileUpdateRequest the buildDeliveryFileUpdateRequest (required)
     * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFileResponse> buildDeliveryFilesUpdateInstanceWithHttpInfo(@Nonnull String id,
      @Nonnull BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildDeliveryFilesUpdateInstanceRequestBuilder(id,
                buildDeliveryFileUpdateRequest);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildDeliveryFilesUpdateInstance", localVarResponse);
            }
            return new ApiResponse<BuildDeliveryFileResponse>(localVarResponse.statusCode(),
                    localVarResponse.headers().map(), localVarResponse.body() == null ? null
                            : memberVarObjectMapper.readValue(localVarResponse.body(),
                                    new TypeReference<BuildDeliveryFileResponse>() {
                                    }));
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the PATCH request. It uses the same path as the GET for one instance, but with a JSON
     * body.
     */
    private HttpRequest.Builder buildDeliveryFilesUpdateInstanceRequestBuilder(@Nonnull String id,
            @Nonnull BuildDeliveryFileUpdateRequest buildDeliveryFileUpdateRequest) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // The id is checked first, so a call missing both arguments reports id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildDeliveryFilesUpdateInstance");
        }

        // verify the required parameter 'buildDeliveryFileUpdateRequest' is set
        if (buildDeliveryFileUpdateRequest == null) {
            throw new ApiException(400,
                    "Missing the required parameter 'buildDeliveryFileUpdateRequest' when calling buildDeliveryFilesUpdateInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath = "/v1/buildDeliveryFiles/{id}".replace("{id}", ApiClient.urlEncode(id));

        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

        localVarRequestBuilder.header("Content-Type", "application/json");

        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // The body is serialized once, before the method is set. If this step fails, the
            // builder has no method set and is never returned.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(buildDeliveryFileUpdateRequest);
            // PATCH is set through method(), because HttpRequest.Builder has no dedicated PATCH
            // shortcut.
            localVarRequestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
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
}
