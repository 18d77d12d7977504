/*
 * Wraps five background-asset endpoints of a JSON HTTP service: create by POST, read and modify
 * one asset by GET and PATCH on /v1/backgroundAssets/{id}, and two GET listings of an asset's
 * versions. One listing returns full related resources and the other returns only relationship
 * linkages. Each endpoint runs the same chain: a public method that takes either a nested
 * ApiRequest object or loose parameters, a private WithHttpInfo method that sends the request and
 * decodes the body, and a private RequestBuilder method that checks required values, sets URI,
 * headers, body and timeout, then passes the builder to the optional request interceptor. The HTTP
 * client, Jackson mapper, base URI, timeout and both interceptors are not declared here; they are
 * inherited from AbstractApi and shared by every call. Each nested ApiRequest comes from its
 * Builder, and the required values must be set before build() is called.
 */
package com.apple.transporter.iris.asc.backgroundassets.api;

import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetCreateRequest;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUpdateRequest;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionsLinkagesResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionsResponse;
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
 * Declares no fields of its own, so all per-call settings come from the inherited memberVar fields
 * and one instance can serve all five endpoints.
 */
public class BackgroundAssetsApi extends AbstractApi {

    /**
     * Hands the client to AbstractApi; the client, mapper, base URI, timeout and interceptors read
     * by every request method below are inherited from there rather than set in this class.
     */
    public BackgroundAssetsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Falls back to a freshly constructed ApiClient with its own default settings.
     */
    public BackgroundAssetsApi() {
        // Chains to the one-argument constructor, so both construction paths set up the inherited
        // state the same way.
        this(new ApiClient());
    }


    /**
     * Entry point for a prebuilt request object; it returns only the decoded body, so the status
     * code and headers held by ApiResponse are dropped.
     */
    public BackgroundAssetResponse backgroundAssetsCreateInstance(@Nonnull BackgroundAssetsCreateInstanceApiRequest apiRequest) throws ApiException {
        return backgroundAssetsCreateInstanceWithHttpInfo(apiRequest).getData();
    }

    private ApiResponse<BackgroundAssetResponse> backgroundAssetsCreateInstanceWithHttpInfo(@Nonnull BackgroundAssetsCreateInstanceApiRequest apiRequest) throws ApiException {
        // A null request object fails here with NullPointerException, so the 400 ApiException
        // check in the request builder never sees this case.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        // The request's constructor already rejected a null body, so the value handed to the
        // loose-parameter method below is never null on this path.
        BackgroundAssetCreateRequest backgroundAssetCreateRequest = apiRequest.backgroundAssetCreateRequest();
        // Overload resolution picks the private method taking the model object, which does the
        // actual send; both public entry points meet there.
        return backgroundAssetsCreateInstanceWithHttpInfo(backgroundAssetCreateRequest);
    }

    /**
     * Create an instance of background asset
     * 
     * @param backgroundAssetCreateRequest  (required)
     * @return BackgroundAssetResponse
     * @throws ApiException if fails to make API call
     */
    public BackgroundAssetResponse backgroundAssetsCreateInstance(@Nonnull BackgroundAssetCreateRequest backgroundAssetCreateRequest) throws ApiException {
        // Overload for callers that hold the body directly; a null argument is not rejected here
        // but reaches the request builder, which throws ApiException with code 400 instead of a
        // NullPointerException.
        ApiResponse<BackgroundAssetResponse> localVarResponse = backgroundAssetsCreateInstanceWithHttpInfo(backgroundAssetCreateRequest);
        return localVarResponse.getData();
    }

    /**
     * Create an instance of background asset
     * 
     * @param backgroundAssetCreateRequest  (required)
     * @return ApiResponse&lt;BackgroundAssetResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BackgroundAssetResponse> backgroundAssetsCreateInstanceWithHttpInfo(@Nonnull BackgroundAssetCreateRequest backgroundAssetCreateRequest) throws ApiException {
        // Build request
        HttpRequest.Builder localVarRequestBuilder = backgroundAssetsCreateInstanceRequestBuilder(backgroundAssetCreateRequest);
        // Sends synchronously on the shared client and asks for the body as an InputStream, which
        // Jackson then reads as a stream.
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor runs before the status check, so it sees failed responses
            // as well as successful ones, and an exception it throws escapes before any decoding.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps only the hundreds digit: 201/100 is 2 and passes, while
            // 404/100 is 4 and 302/100 is 3 both throw, so redirects count as failures here too.
            if (localVarResponse.statusCode()/ 100 != 2) {
                // The operation name goes into the exception so callers can tell which call
                // failed; the body is not decoded into BackgroundAssetResponse on this path.
                throw getApiException("backgroundAssetsCreateInstance", localVarResponse);
            }
            // Keeps the status code and the full header map next to the decoded body; a null body
            // yields null data rather than a Jackson call.
            return new ApiResponse<BackgroundAssetResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BackgroundAssetResponse>() {})
                );
        } catch (IOException e) {
            // Failures while sending, including a timeout, and Jackson read errors are both
            // IOExceptions, so callers only ever handle ApiException from this method.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here before wrapping, letting code higher up still see the interruption.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Returns a fully configured but unbuilt request builder; the WithHttpInfo method calls
     * build() and sends it.
     */
    private HttpRequest.Builder backgroundAssetsCreateInstanceRequestBuilder(@Nonnull BackgroundAssetCreateRequest backgroundAssetCreateRequest) throws ApiException {
        // verify the required parameter 'backgroundAssetCreateRequest' is set
        if (backgroundAssetCreateRequest == null) {
            // Raised locally before any network traffic, with code 400 to mirror a bad request;
            // only the loose-parameter overload can reach this with null.
            throw new ApiException(400, "Missing the required parameter 'backgroundAssetCreateRequest' when calling backgroundAssetsCreateInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // A fixed collection path with no placeholder, so unlike the id-based calls there is no
        // encoding step.
        String localVarPath = "/v1/backgroundAssets";

        // The base URI and path are concatenated as plain strings, so the result is
        // memberVarBaseUri followed directly by /v1/backgroundAssets; URI.create throws
        // IllegalArgumentException if the combination is not a valid URI.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

        // Content-Type announces the JSON body serialized below, and Accept asks for JSON back to
        // match the Jackson decoding in the send method.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // The body is serialized eagerly into a byte array, so a mapping error surfaces here
            // as an ApiException before anything is sent.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(backgroundAssetCreateRequest);
            // Setting the method with a byte-array publisher also fixes the body; POST has no
            // query parameters in this call.
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        // A null timeout leaves the HttpRequest default in place; a set one makes send throw
        // HttpTimeoutException, an IOException that the send method wraps in ApiException.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor is applied last, after URI, headers, method, body and timeout,
        // so it can add or override any of them.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Holds the single required create body; the private constructor means instances come only
     * from Builder.build().
     */
    public static final class BackgroundAssetsCreateInstanceApiRequest {
        /**
         * Final and non-null after construction, so the unpacking method above can pass it on
         * without checking.
         */
        private final BackgroundAssetCreateRequest backgroundAssetCreateRequest;

        private BackgroundAssetsCreateInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Covers a Builder whose setter was never called: build() then fails here with
            // NullPointerException rather than producing a request without a body.
            this.backgroundAssetCreateRequest = Objects.requireNonNull(builder.backgroundAssetCreateRequest,
                    "backgroundAssetCreateRequest cannot be null");
        }

        public BackgroundAssetCreateRequest backgroundAssetCreateRequest() {
            return backgroundAssetCreateRequest;
        }

        /**
         * Runs this request against the given API instance, so one request object can be sent
         * through differently configured clients.
         */
        public BackgroundAssetResponse executeUsingApi(@Nonnull BackgroundAssetsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.backgroundAssetsCreateInstance(this);
        }

        /**
         * Each call returns a new, empty builder; nothing is shared between builders.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable; build() reads the current value each time, so one builder can produce several
         * requests and later setter calls do not affect requests already built.
         */
        public static class Builder {
            private BackgroundAssetCreateRequest backgroundAssetCreateRequest;

            /**
             * Rejects null at once so the error points at the setter call instead of at build().
             */
            public Builder backgroundAssetCreateRequest(@Nonnull BackgroundAssetCreateRequest backgroundAssetCreateRequest) {
                this.backgroundAssetCreateRequest = Objects
                        .requireNonNull(backgroundAssetCreateRequest, "backgroundAssetCreateRequest cannot be null");
                return this;
            }

            public BackgroundAssetsCreateInstanceApiRequest build() {
                return new BackgroundAssetsCreateInstanceApiRequest(this);
            }
        }
    }


    /**
     * Fetches one asset by id using the values of a prebuilt request and returns only the decoded
     * body.
     */
    public BackgroundAssetResponse backgroundAssetsGetInstance(@Nonnull BackgroundAssetsGetInstanceApiRequest apiRequest) throws ApiException {
        return backgroundAssetsGetInstanceWithHttpInfo(apiRequest).getData();
    }

    private ApiResponse<BackgroundAssetResponse> backgroundAssetsGetInstanceWithHttpInfo(@Nonnull BackgroundAssetsGetInstanceApiRequest apiRequest) throws ApiException {
        // A null request object fails with NullPointerException here, before any of its values are
        // read.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        // The two optional lists may be null; they are passed on unchanged and only shape the
        // query string if they yield pairs.
        List<String> fieldsBackgroundAssets = apiRequest.fieldsBackgroundAssets();
        List<String> include = apiRequest.include();
        // The id is already known to be non-null because the request's constructor enforced it.
        return backgroundAssetsGetInstanceWithHttpInfo(id, fieldsBackgroundAssets, include);
    }
    /**
     * Get the information of a background asset
     * 
     * @param id  (required)
     * @param fieldsBackgroundAssets  (optional)
     * @param include  (optional)
     * @return BackgroundAssetResponse
     * @throws ApiException if fails to make API call
     */
    public BackgroundAssetResponse backgroundAssetsGetInstance(@Nonnull String id, @Nullable List<String> fieldsBackgroundAssets, @Nullable List<String> include) throws ApiException {
        // Loose-parameter overload: id must be non-null or the request builder throws ApiException
        // with code 400, while either list may be null.
        ApiResponse<BackgroundAssetResponse> localVarResponse = backgroundAssetsGetInstanceWithHttpInfo(id, fieldsBackgroundAssets, include);
        return localVarResponse.getData();
    }

    /**
     * Get the information of a background asset
     * 
     * @param id  (required)
     * @param fieldsBackgroundAssets  (optional)
     * @param include  (optional)
     * @return ApiResponse&lt;BackgroundAssetResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BackgroundAssetResponse> backgroundAssetsGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBackgroundAssets, @Nullable List<String> include) throws ApiException {
        // Build request
        HttpRequest.Builder localVarRequestBuilder = backgroundAssetsGetInstanceRequestBuilder(id, fieldsBackgroundAssets, include);
        // Same send, intercept, status-check and decode sequence as the create call; only the
        // operation name and the request builder differ.
        try {
            // The request is built fresh from the builder for this single send; nothing is cached
            // between calls.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Runs before the status check below, so an interceptor sees 4xx and 5xx responses
            // too.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example 200/100 is 2 and passes, while 500/100 is 5 and throws with the
            // operation name backgroundAssetsGetInstance.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("backgroundAssetsGetInstance", localVarResponse);
            }
            // The decoded body uses the same BackgroundAssetResponse type that create and update
            // return, so one model serves all three single-asset calls.
            return new ApiResponse<BackgroundAssetResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BackgroundAssetResponse>() {})
                );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, before wrapping it
            // for the caller.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds a bodyless GET for /v1/backgroundAssets/{id} with the optional
     * fields[backgroundAssets] and include query parameters.
     */
    private HttpRequest.Builder backgroundAssetsGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBackgroundAssets, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Only id is checked; null lists are allowed and simply passed to parameterToPairs.
            throw new ApiException(400, "Missing the required parameter 'id' when calling backgroundAssetsGetInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id goes through ApiClient.urlEncode before it replaces {id}; for an id of abc the
        // path becomes /v1/backgroundAssets/abc.
        String localVarPath = "/v1/backgroundAssets/{id}"
                .replace("{id}", ApiClient.urlEncode(id));

        // Query pairs are collected in the order the parameters are added below, which is also
        // their order in the final query string.
        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        // The joiner holds pre-joined query text and is appended after the collected pairs when it
        // is non-empty.
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The csv format name tells parameterToPairs how to render a multi-value list under the
        // bracketed key fields[backgroundAssets].
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[backgroundAssets]", fieldsBackgroundAssets));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        
        // A query string is appended only when something was collected; otherwise the URI is base
        // plus path with no trailing question mark.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Each pair is written as name=value and the pairs are joined by &, so
            // fields[backgroundAssets] comes before include when both are present.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // URI.create throws IllegalArgumentException if the assembled text is not a valid URI,
            // which would escape this method unwrapped.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner.toString()));
            } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
            }

        // No Content-Type header is set because the GET carries no body; Accept still asks for
        // JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        // The body publisher is explicitly empty, matching the method.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // As in every request builder here, the interceptor runs after all other settings, so it
        // sees and can change the final URI and headers.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request for the single-asset GET; only id is mandatory and the two lists may stay null.
     */
    public static final class BackgroundAssetsGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsBackgroundAssets;
        private final List<String> include;

        private BackgroundAssetsGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() without an id() call fails here with NullPointerException naming id.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // The lists are stored by reference as the Builder holds them, so changing the
            // caller's list after build() changes what this request sends.
            this.fieldsBackgroundAssets = builder.fieldsBackgroundAssets;
            this.include = builder.include;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsBackgroundAssets() {
            return fieldsBackgroundAssets;
        }

        public List<String> include() {
            return include;
        }

        /**
         * Sends this request through the given API instance and returns only the decoded body.
         */
        public BackgroundAssetResponse executeUsingApi(@Nonnull BackgroundAssetsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.backgroundAssetsGetInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Optional setters accept null, which clears a value set earlier; only id() rejects null
         * at once.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsBackgroundAssets;
            private List<String> include;

            /**
             * Rejects null immediately, so the constructor's check only catches a builder where
             * id() was never called.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Stores the caller's list itself, not a copy.
             */
            public Builder fieldsBackgroundAssets(@Nullable List<String> fieldsBackgroundAssets) {
                this.fieldsBackgroundAssets = fieldsBackgroundAssets;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public BackgroundAssetsGetInstanceApiRequest build() {
                return new BackgroundAssetsGetInstanceApiRequest(this);
            }
        }
    }


    /**
     * Modifies one asset using the id and update body of a prebuilt request, returning only the
     * decoded body.
     */
    public BackgroundAssetResponse backgroundAssetsUpdateInstance(@Nonnull BackgroundAssetsUpdateInstanceApiRequest apiRequest) throws ApiException {
        return backgroundAssetsUpdateInstanceWithHttpInfo(apiRequest).getData();
    }

    private ApiResponse<BackgroundAssetResponse> backgroundAssetsUpdateInstanceWithHttpInfo(@Nonnull BackgroundAssetsUpdateInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        // Both values were null-checked by the request's constructor, so the 400 checks in the
        // request builder cannot fire on this path.
        BackgroundAssetUpdateRequest backgroundAssetUpdateRequest = apiRequest.backgroundAssetUpdateRequest();
        return backgroundAssetsUpdateInstanceWithHttpInfo(id, backgroundAssetUpdateRequest);
    }
    /**
     * Modify a background asset
     * 
     * @param id  (required)
     * @param backgroundAssetUpdateRequest  (required)
     * @return BackgroundAssetResponse
     * @throws ApiException if fails to make API call
     */
    public BackgroundAssetResponse backgroundAssetsUpdateInstance(@Nonnull String id, @Nonnull BackgroundAssetUpdateRequest backgroundAssetUpdateRequest) throws ApiException {
        // Loose-parameter overload: a null id or a null body reaches the request builder and
        // becomes an ApiException with code 400.
        ApiResponse<BackgroundAssetResponse> localVarResponse = backgroundAssetsUpdateInstanceWithHttpInfo(id, backgroundAssetUpdateRequest);
        return localVarResponse.getData();
    }

    /**
     * Modify a background asset
     * 
     * @param id  (required)
     * @param backgroundAssetUpdateRequest  (required)
     * @return ApiResponse&lt;BackgroundAssetResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BackgroundAssetResponse> backgroundAssetsUpdateInstanceWithHttpInfo(@Nonnull String id, @Nonnull BackgroundAssetUpdateRequest backgroundAssetUpdateRequest) throws ApiException {
        // Build request
        HttpRequest.Builder localVarRequestBuilder = backgroundAssetsUpdateInstanceRequestBuilder(id, backgroundAssetUpdateRequest);
        // Same send, intercept, status-check and decode sequence as the other calls; only the
        // operation name and request builder differ.
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Any status outside 200 to 299 throws, so for example 409/100 is 4 and raises an
            // ApiException named backgroundAssetsUpdateInstance.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("backgroundAssetsUpdateInstance", localVarResponse);
            }
            // The service's reply is decoded into the same response model that create and get
            // return.
            return new ApiResponse<BackgroundAssetResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BackgroundAssetResponse>() {})
                );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, as in the other send methods.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds a PATCH to the same path as the single-asset GET, carrying the JSON-serialized update
     * body.
     */
    private HttpRequest.Builder backgroundAssetsUpdateInstanceRequestBuilder(@Nonnull String id, @Nonnull BackgroundAssetUpdateRequest backgroundAssetUpdateRequest) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // id is checked before the body, so when both are null the error names id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling backgroundAssetsUpdateInstance");
        }

        // verify the required parameter 'backgroundAssetUpdateRequest' is set
        if (backgroundAssetUpdateRequest == null) {
            // A missing body is reported the same way as a missing id, with code 400 and no
            // network traffic.
            throw new ApiException(400, "Missing the required parameter 'backgroundAssetUpdateRequest' when calling backgroundAssetsUpdateInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id goes through ApiClient.urlEncode before it replaces {id}, exactly as in the GET,
        // so both calls address the same resource path.
        String localVarPath = "/v1/backgroundAssets/{id}"
                .replace("{id}", ApiClient.urlEncode(id));

        // No query parameters exist for this call, so the URI is always base plus path.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // Serialization happens before the method is set, so a mapping failure stops the build
            // and no partial request is returned.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(backgroundAssetUpdateRequest);
            // PATCH is set through method() with the serialized bytes because HttpRequest.Builder
            // has shortcuts only for GET, POST, PUT and DELETE.
            localVarRequestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // Runs last so it can override the headers, body or timeout chosen above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request for the PATCH call; both id and update body are mandatory and checked again at build
     * time.
     */
    public static final class BackgroundAssetsUpdateInstanceApiRequest {
        private final String id;
        private final BackgroundAssetUpdateRequest backgroundAssetUpdateRequest;

        private BackgroundAssetsUpdateInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // A builder missing either value fails here with NullPointerException, so a built
            // request always carries both.
            this.backgroundAssetUpdateRequest = Objects.requireNonNull(builder.backgroundAssetUpdateRequest,
                    "backgroundAssetUpdateRequest cannot be null");
        }

        public String id() {
            return id;
        }

        public BackgroundAssetUpdateRequest backgroundAssetUpdateRequest() {
            return backgroundAssetUpdateRequest;
        }

        /**
         * Sends this request through the given API instance and returns only the decoded body.
         */
        public BackgroundAssetResponse executeUsingApi(@Nonnull BackgroundAssetsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.backgroundAssetsUpdateInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable builder; each build() creates a new request from the values held at that moment.
         */
        public static class Builder {
            private String id;
            private BackgroundAssetUpdateRequest backgroundAssetUpdateRequest;

            /**
             * Rejects null immediately so the error points at this setter rather than at build().
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Rejects null immediately, like the id setter.
             */
            public Builder backgroundAssetUpdateRequest(
                    @Nonnull BackgroundAssetUpdateRequest backgroundAssetUpdateRequest) {
                this.backgroundAssetUpdateRequest = Objects
                        .requireNonNull(backgroundAssetUpdateRequest, "backgroundAssetUpdateRequest cannot be null");
                return this;
            }

            public BackgroundAssetsUpdateInstanceApiRequest build() {
                return new BackgroundAssetsUpdateInstanceApiRequest(this);
            }
        }
    }


    /**
     * Lists the versions of one asset as full resources, using the values of a prebuilt request.
     */
    public BackgroundAssetVersionsResponse backgroundAssetsVersionsGetToManyRelated(@Nonnull BackgroundAssetsVersionsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        return backgroundAssetsVersionsGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }

    private ApiResponse<BackgroundAssetVersionsResponse> backgroundAssetsVersionsGetToManyRelatedWithHttpInfo(@Nonnull BackgroundAssetsVersionsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // A null request object fails here with NullPointerException before any value is read.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        // Fifteen values are copied out below in the positional order the loose-parameter method
        // expects; most are List<String>, so swapping two would still compile, and the order must
        // match that signature exactly.
        String id = apiRequest.id();
        List<String> filterState = apiRequest.filterState();
        List<String> filterVersion = apiRequest.filterVersion();
        List<String> filterInternalBetaReleaseState = apiRequest.filterInternalBetaReleaseState();
        List<String> filterExternalBetaReleaseState = apiRequest.filterExternalBetaReleaseState();
        List<String> filterAppStoreReleaseState = apiRequest.filterAppStoreReleaseState();
        List<String> sort = apiRequest.sort();
        List<String> fieldsBackgroundAssetVersions = apiRequest.fieldsBackgroundAssetVersions();
        List<String> fieldsBackgroundAssetVersionInternalBetaReleases = apiRequest
                .fieldsBackgroundAssetVersionInternalBetaReleases();
        List<String> fieldsBackgroundAssetVersionExternalBetaReleases = apiRequest
                .fieldsBackgroundAssetVersionExternalBetaReleases();
        List<String> fieldsBackgroundAssetVersionAppStoreReleases = apiRequest
                .fieldsBackgroundAssetVersionAppStoreReleases();
        List<String> fieldsBackgroundAssetUploadFiles = apiRequest.fieldsBackgroundAssetUploadFiles();
        // limit is an Integer and cursor a String, so nulls here mean the caller left them unset.
        Integer limit = apiRequest.limit();
        String cursor = apiRequest.cursor();
        List<String> include = apiRequest.include();
        // Delegates to the loose-parameter method, whose argument order mirrors the local
        // variables above.
        return backgroundAssetsVersionsGetToManyRelatedWithHttpInfo(id, filterState, filterVersion,
                filterInternalBetaReleaseState, filterExternalBetaReleaseState, filterAppStoreReleaseState, sort,
                fieldsBackgroundAssetVersions, fieldsBackgroundAssetVersionInternalBetaReleases,
                fieldsBackgroundAssetVersionExternalBetaReleases, fieldsBackgroundAssetVersionAppStoreReleases,
                fieldsBackgroundAssetUploadFiles, limit, cursor, include);
    }
    /**
     * Get the versions of a background asset
     * 
     * @param id  (required)
     * @param filterState  (optional)
     * @param filterVersion  (optional)
     * @param filterInternalBetaReleaseState  (optional)
     * @param filterExternalBetaReleaseState  (optional)
     * @param filterAppStoreReleaseState  (optional)
     * @param sort  (optional)
     * @param fieldsBackgroundAssetVersions  (optional)
     * @param fieldsBackgroundAssetVersionInternalBetaReleases  (optional)
     * @param fieldsBackgroundAssetVersionExternalBetaReleases  (optional)
     * @param fieldsBackgroundAssetVersionAppStoreReleases  (optional)
     * @param fieldsBackgroundAssetUploadFiles  (optional)
     * @param limit  (optional)
     * @param cursor  (optional)
     * @param include  (optional)
     * @return BackgroundAssetVersionsResponse
     * @throws ApiException if fails to make API call
     */
    public BackgroundAssetVersionsResponse backgroundAssetsVersionsGetToManyRelated(@Nonnull String id, @Nullable List<String> filterState, @Nullable List<String> filterVersion, @Nullable List<String> filterInternalBetaReleaseState, @Nullable List<String> filterExternalBetaReleaseState, @Nullable List<String> filterAppStoreReleaseState, @Nullable List<String> sort, @Nullable List<String> fieldsBackgroundAssetVersions, @Nullable List<String> fieldsBackgroundAssetVersionInternalBetaReleases, @Nullable List<String> fieldsBackgroundAssetVersionExternalBetaReleases, @Nullable List<String> fieldsBackgroundAssetVersionAppStoreReleases, @Nullable List<String> fieldsBackgroundAssetUploadFiles, @Nullable Integer limit, @Nullable String cursor, @Nullable List<String> include) throws ApiException {
        // id is the only required argument; every other argument may be null and only affects the
        // query string.
        ApiResponse<BackgroundAssetVersionsResponse> localVarResponse = backgroundAssetsVersionsGetToManyRelatedWithHttpInfo(id, filterState, filterVersion, filterInternalBetaReleaseState, filterExternalBetaReleaseState, filterAppStoreReleaseState, sort, fieldsBackgroundAssetVersions, fieldsBackgroundAssetVersionInternalBetaReleases, fieldsBackgroundAssetVersionExternalBetaReleases, fieldsBackgroundAssetVersionAppStoreReleases, fieldsBackgroundAssetUploadFiles, limit, cursor, include);
        return localVarResponse.getData();
    }

    /**
     * Get the versions of a background asset
     * 
     * @param id  (required)
     * @param filterState  (optional)
     * @param filterVersion  (optional)
     * @param filterInternalBetaReleaseState  (optional)
     * @param filterExternalBetaReleaseState  (optional)
     * @param filterAppStoreReleaseState  (optional)
     * @param sort  (optional)
     * @param fieldsBackgroundAssetVersions  (optional)
     * @param fieldsBackgroundAssetVersionInternalBetaReleases  (optional)
     * @param fieldsBackgroundAssetVersionExternalBetaReleases  (optional)
     * @param fieldsBackgroundAssetVersionAppStoreReleases  (optional)
     * @param fieldsBackgroundAssetUploadFiles  (optional)
     * @param limit  (optional)
     * @param cursor  (optional)
     * @param include  (optional)
     * @return ApiResponse&lt;BackgroundAssetVersionsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BackgroundAssetVersionsResponse> backgroundAssetsVersionsGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> filterState, @Nullable List<String> filterVersion, @Nullable List<String> filterInternalBetaReleaseState, @Nullable List<String> filterExternalBetaReleaseState, @Nullable List<String> filterAppStoreReleaseState, @Nullable List<String> sort, @Nullable List<String> fieldsBackgroundAssetVersions, @Nullable List<String> fieldsBackgroundAssetVersionInternalBetaReleases, @Nullable List<String> fieldsBackgroundAssetVersionExternalBetaReleases, @Nullable List<String> fieldsBackgroundAssetVersionAppStoreReleases, @Nullable List<String> fieldsBackgroundAssetUploadFiles, @Nullable Integer limit, @Nullable String cursor, @Nullable List<String> include) throws ApiException {
        // Build request
        HttpRequest.Builder localVarRequestBuilder = backgroundAssetsVersionsGetToManyRelatedRequestBuilder(id, filterState, filterVersion, filterInternalBetaReleaseState, filterExternalBetaReleaseState, filterAppStoreReleaseState, sort, fieldsBackgroundAssetVersions, fieldsBackgroundAssetVersionInternalBetaReleases, fieldsBackgroundAssetVersionExternalBetaReleases, fieldsBackgroundAssetVersionAppStoreReleases, fieldsBackgroundAssetUploadFiles, limit, cursor, include);
        // Same send, intercept, status-check and decode sequence as the other calls; only the
        // operation name, request builder and decoded type differ.
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Runs before the status check below, so the interceptor also sees failed responses.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example 200/100 is 2 and passes, while 404/100 is 4 and raises an ApiException
            // named backgroundAssetsVersionsGetToManyRelated.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("backgroundAssetsVersionsGetToManyRelated", localVarResponse);
            }
            // Decodes into BackgroundAssetVersionsResponse, the full-resource listing type, unlike
            // the linkage type used by the relationship call.
            return new ApiResponse<BackgroundAssetVersionsResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BackgroundAssetVersionsResponse>() {})
                );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, as in the other send methods.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET for /v1/backgroundAssets/{id}/versions with up to fourteen optional query
     * keys.
     */
    private HttpRequest.Builder backgroundAssetsVersionsGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> filterState, @Nullable List<String> filterVersion, @Nullable List<String> filterInternalBetaReleaseState, @Nullable List<String> filterExternalBetaReleaseState, @Nullable List<String> filterAppStoreReleaseState, @Nullable List<String> sort, @Nullable List<String> fieldsBackgroundAssetVersions, @Nullable List<String> fieldsBackgroundAssetVersionInternalBetaReleases, @Nullable List<String> fieldsBackgroundAssetVersionExternalBetaReleases, @Nullable List<String> fieldsBackgroundAssetVersionAppStoreReleases, @Nullable List<String> fieldsBackgroundAssetUploadFiles, @Nullable Integer limit, @Nullable String cursor, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Only id is checked; every optional value may be null.
            throw new ApiException(400, "Missing the required parameter 'id' when calling backgroundAssetsVersionsGetToManyRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id goes through ApiClient.urlEncode before it replaces {id}, so for an id of abc the
        // path is /v1/backgroundAssets/abc/versions.
        String localVarPath = "/v1/backgroundAssets/{id}/versions"
                .replace("{id}", ApiClient.urlEncode(id));

        // Pairs are collected in the order listed below, which fixes the key order in the final
        // query string.
        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Filter keys are bracketed names sent literally; the three release-state filters use a
        // dotted path inside the bracket, such as filter[internalBetaRelease.state].
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[state]", filterState));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[version]", filterVersion));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[internalBetaRelease.state]", filterInternalBetaReleaseState));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[externalBetaRelease.state]", filterExternalBetaReleaseState));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[appStoreRelease.state]", filterAppStoreReleaseState));
        // sort is a list like the filters and goes through the same csv format name.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "sort", sort));
        // Each fields[...] key names one resource type, so the lists stay separate and each maps
        // to its own query key.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[backgroundAssetVersions]", fieldsBackgroundAssetVersions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[backgroundAssetVersionInternalBetaReleases]", fieldsBackgroundAssetVersionInternalBetaReleases));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[backgroundAssetVersionExternalBetaReleases]", fieldsBackgroundAssetVersionExternalBetaReleases));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[backgroundAssetVersionAppStoreReleases]", fieldsBackgroundAssetVersionAppStoreReleases));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[backgroundAssetUploadFiles]", fieldsBackgroundAssetUploadFiles));
        // limit and cursor are single values, so they use the two-argument parameterToPairs
        // without a collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("cursor", cursor));
        // include is added last, so when present it is the final key in the query string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        
        // Appends a question mark only when pairs were collected; with nothing set the URI is just
        // base plus path.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Each pair is written as name=value and pairs are joined by &, in collection order.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // With only limit yielding a pair and an id of abc, the URI is memberVarBaseUri
            // followed by /v1/backgroundAssets/abc/versions?limit= and the rendered value.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner.toString()));
            } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
            }

        // Only Accept is set, because the GET has no body.
        localVarRequestBuilder.header("Accept", "application/json");

        // The body publisher is explicitly empty, matching the GET method.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // Applied after every other setting, so the interceptor sees the final URI with its query
        // string.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request for the full versions listing; id is mandatory and the other fourteen values are
     * optional.
     */
    public static final class BackgroundAssetsVersionsGetToManyRelatedApiRequest {
        private final String id;
        private final List<String> filterState;
        private final List<String> filterVersion;
        private final List<String> filterInternalBetaReleaseState;
        private final List<String> filterExternalBetaReleaseState;
        private final List<String> filterAppStoreReleaseState;
        private final List<String> sort;
        private final List<String> fieldsBackgroundAssetVersions;
        private final List<String> fieldsBackgroundAssetVersionInternalBetaReleases;
        private final List<String> fieldsBackgroundAssetVersionExternalBetaReleases;
        private final List<String> fieldsBackgroundAssetVersionAppStoreReleases;
        private final List<String> fieldsBackgroundAssetUploadFiles;
        private final Integer limit;
        private final String cursor;
        private final List<String> include;

        private BackgroundAssetsVersionsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() without an id() call fails here with NullPointerException naming id.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // Optional values are copied as the Builder holds them, with no range or content
            // check, and lists keep the caller's references.
            this.filterState = builder.filterState;
            this.filterVersion = builder.filterVersion;
            this.filterInternalBetaReleaseState = builder.filterInternalBetaReleaseState;
            this.filterExternalBetaReleaseState = builder.filterExternalBetaReleaseState;
            this.filterAppStoreReleaseState = builder.filterAppStoreReleaseState;
            this.sort = builder.sort;
            this.fieldsBackgroundAssetVersions = builder.fieldsBackgroundAssetVersions;
            this.fieldsBackgroundAssetVersionInternalBetaReleases = builder.fieldsBackgroundAssetVersionInternalBetaReleases;
            this.fieldsBackgroundAssetVersionExternalBetaReleases = builder.fieldsBackgroundAssetVersionExternalBetaReleases;
            this.fieldsBackgroundAssetVersionAppStoreReleases = builder.fieldsBackgroundAssetVersionAppStoreReleases;
            this.fieldsBackgroundAssetUploadFiles = builder.fieldsBackgroundAssetUploadFiles;
            // limit is not range-checked here, so zero or negative values are stored as given.
            this.limit = builder.limit;
            this.cursor = builder.cursor;
            this.include = builder.include;
        }

        public String id() {
            return id;
        }

        public List<String> filterState() {
            return filterState;
        }

        public List<String> filterVersion() {
            return filterVersion;
        }

        public List<String> filterInternalBetaReleaseState() {
            return filterInternalBetaReleaseState;
        }

        public List<String> filterExternalBetaReleaseState() {
            return filterExternalBetaReleaseState;
        }

        public List<String> filterAppStoreReleaseState() {
            return filterAppStoreReleaseState;
        }

        public List<String> sort() {
            return sort;
        }

        public List<String> fieldsBackgroundAssetVersions() {
            return fieldsBackgroundAssetVersions;
        }

        public List<String> fieldsBackgroundAssetVersionInternalBetaReleases() {
            return fieldsBackgroundAssetVersionInternalBetaReleases;
        }

        public List<String> fieldsBackgroundAssetVersionExternalBetaReleases() {
            return fieldsBackgroundAssetVersionExternalBetaReleases;
        }

        public List<String> fieldsBackgroundAssetVersionAppStoreReleases() {
            return fieldsBackgroundAssetVersionAppStoreReleases;
        }

        public List<String> fieldsBackgroundAssetUploadFiles() {
            return fieldsBackgroundAssetUploadFiles;
        }

        public Integer limit() {
            return limit;
        }

        public String cursor() {
            return cursor;
        }

        public List<String> include() {
            return include;
        }

        /**
         * Sends this request through the given API instance and returns only the decoded listing.
         */
        public BackgroundAssetVersionsResponse executeUsingApi(@Nonnull BackgroundAssetsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.backgroundAssetsVersionsGetToManyRelated(this);
        }

        /**
         * Each call returns a new builder with every value unset.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Optional setters accept null, which clears a value set earlier; only id() rejects null
         * at once.
         */
        public static class Builder {
            private String id;
            private List<String> filterState;
            private List<String> filterVersion;
            private List<String> filterInternalBetaReleaseState;
            private List<String> filterExternalBetaReleaseState;
            private List<String> filterAppStoreReleaseState;
            private List<String> sort;
            private List<String> fieldsBackgroundAssetVersions;
            private List<String> fieldsBackgroundAssetVersionInternalBetaReleases;
            private List<String> fieldsBackgroundAssetVersionExternalBetaReleases;
            private List<String> fieldsBackgroundAssetVersionAppStoreReleases;
            private List<String> fieldsBackgroundAssetUploadFiles;
            private Integer limit;
            private String cursor;
            private List<String> include;

            /**
             * Rejects null immediately, so the constructor's check only catches a builder where
             * id() was never called.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Stores the caller's list itself, not a copy, as do all list setters in this builder.
             */
            public Builder filterState(@Nullable List<String> filterState) {
                this.filterState = filterState;
                return this;
            }

            public Builder filterVersion(@Nullable List<String> filterVersion) {
                this.filterVersion = filterVersion;
                return this;
            }

            public Builder filterInternalBetaReleaseState(@Nullable List<String> filterInternalBetaReleaseState) {
                this.filterInternalBetaReleaseState = filterInternalBetaReleaseState;
                return this;
            }

            public Builder filterExternalBetaReleaseState(@Nullable List<String> filterExternalBetaReleaseState) {
                this.filterExternalBetaReleaseState = filterExternalBetaReleaseState;
                return this;
            }

            public Builder filterAppStoreReleaseState(@Nullable List<String> filterAppStoreReleaseState) {
                this.filterAppStoreReleaseState = filterAppStoreReleaseState;
                return this;
            }

            public Builder sort(@Nullable List<String> sort) {
                this.sort = sort;
                return this;
            }

            public Builder fieldsBackgroundAssetVersions(@Nullable List<String> fieldsBackgroundAssetVersions) {
                this.fieldsBackgroundAssetVersions = fieldsBackgroundAssetVersions;
                return this;
            }

            public Builder fieldsBackgroundAssetVersionInternalBetaReleases(
                    @Nullable List<String> fieldsBackgroundAssetVersionInternalBetaReleases) {
                this.fieldsBackgroundAssetVersionInternalBetaReleases = fieldsBackgroundAssetVersionInternalBetaReleases;
                return this;
            }

            public Builder fieldsBackgroundAssetVersionExternalBetaReleases(
                    @Nullable List<String> fieldsBackgroundAssetVersionExternalBetaReleases) {
                this.fieldsBackgroundAssetVersionExternalBetaReleases = fieldsBackgroundAssetVersionExternalBetaReleases;
                return this;
            }

            public Builder fieldsBackgroundAssetVersionAppStoreReleases(
                    @Nullable List<String> fieldsBackgroundAssetVersionAppStoreReleases) {
                this.fieldsBackgroundAssetVersionAppStoreReleases = fieldsBackgroundAssetVersionAppStoreReleases;
                return this;
            }

            public Builder fieldsBackgroundAssetUploadFiles(@Nullable List<String> fieldsBackgroundAssetUploadFiles) {
                this.fieldsBackgroundAssetUploadFiles = fieldsBackgroundAssetUploadFiles;
                return this;
            }

            /**
             * No range check: zero or negative values are stored as given.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * Stored as given; this class does not read or produce cursor values itself.
             */
            public Builder cursor(@Nullable String cursor) {
                this.cursor = cursor;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Each call creates a new request from the values held at that moment.
             */
            public BackgroundAssetsVersionsGetToManyRelatedApiRequest build() {
                return new BackgroundAssetsVersionsGetToManyRelatedApiRequest(this);
            }
        }
    }


    /**
     * Lists the versions of one asset as relationship linkages from the relationships path, using
     * the values of a prebuilt request.
     */
    public BackgroundAssetVersionsLinkagesResponse backgroundAssetsVersionsGetToManyRelationship(@Nonnull BackgroundAssetsVersionsGetToManyRelationshipApiRequest apiRequest) throws ApiException {
        return backgroundAssetsVersionsGetToManyRelationshipWithHttpInfo(apiRequest).getData();
    }

    private ApiResponse<BackgroundAssetVersionsLinkagesResponse> backgroundAssetsVersionsGetToManyRelationshipWithHttpInfo(@Nonnull BackgroundAssetsVersionsGetToManyRelationshipApiRequest apiRequest) throws ApiException {
        // A null request object fails here with NullPointerException before any value is read.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        Integer limit = apiRequest.limit();
        String cursor = apiRequest.cursor();
        // id is non-null because the request's constructor enforced it; limit and cursor may be
        // null.
        return backgroundAssetsVersionsGetToManyRelationshipWithHttpInfo(id, limit, cursor);
    }
    /**
     * Get the versions of a background asset
     * 
     * @param id  (required)
     * @param limit  (optional)
     * @param cursor  (optional)
     * @return BackgroundAssetVersionsLinkagesResponse
     * @throws ApiException if fails to make API call
     */
    public BackgroundAssetVersionsLinkagesResponse backgroundAssetsVersionsGetToManyRelationship(@Nonnull String id, @Nullable Integer limit, @Nullable String cursor) throws ApiException {
        // Loose-parameter overload: a null id reaches the request builder and becomes an
        // ApiException with code 400.
        ApiResponse<BackgroundAssetVersionsLinkagesResponse> localVarResponse = backgroundAssetsVersionsGetToManyRelationshipWithHttpInfo(id, limit, cursor);
        return localVarResponse.getData();
    }

    /**
     * Get the versions of a background asset
     * 
     * @param id  (required)
     * @param limit  (optional)
     * @param cursor  (optional)
     * @return ApiResponse&lt;BackgroundAssetVersionsLinkagesResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BackgroundAssetVersionsLinkagesResponse> backgroundAssetsVersionsGetToManyRelationshipWithHttpInfo(@Nonnull String id, @Nullable Integer limit, @Nullable String cursor) throws ApiException {
        // Build request
        HttpRequest.Builder localVarRequestBuilder = backgroundAssetsVersionsGetToManyRelationshipRequestBuilder(id, limit, cursor);
        // Same send, intercept, status-check and decode sequence as the other calls; only the
        // operation name, request builder and decoded type differ.
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Runs before the status check below, so the interceptor also sees failed responses.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example 200/100 is 2 and passes, while 403/100 is 4 and raises an ApiException
            // named backgroundAssetsVersionsGetToManyRelationship.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("backgroundAssetsVersionsGetToManyRelationship", localVarResponse);
            }
            // Decodes into BackgroundAssetVersionsLinkagesResponse rather than the full versions
            // model used by the related listing.
            return new ApiResponse<BackgroundAssetVersionsLinkagesResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BackgroundAssetVersionsLinkagesResponse>() {})
                );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, as in the other send methods.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Accepts only limit and cursor; the relationships path has no filter, sort, fields or include
     * parameters.
     */
    private HttpRequest.Builder backgroundAssetsVersionsGetToManyRelationshipRequestBuilder(@Nonnull String id, @Nullable Integer limit, @Nullable String cursor) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling backgroundAssetsVersionsGetToManyRelationship");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id goes through ApiClient.urlEncode before it replaces {id}; for an id of abc the
        // path is /v1/backgroundAssets/abc/relationships/versions.
        String localVarPath = "/v1/backgroundAssets/{id}/relationships/versions"
                .replace("{id}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // limit is added before cursor, so when both yield pairs the query reads limit first, then
        // cursor.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("cursor", cursor));
        
        // Appends a question mark only when pairs were collected; otherwise the URI is base plus
        // path.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner.toString()));
            } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
            }

        // Only Accept is set, because the GET has no body.
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // Applied after every other setting, so the interceptor sees the final URI and headers.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request for the linkage listing; id is mandatory, while limit and cursor are optional and
     * stored without checks.
     */
    public static final class BackgroundAssetsVersionsGetToManyRelationshipApiRequest {
        private final String id;
        private final Integer limit;
        private final String cursor;

        private BackgroundAssetsVersionsGetToManyRelationshipApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() without an id() call fails here with NullPointerException naming id.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.limit = builder.limit;
            this.cursor = builder.cursor;
        }

        public String id() {
            return id;
        }

        public Integer limit() {
            return limit;
        }

        public String cursor() {
            return cursor;
        }

        /**
         * Sends this request through the given API instance and returns only the decoded linkages.
         */
        public BackgroundAssetVersionsLinkagesResponse executeUsingApi(@Nonnull BackgroundAssetsApi api)
                throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.backgroundAssetsVersionsGetToManyRelationship(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable builder; only id() rejects null, and limit and cursor setters accept null to
         * clear an earlier value.
         */
        public static class Builder {
            private String id;
            private Integer limit;
            private String cursor;

            /**
             * Rejects null immediately, so the constructor's check only catches a builder where
             * id() was never called.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * No range check: zero or negative values are stored as given.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            public Builder cursor(@Nullable String cursor) {
                this.cursor = cursor;
                return this;
            }

            /**
             * Each call creates a new request from the values held at that moment.
             */
            public BackgroundAssetsVersionsGetToManyRelationshipApiRequest build() {
                return new BackgroundAssetsVersionsGetToManyRelationshipApiRequest(this);
            }
        }
    }
}
