/*
 * Sends HTTP requests for build resources under /v1/builds and turns the JSON replies into model
 * objects. Every operation follows one chain: a public method, taking either a nested request
 * object or flat parameters, calls a private WithHttpInfo method, which asks a private
 * RequestBuilder method for an HttpRequest.Builder, sends it, checks the status and then decodes
 * or drains the body. The HTTP client, object mapper, base URI, read timeout and the request and
 * response interceptors are memberVar fields inherited from AbstractApi and shared by every
 * operation of one instance. Each nested request type holds final fields set once by its Builder
 * and only carries values to its matching operation.
 */
package com.apple.transporter.iris.asc.api;

import com.apple.transporter.iris.asc.model.AppWithoutIncludesResponse;
import com.apple.transporter.iris.asc.model.BuildCreateRequest;
import com.apple.transporter.iris.asc.model.BuildDeliveryFileResponse;
import com.apple.transporter.iris.asc.model.BuildDeliveryFilesResponse;
import com.apple.transporter.iris.asc.model.BuildDeliveryNotificationsLinkagesRequest;
import com.apple.transporter.iris.asc.model.BuildDeliveryNotificationsLinkagesResponse;
import com.apple.transporter.iris.asc.model.BuildResponse;
import com.apple.transporter.iris.asc.model.BuildsResponse;
import com.apple.transporter.iris.asc.model.DeliveryNotificationsResponse;
import com.apple.transporter.iris.asc.model.PreReleaseVersionWithoutIncludesResponse;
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
 * Collection of builds.
 *
 */
public class BuildsApi extends AbstractApi {

    /**
     * Passes the given client up to AbstractApi; the memberVar fields that every operation below
     * reads (HTTP client, object mapper, base URI, timeout, interceptors) are inherited from that
     * class, so all calls made through this instance use the same client.
     */
    public BuildsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Creates a new default ApiClient and chains to the other constructor, so two instances made
     * this way each get their own client object rather than sharing one.
     */
    public BuildsApi() {
        this(new ApiClient());
    }

    /**
     * Get the associated app information for a build.
     * This endpoint returns app information for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @return AppWithoutIncludesResponse
     * @throws ApiException if fails to make API call
     */
    public AppWithoutIncludesResponse buildsAppGetToOneRelated(@Nonnull BuildsAppGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Keeps only the decoded body from the ApiResponse and drops the status code and headers;
        // the result is null when the HTTP response carried no body stream.
        final ApiResponse<AppWithoutIncludesResponse> localVarResponse = buildsAppGetToOneRelatedWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Unpacks the request object into the flat overload so both public entry points share one send
     * path; a null request object fails here with NullPointerException before any HTTP request is
     * assembled.
     */
    private ApiResponse<AppWithoutIncludesResponse> buildsAppGetToOneRelatedWithHttpInfo(@Nonnull BuildsAppGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final List<String> fieldsApps = apiRequest.fieldsApps();

        // The request object has already forced a non-null id at build time, so the null check in
        // the request builder cannot fire on this path.
        return buildsAppGetToOneRelatedWithHttpInfo(id, fieldsApps);
    }

    /**
     * Get the associated app information for a build.
     * This endpoint returns app information for the specified build.
     * @param id the id parameter (required)
     * @param fieldsApps fields[apps] (optional)
     * @return AppWithoutIncludesResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsAppGetToOneRelatedApiRequest.Builder
     */
    public AppWithoutIncludesResponse buildsAppGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsApps) throws ApiException {
        // Flat-parameter entry point: a null id is not rejected in this method but in the request
        // builder, which throws ApiException with code 400 before anything goes over the network.
        final ApiResponse<AppWithoutIncludesResponse> localVarResponse = buildsAppGetToOneRelatedWithHttpInfo(id, fieldsApps);
        return localVarResponse.getData();
    }

    /**
     * Sends synchronously and blocks the calling thread; the status check and decoding happen only
     * after send returns, and every failure reaches the caller as ApiException.
     */
    private ApiResponse<AppWithoutIncludesResponse> buildsAppGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsApps) throws ApiException {
        // Called before the try block, so an ApiException for a missing id propagates unchanged
        // instead of passing through the IOException handler.
        HttpRequest.Builder localVarRequestBuilder = buildsAppGetToOneRelatedRequestBuilder(id, fieldsApps);
        try {
            // BodyHandlers.ofInputStream makes send return once the status and headers are in,
            // leaving the body as a stream that the object mapper reads afterwards.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // The response hook runs before the status check, so it observes error replies as well
            // as successful ones, and it sees the body stream before any decoding has read from
            // it.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 199
            // gives 1, 302 gives 3 and 404 gives 4, each of which throws; redirects are therefore
            // treated as failures here.
            if (localVarResponse.statusCode() / 100 != 2) {
                // The operation name goes into the exception built from the response so the
                // failing call can be identified; throwing here skips decoding entirely.
                throw getApiException("buildsAppGetToOneRelated", localVarResponse);
            }
            // Wraps status, the full header map and the decoded body; the anonymous TypeReference
            // carries the target type to Jackson at run time so readValue knows what to build.
            return new ApiResponse<AppWithoutIncludesResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<AppWithoutIncludesResponse>() {}
                ));
        } catch (IOException e) {
            // Covers connection failures, a read timeout (HttpTimeoutException is a subclass of
            // IOException) and a body that Jackson cannot parse as AppWithoutIncludesResponse, all
            // reported as ApiException wrapping the cause.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here to let code further up still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Assembles the GET for /v1/builds/{id}/app but sends nothing; the caller calls build() and
     * hands the result to the HTTP client.
     */
    private HttpRequest.Builder buildsAppGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsApps) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // The 400 is chosen locally to mark a caller error; no server was contacted, so there
            // are no response headers or body behind this exception.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsAppGetToOneRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The placeholder is assembled as "{" + "id" + "}", i.e. {id}, and replaced by the value
        // from ApiClient.urlEncode; if that value is 12345 the path becomes /v1/builds/12345/app.
        String localVarPath = "/v1/builds/{id}/app"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        // Collects name/value pairs for the query string; parameterToPairs is given the collection
        // format csv, the query key fields[apps] and the caller's list, and whatever pairs it
        // returns are appended.
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[apps]",
            fieldsApps));

        // With no collected pair the URI is base URI plus path and carries no question mark at
        // all.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Each pair becomes name=value and pairs are separated by &, e.g. pairs (fields[apps],
            // name) and (limit, 5) give fields[apps]=name&limit=5; this method adds no encoding of
            // its own to names or values.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // The base URI is joined to the path by plain string concatenation; URI.create throws
            // IllegalArgumentException if the combined string is not a valid URI, and that
            // exception is not converted to ApiException.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Asks the server for JSON, the format the object mapper expects when decoding the reply.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET with an empty body publisher; no Content-Type header is set because nothing is sent.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // The per-request timeout is applied only when one is configured; when it is exceeded,
        // send throws HttpTimeoutException, which the caller's IOException handler wraps.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request hook runs after URI, headers, method and timeout are set, so it can read or
        // override any of them before the request is built.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        // Returned unbuilt; each build() on it produces an HttpRequest with the settings present
        // at that moment.
        return localVarRequestBuilder;
    }

    /**
     * Carries the inputs for the app lookup, a required build id and an optional field list, in
     * final fields set once from a Builder.
     */
    public static final class BuildsAppGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsApps;

        /**
         * Private, so Builder.build() is the only way to create one; a builder whose id was never
         * set fails here with NullPointerException rather than at send time.
         */
        private BuildsAppGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // The list reference is stored as given, not copied, so changes the caller makes to
            // that list later are seen when this request is sent.
            this.fieldsApps = builder.fieldsApps;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsApps() {
            return fieldsApps;
        }

        /**
         * Sends this request through the given client by calling its request-object overload, so
         * one request value can be run against different BuildsApi instances.
         */
        public AppWithoutIncludesResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsAppGetToOneRelated(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // Each call returns a separate, empty builder; nothing is shared between builders.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Stays null until id(...) is called; build() depends on it having been set.
             */
            private String id;
            private List<String> fieldsApps;

            /**
             * Rejects null at once, so a bad id fails where it is passed rather than later inside
             * build().
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Accepts null, which clears a list set earlier on this builder.
             */
            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            /**
             * May be called repeatedly; each call makes a new request object from the builder's
             * current values, so a builder can be reused with small changes.
             */
            public BuildsAppGetToOneRelatedApiRequest build() {
                return new BuildsAppGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
     * Get the associated build asset information for a build.
     * This endpoint returns buildDeliveryFile information for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildsBuildAssetGetToOneRelated(@Nonnull BuildsBuildAssetGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Returns only the decoded BuildDeliveryFileResponse; status code and headers stay inside
        // the discarded ApiResponse.
        final ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildsBuildAssetGetToOneRelatedWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Reads the four values off the request object and forwards them in the fixed order id,
     * fields[buildDeliveryFiles], fields[builds], include, which must match the flat overload's
     * parameter order.
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetGetToOneRelatedWithHttpInfo(@Nonnull BuildsBuildAssetGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        final List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        final List<String> include = apiRequest.include();

        return buildsBuildAssetGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
    }

    /**
     * Get the associated build asset information for a build.
     * This endpoint returns buildDeliveryFile information for the specified build.
     * @param id the id parameter (required)
     * @param fieldsBuildDeliveryFiles fields[buildDeliveryFiles] (optional)
     * @param fieldsBuilds fields[builds] (optional)
     * @param include include (optional)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsBuildAssetGetToOneRelatedApiRequest.Builder
     */
    public BuildDeliveryFileResponse buildsBuildAssetGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // Flat entry point; all three lists are optional and only id is checked, in the request
        // builder.
        final ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildsBuildAssetGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        return localVarResponse.getData();
    }

    /**
     * Same send, status check and decode path as the app lookup, but the body becomes a
     * BuildDeliveryFileResponse and failures carry the name buildsBuildAssetGetToOneRelated.
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsBuildAssetGetToOneRelatedRequestBuilder(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        try {
            // Blocks until the status line and headers arrive; the body is still unread when the
            // response interceptor runs.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // A 201 passes because 201 / 100 is 2; a 500 gives 5 and throws before the body is
            // decoded.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsBuildAssetGetToOneRelated", localVarResponse);
            }
            // The body stream is handed straight to readValue, so the reply is parsed as it is
            // read rather than buffered into a string first.
            return new ApiResponse<BuildDeliveryFileResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildDeliveryFileResponse>() {}
                ));
        } catch (IOException e) {
            // Wraps network, timeout and JSON parsing failures alike; the original IOException is
            // kept as the cause.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again because catching InterruptedException clears it.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET for /v1/builds/{id}/buildAsset with up to three query keys, each passed with
     * the csv collection format.
     */
    private HttpRequest.Builder buildsBuildAssetGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Raised only on the flat-parameter path; the request object cannot carry a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsBuildAssetGetToOneRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // If the encoded id is abc1 the path is /v1/builds/abc1/buildAsset.
        String localVarPath = "/v1/builds/{id}/buildAsset"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Keys are appended in a fixed order, fields[buildDeliveryFiles], fields[builds], include,
        // and the query string keeps that order when joined.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[buildDeliveryFiles]",
            fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[builds]",
            fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "include",
            include));

        // No pairs means no query string; any pair at all switches to the joined form below.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Pairs (fields[builds], version) and (include, app) would give
            // fields[builds]=version&include=app.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // The question mark is added only in this branch, so an empty query never leaves a
            // trailing ? on the URI.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Requests a JSON reply, matching the decoding step in the WithHttpInfo method.
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // Without a configured read timeout this builder sets none.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Runs last so whatever it changes is what gets sent.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Inputs for the build asset lookup; only id is required and the three lists may each be null.
     */
    public static final class BuildsBuildAssetGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsBuilds;
        private final List<String> include;

        /**
         * Reached only through Builder.build(); a missing id throws NullPointerException here.
         */
        private BuildsBuildAssetGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsBuilds = builder.fieldsBuilds;
            // The include list is stored by reference like the other lists, with no copy or check.
            this.include = builder.include;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsBuildDeliveryFiles() {
            return fieldsBuildDeliveryFiles;
        }

        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        public List<String> include() {
            return include;
        }

        /**
         * Calls the request-object overload on the supplied client, so the request itself holds no
         * connection state.
         */
        public BuildDeliveryFileResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsBuildAssetGetToOneRelated(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // Returns a fresh builder whose fields all start as null.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Must be set before build(), or the request constructor throws.
             */
            private String id;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsBuilds;
            private List<String> include;

            /**
             * Null is refused immediately with NullPointerException.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Optional; null leaves fields[buildDeliveryFiles] as null in the built request.
             */
            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            /**
             * Optional list for the fields[builds] query key.
             */
            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * Optional list for the include query key; null is accepted.
             */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Copies the current builder values into a new request; later builder changes do not
             * affect requests already built, though shared list objects still do.
             */
            public BuildsBuildAssetGetToOneRelatedApiRequest build() {
                return new BuildsBuildAssetGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
     * Get the associated build asset SPI information for a build.
     * This endpoint returns buildDeliveryFile information for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildsBuildAssetSpiGetToOneRelated(@Nonnull BuildsBuildAssetSpiGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Returns just the decoded body of the buildAssetSpi lookup.
        final ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Forwards id and the three optional lists, in the same order as the buildAsset operation, to
     * the flat overload.
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(@Nonnull BuildsBuildAssetSpiGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        final List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        final List<String> include = apiRequest.include();

        return buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
    }

    /**
     * Get the associated build asset SPI information for a build.
     * This endpoint returns buildDeliveryFile information for the specified build.
     * @param id the id parameter (required)
     * @param fieldsBuildDeliveryFiles fields[buildDeliveryFiles] (optional)
     * @param fieldsBuilds fields[builds] (optional)
     * @param include include (optional)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsBuildAssetSpiGetToOneRelatedApiRequest.Builder
     */
    public BuildDeliveryFileResponse buildsBuildAssetSpiGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // Takes the same four parameters as buildsBuildAssetGetToOneRelated but targets the
        // buildAssetSpi path.
        final ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        return localVarResponse.getData();
    }

    /**
     * Send and decode path identical to the buildAsset call except for the operation name placed
     * in error reports.
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsBuildAssetSpiGetToOneRelatedRequestBuilder(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        try {
            // Synchronous send; returns with the body still unread as an InputStream.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Sees every reply, including ones the status check is about to reject.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Only statuses 200 through 299 get past this test; e.g. 304 / 100 is 3 and throws.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsBuildAssetSpiGetToOneRelated", localVarResponse);
            }
            // The decoded type is BuildDeliveryFileResponse, the same model as for the buildAsset
            // path.
            return new ApiResponse<BuildDeliveryFileResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildDeliveryFileResponse>() {}
                ));
        } catch (IOException e) {
            // IOException from sending or from parsing the body ends up here and is wrapped.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the cleared interrupt flag before wrapping the exception.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET for /v1/builds/{id}/buildAssetSpi with the same three csv query keys as
     * buildAsset.
     */
    private HttpRequest.Builder buildsBuildAssetSpiGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Thrown before any URI work, so a null id never reaches urlEncode.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsBuildAssetSpiGetToOneRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // If the encoded id is 77 the path becomes /v1/builds/77/buildAssetSpi.
        String localVarPath = "/v1/builds/{id}/buildAssetSpi"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Pairs from the three lists are appended in declaration order to one shared list.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[buildDeliveryFiles]",
            fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[builds]",
            fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "include",
            include));

        // An empty pair list gives a URI with no query part.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Joins each pair as name=value with & between pairs, in the order they were added.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // Concatenates base URI, path, ? and the joined pairs into one string before parsing
            // it as a URI.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Accept header for a JSON reply.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET carrying no body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            // Applied only when a read timeout is configured.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Gets the fully configured builder and may still change it before it is built.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Holds id plus three optional lists for the buildAssetSpi call.
     */
    public static final class BuildsBuildAssetSpiGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsBuilds;
        private final List<String> include;

        /**
         * Enforces the one rule of this type: id must not be null.
         */
        private BuildsBuildAssetSpiGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsBuilds = builder.fieldsBuilds;
            // No defaults are filled in; unset optional values stay null.
            this.include = builder.include;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsBuildDeliveryFiles() {
            return fieldsBuildDeliveryFiles;
        }

        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        public List<String> include() {
            return include;
        }

        /**
         * Runs the request on the given client; a null client fails with NullPointerException
         * before anything is sent.
         */
        public BuildDeliveryFileResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsBuildAssetSpiGetToOneRelated(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder, all fields null.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Required; build() fails if still null.
             */
            private String id;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsBuilds;
            private List<String> include;

            /**
             * Null is refused here rather than deferred to build().
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Optional; stored as given.
             */
            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            /**
             * Optional; the caller's list is kept by reference.
             */
            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * Optional include list; null accepted.
             */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Each call yields an independent request object.
             */
            public BuildsBuildAssetSpiGetToOneRelatedApiRequest build() {
                return new BuildsBuildAssetSpiGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
     * Get the associated build asset description information for a build.
     * This endpoint returns buildDeliveryFile information for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildsBuildAssetDescriptionGetToOneRelated(@Nonnull BuildsBuildAssetDescriptionGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Returns only the decoded body of the buildAssetDescription lookup.
        final ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Forwards id and the three optional lists in the fixed order the flat overload expects.
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(@Nonnull BuildsBuildAssetDescriptionGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        final List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        final List<String> include = apiRequest.include();

        return buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
    }

    /**
     * Get the associated build asset description information for a build.
     * This endpoint returns buildDeliveryFile information for the specified build.
     * @param id the id parameter (required)
     * @param fieldsBuildDeliveryFiles fields[buildDeliveryFiles] (optional)
     * @param fieldsBuilds fields[builds] (optional)
     * @param include include (optional)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsBuildAssetDescriptionGetToOneRelatedApiRequest.Builder
     */
    public BuildDeliveryFileResponse buildsBuildAssetDescriptionGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // Same parameters as the other build asset lookups, aimed at the buildAssetDescription
        // path.
        final ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        return localVarResponse.getData();
    }

    /**
     * Same chain as the other single-resource lookups; failures are labelled
     * buildsBuildAssetDescriptionGetToOneRelated.
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsBuildAssetDescriptionGetToOneRelatedRequestBuilder(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        try {
            // Returns once headers are in; the body stream is read during decoding.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Invoked for every reply before the status test.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Anything whose status divided by 100 is not 2 fails, e.g. 429 gives 4.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsBuildAssetDescriptionGetToOneRelated", localVarResponse);
            }
            // A null body stream yields null data instead of a decode attempt.
            return new ApiResponse<BuildDeliveryFileResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildDeliveryFileResponse>() {}
                ));
        } catch (IOException e) {
            // Covers timeouts, I/O errors and JSON that does not fit BuildDeliveryFileResponse.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET for /v1/builds/{id}/buildAssetDescription with the same three csv query keys.
     */
    private HttpRequest.Builder buildsBuildAssetDescriptionGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Raised only when the flat overload is called with a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsBuildAssetDescriptionGetToOneRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // If the encoded id is 9 the path is /v1/builds/9/buildAssetDescription.
        String localVarPath = "/v1/builds/{id}/buildAssetDescription"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Query keys are added in the order fields[buildDeliveryFiles], fields[builds], include.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[buildDeliveryFiles]",
            fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[builds]",
            fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "include",
            include));

        // The bare URI is used when there are no pairs.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Pairs are written as name=value and separated by &.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // Final URI: base URI, path, a single ? and the joined pairs.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Requests JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET with no request body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            // Sets the per-request timeout from the shared configuration.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Last chance to adjust the request before the caller builds it.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Inputs for the buildAssetDescription call: required id and three optional lists.
     */
    public static final class BuildsBuildAssetDescriptionGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsBuilds;
        private final List<String> include;

        /**
         * Only id is checked; the three lists may be null.
         */
        private BuildsBuildAssetDescriptionGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsBuilds = builder.fieldsBuilds;
            // All list fields keep the builder's references.
            this.include = builder.include;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsBuildDeliveryFiles() {
            return fieldsBuildDeliveryFiles;
        }

        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        public List<String> include() {
            return include;
        }

        /**
         * Delegates to the request-object overload on the supplied client.
         */
        public BuildDeliveryFileResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsBuildAssetDescriptionGetToOneRelated(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // Fresh builder with no values set.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Must be set before build().
             */
            private String id;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsBuilds;
            private List<String> include;

            /**
             * Refuses null immediately.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Optional list for fields[buildDeliveryFiles].
             */
            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            /**
             * Optional list for fields[builds].
             */
            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * Optional list for include.
             */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Builds a new request from the current values each time.
             */
            public BuildsBuildAssetDescriptionGetToOneRelatedApiRequest build() {
                return new BuildsBuildAssetDescriptionGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
     * Get the associated buildDeliveryFiles information for a build.
     * This endpoint returns buildDeliveryFiles information for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @return BuildDeliveryFilesResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFilesResponse buildsBuildDeliveryFilesGetToManyRelated(@Nonnull BuildsBuildDeliveryFilesGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // Returns only the decoded BuildDeliveryFilesResponse, the to-many result for one build.
        final ApiResponse<BuildDeliveryFilesResponse> localVarResponse = buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Unpacks eight values in the order id, three filters, two field lists, limit and include; the
     * flat overload must take them in this same order.
     */
    private ApiResponse<BuildDeliveryFilesResponse> buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(@Nonnull BuildsBuildDeliveryFilesGetToManyRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final List<String> filterAssetToken = apiRequest.filterAssetToken();
        final List<String> filterAssetType = apiRequest.filterAssetType();
        final List<String> filterFileName = apiRequest.filterFileName();
        final List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        final List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        final Integer limit = apiRequest.limit();
        final List<String> include = apiRequest.include();

        return buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(id, filterAssetToken, filterAssetType, filterFileName, fieldsBuildDeliveryFiles, fieldsBuilds, limit, include);
    }

    /**
     * Get the associated buildDeliveryFiles information for a build.
     * This endpoint returns buildDeliveryFiles information for the specified build.
     * @param id the id parameter (required)
     * @param filterAssetToken filter[assetToken] (optional)
     * @param filterAssetType filter[assetType] (optional)
     * @param filterFileName filter[fileName] (optional)
     * @param fieldsBuildDeliveryFiles fields[buildDeliveryFiles] (optional)
     * @param fieldsBuilds fields[builds] (optional)
     * @param limit limit (optional)
     * @param include include (optional)
     * @return BuildDeliveryFilesResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsBuildDeliveryFilesGetToManyRelatedApiRequest.Builder
     */
    public BuildDeliveryFilesResponse buildsBuildDeliveryFilesGetToManyRelated(@Nonnull String id, @Nullable List<String> filterAssetToken, @Nullable List<String> filterAssetType, @Nullable List<String> filterFileName, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include) throws ApiException {
        // Flat entry point with one required id, six optional lists and an optional Integer limit.
        final ApiResponse<BuildDeliveryFilesResponse> localVarResponse = buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(id, filterAssetToken, filterAssetType, filterFileName, fieldsBuildDeliveryFiles, fieldsBuilds, limit, include);
        return localVarResponse.getData();
    }

    /**
     * Same send and check chain, decoding the body as BuildDeliveryFilesResponse.
     */
    private ApiResponse<BuildDeliveryFilesResponse> buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> filterAssetToken, @Nullable List<String> filterAssetType, @Nullable List<String> filterFileName, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsBuildDeliveryFilesGetToManyRelatedRequestBuilder(id, filterAssetToken, filterAssetType, filterFileName, fieldsBuildDeliveryFiles, fieldsBuilds, limit, include);
        try {
            // Blocking send; the body stays unread until decoding.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Observes the response before the status test rejects it.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // A 200 passes; a 401 gives 4 and throws before decoding.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsBuildDeliveryFilesGetToManyRelated", localVarResponse);
            }
            // Decodes the to-many reply into BuildDeliveryFilesResponse.
            return new ApiResponse<BuildDeliveryFilesResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildDeliveryFilesResponse>() {}
                ));
        } catch (IOException e) {
            // All I/O and parsing failures become ApiException.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET for /v1/builds/{id}/buildDeliveryFiles with up to seven query keys: three
     * filters, two field lists, limit and include.
     */
    private HttpRequest.Builder buildsBuildDeliveryFilesGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> filterAssetToken, @Nullable List<String> filterAssetType, @Nullable List<String> filterFileName, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Raised only on the flat path with a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsBuildDeliveryFilesGetToManyRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // If the encoded id is 42 the path is /v1/builds/42/buildDeliveryFiles.
        String localVarPath = "/v1/builds/{id}/buildDeliveryFiles"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Filters are added first, in the order assetToken, assetType, fileName, each with the csv
        // collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[assetToken]",
            filterAssetToken));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[assetType]",
            filterAssetType));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[fileName]",
            filterFileName));
        // Field selections follow the filters and use the same csv format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[buildDeliveryFiles]",
            fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[builds]",
            fieldsBuilds));
        // limit is a single Integer, so this overload takes only a key and a value, with no
        // collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "limit",
            limit));
        // include is appended last, so it ends the query string when present.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "include",
            include));

        // No pairs means the bare path.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // With a limit of 10 and an include of app the pairs join as limit=10&include=app.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // The full query string is appended after a single ?.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Requests JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET without a body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            // Applied only if configured.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Sees the finished builder before it is returned.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Inputs for the buildDeliveryFiles call: required id, six optional lists and an optional
     * Integer limit.
     */
    public static final class BuildsBuildDeliveryFilesGetToManyRelatedApiRequest {
        private final String id;
        private final List<String> filterAssetToken;
        private final List<String> filterAssetType;
        private final List<String> filterFileName;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsBuilds;
        private final Integer limit;
        private final List<String> include;

        /**
         * id is the only value checked; every other field may stay null.
         */
        private BuildsBuildDeliveryFilesGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.filterAssetToken = builder.filterAssetToken;
            this.filterAssetType = builder.filterAssetType;
            this.filterFileName = builder.filterFileName;
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsBuilds = builder.fieldsBuilds;
            // The limit is stored as given; no range check is made on the client side.
            this.limit = builder.limit;
            this.include = builder.include;
        }

        public String id() {
            return id;
        }

        public List<String> filterAssetToken() {
            return filterAssetToken;
        }

        public List<String> filterAssetType() {
            return filterAssetType;
        }

        public List<String> filterFileName() {
            return filterFileName;
        }

        public List<String> fieldsBuildDeliveryFiles() {
            return fieldsBuildDeliveryFiles;
        }

        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        public Integer limit() {
            return limit;
        }

        public List<String> include() {
            return include;
        }

        /**
         * Sends this request through the given client.
         */
        public BuildDeliveryFilesResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsBuildDeliveryFilesGetToManyRelated(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder with all fields null.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Required before build().
             */
            private String id;
            private List<String> filterAssetToken;
            private List<String> filterAssetType;
            private List<String> filterFileName;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsBuilds;
            private Integer limit;
            private List<String> include;

            /**
             * Null id fails here at once.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Optional filter list, stored by reference.
             */
            public Builder filterAssetToken(@Nullable List<String> filterAssetToken) {
                this.filterAssetToken = filterAssetToken;
                return this;
            }

            /**
             * Optional filter list for filter[assetType].
             */
            public Builder filterAssetType(@Nullable List<String> filterAssetType) {
                this.filterAssetType = filterAssetType;
                return this;
            }

            /**
             * Optional filter list for filter[fileName].
             */
            public Builder filterFileName(@Nullable List<String> filterFileName) {
                this.filterFileName = filterFileName;
                return this;
            }

            /**
             * Optional field list; null accepted.
             */
            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            /**
             * Optional field list for fields[builds].
             */
            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * Optional; null leaves the limit unset in the built request.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * Optional include list.
             */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Creates a new request object from the current builder state.
             */
            public BuildsBuildDeliveryFilesGetToManyRelatedApiRequest build() {
                return new BuildsBuildDeliveryFilesGetToManyRelatedApiRequest(this);
            }
        }
    }

    /**
     * Create a build.
     *
     * @param apiRequest The object containing the request parameters
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     */
    public BuildResponse buildsCreateInstance(@Nonnull BuildsCreateInstanceApiRequest apiRequest) throws ApiException {
        // Returns the decoded BuildResponse for the build created by the POST.
        final ApiResponse<BuildResponse> localVarResponse = buildsCreateInstanceWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Takes the request model out of the request object; the request object already guaranteed it
     * is non-null.
     */
    private ApiResponse<BuildResponse> buildsCreateInstanceWithHttpInfo(@Nonnull BuildsCreateInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final BuildCreateRequest buildCreateRequest = apiRequest.buildCreateRequest();

        return buildsCreateInstanceWithHttpInfo(buildCreateRequest);
    }

    /**
     * Create a build.
     * @param buildCreateRequest BuildCreateRequest representation (required)
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     */
    public BuildResponse buildsCreateInstance(@Nonnull BuildCreateRequest buildCreateRequest) throws ApiException {
        // Flat entry point; a null model is only rejected later, in the request builder, with
        // ApiException code 400.
        final ApiResponse<BuildResponse> localVarResponse = buildsCreateInstanceWithHttpInfo(buildCreateRequest);
        return localVarResponse.getData();
    }

    /**
     * Same send and decode chain as the GETs, applied to a POST whose reply is decoded as
     * BuildResponse.
     */
    private ApiResponse<BuildResponse> buildsCreateInstanceWithHttpInfo(@Nonnull BuildCreateRequest buildCreateRequest) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsCreateInstanceRequestBuilder(buildCreateRequest);
        try {
            // Sends the serialized body and blocks until headers arrive.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Runs before the status test, for successful and failed creates alike.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Any 2xx passes, e.g. 201 gives 2; a 409 gives 4 and throws.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsCreateInstance", localVarResponse);
            }
            // Decodes the reply into BuildResponse when a body stream is present.
            return new ApiResponse<BuildResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildResponse>() {}
                ));
        } catch (IOException e) {
            // Wraps I/O and parsing failures; serialization failures were already wrapped in the
            // request builder.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the POST for /v1/builds; unlike the GETs it has no query string and carries a JSON
     * body.
     */
    private HttpRequest.Builder buildsCreateInstanceRequestBuilder(@Nonnull BuildCreateRequest buildCreateRequest) throws ApiException {
        // verify the required parameter 'buildCreateRequest' is set
        if (buildCreateRequest == null) {
            // Thrown before serialization, so a null model never reaches the object mapper.
            throw new ApiException(400, "Missing the required parameter 'buildCreateRequest' when calling buildsCreateInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath = "/v1/builds";

        // Fixed URI: the base URI followed by /v1/builds, with no id and no query.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/builds"));
        // Content-Type is set only on operations that send a body, here the serialized create
        // request.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // Serializes with the same mapper that decodes replies; Jackson's
            // JsonProcessingException is an IOException, so a model that cannot be written fails
            // here before any network call.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(buildCreateRequest);
            // The bytes are fixed at this point, so later changes to the model object do not
            // change what this request sends.
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            // Turns a serialization failure into ApiException with the Jackson exception as cause.
            throw new ApiException(e);
        }
        if (memberVarReadTimeout != null) {
            // Uses the same shared timeout as the read operations.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Runs after the body and headers are set, so the hook sees the complete POST.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Carries the single required BuildCreateRequest model for the create call.
     */
    public static final class BuildsCreateInstanceApiRequest {
        private final BuildCreateRequest buildCreateRequest;

        private BuildsCreateInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The body is mandatory: build() without buildCreateRequest(...) throws
            // NullPointerException.
            this.buildCreateRequest = Objects.requireNonNull(builder.buildCreateRequest, "buildCreateRequest cannot be null");
        }

        public BuildCreateRequest buildCreateRequest() {
            return buildCreateRequest;
        }

        public BuildResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Sends the create through the given client and returns its BuildResponse.
            return api.buildsCreateInstance(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder with no model set.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Null until buildCreateRequest(...) is called.
             */
            private BuildCreateRequest buildCreateRequest;

            public Builder buildCreateRequest(@Nonnull BuildCreateRequest buildCreateRequest) {
                // Refuses null at once.
                this.buildCreateRequest = Objects.requireNonNull(buildCreateRequest, "buildCreateRequest cannot be null");
                return this;
            }

            public BuildsCreateInstanceApiRequest build() {
                // Each call creates a new request object referring to the same model instance.
                return new BuildsCreateInstanceApiRequest(this);
            }
        }
    }

    /**
     * Delete a build.
     *
     * @param apiRequest The object containing the request parameters
     * @throws ApiException if fails to make API call
     */
    public void buildsDeleteInstance(@Nonnull BuildsDeleteInstanceApiRequest apiRequest) throws ApiException {
        // The ApiResponse is discarded; success is signalled by returning normally and failure by
        // ApiException.
        buildsDeleteInstanceWithHttpInfo(apiRequest);
    }

    /**
     * Pulls the id from the request object and forwards it to the flat path.
     */
    private ApiResponse<Void> buildsDeleteInstanceWithHttpInfo(@Nonnull BuildsDeleteInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();

        return buildsDeleteInstanceWithHttpInfo(id);
    }

    /**
     * Delete a build.
     * @param id the id parameter (required)
     * @throws ApiException if fails to make API call
     */
    public void buildsDeleteInstance(@Nonnull String id) throws ApiException {
        // Flat delete; a null id becomes ApiException code 400 in the request builder.
        buildsDeleteInstanceWithHttpInfo(id);
    }

    /**
     * Unlike the GETs, the reply body is never decoded; it is read to the end and closed in every
     * case.
     */
    private ApiResponse<Void> buildsDeleteInstanceWithHttpInfo(@Nonnull String id) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsDeleteInstanceRequestBuilder(id);
        try {
            // Blocks until the reply headers arrive.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Sees the reply before the status test and before the body is drained.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // The inner try makes the finally drain run both when the status check throws and when
            // the success response is returned.
            try {
                // Any non-2xx status throws, e.g. 404 gives 4; a 204 gives 2 and counts as
                // success.
                if (localVarResponse.statusCode() / 100 != 2) {
                    throw getApiException("buildsDeleteInstance", localVarResponse);
                }
                // Data is null because this operation has nothing to decode.
                return new ApiResponse<Void>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    null);
            } finally {
                // Drain the InputStream
                try (InputStream body = localVarResponse.body()) {
                    // Reads byte by byte until read returns -1 at end of stream, then
                    // try-with-resources closes it so the HTTP client can release the connection;
                    // an IOException raised while draining replaces any ApiException already
                    // thrown in the try and is wrapped by the outer catch.
                    while (body.read() != -1) { }
                }
            }
        } catch (IOException e) {
            // Wraps I/O failures from sending or draining.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the DELETE for /v1/builds/{id}, with no query and no body.
     */
    private HttpRequest.Builder buildsDeleteInstanceRequestBuilder(@Nonnull String id) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Raised only when the flat overload gets a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsDeleteInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // Same path as the single-build GET; the HTTP method tells the two operations apart.
        String localVarPath = "/v1/builds/{id}"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        // No query keys exist for this call, so the URI is set directly without the pair-joining
        // step.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        localVarRequestBuilder.header("Accept", "application/json");

        // DELETE with noBody(); no Content-Type header is set since nothing is sent.
        localVarRequestBuilder.method("DELETE", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            // Shared timeout, applied only when configured.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Can still change method, headers or URI before the caller builds the request.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Carries only the required id of the build to delete.
     */
    public static final class BuildsDeleteInstanceApiRequest {
        private final String id;

        private BuildsDeleteInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Missing id throws NullPointerException at build time.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
        }

        public String id() {
            return id;
        }

        /**
         * Returns nothing; the delete either completes or throws ApiException.
         */
        public void executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            api.buildsDeleteInstance(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder with id unset.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Required before build().
             */
            private String id;

            public Builder id(@Nonnull String id) {
                // Refuses null at once.
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public BuildsDeleteInstanceApiRequest build() {
                // Builds a new delete request each call.
                return new BuildsDeleteInstanceApiRequest(this);
            }
        }
    }

    /**
     * Remove buildDeliveryNotifications relationship(s) for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @throws ApiException if fails to make API call
     */
    public void buildsDeliveryNotificationsDeleteToManyRelationship(@Nonnull BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest apiRequest) throws ApiException {
        // Removes the linkages named in the request body; returns nothing and signals failure only
        // by ApiException.
        buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(apiRequest);
    }

    /**
     * Forwards the id and linkages model, both already guaranteed non-null by the request object.
     */
    private ApiResponse<Void> buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(@Nonnull BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest = apiRequest.buildDeliveryNotificationsLinkagesRequest();

        return buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(id, buildDeliveryNotificationsLinkagesRequest);
    }

    /**
     * Remove buildDeliveryNotifications relationship(s) for the specified build.
     * @param id Resource id (required)
     * @param buildDeliveryNotificationsLinkagesRequest buildDeliveryNotifications request representation (required)
     * @throws ApiException if fails to make API call
     */
    public void buildsDeliveryNotificationsDeleteToManyRelationship(@Nonnull String id, @Nonnull BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest) throws ApiException {
        // Flat entry point; both arguments are checked in the request builder, id first.
        buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(id, buildDeliveryNotificationsLinkagesRequest);
    }

    /**
     * Same send, check and drain sequence as the build delete, with this operation's name in error
     * reports.
     */
    private ApiResponse<Void> buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(@Nonnull String id, @Nonnull BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsDeliveryNotificationsDeleteToManyRelationshipRequestBuilder(id, buildDeliveryNotificationsLinkagesRequest);
        try {
            // Sends the DELETE with its JSON body and waits for the headers.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Observes the reply before status checking and draining.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // The finally below drains the body whether the status check throws or a response is
            // returned.
            try {
                // Statuses outside 200 through 299 throw, e.g. 400 gives 4.
                if (localVarResponse.statusCode() / 100 != 2) {
                    throw getApiException("buildsDeliveryNotificationsDeleteToManyRelationship", localVarResponse);
                }
                // No decoded data for this operation.
                return new ApiResponse<Void>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    null);
            } finally {
                // Drain the InputStream
                try (InputStream body = localVarResponse.body()) {
                    // Reads to end of stream and closes it; a failure while draining replaces any
                    // exception already in flight.
                    while (body.read() != -1) { }
                }
            }
        } catch (IOException e) {
            // Wraps I/O errors from send or drain.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Two required values are checked in order, id first, so a call with both null reports the id.
     */
    private HttpRequest.Builder buildsDeliveryNotificationsDeleteToManyRelationshipRequestBuilder(@Nonnull String id, @Nonnull BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsDeliveryNotificationsDeleteToManyRelationship");
        }

        // verify the required parameter 'buildDeliveryNotificationsLinkagesRequest' is set
        if (buildDeliveryNotificationsLinkagesRequest == null) {
            // Thrown before serialization, so a null linkages model never reaches the mapper.
            throw new ApiException(400, "Missing the required parameter 'buildDeliveryNotificationsLinkagesRequest' when calling buildsDeliveryNotificationsDeleteToManyRelationship");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // Same relationships path as the GET relationship call; only the HTTP method differs.
        String localVarPath = "/v1/builds/{id}/relationships/deliveryNotifications"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        // No query string on this call.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        // Declares the JSON body that follows.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // The linkages model becomes the JSON body of the DELETE.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(buildDeliveryNotificationsLinkagesRequest);
            // HttpRequest.Builder.method accepts a body publisher for DELETE, unlike the DELETE()
            // shortcut, which sends no body.
            localVarRequestBuilder.method("DELETE", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            // A Jackson serialization failure surfaces here as ApiException before any network
            // call.
            throw new ApiException(e);
        }
        if (memberVarReadTimeout != null) {
            // Shared timeout when configured.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Runs after the body is attached.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Holds both required inputs of the relationship removal: the build id and the linkages model.
     */
    public static final class BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest {
        private final String id;
        private final BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest;

        private BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // Both fields are mandatory; the id check runs first, so a builder missing both
            // reports the id.
            this.buildDeliveryNotificationsLinkagesRequest = Objects.requireNonNull(builder.buildDeliveryNotificationsLinkagesRequest, "buildDeliveryNotificationsLinkagesRequest cannot be null");
        }

        public String id() {
            return id;
        }

        public BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest() {
            return buildDeliveryNotificationsLinkagesRequest;
        }

        public void executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Sends the removal through the given client; returns nothing.
            api.buildsDeliveryNotificationsDeleteToManyRelationship(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder with both fields unset.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Required before build().
             */
            private String id;
            private BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest;

            /**
             * Null id refused at once.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Null model refused at once.
             */
            public Builder buildDeliveryNotificationsLinkagesRequest(@Nonnull BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest) {
                this.buildDeliveryNotificationsLinkagesRequest = Objects.requireNonNull(buildDeliveryNotificationsLinkagesRequest, "buildDeliveryNotificationsLinkagesRequest cannot be null");
                return this;
            }

            /**
             * Creates a new request from the current values.
             */
            public BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest build() {
                return new BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest(this);
            }
        }
    }

    /**
     * Get the associated deliveryNotifications information for a build.
     * This endpoint returns deliveryNotifications information for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @return DeliveryNotificationsResponse
     * @throws ApiException if fails to make API call
     */
    public DeliveryNotificationsResponse buildsDeliveryNotificationsGetToManyRelated(@Nonnull BuildsDeliveryNotificationsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // Returns the decoded DeliveryNotificationsResponse, the related notification resources
        // for one build.
        final ApiResponse<DeliveryNotificationsResponse> localVarResponse = buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Forwards id, the optional field list and the optional limit in that order.
     */
    private ApiResponse<DeliveryNotificationsResponse> buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(@Nonnull BuildsDeliveryNotificationsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final List<String> fieldsDeliveryNotifications = apiRequest.fieldsDeliveryNotifications();
        final Integer limit = apiRequest.limit();

        return buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(id, fieldsDeliveryNotifications, limit);
    }

    /**
     * Get the associated deliveryNotifications information for a build.
     * This endpoint returns deliveryNotifications information for the specified build.
     * @param id the id parameter (required)
     * @param fieldsDeliveryNotifications fields[deliveryNotifications] (optional)
     * @param limit limit (optional)
     * @return DeliveryNotificationsResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsDeliveryNotificationsGetToManyRelatedApiRequest.Builder
     */
    public DeliveryNotificationsResponse buildsDeliveryNotificationsGetToManyRelated(@Nonnull String id, @Nullable List<String> fieldsDeliveryNotifications, @Nullable Integer limit) throws ApiException {
        // Flat entry point; only id is required.
        final ApiResponse<DeliveryNotificationsResponse> localVarResponse = buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(id, fieldsDeliveryNotifications, limit);
        return localVarResponse.getData();
    }

    /**
     * Standard send, check and decode chain, decoding into DeliveryNotificationsResponse.
     */
    private ApiResponse<DeliveryNotificationsResponse> buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsDeliveryNotifications, @Nullable Integer limit) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsDeliveryNotificationsGetToManyRelatedRequestBuilder(id, fieldsDeliveryNotifications, limit);
        try {
            // Blocking send; the body remains a stream until decoded.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Observes every reply first.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Only 2xx statuses pass, e.g. 503 gives 5 and throws.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsDeliveryNotificationsGetToManyRelated", localVarResponse);
            }
            // Decodes the to-many reply when a body stream is present.
            return new ApiResponse<DeliveryNotificationsResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<DeliveryNotificationsResponse>() {}
                ));
        } catch (IOException e) {
            // Wraps I/O and parse failures.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET for /v1/builds/{id}/deliveryNotifications, which returns the related
     * resources rather than the relationship linkages.
     */
    private HttpRequest.Builder buildsDeliveryNotificationsGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsDeliveryNotifications, @Nullable Integer limit) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Raised only on the flat path.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsDeliveryNotificationsGetToManyRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // If the encoded id is 5 the path is /v1/builds/5/deliveryNotifications.
        String localVarPath = "/v1/builds/{id}/deliveryNotifications"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Field selection uses the csv format and comes before limit in the query.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[deliveryNotifications]",
            fieldsDeliveryNotifications));
        // The Integer limit takes the two-argument overload with no collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "limit",
            limit));

        // No pairs, no query string.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // A field list pair and a limit of 20 would join as
            // fields[deliveryNotifications]=...&limit=20, in that order.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // Appends the joined pairs after a single ?.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Requests JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET without a body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            // Shared timeout when configured.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Final adjustment point for the request.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Inputs for the related notifications call: required id, optional field list and optional
     * limit.
     */
    public static final class BuildsDeliveryNotificationsGetToManyRelatedApiRequest {
        private final String id;
        private final List<String> fieldsDeliveryNotifications;
        private final Integer limit;

        private BuildsDeliveryNotificationsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsDeliveryNotifications = builder.fieldsDeliveryNotifications;
            // Limit is stored as given; null means no limit value is passed on.
            this.limit = builder.limit;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsDeliveryNotifications() {
            return fieldsDeliveryNotifications;
        }

        public Integer limit() {
            return limit;
        }

        public DeliveryNotificationsResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Sends through the given client and returns the decoded notifications.
            return api.buildsDeliveryNotificationsGetToManyRelated(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder with nothing set.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Required before build().
             */
            private String id;
            private List<String> fieldsDeliveryNotifications;
            private Integer limit;

            /**
             * Null refused at once.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Optional list; stored by reference.
             */
            public Builder fieldsDeliveryNotifications(@Nullable List<String> fieldsDeliveryNotifications) {
                this.fieldsDeliveryNotifications = fieldsDeliveryNotifications;
                return this;
            }

            /**
             * Optional Integer; null accepted.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * New request each call.
             */
            public BuildsDeliveryNotificationsGetToManyRelatedApiRequest build() {
                return new BuildsDeliveryNotificationsGetToManyRelatedApiRequest(this);
            }
        }
    }

    /**
     * Get the deliveryNotifications relationship linkages for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @return BuildDeliveryNotificationsLinkagesResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryNotificationsLinkagesResponse buildsDeliveryNotificationsGetToManyRelationship(@Nonnull BuildsDeliveryNotificationsGetToManyRelationshipApiRequest apiRequest) throws ApiException {
        // Returns the decoded linkages response, which lists relationship entries rather than full
        // notification resources.
        final ApiResponse<BuildDeliveryNotificationsLinkagesResponse> localVarResponse = buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Forwards id and the optional limit.
     */
    private ApiResponse<BuildDeliveryNotificationsLinkagesResponse> buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(@Nonnull BuildsDeliveryNotificationsGetToManyRelationshipApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final Integer limit = apiRequest.limit();

        return buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(id, limit);
    }

    /**
     * Get the deliveryNotifications relationship linkages for the specified build.
     * @param id Resource id (required)
     * @param limit the limit parameter (optional)
     * @return BuildDeliveryNotificationsLinkagesResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsDeliveryNotificationsGetToManyRelationshipApiRequest.Builder
     */
    public BuildDeliveryNotificationsLinkagesResponse buildsDeliveryNotificationsGetToManyRelationship(@Nonnull String id, @Nullable Integer limit) throws ApiException {
        // Flat entry point; only the id is required.
        final ApiResponse<BuildDeliveryNotificationsLinkagesResponse> localVarResponse = buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(id, limit);
        return localVarResponse.getData();
    }

    /**
     * Same chain as the other GETs, decoding into BuildDeliveryNotificationsLinkagesResponse.
     */
    private ApiResponse<BuildDeliveryNotificationsLinkagesResponse> buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(@Nonnull String id, @Nullable Integer limit) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsDeliveryNotificationsGetToManyRelationshipRequestBuilder(id, limit);
        try {
            // Blocking send.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Observes replies before the status test.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // A 200 passes; a 403 gives 4 and throws.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsDeliveryNotificationsGetToManyRelationship", localVarResponse);
            }
            // Decodes the linkage list when a body stream is present.
            return new ApiResponse<BuildDeliveryNotificationsLinkagesResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildDeliveryNotificationsLinkagesResponse>() {}
                ));
        } catch (IOException e) {
            // Wraps I/O and parse failures.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET for /v1/builds/{id}/relationships/deliveryNotifications with an optional
     * limit as its only query key.
     */
    private HttpRequest.Builder buildsDeliveryNotificationsGetToManyRelationshipRequestBuilder(@Nonnull String id, @Nullable Integer limit) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Raised only when the flat overload gets a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsDeliveryNotificationsGetToManyRelationship");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // Same path the relationship DELETE uses; here it is read with GET.
        String localVarPath = "/v1/builds/{id}/relationships/deliveryNotifications"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Limit is the only query value this call can carry.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "limit",
            limit));

        // A null or absent limit leads here only if parameterToPairs returned no pair for it.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // A single pair produces no & separator, e.g. limit=50.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // Appends the query after a single ?.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Requests JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET without a body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            // Shared timeout when configured.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Final hook before the builder is returned.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Inputs for the relationship GET: required id and optional limit.
     */
    public static final class BuildsDeliveryNotificationsGetToManyRelationshipApiRequest {
        private final String id;
        private final Integer limit;

        private BuildsDeliveryNotificationsGetToManyRelationshipApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // Limit may be null; it is stored unchanged.
            this.limit = builder.limit;
        }

        public String id() {
            return id;
        }

        public Integer limit() {
            return limit;
        }

        public BuildDeliveryNotificationsLinkagesResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Sends through the given client and returns the decoded linkages.
            return api.buildsDeliveryNotificationsGetToManyRelationship(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder with nothing set.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Required before build().
             */
            private String id;
            private Integer limit;

            /**
             * Refuses null at once.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Optional; null accepted.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * New request each call.
             */
            public BuildsDeliveryNotificationsGetToManyRelationshipApiRequest build() {
                return new BuildsDeliveryNotificationsGetToManyRelationshipApiRequest(this);
            }
        }
    }

    /**
     * Get a list of builds.
     *
     * @param apiRequest The object containing the request parameters
     * @return BuildsResponse
     * @throws ApiException if fails to make API call
     */
    public BuildsResponse buildsGetCollection(@Nonnull BuildsGetCollectionApiRequest apiRequest) throws ApiException {
        // Returns the decoded BuildsResponse list; status and headers are dropped.
        final ApiResponse<BuildsResponse> localVarResponse = buildsGetCollectionWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Unpacks twenty values; the flat overload takes them in exactly this order, so adding a
     * parameter means changing both lists the same way.
     */
    private ApiResponse<BuildsResponse> buildsGetCollectionWithHttpInfo(@Nonnull BuildsGetCollectionApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final List<String> filterExpired = apiRequest.filterExpired();
        final List<String> filterPreReleaseVersionPlatform = apiRequest.filterPreReleaseVersionPlatform();
        final List<String> filterPreReleaseVersionVersion = apiRequest.filterPreReleaseVersionVersion();
        final List<String> filterProcessingState = apiRequest.filterProcessingState();
        final List<String> filterUsesNonExemptEncryption = apiRequest.filterUsesNonExemptEncryption();
        final List<String> filterVersion = apiRequest.filterVersion();
        final List<String> filterApp = apiRequest.filterApp();
        final List<String> filterPreReleaseVersion = apiRequest.filterPreReleaseVersion();
        final List<String> filterId = apiRequest.filterId();
        final Boolean existsUsesNonExemptEncryption = apiRequest.existsUsesNonExemptEncryption();
        final List<String> sort = apiRequest.sort();
        final List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        final Integer limit = apiRequest.limit();
        final List<String> include = apiRequest.include();
        final List<String> fieldsDeliveryNotifications = apiRequest.fieldsDeliveryNotifications();
        final List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        final List<String> fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
        final List<String> fieldsApps = apiRequest.fieldsApps();
        final Integer limitBuildDeliveryFiles = apiRequest.limitBuildDeliveryFiles();
        final Integer limitDeliveryNotifications = apiRequest.limitDeliveryNotifications();

        // Argument order here must match the flat signature position by position, since most
        // neighbours share the type List<String> and a swap would still compile.
        return buildsGetCollectionWithHttpInfo(filterExpired, filterPreReleaseVersionPlatform, filterPreReleaseVersionVersion, filterProcessingState, filterUsesNonExemptEncryption, filterVersion, filterApp, filterPreReleaseVersion, filterId, existsUsesNonExemptEncryption, sort, fieldsBuilds, limit, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, fieldsPreReleaseVersions, fieldsApps, limitBuildDeliveryFiles, limitDeliveryNotifications);
    }

    /**
     * Get a list of builds.
     * @param filterExpired filter[expired] (optional)
     * @param filterPreReleaseVersionPlatform filter[preReleaseVersion.platform] (optional)
     * @param filterPreReleaseVersionVersion filter[preReleaseVersion.version] (optional)
     * @param filterProcessingState filter[processingState] (optional)
     * @param filterUsesNonExemptEncryption filter[usesNonExemptEncryption] (optional)
     * @param filterVersion filter[version] (optional)
     * @param filterApp filter[app] (optional)
     * @param filterPreReleaseVersion filter[preReleaseVersion] (optional)
     * @param filterId filter[id] (optional)
     * @param existsUsesNonExemptEncryption exists[usesNonExemptEncryption] (optional)
     * @param sort sort (optional)
     * @param fieldsBuilds fields[builds] (optional)
     * @param limit limit (optional)
     * @param include include (optional)
     * @param fieldsDeliveryNotifications fields[deliveryNotifications] (optional)
     * @param fieldsBuildDeliveryFiles fields[buildDeliveryFiles] (optional)
     * @param fieldsPreReleaseVersions fields[preReleaseVersions] (optional)
     * @param fieldsApps fields[apps] (optional)
     * @param limitBuildDeliveryFiles limit[buildDeliveryFiles] (optional)
     * @param limitDeliveryNotifications limit[deliveryNotifications] (optional)
     * @return BuildsResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsGetCollectionApiRequest.Builder
     */
    public BuildsResponse buildsGetCollection(@Nullable List<String> filterExpired, @Nullable List<String> filterPreReleaseVersionPlatform, @Nullable List<String> filterPreReleaseVersionVersion, @Nullable List<String> filterProcessingState, @Nullable List<String> filterUsesNonExemptEncryption, @Nullable List<String> filterVersion, @Nullable List<String> filterApp, @Nullable List<String> filterPreReleaseVersion, @Nullable List<String> filterId, @Nullable Boolean existsUsesNonExemptEncryption, @Nullable List<String> sort, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsApps, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // All twenty parameters are optional and none is checked before the request is built.
        final ApiResponse<BuildsResponse> localVarResponse = buildsGetCollectionWithHttpInfo(filterExpired, filterPreReleaseVersionPlatform, filterPreReleaseVersionVersion, filterProcessingState, filterUsesNonExemptEncryption, filterVersion, filterApp, filterPreReleaseVersion, filterId, existsUsesNonExemptEncryption, sort, fieldsBuilds, limit, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, fieldsPreReleaseVersions, fieldsApps, limitBuildDeliveryFiles, limitDeliveryNotifications);
        return localVarResponse.getData();
    }

    /**
     * Same send, check and decode chain as the single-build GETs, decoding into BuildsResponse.
     */
    private ApiResponse<BuildsResponse> buildsGetCollectionWithHttpInfo(@Nullable List<String> filterExpired, @Nullable List<String> filterPreReleaseVersionPlatform, @Nullable List<String> filterPreReleaseVersionVersion, @Nullable List<String> filterProcessingState, @Nullable List<String> filterUsesNonExemptEncryption, @Nullable List<String> filterVersion, @Nullable List<String> filterApp, @Nullable List<String> filterPreReleaseVersion, @Nullable List<String> filterId, @Nullable Boolean existsUsesNonExemptEncryption, @Nullable List<String> sort, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsApps, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // This request builder declares no ApiException, since there is no required value to
        // check.
        HttpRequest.Builder localVarRequestBuilder = buildsGetCollectionRequestBuilder(filterExpired, filterPreReleaseVersionPlatform, filterPreReleaseVersionVersion, filterProcessingState, filterUsesNonExemptEncryption, filterVersion, filterApp, filterPreReleaseVersion, filterId, existsUsesNonExemptEncryption, sort, fieldsBuilds, limit, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, fieldsPreReleaseVersions, fieldsApps, limitBuildDeliveryFiles, limitDeliveryNotifications);
        try {
            // Blocking send; returns with the body unread.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Sees every reply before the status test.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // 2xx passes; a 422 gives 4 and throws.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsGetCollection", localVarResponse);
            }
            // Decodes the list reply when a body stream is present.
            return new ApiResponse<BuildsResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildsResponse>() {}
                ));
        } catch (IOException e) {
            // Wraps I/O and JSON failures.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * No parameter is required, so unlike the other request builders this one performs no null
     * check and declares no ApiException.
     */
    private HttpRequest.Builder buildsGetCollectionRequestBuilder(@Nullable List<String> filterExpired, @Nullable List<String> filterPreReleaseVersionPlatform, @Nullable List<String> filterPreReleaseVersionVersion, @Nullable List<String> filterProcessingState, @Nullable List<String> filterUsesNonExemptEncryption, @Nullable List<String> filterVersion, @Nullable List<String> filterApp, @Nullable List<String> filterPreReleaseVersion, @Nullable List<String> filterId, @Nullable Boolean existsUsesNonExemptEncryption, @Nullable List<String> sort, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsApps, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) {
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath = "/v1/builds";

        // Query keys are added in this order: nine filter keys, exists, sort, fields[builds],
        // limit, include, four related field lists, then the two related limits.
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Each list filter uses the csv collection format, passed together with its bracketed key.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[expired]",
            filterExpired));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[preReleaseVersion.platform]",
            filterPreReleaseVersionPlatform));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[preReleaseVersion.version]",
            filterPreReleaseVersionVersion));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[processingState]",
            filterProcessingState));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[usesNonExemptEncryption]",
            filterUsesNonExemptEncryption));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[version]",
            filterVersion));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[app]",
            filterApp));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[preReleaseVersion]",
            filterPreReleaseVersion));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "filter[id]",
            filterId));
        // The Boolean uses the two-argument overload with no collection format, like the Integer
        // limits.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "exists[usesNonExemptEncryption]",
            existsUsesNonExemptEncryption));
        // sort is a list like the filters and is passed with the csv format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "sort",
            sort));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[builds]",
            fieldsBuilds));
        // The top-level limit; the related limits come at the end with their own bracketed keys.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "limit",
            limit));
        // include names related resources; the fields lists after it select their attributes.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "include",
            include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[deliveryNotifications]",
            fieldsDeliveryNotifications));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[buildDeliveryFiles]",
            fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[preReleaseVersions]",
            fieldsPreReleaseVersions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[apps]",
            fieldsApps));
        // Limit for related build delivery files, a single Integer with no collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "limit[buildDeliveryFiles]",
            limitBuildDeliveryFiles));
        // Limit for related delivery notifications, the last key in the query.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "limit[deliveryNotifications]",
            limitDeliveryNotifications));

        // Only when no pair was collected is the bare /v1/builds URI used.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/builds"));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Joins pairs in the order they were added, e.g. (filter[app], 1) and (limit, 10) give
            // filter[app]=1&limit=10.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // Appends the joined query after a single ? to the fixed /v1/builds path.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/builds" + '?' + queryJoiner.toString()));
        }
        // Requests JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET without a body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            // Shared timeout when configured.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Final hook on the fully built request.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Inputs for the build list query; all twenty fields are optional.
     */
    public static final class BuildsGetCollectionApiRequest {
        private final List<String> filterExpired;
        private final List<String> filterPreReleaseVersionPlatform;
        private final List<String> filterPreReleaseVersionVersion;
        private final List<String> filterProcessingState;
        private final List<String> filterUsesNonExemptEncryption;
        private final List<String> filterVersion;
        private final List<String> filterApp;
        private final List<String> filterPreReleaseVersion;
        private final List<String> filterId;
        private final Boolean existsUsesNonExemptEncryption;
        private final List<String> sort;
        private final List<String> fieldsBuilds;
        private final Integer limit;
        private final List<String> include;
        private final List<String> fieldsDeliveryNotifications;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsPreReleaseVersions;
        private final List<String> fieldsApps;
        private final Integer limitBuildDeliveryFiles;
        private final Integer limitDeliveryNotifications;

        /**
         * Every field is optional, so only the builder itself is checked for null.
         */
        private BuildsGetCollectionApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.filterExpired = builder.filterExpired;
            this.filterPreReleaseVersionPlatform = builder.filterPreReleaseVersionPlatform;
            this.filterPreReleaseVersionVersion = builder.filterPreReleaseVersionVersion;
            this.filterProcessingState = builder.filterProcessingState;
            this.filterUsesNonExemptEncryption = builder.filterUsesNonExemptEncryption;
            this.filterVersion = builder.filterVersion;
            this.filterApp = builder.filterApp;
            this.filterPreReleaseVersion = builder.filterPreReleaseVersion;
            this.filterId = builder.filterId;
            // The Boolean may be null as well as true or false.
            this.existsUsesNonExemptEncryption = builder.existsUsesNonExemptEncryption;
            this.sort = builder.sort;
            this.fieldsBuilds = builder.fieldsBuilds;
            this.limit = builder.limit;
            this.include = builder.include;
            this.fieldsDeliveryNotifications = builder.fieldsDeliveryNotifications;
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
            this.fieldsApps = builder.fieldsApps;
            this.limitBuildDeliveryFiles = builder.limitBuildDeliveryFiles;
            this.limitDeliveryNotifications = builder.limitDeliveryNotifications;
        }

        public List<String> filterExpired() {
            return filterExpired;
        }

        public List<String> filterPreReleaseVersionPlatform() {
            return filterPreReleaseVersionPlatform;
        }

        public List<String> filterPreReleaseVersionVersion() {
            return filterPreReleaseVersionVersion;
        }

        public List<String> filterProcessingState() {
            return filterProcessingState;
        }

        public List<String> filterUsesNonExemptEncryption() {
            return filterUsesNonExemptEncryption;
        }

        public List<String> filterVersion() {
            return filterVersion;
        }

        public List<String> filterApp() {
            return filterApp;
        }

        public List<String> filterPreReleaseVersion() {
            return filterPreReleaseVersion;
        }

        public List<String> filterId() {
            return filterId;
        }

        public Boolean existsUsesNonExemptEncryption() {
            return existsUsesNonExemptEncryption;
        }

        public List<String> sort() {
            return sort;
        }

        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        public Integer limit() {
            return limit;
        }

        public List<String> include() {
            return include;
        }

        public List<String> fieldsDeliveryNotifications() {
            return fieldsDeliveryNotifications;
        }

        public List<String> fieldsBuildDeliveryFiles() {
            return fieldsBuildDeliveryFiles;
        }

        public List<String> fieldsPreReleaseVersions() {
            return fieldsPreReleaseVersions;
        }

        public List<String> fieldsApps() {
            return fieldsApps;
        }

        public Integer limitBuildDeliveryFiles() {
            return limitBuildDeliveryFiles;
        }

        public Integer limitDeliveryNotifications() {
            return limitDeliveryNotifications;
        }

        /**
         * Sends the list query through the given client.
         */
        public BuildsResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsGetCollection(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder with every field null.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * All builder fields start null; any left unset stay null in the built request.
             */
            private List<String> filterExpired;
            private List<String> filterPreReleaseVersionPlatform;
            private List<String> filterPreReleaseVersionVersion;
            private List<String> filterProcessingState;
            private List<String> filterUsesNonExemptEncryption;
            private List<String> filterVersion;
            private List<String> filterApp;
            private List<String> filterPreReleaseVersion;
            private List<String> filterId;
            private Boolean existsUsesNonExemptEncryption;
            private List<String> sort;
            private List<String> fieldsBuilds;
            private Integer limit;
            private List<String> include;
            private List<String> fieldsDeliveryNotifications;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsPreReleaseVersions;
            private List<String> fieldsApps;
            private Integer limitBuildDeliveryFiles;
            private Integer limitDeliveryNotifications;

            /**
             * Optional filter list, stored by reference.
             */
            public Builder filterExpired(@Nullable List<String> filterExpired) {
                this.filterExpired = filterExpired;
                return this;
            }

            public Builder filterPreReleaseVersionPlatform(@Nullable List<String> filterPreReleaseVersionPlatform) {
                this.filterPreReleaseVersionPlatform = filterPreReleaseVersionPlatform;
                return this;
            }

            public Builder filterPreReleaseVersionVersion(@Nullable List<String> filterPreReleaseVersionVersion) {
                this.filterPreReleaseVersionVersion = filterPreReleaseVersionVersion;
                return this;
            }

            public Builder filterProcessingState(@Nullable List<String> filterProcessingState) {
                this.filterProcessingState = filterProcessingState;
                return this;
            }

            /**
             * Optional filter list; null accepted.
             */
            public Builder filterUsesNonExemptEncryption(@Nullable List<String> filterUsesNonExemptEncryption) {
                this.filterUsesNonExemptEncryption = filterUsesNonExemptEncryption;
                return this;
            }

            public Builder filterVersion(@Nullable List<String> filterVersion) {
                this.filterVersion = filterVersion;
                return this;
            }

            public Builder filterApp(@Nullable List<String> filterApp) {
                this.filterApp = filterApp;
                return this;
            }

            public Builder filterPreReleaseVersion(@Nullable List<String> filterPreReleaseVersion) {
                this.filterPreReleaseVersion = filterPreReleaseVersion;
                return this;
            }

            public Builder filterId(@Nullable List<String> filterId) {
                this.filterId = filterId;
                return this;
            }

            /**
             * Optional Boolean; null, true and false are all accepted.
             */
            public Builder existsUsesNonExemptEncryption(@Nullable Boolean existsUsesNonExemptEncryption) {
                this.existsUsesNonExemptEncryption = existsUsesNonExemptEncryption;
                return this;
            }

            /**
             * Optional sort list, passed on unchanged.
             */
            public Builder sort(@Nullable List<String> sort) {
                this.sort = sort;
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * Optional Integer for the top-level limit.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public Builder fieldsDeliveryNotifications(@Nullable List<String> fieldsDeliveryNotifications) {
                this.fieldsDeliveryNotifications = fieldsDeliveryNotifications;
                return this;
            }

            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
                this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
                return this;
            }

            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            /**
             * Optional Integer for limit[buildDeliveryFiles].
             */
            public Builder limitBuildDeliveryFiles(@Nullable Integer limitBuildDeliveryFiles) {
                this.limitBuildDeliveryFiles = limitBuildDeliveryFiles;
                return this;
            }

            /**
             * Optional Integer for limit[deliveryNotifications].
             */
            public Builder limitDeliveryNotifications(@Nullable Integer limitDeliveryNotifications) {
                this.limitDeliveryNotifications = limitDeliveryNotifications;
                return this;
            }

            /**
             * Creates a new request from the current builder values.
             */
            public BuildsGetCollectionApiRequest build() {
                return new BuildsGetCollectionApiRequest(this);
            }
        }
    }

    /**
     * Get information for a build.
     * This endpoint returns information for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     */
    public BuildResponse buildsGetInstance(@Nonnull BuildsGetInstanceApiRequest apiRequest) throws ApiException {
        // Returns the decoded BuildResponse for one build.
        final ApiResponse<BuildResponse> localVarResponse = buildsGetInstanceWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Forwards id and eight optional values in the fixed order the flat overload expects.
     */
    private ApiResponse<BuildResponse> buildsGetInstanceWithHttpInfo(@Nonnull BuildsGetInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        final List<String> include = apiRequest.include();
        final List<String> fieldsDeliveryNotifications = apiRequest.fieldsDeliveryNotifications();
        final List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        final List<String> fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
        final List<String> fieldsApps = apiRequest.fieldsApps();
        final Integer limitBuildDeliveryFiles = apiRequest.limitBuildDeliveryFiles();
        final Integer limitDeliveryNotifications = apiRequest.limitDeliveryNotifications();

        return buildsGetInstanceWithHttpInfo(id, fieldsBuilds, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, fieldsPreReleaseVersions, fieldsApps, limitBuildDeliveryFiles, limitDeliveryNotifications);
    }

    /**
     * Get information for a build.
     * This endpoint returns information for the specified build.
     * @param id the id parameter (required)
     * @param fieldsBuilds fields[builds] (optional)
     * @param include include (optional)
     * @param fieldsDeliveryNotifications fields[deliveryNotifications] (optional)
     * @param fieldsBuildDeliveryFiles fields[buildDeliveryFiles] (optional)
     * @param fieldsPreReleaseVersions fields[preReleaseVersions] (optional)
     * @param fieldsApps fields[apps] (optional)
     * @param limitBuildDeliveryFiles limit[buildDeliveryFiles] (optional)
     * @param limitDeliveryNotifications limit[deliveryNotifications] (optional)
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsGetInstanceApiRequest.Builder
     */
    public BuildResponse buildsGetInstance(@Nonnull String id, @Nullable List<String> fieldsBuilds, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsApps, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // Flat entry point; only id is required and is checked in the request builder.
        final ApiResponse<BuildResponse> localVarResponse = buildsGetInstanceWithHttpInfo(id, fieldsBuilds, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, fieldsPreReleaseVersions, fieldsApps, limitBuildDeliveryFiles, limitDeliveryNotifications);
        return localVarResponse.getData();
    }

    /**
     * Same chain as the other GETs, decoding into BuildResponse.
     */
    private ApiResponse<BuildResponse> buildsGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBuilds, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsApps, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsGetInstanceRequestBuilder(id, fieldsBuilds, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, fieldsPreReleaseVersions, fieldsApps, limitBuildDeliveryFiles, limitDeliveryNotifications);
        try {
            // Blocking send.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Observes the reply before the status test.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // 2xx passes; a 404 gives 4 and throws.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsGetInstance", localVarResponse);
            }
            // Decodes the single-build reply when a body stream is present.
            return new ApiResponse<BuildResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BuildResponse>() {}
                ));
        } catch (IOException e) {
            // Wraps I/O and parse failures.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Same include and field keys as the collection call, but without filters, sort or the
     * top-level limit, and with a required id in the path.
     */
    private HttpRequest.Builder buildsGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBuilds, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsApps, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Raised only when the flat overload is called with a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsGetInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // /v1/builds/{id} is also the DELETE path; this call differs by its GET method and
        // optional query.
        String localVarPath = "/v1/builds/{id}"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // fields[builds] comes first, then include, then the related field lists and limits.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[builds]",
            fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "include",
            include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[deliveryNotifications]",
            fieldsDeliveryNotifications));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[buildDeliveryFiles]",
            fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[preReleaseVersions]",
            fieldsPreReleaseVersions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[apps]",
            fieldsApps));
        // Related-resource limits take the two-argument overload with no collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "limit[buildDeliveryFiles]",
            limitBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "limit[deliveryNotifications]",
            limitDeliveryNotifications));

        // No pairs, no query string.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Pairs join as name=value separated by &.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // Appends the query after a single ?.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Requests JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET without a body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            // Shared timeout when configured.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Final hook before the builder is returned.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Inputs for the single-build GET: required id and eight optional values.
     */
    public static final class BuildsGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsBuilds;
        private final List<String> include;
        private final List<String> fieldsDeliveryNotifications;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsPreReleaseVersions;
        private final List<String> fieldsApps;
        private final Integer limitBuildDeliveryFiles;
        private final Integer limitDeliveryNotifications;

        /**
         * Only id is checked; the rest may be null.
         */
        private BuildsGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuilds = builder.fieldsBuilds;
            this.include = builder.include;
            this.fieldsDeliveryNotifications = builder.fieldsDeliveryNotifications;
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
            this.fieldsApps = builder.fieldsApps;
            this.limitBuildDeliveryFiles = builder.limitBuildDeliveryFiles;
            this.limitDeliveryNotifications = builder.limitDeliveryNotifications;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        public List<String> include() {
            return include;
        }

        public List<String> fieldsDeliveryNotifications() {
            return fieldsDeliveryNotifications;
        }

        public List<String> fieldsBuildDeliveryFiles() {
            return fieldsBuildDeliveryFiles;
        }

        public List<String> fieldsPreReleaseVersions() {
            return fieldsPreReleaseVersions;
        }

        public List<String> fieldsApps() {
            return fieldsApps;
        }

        public Integer limitBuildDeliveryFiles() {
            return limitBuildDeliveryFiles;
        }

        public Integer limitDeliveryNotifications() {
            return limitDeliveryNotifications;
        }

        public BuildResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Sends through the given client and returns the decoded build.
            return api.buildsGetInstance(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder with all fields null.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Required before build().
             */
            private String id;
            private List<String> fieldsBuilds;
            private List<String> include;
            private List<String> fieldsDeliveryNotifications;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsPreReleaseVersions;
            private List<String> fieldsApps;
            private Integer limitBuildDeliveryFiles;
            private Integer limitDeliveryNotifications;

            /**
             * Refuses null at once.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public Builder fieldsDeliveryNotifications(@Nullable List<String> fieldsDeliveryNotifications) {
                this.fieldsDeliveryNotifications = fieldsDeliveryNotifications;
                return this;
            }

            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
                this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
                return this;
            }

            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            public Builder limitBuildDeliveryFiles(@Nullable Integer limitBuildDeliveryFiles) {
                this.limitBuildDeliveryFiles = limitBuildDeliveryFiles;
                return this;
            }

            public Builder limitDeliveryNotifications(@Nullable Integer limitDeliveryNotifications) {
                this.limitDeliveryNotifications = limitDeliveryNotifications;
                return this;
            }

            /**
             * New request each call.
             */
            public BuildsGetInstanceApiRequest build() {
                return new BuildsGetInstanceApiRequest(this);
            }
        }
    }

    /**
     * Get the associated preReleaseVersion information for a build.
     * This endpoint returns preReleaseVersion information for the specified build.
     *
     * @param apiRequest The object containing the request parameters
     * @return PreReleaseVersionWithoutIncludesResponse
     * @throws ApiException if fails to make API call
     */
    public PreReleaseVersionWithoutIncludesResponse buildsPreReleaseVersionGetToOneRelated(@Nonnull BuildsPreReleaseVersionGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Returns the decoded PreReleaseVersionWithoutIncludesResponse for the build's related
        // pre-release version.
        final ApiResponse<PreReleaseVersionWithoutIncludesResponse> localVarResponse = buildsPreReleaseVersionGetToOneRelatedWithHttpInfo(apiRequest);
        return localVarResponse.getData();
    }

    /**
     * Forwards id and the optional field list.
     */
    private ApiResponse<PreReleaseVersionWithoutIncludesResponse> buildsPreReleaseVersionGetToOneRelatedWithHttpInfo(@Nonnull BuildsPreReleaseVersionGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        final String id = apiRequest.id();
        final List<String> fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();

        return buildsPreReleaseVersionGetToOneRelatedWithHttpInfo(id, fieldsPreReleaseVersions);
    }

    /**
     * Get the associated preReleaseVersion information for a build.
     * This endpoint returns preReleaseVersion information for the specified build.
     * @param id the id parameter (required)
     * @param fieldsPreReleaseVersions fields[preReleaseVersions] (optional)
     * @return PreReleaseVersionWithoutIncludesResponse
     * @throws ApiException if fails to make API call
     * @see com.apple.transporter.iris.asc.api.BuildsApi.BuildsPreReleaseVersionGetToOneRelatedApiRequest.Builder
     */
    public PreReleaseVersionWithoutIncludesResponse buildsPreReleaseVersionGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsPreReleaseVersions) throws ApiException {
        // Flat entry point; only id is required.
        final ApiResponse<PreReleaseVersionWithoutIncludesResponse> localVarResponse = buildsPreReleaseVersionGetToOneRelatedWithHttpInfo(id, fieldsPreReleaseVersions);
        return localVarResponse.getData();
    }

    /**
     * Same chain as the other single-resource GETs.
     */
    private ApiResponse<PreReleaseVersionWithoutIncludesResponse> buildsPreReleaseVersionGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsPreReleaseVersions) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = buildsPreReleaseVersionGetToOneRelatedRequestBuilder(id, fieldsPreReleaseVersions);
        try {
            // Blocking send.
            final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // Observes the reply before the status test.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // 2xx passes; 500 gives 5 and throws.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsPreReleaseVersionGetToOneRelated", localVarResponse);
            }
            // Decodes the reply when a body stream is present.
            return new ApiResponse<PreReleaseVersionWithoutIncludesResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<PreReleaseVersionWithoutIncludesResponse>() {}
                ));
        } catch (IOException e) {
            // Wraps I/O and parse failures.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET for /v1/builds/{id}/preReleaseVersion with fields[preReleaseVersions] as its
     * only query key.
     */
    private HttpRequest.Builder buildsPreReleaseVersionGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsPreReleaseVersions) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Raised only on the flat path.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsPreReleaseVersionGetToOneRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // If the encoded id is 8 the path is /v1/builds/8/preReleaseVersion.
        String localVarPath = "/v1/builds/{id}/preReleaseVersion"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The single list is passed with the csv collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs(
            "csv",
            "fields[preReleaseVersions]",
            fieldsPreReleaseVersions));

        // No pairs, no query string.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Pairs join as name=value separated by &.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // Appends the query after a single ?.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Requests JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET without a body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            // Shared timeout when configured.
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Final hook before the builder is returned.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Inputs for the pre-release version lookup: required id and optional field list.
     */
    public static final class BuildsPreReleaseVersionGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsPreReleaseVersions;

        private BuildsPreReleaseVersionGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // The field list is kept by reference and may be null.
            this.fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsPreReleaseVersions() {
            return fieldsPreReleaseVersions;
        }

        public PreReleaseVersionWithoutIncludesResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Sends through the given client.
            return api.buildsPreReleaseVersionGetToOneRelated(this);
        }

        /**
         * Get a new builder for the request.
         *
         * @return The new request builder
         */
        public static Builder newBuilder() {
            // New builder with both fields null.
            return new Builder();
        }

        /**
         * The request builder.
         */
        public static class Builder {
            /**
             * Required before build().
             */
            private String id;
            private List<String> fieldsPreReleaseVersions;

            /**
             * Refuses null at once.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Optional list; null accepted.
             */
            public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
                this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
                return this;
            }

            /**
             * New request each call.
             */
            public BuildsPreReleaseVersionGetToOneRelatedApiRequest build() {
                return new BuildsPreReleaseVersionGetToOneRelatedApiRequest(this);
            }
        }
    }
}
