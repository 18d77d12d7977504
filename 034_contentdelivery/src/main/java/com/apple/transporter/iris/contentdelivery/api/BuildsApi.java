/*
 * Wraps the HTTP endpoints under /v1/builds: reading a build, its app, its build delivery files
 * and three single asset files, reading and removing its delivery notification linkages, listing
 * builds, creating one and deleting one. Each operation has two public forms, a positional
 * overload and one that takes an immutable request object made by a nested Builder. Both forms
 * feed a private WithHttpInfo method, which calls a matching RequestBuilder method and sends the
 * request with the HTTP client, mapper, base URI, timeout and interceptors inherited from
 * AbstractApi. Public methods return at most the decoded body. A non-2xx status is thrown through
 * getApiException, and I/O failures and interrupts are wrapped in ApiException.
 */
package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.AppResponse;
import com.apple.transporter.iris.contentdelivery.model.BuildCreateRequest;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileResponse;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFilesResponse;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryNotificationsLinkagesRequest;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryNotificationsLinkagesResponse;
import com.apple.transporter.iris.contentdelivery.model.BuildResponse;
import com.apple.transporter.iris.contentdelivery.model.BuildsResponse;
import com.apple.transporter.iris.contentdelivery.model.DeliveryNotificationsResponse;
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
 * Declares no fields of its own. Every operation reads the memberVar fields inherited from
 * AbstractApi, so a change to them affects all the calls below. Each public method blocks the
 * calling thread until the response arrives, because it uses the synchronous HttpClient.send.
 */
public class BuildsApi extends AbstractApi {
    /**
     * Hands apiClient to the AbstractApi constructor. The HTTP client, object mapper, base URI,
     * timeout and interceptors used by every operation are inherited from that superclass.
     */
    public BuildsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Delegates to the other constructor with an ApiClient made by its no-argument constructor,
     * for callers that do not supply their own.
     */
    public BuildsApi() {
        this(new ApiClient());
    }

    /**
     * Get the app that’s linked to the specified build.
     *
     * @param apiRequest Request with id, fieldsApps. (required)
     * @return AppResponse
     * @throws ApiException if fails to make API call
     */
    public AppResponse buildsAppGetToOneRelated(@Nonnull BuildsAppGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Returns only the decoded AppResponse, so the status code and headers in the ApiResponse
        // are dropped. A null apiRequest fails in the helper with NullPointerException rather than
        // ApiException.
        return buildsAppGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Unpacks the request object and forwards to the positional helper, so both entry points build
     * the same HTTP request. The id was already checked for null when the request object was
     * built, so the later id check can only fire for positional callers.
     */
    private ApiResponse<AppResponse> buildsAppGetToOneRelatedWithHttpInfo(@Nonnull BuildsAppGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsApps = apiRequest.fieldsApps();
        return buildsAppGetToOneRelatedWithHttpInfo(id, fieldsApps);
    }

    /**
     * Get the app that’s linked to the specified build.
     *
     * @param id The build ID (required)
     * @param fieldsApps Fields to return for apps (optional)
     * @return AppResponse
     * @throws ApiException if fails to make API call
     */
    public AppResponse buildsAppGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsApps) throws ApiException {
        // Positional entry point. A null id travels on to the request builder and raises
        // ApiException with code 400 before anything is sent, while a null fieldsApps is allowed
        // and just adds no field selection.
        ApiResponse<AppResponse> localVarResponse = buildsAppGetToOneRelatedWithHttpInfo(id, fieldsApps);
        return localVarResponse.getData();
    }

    /**
     * Get the app that’s linked to the specified build.
     *
     * @param id The build ID (required)
     * @param fieldsApps Fields to return for apps (optional)
     * @return ApiResponse&lt;AppResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AppResponse> buildsAppGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsApps) throws ApiException {
        // The request is built before the try block, so argument checks and URI assembly run
        // before any network I/O. An ApiException from the builder propagates unwrapped, and an
        // IllegalArgumentException from URI.create escapes unchecked.
        HttpRequest.Builder localVarRequestBuilder = buildsAppGetToOneRelatedRequestBuilder(id, fieldsApps);
        try {
            // Sends synchronously and keeps the body as an unread InputStream, so Jackson can
            // decode it straight from the stream below.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Runs before the status check, so the response interceptor sees error responses as
            // well as successful ones. It receives the response while the body stream is still
            // unread.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps only the hundreds digit. For example, 200 and 204 give 2 and
            // continue, 302 gives 3 and 404 gives 4, and both of those are thrown. Any status from
            // 200 to 299 counts as success.
            if (localVarResponse.statusCode() / 100 != 2) {
                // The operation name and the raw response go to the inherited getApiException, and
                // the exception it returns is thrown from here.
                throw getApiException("buildsAppGetToOneRelated", localVarResponse);
            }
            // Packs the status, header map and decoded body into an ApiResponse. The anonymous
            // TypeReference subclass keeps AppResponse as a generic type that Jackson can read at
            // runtime. A null body leaves the data null, and a malformed body makes readValue
            // throw an IOException, which the next catch wraps.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AppResponse>() {
                    })
            );
        } catch (IOException e) {
            // Covers send failures, request timeouts (HttpTimeoutException is an IOException) and
            // JSON decoding errors, so callers deal with one checked type.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Throwing InterruptedException clears the thread's interrupt flag. Setting it again
            // before wrapping lets code further up the stack still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Assembles the request but does not send it, and the caller takes the returned builder. The
     * steps run in a fixed order: validate, expand the path, collect query pairs, set headers and
     * verb, set the timeout, and apply the request interceptor last.
     */
    private HttpRequest.Builder buildsAppGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsApps) throws ApiException {
        // The @Nonnull annotation is not enforced at runtime, so this check is the guard for
        // positional callers. Without it, a null id would reach ApiClient.urlEncode and the path
        // replace.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsAppGetToOneRelated");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The id goes through ApiClient.urlEncode before it replaces the {id} placeholder. For an
        // id of 42, the path becomes /v1/builds/42/app.
        String localVarPath = "/v1/builds/{id}/app"
                .replace("{id}", ApiClient.urlEncode(id));
        // Pairs are appended in call order, and that order becomes the order of the query string.
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // fieldsApps is added under the name fields[apps] with the "csv" collection format. The
        // method accepts a null list, and whatever pairs parameterToPairs returns for it decide
        // whether a query string appears.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
        // With no pairs collected, the URI is just base plus path, so no '?' is appended.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            // Each pair becomes name=value, and the pairs are joined with '&'. For example, one
            // pair named fields[apps] with value v gives base + /v1/builds/42/app?fields[apps]=v.
            // Names and values are joined as getName and getValue return them, with no further
            // encoding in this method.
            StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // URI.create throws IllegalArgumentException for a string that does not parse as a
            // URI. Nothing here catches it, so it leaves the call as an unchecked exception, not
            // as ApiException.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Asks for JSON, the format the send method decodes with the object mapper.
        localVarRequestBuilder.header("Accept", "application/json");
        // GET carries no payload, so an empty body publisher is given along with the verb.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // A timeout is set on the request only when one is configured. If the response does not
        // arrive in time, send throws HttpTimeoutException, which the caller wraps in
        // ApiException.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied last so the interceptor sees the finished builder and can override the URI,
        // headers, verb or timeout. If it ran earlier, the lines after it would overwrite its
        // changes.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable parameter holder for the app lookup. Its fields are final and set only from a
     * Builder. The list reference is stored as given, not copied, so later changes to the caller's
     * list are visible through fieldsApps().
     */
    public static final class BuildsAppGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsApps;

        /**
         * Private, so instances come only from Builder.build(). The id is checked again because a
         * Builder whose id setter was never called still holds null. For example,
         * newBuilder().build() throws NullPointerException with the message "id cannot be null".
         */
        private BuildsAppGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsApps = builder.fieldsApps;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsApps() {
            return fieldsApps;
        }

        /**
         * Lets building and sending be chained. The request is passed back to the request-object
         * overload on api, so it behaves exactly like calling that method directly.
         */
        public AppResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsAppGetToOneRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable and not synchronized. Its fields start as null, and each setter overwrites any
         * earlier value and returns the same Builder for chaining.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsApps;

            /**
             * Rejects null at once, so a missing id fails where it is set rather than later at
             * build().
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Null is accepted and leaves the app field selection unset.
             */
            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            /**
             * Each call creates a new request object, so one Builder can produce several requests.
             * Setter calls made after build() do not change requests already built, apart from any
             * list they share by reference.
             */
            public BuildsAppGetToOneRelatedApiRequest build() {
                return new BuildsAppGetToOneRelatedApiRequest(this);
            }
        }
    }
    /**
     * Get a build’s description asset.
     *
     * @param apiRequest Request with id, fieldsBuildDeliveryFiles, fieldsBuilds, include. (required)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildsBuildAssetDescriptionGetToOneRelated(@Nonnull BuildsBuildAssetDescriptionGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Same flow as the app lookup, but it reads /v1/builds/{id}/buildAssetDescription and
        // decodes a BuildDeliveryFileResponse. Only the body is returned.
        return buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Copies the four request fields in the order the positional helper expects. The three lists
     * share the type List<String>, so swapping two of them would still compile but would send
     * values under the wrong query names.
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(@Nonnull BuildsBuildAssetDescriptionGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        List<String> include = apiRequest.include();
        return buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
    }

    /**
     * Get a build’s description asset.
     *
     * @param id The build ID (required)
     * @param fieldsBuildDeliveryFiles Fields to return for build delivery files (optional)
     * @param fieldsBuilds Fields to return for included builds (optional)
     * @param include Relationships to include (optional)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildsBuildAssetDescriptionGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // The id is required, and each of the three lists may be null on its own. Each non-null
        // list becomes its own query parameter.
        ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        return localVarResponse.getData();
    }

    /**
     * Get a build’s description asset.
     *
     * @param id The build ID (required)
     * @param fieldsBuildDeliveryFiles Fields to return for build delivery files (optional)
     * @param fieldsBuilds Fields to return for included builds (optional)
     * @param include Relationships to include (optional)
     * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetDescriptionGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // Validation errors raised while building propagate before the try block, so they are
        // never wrapped a second time.
        HttpRequest.Builder localVarRequestBuilder = buildsBuildAssetDescriptionGetToOneRelatedRequestBuilder(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        try {
            // Blocks until the response headers arrive. The body stays an open stream until
            // readValue consumes it.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Rejects 1xx, 3xx, 4xx and 5xx alike, so a redirect status that reaches this point is
            // treated as a failure, not followed.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsBuildAssetDescriptionGetToOneRelated", localVarResponse);
            }
            // Decodes straight from the stream into BuildDeliveryFileResponse. If decoding fails,
            // readValue throws an IOException that the catch below wraps.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildDeliveryFileResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Sets the interrupt status again before wrapping, as each operation in this class
            // does.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Three optional lists become the query parameters. The order of the addAll calls fixes their
     * order in the URI.
     */
    private HttpRequest.Builder buildsBuildAssetDescriptionGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // Positional callers can pass null here. Callers using a request object cannot reach this
        // with a null id, because the request constructor already rejected it.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsBuildAssetDescriptionGetToOneRelated");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // For an id of 42, the path becomes /v1/builds/42/buildAssetDescription.
        String localVarPath = "/v1/builds/{id}/buildAssetDescription"
                .replace("{id}", ApiClient.urlEncode(id));
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // fields[buildDeliveryFiles] is added first, then fields[builds], then include. With all
        // three set, the query has the form
        // fields[buildDeliveryFiles]=…&fields[builds]=…&include=….
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // The bare path is used only when none of the three lists produced a pair.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // The JSON Accept header is set after the URI, so an interceptor that runs later can still
        // replace it.
        localVarRequestBuilder.header("Accept", "application/json");
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // The request interceptor receives the builder, not a built HttpRequest, so it can still
        // add headers before send builds it.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Holds the id and three optional lists for the description-asset lookup. It has the same
     * shape as the build-asset and asset-spi request classes, but the types are distinct, so an
     * instance of one cannot be passed to another operation.
     */
    public static final class BuildsBuildAssetDescriptionGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsBuilds;
        private final List<String> include;

        /**
         * The id is checked again because the builder's id field starts as null. The lists are
         * taken as they are, including null.
         */
        private BuildsBuildAssetDescriptionGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsBuilds = builder.fieldsBuilds;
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
         * Sends this request through the description-asset operation of the given api. The request
         * object keeps no reference to any api, so it can be reused with several.
         */
        public BuildDeliveryFileResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsBuildAssetDescriptionGetToOneRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable setter chain. Only id is mandatory, and its absence is detected when build()
         * runs.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsBuilds;
            private List<String> include;

            /**
             * Fails fast on null, so a null id is caught at this call rather than at build().
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * A null list leaves the file field selection unset.
             */
            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * A null include adds no relationships to the query.
             */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Produces a new immutable snapshot of the current setter values on each call.
             */
            public BuildsBuildAssetDescriptionGetToOneRelatedApiRequest build() {
                return new BuildsBuildAssetDescriptionGetToOneRelatedApiRequest(this);
            }
        }
    }
    /**
     * Get a build’s build asset.
     *
     * @param apiRequest Request with id, fieldsBuildDeliveryFiles, fieldsBuilds, include. (required)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildsBuildAssetGetToOneRelated(@Nonnull BuildsBuildAssetGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Reads /v1/builds/{id}/buildAsset and returns only the decoded BuildDeliveryFileResponse.
        // The result type is the same as for the description and spi lookups; only the path
        // differs.
        return buildsBuildAssetGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Extracts id, the two field lists and include in the positional helper's parameter order. The
     * null check on apiRequest raises NullPointerException, not ApiException.
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetGetToOneRelatedWithHttpInfo(@Nonnull BuildsBuildAssetGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        List<String> include = apiRequest.include();
        return buildsBuildAssetGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
    }

    /**
     * Get a build’s build asset.
     *
     * @param id The build ID (required)
     * @param fieldsBuildDeliveryFiles Fields to return for build delivery files (optional)
     * @param fieldsBuilds Fields to return for included builds (optional)
     * @param include Relationships to include (optional)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildsBuildAssetGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // A null id becomes ApiException with code 400 from the request builder, and no request is
        // sent.
        ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildsBuildAssetGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        return localVarResponse.getData();
    }

    /**
     * Get a build’s build asset.
     *
     * @param id The build ID (required)
     * @param fieldsBuildDeliveryFiles Fields to return for build delivery files (optional)
     * @param fieldsBuilds Fields to return for included builds (optional)
     * @param include Relationships to include (optional)
     * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // Request construction happens outside the try, so only send and decode failures reach the
        // catch blocks.
        HttpRequest.Builder localVarRequestBuilder = buildsBuildAssetGetToOneRelatedRequestBuilder(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        try {
            // Synchronous send with a streaming body handler, so the whole body is not buffered
            // into memory before decoding.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor is called for every response, including ones about to be
            // rejected by the status check.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example, 201/100 = 2 passes, while 401/100 = 4 throws through getApiException.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsBuildAssetGetToOneRelated", localVarResponse);
            }
            // The header map from the response is placed in the ApiResponse next to the status and
            // decoded data, but the public method returns only the data.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildDeliveryFileResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost once it is turned into a
            // checked ApiException.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Validates the id, expands /v1/builds/{id}/buildAsset, adds up to three query parameters, and
     * finishes with the Accept header, GET verb, optional timeout and interceptor.
     */
    private HttpRequest.Builder buildsBuildAssetGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // Reached with null only through the positional overload, because the request-object path
        // has already rejected a null id.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsBuildAssetGetToOneRelated");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // For an id of 42, the path becomes /v1/builds/42/buildAsset.
        String localVarPath = "/v1/builds/{id}/buildAsset"
                .replace("{id}", ApiClient.urlEncode(id));
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // All three parameters use the "csv" format, and their order here is their order in the
        // URI.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // If every list yields no pairs, the URI has no query part.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            // The pairs are joined with '&' after a single '?'. For example, one include pair with
            // value v gives /v1/builds/42/buildAsset?include=v.
            StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        localVarRequestBuilder.header("Accept", "application/json");
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // Without a configured timeout, no per-request timeout is set on this builder.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Runs after every other setting, so its changes are the ones that take effect.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the build-asset lookup. The final fields are set once from a Builder.
     */
    public static final class BuildsBuildAssetGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsBuilds;
        private final List<String> include;

        /**
         * Private constructor. Building without an id throws NullPointerException, so every
         * instance has a non-null id.
         */
        private BuildsBuildAssetGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsBuilds = builder.fieldsBuilds;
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
         * Dispatches to the build-asset operation. A null api is rejected with
         * NullPointerException before any request is made.
         */
        public BuildDeliveryFileResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsBuildAssetGetToOneRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder whose fields start as null. Calling a setter twice keeps the last value.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsBuilds;
            private List<String> include;

            /**
             * Checks for null immediately and returns this for chaining.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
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

            /**
             * Each call creates a separate request object from the current builder state.
             */
            public BuildsBuildAssetGetToOneRelatedApiRequest build() {
                return new BuildsBuildAssetGetToOneRelatedApiRequest(this);
            }
        }
    }
    /**
     * Get a build’s build asset spi.
     *
     * @param apiRequest Request with id, fieldsBuildDeliveryFiles, fieldsBuilds, include. (required)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildsBuildAssetSpiGetToOneRelated(@Nonnull BuildsBuildAssetSpiGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Reads /v1/builds/{id}/buildAssetSpi. Apart from the path and the operation name passed
        // to getApiException, it behaves like the two other single-asset lookups.
        return buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Moves the request fields into the positional helper in declaration order. The apiRequest
     * null check throws NullPointerException.
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(@Nonnull BuildsBuildAssetSpiGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        List<String> include = apiRequest.include();
        return buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
    }

    /**
     * Get a build’s build asset spi.
     *
     * @param id The build ID (required)
     * @param fieldsBuildDeliveryFiles Fields to return for build delivery files (optional)
     * @param fieldsBuilds Fields to return for included builds (optional)
     * @param include Relationships to include (optional)
     * @return BuildDeliveryFileResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFileResponse buildsBuildAssetSpiGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // Returns the body only. id must be non-null, and the three lists are optional.
        ApiResponse<BuildDeliveryFileResponse> localVarResponse = buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        return localVarResponse.getData();
    }

    /**
     * Get a build’s build asset spi.
     *
     * @param id The build ID (required)
     * @param fieldsBuildDeliveryFiles Fields to return for build delivery files (optional)
     * @param fieldsBuilds Fields to return for included builds (optional)
     * @param include Relationships to include (optional)
     * @return ApiResponse&lt;BuildDeliveryFileResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFileResponse> buildsBuildAssetSpiGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        // A build-time ApiException, such as a missing id, propagates here before any connection
        // is opened.
        HttpRequest.Builder localVarRequestBuilder = buildsBuildAssetSpiGetToOneRelatedRequestBuilder(id, fieldsBuildDeliveryFiles, fieldsBuilds, include);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Observes the raw response before status handling, whether the status is success or
            // failure.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Any status outside 200–299 fails, for example 500/100 = 5.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsBuildAssetSpiGetToOneRelated", localVarResponse);
            }
            // Uses a fresh anonymous TypeReference for BuildDeliveryFileResponse so Jackson knows
            // the target type.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildDeliveryFileResponse>() {
                    })
            );
        } catch (IOException e) {
            // Network, timeout and JSON decoding failures all end up as ApiException.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Keeps the thread's interrupted state visible to callers.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Assembles the asset-spi request with the same steps and parameter names as the other
     * single-asset builders.
     */
    private HttpRequest.Builder buildsBuildAssetSpiGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable List<String> include) throws ApiException {
        if (id == null) {
            // The message names the operation, which helps tell apart the three asset lookups that
            // share parameter names.
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsBuildAssetSpiGetToOneRelated");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // For an id of 42, the path becomes /v1/builds/42/buildAssetSpi.
        String localVarPath = "/v1/builds/{id}/buildAssetSpi"
                .replace("{id}", ApiClient.urlEncode(id));
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The same three csv-formatted parameters as the other asset lookups, in the same order.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // The '?' is added only on this branch, so a request without parameters never ends in
            // an empty query.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        localVarRequestBuilder.header("Accept", "application/json");
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // The optional timeout is applied after the verb and before the interceptor, so the
        // interceptor can still change it.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the asset-spi lookup. The list fields keep the references the caller
     * passed to the Builder.
     */
    public static final class BuildsBuildAssetSpiGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsBuildDeliveryFiles;
        private final List<String> fieldsBuilds;
        private final List<String> include;

        /**
         * The id is required when built, and the three lists are copied as references, null
         * included.
         */
        private BuildsBuildAssetSpiGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsBuilds = builder.fieldsBuilds;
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
         * Sends this request with the given api and returns its BuildDeliveryFileResponse.
         */
        public BuildDeliveryFileResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsBuildAssetSpiGetToOneRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder with nullable list fields. Only id must be set before build().
         */
        public static class Builder {
            private String id;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsBuilds;
            private List<String> include;

            /**
             * Throws NullPointerException for a null id as soon as it is passed in.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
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

            /**
             * Checks the id and produces an immutable request object.
             */
            public BuildsBuildAssetSpiGetToOneRelatedApiRequest build() {
                return new BuildsBuildAssetSpiGetToOneRelatedApiRequest(this);
            }
        }
    }
    /**
     * Get a build’s build delivery files.
     *
     * @param apiRequest Request with id, filterAssetToken, filterAssetType, filterFileName, fieldsBuildDeliveryFiles, fieldsBuilds, limit, include. (required)
     * @return BuildDeliveryFilesResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFilesResponse buildsBuildDeliveryFilesGetToManyRelated(@Nonnull BuildsBuildDeliveryFilesGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // Lists the delivery files of a build, with optional filters, field selection, page size
        // and include, and returns only the decoded BuildDeliveryFilesResponse.
        return buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Passes eight values to the positional helper in a fixed order. Five of them are
     * List<String>, so this order must match the helper's signature exactly, or filters would be
     * sent under the wrong names.
     */
    private ApiResponse<BuildDeliveryFilesResponse> buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(@Nonnull BuildsBuildDeliveryFilesGetToManyRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> filterAssetToken = apiRequest.filterAssetToken();
        List<String> filterAssetType = apiRequest.filterAssetType();
        List<String> filterFileName = apiRequest.filterFileName();
        List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        Integer limit = apiRequest.limit();
        List<String> include = apiRequest.include();
        return buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(id, filterAssetToken, filterAssetType, filterFileName, fieldsBuildDeliveryFiles, fieldsBuilds, limit, include);
    }

    /**
     * Get a build’s build delivery files.
     *
     * @param id The build ID (required)
     * @param filterAssetToken Filter by asset token (optional)
     * @param filterAssetType Filter by asset type (optional)
     * @param filterFileName Filter by file name (optional)
     * @param fieldsBuildDeliveryFiles Fields to return for build delivery files (optional)
     * @param fieldsBuilds Fields to return for included builds (optional)
     * @param limit Maximum resources per page. (optional)
     * @param include Relationship data to include in the response. (optional)
     * @return BuildDeliveryFilesResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryFilesResponse buildsBuildDeliveryFilesGetToManyRelated(@Nonnull String id, @Nullable List<String> filterAssetToken, @Nullable List<String> filterAssetType, @Nullable List<String> filterFileName, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include) throws ApiException {
        // id is the only required argument. Each of the seven others may be null and is then left
        // out of the query.
        ApiResponse<BuildDeliveryFilesResponse> localVarResponse = buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(id, filterAssetToken, filterAssetType, filterFileName, fieldsBuildDeliveryFiles, fieldsBuilds, limit, include);
        return localVarResponse.getData();
    }

    /**
     * Get a build’s build delivery files.
     *
     * @param id The build ID (required)
     * @param filterAssetToken Filter by asset token (optional)
     * @param filterAssetType Filter by asset type (optional)
     * @param filterFileName Filter by file name (optional)
     * @param fieldsBuildDeliveryFiles Fields to return for build delivery files (optional)
     * @param fieldsBuilds Fields to return for included builds (optional)
     * @param limit Maximum resources per page. (optional)
     * @param include Relationship data to include in the response. (optional)
     * @return ApiResponse&lt;BuildDeliveryFilesResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryFilesResponse> buildsBuildDeliveryFilesGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> filterAssetToken, @Nullable List<String> filterAssetType, @Nullable List<String> filterFileName, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include) throws ApiException {
        // Builds first, so a null id throws ApiException with code 400 without any I/O.
        HttpRequest.Builder localVarRequestBuilder = buildsBuildDeliveryFilesGetToManyRelatedRequestBuilder(id, filterAssetToken, filterAssetType, filterFileName, fieldsBuildDeliveryFiles, fieldsBuilds, limit, include);
        try {
            // Blocks for the response and keeps its body as a stream for decoding.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The interceptor sees the response before the status code is checked.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example, 200 continues to decoding, while 404/100 = 4 goes through
            // getApiException.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsBuildDeliveryFilesGetToManyRelated", localVarResponse);
            }
            // Decodes the JSON into BuildDeliveryFilesResponse. readValue errors become
            // IOException, which the catch below wraps.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildDeliveryFilesResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the InterruptedException.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds a GET with up to seven query parameters, added in this order: three filters, two
     * field selections, limit, then include.
     */
    private HttpRequest.Builder buildsBuildDeliveryFilesGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> filterAssetToken, @Nullable List<String> filterAssetType, @Nullable List<String> filterFileName, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include) throws ApiException {
        // Guards positional callers that pass a null id.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsBuildDeliveryFilesGetToManyRelated");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // For an id of 42, the path becomes /v1/builds/42/buildDeliveryFiles.
        String localVarPath = "/v1/builds/{id}/buildDeliveryFiles"
                .replace("{id}", ApiClient.urlEncode(id));
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Filter parameters use bracketed names such as filter[assetToken] and the "csv"
        // collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[assetToken]", filterAssetToken));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[assetType]", filterAssetType));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[fileName]", filterFileName));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        // limit uses the two-argument form with no collection format, because it is a single
        // Integer rather than a list.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        // include is added last, so it comes at the end of the query string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // Only when none of the seven values produced a pair is the bare path sent.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Joins every pair as name=value with '&'. For example, a filter[fileName] pair with
            // value f and a limit pair with value 10 give filter[fileName]=f&limit=10.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // The response is decoded as JSON, so JSON is requested.
        localVarRequestBuilder.header("Accept", "application/json");
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // The interceptor runs last and may change anything set above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the delivery-files listing. The Integer limit stays null when unset,
     * and the lists keep their caller references.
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
         * Only the id is checked. All seven other fields may be null.
         */
        private BuildsBuildDeliveryFilesGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.filterAssetToken = builder.filterAssetToken;
            this.filterAssetType = builder.filterAssetType;
            this.filterFileName = builder.filterFileName;
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.fieldsBuilds = builder.fieldsBuilds;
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
         * Runs this request through api's delivery-files listing and returns its result.
         */
        public BuildDeliveryFilesResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsBuildDeliveryFilesGetToManyRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable builder. Only id must be given, and every other setter accepts null.
         */
        public static class Builder {
            private String id;
            private List<String> filterAssetToken;
            private List<String> filterAssetType;
            private List<String> filterFileName;
            private List<String> fieldsBuildDeliveryFiles;
            private List<String> fieldsBuilds;
            private Integer limit;
            private List<String> include;

            /**
             * A null id is rejected here with NullPointerException.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder filterAssetToken(@Nullable List<String> filterAssetToken) {
                this.filterAssetToken = filterAssetToken;
                return this;
            }

            public Builder filterAssetType(@Nullable List<String> filterAssetType) {
                this.filterAssetType = filterAssetType;
                return this;
            }

            public Builder filterFileName(@Nullable List<String> filterFileName) {
                this.filterFileName = filterFileName;
                return this;
            }

            public Builder fieldsBuildDeliveryFiles(@Nullable List<String> fieldsBuildDeliveryFiles) {
                this.fieldsBuildDeliveryFiles = fieldsBuildDeliveryFiles;
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * A null limit leaves page size out of the query.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Creates a new immutable request and checks that id was set.
             */
            public BuildsBuildDeliveryFilesGetToManyRelatedApiRequest build() {
                return new BuildsBuildDeliveryFilesGetToManyRelatedApiRequest(this);
            }
        }
    }
    /**
     * Create a build.
     *
     * @param apiRequest Request with buildCreateRequest. (required)
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     */
    public BuildResponse buildsCreateInstance(@Nonnull BuildsCreateInstanceApiRequest apiRequest) throws ApiException {
        // Creates a build from the given BuildCreateRequest and returns the decoded BuildResponse
        // body.
        return buildsCreateInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Forwards the single body object. A null apiRequest throws NullPointerException.
     */
    private ApiResponse<BuildResponse> buildsCreateInstanceWithHttpInfo(@Nonnull BuildsCreateInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        BuildCreateRequest buildCreateRequest = apiRequest.buildCreateRequest();
        return buildsCreateInstanceWithHttpInfo(buildCreateRequest);
    }

    /**
     * Create a build.
     *
     * @param buildCreateRequest  (required)
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     */
    public BuildResponse buildsCreateInstance(@Nonnull BuildCreateRequest buildCreateRequest) throws ApiException {
        // A null buildCreateRequest becomes ApiException with code 400 from the request builder.
        ApiResponse<BuildResponse> localVarResponse = buildsCreateInstanceWithHttpInfo(buildCreateRequest);
        return localVarResponse.getData();
    }

    /**
     * Create a build.
     *
     * @param buildCreateRequest  (required)
     * @return ApiResponse&lt;BuildResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildResponse> buildsCreateInstanceWithHttpInfo(@Nonnull BuildCreateRequest buildCreateRequest) throws ApiException {
        // Serialization happens while the request is built, before the try, so a body that fails
        // to serialize raises ApiException before any connection.
        HttpRequest.Builder localVarRequestBuilder = buildsCreateInstanceRequestBuilder(buildCreateRequest);
        try {
            // Sends the POST synchronously and keeps the response body as a stream.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor runs for every response, before the status is judged.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example, 201/100 = 2 is accepted as success, while 409/100 = 4 is thrown.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsCreateInstance", localVarResponse);
            }
            // The response body is decoded as a BuildResponse, which describes the created build.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the interruption survives being wrapped.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Unlike the GET builders, it adds no query string. The request body is serialized into memory
     * here and attached as a POST.
     */
    private HttpRequest.Builder buildsCreateInstanceRequestBuilder(@Nonnull BuildCreateRequest buildCreateRequest) throws ApiException {
        // Positional callers are checked here, because the @Nonnull annotation does nothing at
        // runtime.
        if (buildCreateRequest == null) {
            throw new ApiException(400, "Missing the required parameter 'buildCreateRequest' when calling buildsCreateInstance");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // Same collection path that buildsGetCollection reads with GET; here the verb is POST.
        String localVarPath = "/v1/builds";
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        // Content-Type declares the JSON body written below, and Accept asks for a JSON reply.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // Jackson writes the whole object into a byte array. ofByteArray then sends it with a
            // known content length. A Jackson write failure is an IOException and is caught below.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(buildCreateRequest);
            // The verb and body are set only after serialization succeeds.
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        // The optional timeout covers waiting for the response to this POST.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied after the body is attached, so the interceptor can also replace the body or
        // verb.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the create call, with a single required body.
     */
    public static final class BuildsCreateInstanceApiRequest {
        private final BuildCreateRequest buildCreateRequest;

        private BuildsCreateInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Building without setting the body throws NullPointerException with the message
            // "buildCreateRequest cannot be null".
            this.buildCreateRequest = Objects.requireNonNull(builder.buildCreateRequest, "buildCreateRequest cannot be null");
        }

        public BuildCreateRequest buildCreateRequest() {
            return buildCreateRequest;
        }

        /**
         * Sends the create request through api and returns the created build's response body.
         */
        public BuildResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsCreateInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private BuildCreateRequest buildCreateRequest;

            /**
             * Rejects null immediately and keeps the given object by reference.
             */
            public Builder buildCreateRequest(@Nonnull BuildCreateRequest buildCreateRequest) {
                this.buildCreateRequest = Objects.requireNonNull(buildCreateRequest, "buildCreateRequest cannot be null");
                return this;
            }

            /**
             * Checks the body is present and makes a new request object.
             */
            public BuildsCreateInstanceApiRequest build() {
                return new BuildsCreateInstanceApiRequest(this);
            }
        }
    }
    /**
     * Delete a build.
     *
     * @param apiRequest Request with id. (required)
     * @throws ApiException if fails to make API call
     */
    public void buildsDeleteInstance(@Nonnull BuildsDeleteInstanceApiRequest apiRequest) throws ApiException {
        // The ApiResponse for a delete holds null data, so getData() returns null and is
        // discarded. Success is signalled only by returning without an exception.
        buildsDeleteInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Forwards the id. A null apiRequest throws NullPointerException.
     */
    private ApiResponse<Void> buildsDeleteInstanceWithHttpInfo(@Nonnull BuildsDeleteInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        return buildsDeleteInstanceWithHttpInfo(id);
    }

    /**
     * Delete a build.
     *
     * @param id The build ID (required)
     * @throws ApiException if fails to make API call
     */
    public void buildsDeleteInstance(@Nonnull String id) throws ApiException {
        // Discards the ApiResponse. A null id becomes ApiException with code 400.
        buildsDeleteInstanceWithHttpInfo(id);
    }

    /**
     * Delete a build.
     *
     * @param id The build ID (required)
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<Void> buildsDeleteInstanceWithHttpInfo(@Nonnull String id) throws ApiException {
        // A missing id is reported before the try, so it is not wrapped a second time.
        HttpRequest.Builder localVarRequestBuilder = buildsDeleteInstanceRequestBuilder(id);
        try {
            // The body is requested as a stream even though it is never decoded. The finally block
            // below disposes of it.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Called before the status check, as in the other operations.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // The inner try makes the finally block read the body stream to its end and close it,
            // whether the status check passes or the exception from getApiException is thrown.
            // With ofInputStream, a body that is never read or closed keeps the connection from
            // being released.
            try {
                // For example, 204/100 = 2 returns normally, while 404/100 = 4 throws after the
                // finally block has run.
                if (localVarResponse.statusCode() / 100 != 2) {
                    throw getApiException("buildsDeleteInstance", localVarResponse);
                }
                // Keeps the status and headers, and the data is null because there is no body type
                // to decode.
                return new ApiResponse<>(localVarResponse.statusCode(), localVarResponse.headers().map(), null);
            } finally {
                // Drain the InputStream
                try (InputStream responseBody = localVarResponse.body()) {
                    // Reads one byte at a time until read() returns -1 at end of stream, and
                    // try-with-resources then closes the stream.
                    while (responseBody.read() != -1) {
                    }
                }
            }
        } catch (IOException e) {
            // Covers send failures and any IOException raised while draining or closing the body.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before wrapping, as the other operations do.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds a bodyless DELETE for a single build, with no query parameters.
     */
    private HttpRequest.Builder buildsDeleteInstanceRequestBuilder(@Nonnull String id) throws ApiException {
        // Guards positional callers that pass a null id.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsDeleteInstance");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // For an id of 42, the path becomes /v1/builds/42, the same path buildsGetInstance reads
        // with GET.
        String localVarPath = "/v1/builds/{id}"
                .replace("{id}", ApiClient.urlEncode(id));
        // Takes the URI straight from base and path, since this operation has no query parameters.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        localVarRequestBuilder.header("Accept", "application/json");
        // DELETE with an empty body publisher; this request carries no payload.
        localVarRequestBuilder.method("DELETE", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Runs last, so its changes to the DELETE request take effect.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the delete call, carrying only the id.
     */
    public static final class BuildsDeleteInstanceApiRequest {
        private final String id;

        /**
         * A Builder whose id was never set makes this throw NullPointerException.
         */
        private BuildsDeleteInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
        }

        public String id() {
            return id;
        }

        /**
         * Returns nothing. Success means api.buildsDeleteInstance returned without throwing.
         */
        public void executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            api.buildsDeleteInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;

            /**
             * Rejects a null id immediately.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Creates a new request object and checks that the id is present.
             */
            public BuildsDeleteInstanceApiRequest build() {
                return new BuildsDeleteInstanceApiRequest(this);
            }
        }
    }
    /**
     * Remove delivery notification linkages from a build.
     *
     * @param apiRequest Request with id, buildDeliveryNotificationsLinkagesRequest. (required)
     * @throws ApiException if fails to make API call
     */
    public void buildsDeliveryNotificationsDeleteToManyRelationship(@Nonnull BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest apiRequest) throws ApiException {
        // Removes linkages and returns nothing. The null data inside the ApiResponse is fetched
        // and ignored.
        buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(apiRequest).getData();
    }

    /**
     * Unpacks both required values. The request constructor has already made sure neither is null.
     */
    private ApiResponse<Void> buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(@Nonnull BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest = apiRequest.buildDeliveryNotificationsLinkagesRequest();
        return buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(id, buildDeliveryNotificationsLinkagesRequest);
    }

    /**
     * Remove delivery notification linkages from a build.
     *
     * @param id The build ID (required)
     * @param buildDeliveryNotificationsLinkagesRequest  (required)
     * @throws ApiException if fails to make API call
     */
    public void buildsDeliveryNotificationsDeleteToManyRelationship(@Nonnull String id, @Nonnull BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest) throws ApiException {
        // Discards the response. Either argument being null becomes ApiException with code 400
        // from the builder.
        buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(id, buildDeliveryNotificationsLinkagesRequest);
    }

    /**
     * Remove delivery notification linkages from a build.
     *
     * @param id The build ID (required)
     * @param buildDeliveryNotificationsLinkagesRequest  (required)
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<Void> buildsDeliveryNotificationsDeleteToManyRelationshipWithHttpInfo(@Nonnull String id, @Nonnull BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest) throws ApiException {
        // Building, including JSON serialization of the linkage body, finishes before the try.
        HttpRequest.Builder localVarRequestBuilder = buildsDeliveryNotificationsDeleteToManyRelationshipRequestBuilder(id, buildDeliveryNotificationsLinkagesRequest);
        try {
            // Sends the DELETE with its JSON body and keeps the reply as a stream.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Lets the response interceptor inspect the reply before the status check.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // As with the instance delete, the finally block drains and closes the body on both
            // the success and the failure path.
            try {
                // Any status outside 200–299, for example 400/100 = 4, is thrown through
                // getApiException.
                if (localVarResponse.statusCode() / 100 != 2) {
                    throw getApiException("buildsDeliveryNotificationsDeleteToManyRelationship", localVarResponse);
                }
                // Returns status and headers with null data, because nothing is decoded.
                return new ApiResponse<>(localVarResponse.statusCode(), localVarResponse.headers().map(), null);
            } finally {
                // Drain the InputStream
                try (InputStream responseBody = localVarResponse.body()) {
                    // Reads until end of stream, and try-with-resources then closes the body.
                    while (responseBody.read() != -1) {
                    }
                }
            }
        } catch (IOException e) {
            // Wraps send, drain and close failures.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible after wrapping.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Both parameters are required and are checked in order. When both are null, the message names
     * 'id', because that check comes first.
     */
    private HttpRequest.Builder buildsDeliveryNotificationsDeleteToManyRelationshipRequestBuilder(@Nonnull String id, @Nonnull BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest) throws ApiException {
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsDeliveryNotificationsDeleteToManyRelationship");
        }
        // Second required check, reached only once the id is known to be non-null.
        if (buildDeliveryNotificationsLinkagesRequest == null) {
            throw new ApiException(400, "Missing the required parameter 'buildDeliveryNotificationsLinkagesRequest' when calling buildsDeliveryNotificationsDeleteToManyRelationship");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // Same path as the linkage GET further down. The verb tells them apart: DELETE here
        // removes linkages, and GET lists them.
        String localVarPath = "/v1/builds/{id}/relationships/deliveryNotifications"
                .replace("{id}", ApiClient.urlEncode(id));
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        // The linkage list travels as a JSON body, which this header declares.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // Serializes the linkage request into memory. A Jackson failure is an IOException and
            // becomes ApiException.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(buildDeliveryNotificationsLinkagesRequest);
            // HttpRequest.Builder.DELETE() takes no body, so the general method() call is used to
            // send the JSON body with a DELETE verb.
            localVarRequestBuilder.method("DELETE", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        // The optional timeout is applied the same way as for the other verbs.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // The interceptor may still change the body or headers of this DELETE.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the linkage removal, with two required fields.
     */
    public static final class BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest {
        private final String id;
        private final BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest;

        /**
         * Fails with NullPointerException if either the id or the linkage body was never set.
         */
        private BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.buildDeliveryNotificationsLinkagesRequest = Objects.requireNonNull(builder.buildDeliveryNotificationsLinkagesRequest, "buildDeliveryNotificationsLinkagesRequest cannot be null");
        }

        public String id() {
            return id;
        }

        public BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest() {
            return buildDeliveryNotificationsLinkagesRequest;
        }

        /**
         * Runs the removal through api. It returns nothing and throws on failure.
         */
        public void executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            api.buildsDeliveryNotificationsDeleteToManyRelationship(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest;

            /**
             * Rejects a null id at once.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Rejects a null linkage body at once.
             */
            public Builder buildDeliveryNotificationsLinkagesRequest(@Nonnull BuildDeliveryNotificationsLinkagesRequest buildDeliveryNotificationsLinkagesRequest) {
                this.buildDeliveryNotificationsLinkagesRequest = Objects.requireNonNull(buildDeliveryNotificationsLinkagesRequest, "buildDeliveryNotificationsLinkagesRequest cannot be null");
                return this;
            }

            /**
             * Creates a request and checks both fields again.
             */
            public BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest build() {
                return new BuildsDeliveryNotificationsDeleteToManyRelationshipApiRequest(this);
            }
        }
    }
    /**
     * Get the delivery notifications that are linked to the specified build.
     *
     * @param apiRequest Request with id, fieldsDeliveryNotifications, limit. (required)
     * @return DeliveryNotificationsResponse
     * @throws ApiException if fails to make API call
     */
    public DeliveryNotificationsResponse buildsDeliveryNotificationsGetToManyRelated(@Nonnull BuildsDeliveryNotificationsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // Lists the delivery notifications linked to a build and returns only the decoded
        // DeliveryNotificationsResponse.
        return buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Passes the id, field selection and page size to the positional helper.
     */
    private ApiResponse<DeliveryNotificationsResponse> buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(@Nonnull BuildsDeliveryNotificationsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsDeliveryNotifications = apiRequest.fieldsDeliveryNotifications();
        Integer limit = apiRequest.limit();
        return buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(id, fieldsDeliveryNotifications, limit);
    }

    /**
     * Get the delivery notifications that are linked to the specified build.
     *
     * @param id The build ID (required)
     * @param fieldsDeliveryNotifications Fields to return for delivery notifications (optional)
     * @param limit Maximum resources per page. (optional)
     * @return DeliveryNotificationsResponse
     * @throws ApiException if fails to make API call
     */
    public DeliveryNotificationsResponse buildsDeliveryNotificationsGetToManyRelated(@Nonnull String id, @Nullable List<String> fieldsDeliveryNotifications, @Nullable Integer limit) throws ApiException {
        // The id is required, while fieldsDeliveryNotifications and limit may each be null.
        ApiResponse<DeliveryNotificationsResponse> localVarResponse = buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(id, fieldsDeliveryNotifications, limit);
        return localVarResponse.getData();
    }

    /**
     * Get the delivery notifications that are linked to the specified build.
     *
     * @param id The build ID (required)
     * @param fieldsDeliveryNotifications Fields to return for delivery notifications (optional)
     * @param limit Maximum resources per page. (optional)
     * @return ApiResponse&lt;DeliveryNotificationsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<DeliveryNotificationsResponse> buildsDeliveryNotificationsGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsDeliveryNotifications, @Nullable Integer limit) throws ApiException {
        // A missing id fails while the request is built, before any I/O.
        HttpRequest.Builder localVarRequestBuilder = buildsDeliveryNotificationsGetToManyRelatedRequestBuilder(id, fieldsDeliveryNotifications, limit);
        try {
            // Synchronous send with a streaming body.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor sees both error and success responses.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example, 200 continues, while 503/100 = 5 is thrown.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsDeliveryNotificationsGetToManyRelated", localVarResponse);
            }
            // Decodes the JSON into DeliveryNotificationsResponse.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<DeliveryNotificationsResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before wrapping.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds a GET with up to two query parameters: the notification field selection and the page
     * size.
     */
    private HttpRequest.Builder buildsDeliveryNotificationsGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsDeliveryNotifications, @Nullable Integer limit) throws ApiException {
        // Guards positional callers against a null id.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsDeliveryNotificationsGetToManyRelated");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // For an id of 42, the path becomes /v1/builds/42/deliveryNotifications.
        String localVarPath = "/v1/builds/{id}/deliveryNotifications"
                .replace("{id}", ApiClient.urlEncode(id));
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The field selection uses the bracketed name fields[deliveryNotifications] and the "csv"
        // format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[deliveryNotifications]", fieldsDeliveryNotifications));
        // limit is a single Integer, so the two-argument form without a collection format is used.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        // With neither parameter set, the URI has no query.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            // For example, only limit set to 5 gives /v1/builds/42/deliveryNotifications?limit=
            // followed by the pair's value.
            StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Asks for a JSON response.
        localVarRequestBuilder.header("Accept", "application/json");
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied last so its changes take effect.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the notification listing. A null limit means no page size is sent.
     */
    public static final class BuildsDeliveryNotificationsGetToManyRelatedApiRequest {
        private final String id;
        private final List<String> fieldsDeliveryNotifications;
        private final Integer limit;

        /**
         * Only the id must be non-null.
         */
        private BuildsDeliveryNotificationsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsDeliveryNotifications = builder.fieldsDeliveryNotifications;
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

        /**
         * Runs the listing through api and returns its response body.
         */
        public DeliveryNotificationsResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsDeliveryNotificationsGetToManyRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder with one required field, id.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsDeliveryNotifications;
            private Integer limit;

            /**
             * A null id throws NullPointerException here.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder fieldsDeliveryNotifications(@Nullable List<String> fieldsDeliveryNotifications) {
                this.fieldsDeliveryNotifications = fieldsDeliveryNotifications;
                return this;
            }

            /**
             * Null leaves the page size unset.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * Creates a new immutable request and checks the id.
             */
            public BuildsDeliveryNotificationsGetToManyRelatedApiRequest build() {
                return new BuildsDeliveryNotificationsGetToManyRelatedApiRequest(this);
            }
        }
    }
    /**
     * Get the linkages for the delivery notifications that are linked to a build.
     *
     * @param apiRequest Request with id, limit. (required)
     * @return BuildDeliveryNotificationsLinkagesResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryNotificationsLinkagesResponse buildsDeliveryNotificationsGetToManyRelationship(@Nonnull BuildsDeliveryNotificationsGetToManyRelationshipApiRequest apiRequest) throws ApiException {
        // Returns the linkage listing, meaning the identifiers of linked notifications rather than
        // the full resources returned by buildsDeliveryNotificationsGetToManyRelated.
        return buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(apiRequest).getData();
    }

    /**
     * Forwards the id and page size.
     */
    private ApiResponse<BuildDeliveryNotificationsLinkagesResponse> buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(@Nonnull BuildsDeliveryNotificationsGetToManyRelationshipApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        Integer limit = apiRequest.limit();
        return buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(id, limit);
    }

    /**
     * Get the linkages for the delivery notifications that are linked to a build.
     *
     * @param id The build ID (required)
     * @param limit Maximum resources per page. (optional)
     * @return BuildDeliveryNotificationsLinkagesResponse
     * @throws ApiException if fails to make API call
     */
    public BuildDeliveryNotificationsLinkagesResponse buildsDeliveryNotificationsGetToManyRelationship(@Nonnull String id, @Nullable Integer limit) throws ApiException {
        // A null id becomes ApiException with code 400, while a null limit is allowed.
        ApiResponse<BuildDeliveryNotificationsLinkagesResponse> localVarResponse = buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(id, limit);
        return localVarResponse.getData();
    }

    /**
     * Get the linkages for the delivery notifications that are linked to a build.
     *
     * @param id The build ID (required)
     * @param limit Maximum resources per page. (optional)
     * @return ApiResponse&lt;BuildDeliveryNotificationsLinkagesResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildDeliveryNotificationsLinkagesResponse> buildsDeliveryNotificationsGetToManyRelationshipWithHttpInfo(@Nonnull String id, @Nullable Integer limit) throws ApiException {
        // Build errors come out before the try, unwrapped.
        HttpRequest.Builder localVarRequestBuilder = buildsDeliveryNotificationsGetToManyRelationshipRequestBuilder(id, limit);
        try {
            // Sends the GET and streams the body.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Runs the response interceptor before the status check.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example, 200 continues, while 404/100 = 4 is thrown.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsDeliveryNotificationsGetToManyRelationship", localVarResponse);
            }
            // Decodes the body as BuildDeliveryNotificationsLinkagesResponse.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildDeliveryNotificationsLinkagesResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds a GET whose only optional query parameter is limit.
     */
    private HttpRequest.Builder buildsDeliveryNotificationsGetToManyRelationshipRequestBuilder(@Nonnull String id, @Nullable Integer limit) throws ApiException {
        // Guards positional callers against a null id.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsDeliveryNotificationsGetToManyRelationship");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // Same path as the linkage DELETE above. The GET verb set below is what makes this a
        // listing.
        String localVarPath = "/v1/builds/{id}/relationships/deliveryNotifications"
                .replace("{id}", ApiClient.urlEncode(id));
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The two-argument form is used for the single Integer limit.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        // With no limit, the bare relationship path is requested.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Joins the pairs as name=value with '&'. With only limit present, there is just one
            // pair.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Asks for JSON.
        localVarRequestBuilder.header("Accept", "application/json");
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied last so its changes take effect.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the linkage listing: a required id and an optional limit.
     */
    public static final class BuildsDeliveryNotificationsGetToManyRelationshipApiRequest {
        private final String id;
        private final Integer limit;

        /**
         * Only the id is checked, and limit may stay null.
         */
        private BuildsDeliveryNotificationsGetToManyRelationshipApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.limit = builder.limit;
        }

        public String id() {
            return id;
        }

        public Integer limit() {
            return limit;
        }

        /**
         * Sends the request through api and returns the linkage response.
         */
        public BuildDeliveryNotificationsLinkagesResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsDeliveryNotificationsGetToManyRelationship(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder for the linkage listing.
         */
        public static class Builder {
            private String id;
            private Integer limit;

            /**
             * Rejects a null id at once.
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * Creates a new request object and checks the id.
             */
            public BuildsDeliveryNotificationsGetToManyRelationshipApiRequest build() {
                return new BuildsDeliveryNotificationsGetToManyRelationshipApiRequest(this);
            }
        }
    }
    /**
     * Get a list of builds.
     *
     * @param apiRequest Request with filterApp, filterProcessingState, filterVersion, filterPreReleaseVersionPlatform, filterPreReleaseVersionVersion, sort, fieldsBuilds, limit, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, limitBuildDeliveryFiles, limitDeliveryNotifications. (required)
     * @return BuildsResponse
     * @throws ApiException if fails to make API call
     */
    public BuildsResponse buildsGetCollection(@Nonnull BuildsGetCollectionApiRequest apiRequest) throws ApiException {
        // Lists builds matching the filters and returns only the decoded BuildsResponse. filterApp
        // is the one required argument.
        return buildsGetCollectionWithHttpInfo(apiRequest).getData();
    }

    /**
     * Passes thirteen values in a fixed order. Many share the type List<String> or Integer, so
     * this order has to match the helper's signature exactly, or values would be sent under other
     * names.
     */
    private ApiResponse<BuildsResponse> buildsGetCollectionWithHttpInfo(@Nonnull BuildsGetCollectionApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        List<String> filterApp = apiRequest.filterApp();
        List<String> filterProcessingState = apiRequest.filterProcessingState();
        List<String> filterVersion = apiRequest.filterVersion();
        List<String> filterPreReleaseVersionPlatform = apiRequest.filterPreReleaseVersionPlatform();
        List<String> filterPreReleaseVersionVersion = apiRequest.filterPreReleaseVersionVersion();
        List<String> sort = apiRequest.sort();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        Integer limit = apiRequest.limit();
        List<String> include = apiRequest.include();
        List<String> fieldsDeliveryNotifications = apiRequest.fieldsDeliveryNotifications();
        List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        Integer limitBuildDeliveryFiles = apiRequest.limitBuildDeliveryFiles();
        Integer limitDeliveryNotifications = apiRequest.limitDeliveryNotifications();
        return buildsGetCollectionWithHttpInfo(filterApp, filterProcessingState, filterVersion, filterPreReleaseVersionPlatform, filterPreReleaseVersionVersion, sort, fieldsBuilds, limit, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, limitBuildDeliveryFiles, limitDeliveryNotifications);
    }

    /**
     * Get a list of builds.
     *
     * @param filterApp Filter by app (required)
     * @param filterProcessingState Filter by processing state (optional)
     * @param filterVersion Filter by version. (optional)
     * @param filterPreReleaseVersionPlatform Filter by prerelease version platform (optional)
     * @param filterPreReleaseVersionVersion Filter by prerelease version number. (optional)
     * @param sort Sort order (optional)
     * @param fieldsBuilds Fields to return for builds (optional)
     * @param limit Maximum resources per page. (optional)
     * @param include Relationship data to include in the response. (optional)
     * @param fieldsDeliveryNotifications Fields to return for included delivery notifications (optional)
     * @param fieldsBuildDeliveryFiles Fields to return for included build delivery files (optional)
     * @param limitBuildDeliveryFiles Maximum included build delivery files (optional)
     * @param limitDeliveryNotifications Maximum included delivery notifications (optional)
     * @return BuildsResponse
     * @throws ApiException if fails to make API call
     */
    public BuildsResponse buildsGetCollection(@Nonnull List<String> filterApp, @Nullable List<String> filterProcessingState, @Nullable List<String> filterVersion, @Nullable List<String> filterPreReleaseVersionPlatform, @Nullable List<String> filterPreReleaseVersionVersion, @Nullable List<String> sort, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // Only filterApp must be non-null. Every other argument may be null and is then left out
        // of the query.
        ApiResponse<BuildsResponse> localVarResponse = buildsGetCollectionWithHttpInfo(filterApp, filterProcessingState, filterVersion, filterPreReleaseVersionPlatform, filterPreReleaseVersionVersion, sort, fieldsBuilds, limit, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, limitBuildDeliveryFiles, limitDeliveryNotifications);
        return localVarResponse.getData();
    }

    /**
     * Get a list of builds.
     *
     * @param filterApp Filter by app (required)
     * @param filterProcessingState Filter by processing state (optional)
     * @param filterVersion Filter by version. (optional)
     * @param filterPreReleaseVersionPlatform Filter by prerelease version platform (optional)
     * @param filterPreReleaseVersionVersion Filter by prerelease version number. (optional)
     * @param sort Sort order (optional)
     * @param fieldsBuilds Fields to return for builds (optional)
     * @param limit Maximum resources per page. (optional)
     * @param include Relationship data to include in the response. (optional)
     * @param fieldsDeliveryNotifications Fields to return for included delivery notifications (optional)
     * @param fieldsBuildDeliveryFiles Fields to return for included build delivery files (optional)
     * @param limitBuildDeliveryFiles Maximum included build delivery files (optional)
     * @param limitDeliveryNotifications Maximum included delivery notifications (optional)
     * @return ApiResponse&lt;BuildsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildsResponse> buildsGetCollectionWithHttpInfo(@Nonnull List<String> filterApp, @Nullable List<String> filterProcessingState, @Nullable List<String> filterVersion, @Nullable List<String> filterPreReleaseVersionPlatform, @Nullable List<String> filterPreReleaseVersionVersion, @Nullable List<String> sort, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // Builds first, so a null filterApp throws ApiException with code 400 before any I/O.
        HttpRequest.Builder localVarRequestBuilder = buildsGetCollectionRequestBuilder(filterApp, filterProcessingState, filterVersion, filterPreReleaseVersionPlatform, filterPreReleaseVersionVersion, sort, fieldsBuilds, limit, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, limitBuildDeliveryFiles, limitDeliveryNotifications);
        try {
            // Blocks for the response and keeps the body as a stream.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor sees each response before its status is judged.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example, 200 continues to decoding, while 403/100 = 4 is thrown.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsGetCollection", localVarResponse);
            }
            // Decodes the page of builds into BuildsResponse.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildsResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible after wrapping.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the collection GET. There is no path id, and all input travels in up to thirteen
     * query parameters, appended in the order of the calls below.
     */
    private HttpRequest.Builder buildsGetCollectionRequestBuilder(@Nonnull List<String> filterApp, @Nullable List<String> filterProcessingState, @Nullable List<String> filterVersion, @Nullable List<String> filterPreReleaseVersionPlatform, @Nullable List<String> filterPreReleaseVersionVersion, @Nullable List<String> sort, @Nullable List<String> fieldsBuilds, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // filterApp is required even though it is a filter. An empty list passes this check and
        // the request constructor's check; what it adds to the query depends on parameterToPairs.
        if (filterApp == null) {
            throw new ApiException(400, "Missing the required parameter 'filterApp' when calling buildsGetCollection");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The collection path has no placeholder, so no id encoding is involved.
        String localVarPath = "/v1/builds";
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The filter[app] pair is added third, after filter[processingState] and filter[version],
        // so it follows them in the URI when they are present.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[processingState]", filterProcessingState));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[version]", filterVersion));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[app]", filterApp));
        // Dotted names such as filter[preReleaseVersion.platform] are passed as literal parameter
        // names.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[preReleaseVersion.platform]", filterPreReleaseVersionPlatform));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[preReleaseVersion.version]", filterPreReleaseVersionVersion));
        // sort is a csv list, so several sort keys are sent under one sort parameter name.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "sort", sort));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        // The top-level page size uses the scalar two-argument form.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[deliveryNotifications]", fieldsDeliveryNotifications));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        // The limits for included build delivery files and delivery notifications are sent under
        // their own bracketed names, separate from the page-size limit above.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[buildDeliveryFiles]", limitBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[deliveryNotifications]", limitDeliveryNotifications));
        // The URI has no query only if every parameter produced no pair. Whether that can happen
        // with filterApp present depends on what parameterToPairs returns for it.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // For example, filterVersion [v] and filterApp [a] give a query in which the
            // filter[version] pair comes before the filter[app] pair, joined by '&'.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Asks for a JSON list response.
        localVarRequestBuilder.header("Accept", "application/json");
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied last so its changes take effect.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the build listing. filterApp is required, and the other twelve fields
     * are optional, keeping the references or null the Builder held.
     */
    public static final class BuildsGetCollectionApiRequest {
        private final List<String> filterApp;
        private final List<String> filterProcessingState;
        private final List<String> filterVersion;
        private final List<String> filterPreReleaseVersionPlatform;
        private final List<String> filterPreReleaseVersionVersion;
        private final List<String> sort;
        private final List<String> fieldsBuilds;
        private final Integer limit;
        private final List<String> include;
        private final List<String> fieldsDeliveryNotifications;
        private final List<String> fieldsBuildDeliveryFiles;
        private final Integer limitBuildDeliveryFiles;
        private final Integer limitDeliveryNotifications;

        /**
         * Checks only filterApp. For example, newBuilder().build() throws NullPointerException
         * with the message "filterApp cannot be null".
         */
        private BuildsGetCollectionApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.filterApp = Objects.requireNonNull(builder.filterApp, "filterApp cannot be null");
            this.filterProcessingState = builder.filterProcessingState;
            this.filterVersion = builder.filterVersion;
            this.filterPreReleaseVersionPlatform = builder.filterPreReleaseVersionPlatform;
            this.filterPreReleaseVersionVersion = builder.filterPreReleaseVersionVersion;
            this.sort = builder.sort;
            this.fieldsBuilds = builder.fieldsBuilds;
            this.limit = builder.limit;
            this.include = builder.include;
            this.fieldsDeliveryNotifications = builder.fieldsDeliveryNotifications;
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
            this.limitBuildDeliveryFiles = builder.limitBuildDeliveryFiles;
            this.limitDeliveryNotifications = builder.limitDeliveryNotifications;
        }

        public List<String> filterApp() {
            return filterApp;
        }

        public List<String> filterProcessingState() {
            return filterProcessingState;
        }

        public List<String> filterVersion() {
            return filterVersion;
        }

        public List<String> filterPreReleaseVersionPlatform() {
            return filterPreReleaseVersionPlatform;
        }

        public List<String> filterPreReleaseVersionVersion() {
            return filterPreReleaseVersionVersion;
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

        public Integer limitBuildDeliveryFiles() {
            return limitBuildDeliveryFiles;
        }

        public Integer limitDeliveryNotifications() {
            return limitDeliveryNotifications;
        }

        /**
         * Runs the listing through api and returns one page of builds.
         */
        public BuildsResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsGetCollection(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Mutable builder for the thirteen listing parameters. filterApp is the only one that must
         * be set.
         */
        public static class Builder {
            private List<String> filterApp;
            private List<String> filterProcessingState;
            private List<String> filterVersion;
            private List<String> filterPreReleaseVersionPlatform;
            private List<String> filterPreReleaseVersionVersion;
            private List<String> sort;
            private List<String> fieldsBuilds;
            private Integer limit;
            private List<String> include;
            private List<String> fieldsDeliveryNotifications;
            private List<String> fieldsBuildDeliveryFiles;
            private Integer limitBuildDeliveryFiles;
            private Integer limitDeliveryNotifications;

            /**
             * filterApp is the only setter here that rejects null.
             */
            public Builder filterApp(@Nonnull List<String> filterApp) {
                this.filterApp = Objects.requireNonNull(filterApp, "filterApp cannot be null");
                return this;
            }

            public Builder filterProcessingState(@Nullable List<String> filterProcessingState) {
                this.filterProcessingState = filterProcessingState;
                return this;
            }

            public Builder filterVersion(@Nullable List<String> filterVersion) {
                this.filterVersion = filterVersion;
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

            public Builder sort(@Nullable List<String> sort) {
                this.sort = sort;
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * A null page size is allowed and leaves limit out of the query.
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

            /**
             * Caps included delivery files per build, sent as limit[buildDeliveryFiles].
             */
            public Builder limitBuildDeliveryFiles(@Nullable Integer limitBuildDeliveryFiles) {
                this.limitBuildDeliveryFiles = limitBuildDeliveryFiles;
                return this;
            }

            public Builder limitDeliveryNotifications(@Nullable Integer limitDeliveryNotifications) {
                this.limitDeliveryNotifications = limitDeliveryNotifications;
                return this;
            }

            /**
             * Creates a new immutable request and checks filterApp.
             */
            public BuildsGetCollectionApiRequest build() {
                return new BuildsGetCollectionApiRequest(this);
            }
        }
    }
    /**
     * Get information about a specific build.
     *
     * @param apiRequest Request with id, fieldsBuilds, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, limitBuildDeliveryFiles, limitDeliveryNotifications. (required)
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     */
    public BuildResponse buildsGetInstance(@Nonnull BuildsGetInstanceApiRequest apiRequest) throws ApiException {
        // Reads one build by id, with optional field selections, includes and limits on included
        // items, and returns only the decoded BuildResponse.
        return buildsGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Passes seven values in the helper's parameter order. Four of them are List<String>, so the
     * order must match.
     */
    private ApiResponse<BuildResponse> buildsGetInstanceWithHttpInfo(@Nonnull BuildsGetInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        List<String> include = apiRequest.include();
        List<String> fieldsDeliveryNotifications = apiRequest.fieldsDeliveryNotifications();
        List<String> fieldsBuildDeliveryFiles = apiRequest.fieldsBuildDeliveryFiles();
        Integer limitBuildDeliveryFiles = apiRequest.limitBuildDeliveryFiles();
        Integer limitDeliveryNotifications = apiRequest.limitDeliveryNotifications();
        return buildsGetInstanceWithHttpInfo(id, fieldsBuilds, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, limitBuildDeliveryFiles, limitDeliveryNotifications);
    }

    /**
     * Get information about a specific build.
     *
     * @param id The build ID (required)
     * @param fieldsBuilds Fields to return for builds (optional)
     * @param include Relationships to include (optional)
     * @param fieldsDeliveryNotifications Fields to return for included delivery notifications (optional)
     * @param fieldsBuildDeliveryFiles Fields to return for included build delivery files (optional)
     * @param limitBuildDeliveryFiles Maximum included build delivery files (optional)
     * @param limitDeliveryNotifications Maximum included delivery notifications (optional)
     * @return BuildResponse
     * @throws ApiException if fails to make API call
     */
    public BuildResponse buildsGetInstance(@Nonnull String id, @Nullable List<String> fieldsBuilds, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // The id is required, and the six other arguments are optional.
        ApiResponse<BuildResponse> localVarResponse = buildsGetInstanceWithHttpInfo(id, fieldsBuilds, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, limitBuildDeliveryFiles, limitDeliveryNotifications);
        return localVarResponse.getData();
    }

    /**
     * Get information about a specific build.
     *
     * @param id The build ID (required)
     * @param fieldsBuilds Fields to return for builds (optional)
     * @param include Relationships to include (optional)
     * @param fieldsDeliveryNotifications Fields to return for included delivery notifications (optional)
     * @param fieldsBuildDeliveryFiles Fields to return for included build delivery files (optional)
     * @param limitBuildDeliveryFiles Maximum included build delivery files (optional)
     * @param limitDeliveryNotifications Maximum included delivery notifications (optional)
     * @return ApiResponse&lt;BuildResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BuildResponse> buildsGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBuilds, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // A null id fails while the request is built, before any network call.
        HttpRequest.Builder localVarRequestBuilder = buildsGetInstanceRequestBuilder(id, fieldsBuilds, include, fieldsDeliveryNotifications, fieldsBuildDeliveryFiles, limitBuildDeliveryFiles, limitDeliveryNotifications);
        try {
            // Sends the GET and streams the response body.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The interceptor sees the response before the status check.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example, 200 continues, while 404/100 = 4 is thrown through getApiException.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("buildsGetInstance", localVarResponse);
            }
            // Decodes the body into BuildResponse, the same response type that
            // buildsCreateInstance returns.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds a GET for one build with up to six query parameters: two field selections and
     * include, another field selection, then two limits on included items.
     */
    private HttpRequest.Builder buildsGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBuilds, @Nullable List<String> include, @Nullable List<String> fieldsDeliveryNotifications, @Nullable List<String> fieldsBuildDeliveryFiles, @Nullable Integer limitBuildDeliveryFiles, @Nullable Integer limitDeliveryNotifications) throws ApiException {
        // Guards positional callers against a null id.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling buildsGetInstance");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // For an id of 42, the path becomes /v1/builds/42, the same path that buildsDeleteInstance
        // sends with DELETE.
        String localVarPath = "/v1/builds/{id}"
                .replace("{id}", ApiClient.urlEncode(id));
        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // fields[builds] is added first, then include, so they lead the query string when present.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[deliveryNotifications]", fieldsDeliveryNotifications));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[buildDeliveryFiles]", fieldsBuildDeliveryFiles));
        // The limits on included items use the scalar form and bracketed names, with no top-level
        // limit on this single-build read.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[buildDeliveryFiles]", limitBuildDeliveryFiles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[deliveryNotifications]", limitDeliveryNotifications));
        // With nothing set, the request is a bare GET of the build.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Every pair becomes name=value, and the pairs are joined with '&' in the order they
            // were added.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // Asks for JSON.
        localVarRequestBuilder.header("Accept", "application/json");
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied last so its changes take effect.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the single-build read, with a required id and six optional values.
     */
    public static final class BuildsGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsBuilds;
        private final List<String> include;
        private final List<String> fieldsDeliveryNotifications;
        private final List<String> fieldsBuildDeliveryFiles;
        private final Integer limitBuildDeliveryFiles;
        private final Integer limitDeliveryNotifications;

        /**
         * Only the id is checked, and every other field may remain null.
         */
        private BuildsGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuilds = builder.fieldsBuilds;
            this.include = builder.include;
            this.fieldsDeliveryNotifications = builder.fieldsDeliveryNotifications;
            this.fieldsBuildDeliveryFiles = builder.fieldsBuildDeliveryFiles;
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

        public Integer limitBuildDeliveryFiles() {
            return limitBuildDeliveryFiles;
        }

        public Integer limitDeliveryNotifications() {
            return limitDeliveryNotifications;
        }

        /**
         * Runs the read through api and returns the decoded build.
         */
        public BuildResponse executeUsingApi(@Nonnull BuildsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.buildsGetInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder for the single-build read. Only id must be set.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsBuilds;
            private List<String> include;
            private List<String> fieldsDeliveryNotifications;
            private List<String> fieldsBuildDeliveryFiles;
            private Integer limitBuildDeliveryFiles;
            private Integer limitDeliveryNotifications;

            /**
             * A null id throws NullPointerException immediately.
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

            /**
             * A null value leaves limit[buildDeliveryFiles] out of the query.
             */
            public Builder limitBuildDeliveryFiles(@Nullable Integer limitBuildDeliveryFiles) {
                this.limitBuildDeliveryFiles = limitBuildDeliveryFiles;
                return this;
            }

            public Builder limitDeliveryNotifications(@Nullable Integer limitDeliveryNotifications) {
                this.limitDeliveryNotifications = limitDeliveryNotifications;
                return this;
            }

            /**
             * Creates a new immutable request from the current values and checks the id.
             */
            public BuildsGetInstanceApiRequest build() {
                return new BuildsGetInstanceApiRequest(this);
            }
        }
    }
}
