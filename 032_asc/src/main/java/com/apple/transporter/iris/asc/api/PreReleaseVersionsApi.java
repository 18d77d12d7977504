/*
 * Wraps four read-only GET endpoints under /v1/preReleaseVersions as Java calls that send a
 * request with the JDK HttpClient and decode the JSON reply into a typed model with Jackson. Every
 * endpoint uses the same chain. A public method takes an immutable request object, or loose
 * positional arguments. It passes to a private WithHttpInfo method, which gets a configured
 * HttpRequest.Builder from a RequestBuilder method, sends it, checks the status and decodes the
 * body. The client, mapper, base URI, timeout and both interceptors are superclass fields shared
 * by all calls on one instance.
 */
package com.apple.transporter.iris.asc.api;

import com.apple.transporter.iris.asc.model.AppWithoutIncludesResponse;
import com.apple.transporter.iris.asc.model.BuildsWithoutIncludesResponse;
import com.apple.transporter.iris.asc.model.PreReleaseVersionResponse;
import com.apple.transporter.iris.asc.model.PreReleaseVersionsResponse;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import static java.util.Objects.requireNonNull;

/**
 * Holds no state of its own. Every call reads memberVarHttpClient, memberVarObjectMapper,
 * memberVarBaseUri, memberVarReadTimeout, memberVarInterceptor and memberVarResponseInterceptor
 * from the superclass at the moment it runs, so one instance can serve many requests. How safe
 * that is across threads depends on those shared objects.
 */
public class PreReleaseVersionsApi extends AbstractApi {
    /**
     * Passes the given client to the superclass, which is where the shared HTTP settings used by
     * every endpoint method below are kept.
     */
    public PreReleaseVersionsApi(final ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Creates a new ApiClient for this instance instead of sharing one. Use the other constructor
     * when several API classes must share the same client settings.
     */
    public PreReleaseVersionsApi() {
        this(new ApiClient());
    }

    /**
     * Request-object entry point for the related app of one pre-release version. It keeps only the
     * decoded body and drops the status code and headers that the private method also gathers.
     */
    public AppWithoutIncludesResponse preReleaseVersionsAppGetToOneRelated(
            @Nonnull PreReleaseVersionsAppGetToOneRelatedApiRequest apiRequest) throws ApiException {
        return preReleaseVersionsAppGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Unpacks the request object into loose arguments, so both public entry points end in the same
     * send-and-decode path and cannot drift apart.
     */
    private ApiResponse<AppWithoutIncludesResponse> preReleaseVersionsAppGetToOneRelatedWithHttpInfo(
            @Nonnull PreReleaseVersionsAppGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // A null request object fails here with NullPointerException, before any URI is built or
        // any network call is made.
        requireNonNull(apiRequest, "apiRequest is required");
        final String id = apiRequest.id();
        final List<String> fieldsApps = apiRequest.fieldsApps();
        return preReleaseVersionsAppGetToOneRelatedWithHttpInfo(id, fieldsApps);
    }

    /** Returns the app of the pre-release app version.*/
    public AppWithoutIncludesResponse preReleaseVersionsAppGetToOneRelated(@Nonnull final String id, @Nullable final List<String> fieldsApps) throws ApiException {
        // Reuses the full ApiResponse path and returns only its data. A null body therefore
        // reaches the caller as null rather than as an empty model.
        ApiResponse<AppWithoutIncludesResponse> localVarResponse = preReleaseVersionsAppGetToOneRelatedWithHttpInfo(id, fieldsApps);
        return localVarResponse.getData();
    }

    /** Produces an ApiResponse (HTTP status code, headers, and data) to return the app of the pre-release app version.*/
    private ApiResponse<AppWithoutIncludesResponse> preReleaseVersionsAppGetToOneRelatedWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsApps) throws ApiException {
        // The request is built before the try block. The ApiException thrown for a missing id
        // therefore escapes directly, and the IOException handlers below never wrap it.
        var localVarRequestBuilder = preReleaseVersionsAppGetToOneRelatedRequestBuilder(id, fieldsApps);
        try {
            // Blocks the calling thread until the response headers arrive. The ofInputStream
            // handler leaves the body as an unread stream, which the object mapper consumes
            // further down.
            var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            // The response hook runs before the status check, so it sees failed responses as well
            // as successful ones.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps only the hundreds digit of the status. For example, 200 and
            // 204 give 2 and pass, 404 gives 4 and 301 gives 3, and both of those throw.
            if ((localVarResponse.statusCode()/100 != 2)) {
                // The operation name goes into the exception together with the raw response, so a
                // failure can be traced back to this endpoint.
                throw getApiException("preReleaseVersionsAppGetToOneRelated", localVarResponse);
            }
            // Packs the status code, the header map and the decoded body together. The public
            // overload keeps only the body, and only this private path sees the rest.
            return new ApiResponse<AppWithoutIncludesResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AppWithoutIncludesResponse>() {
                })
            );
        } catch (IOException e) {
            // Covers transport failures from send and also Jackson errors while parsing the body,
            // because Jackson's processing exceptions are IOException subclasses.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared when it threw, so code further up the
            // stack can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Assembles, but does not send, the GET request for the app of one pre-release version. The
     * WithHttpInfo method then builds and sends the result.
     */
    private HttpRequest.Builder preReleaseVersionsAppGetToOneRelatedRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsApps) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // This is reached through the positional overload, where id can be null. Callers get
            // status 400 without a request ever being sent. The request-object path rejects a null
            // id earlier, with NullPointerException.
            throw new ApiException(400, "Missing the required parameter 'id' when calling preReleaseVersionsAppGetToOneRelated");
        }

        var localVarRequestBuilder = HttpRequest.newBuilder();

        // The encoded id replaces the single {id} placeholder, so a slash or other reserved
        // character in the id cannot change the path's structure.
        String localVarPath = "/v1/preReleaseVersions/{id}/app"
            .replace("{id}", ApiClient.urlEncode(id));

        final var localVarQueryParams = new ArrayList<Pair>();
        final var localVarQueryStringJoiner = new StringJoiner("&");
        // fields[apps] is the only query parameter of this endpoint. The list is passed with the
        // csv collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));

        // When no pairs were produced and the joiner holds nothing, the URI is left without a
        // trailing question mark.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            var queryJoiner = new StringJoiner("&");
            // Pairs are joined as name=value in the order they were added, separated by
            // ampersands.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // For example, a pair named fields[apps] with value v gives the base URI followed by
            // /v1/preReleaseVersions/{encoded id}/app?fields[apps]=v.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }

        // Asks the server for JSON, which is the only format the object mapper is set up to decode
        // here.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET with an empty body publisher. This endpoint only reads data.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // When no read timeout is configured, the builder gets no per-request timeout.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request hook runs last, after URI, headers, method and timeout are set, so it sees
        // the finished builder and can change any of them.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder for the arguments of the app lookup. It is created only through its nested
     * Builder, because the constructor is private.
     */
    public static final class PreReleaseVersionsAppGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsApps;

        private PreReleaseVersionsAppGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            requireNonNull(builder, "builder cannot be null");
            // Checked again here because build() may be called without id() ever being called. In
            // that case the missing id fails with NullPointerException.
            this.id = requireNonNull(builder.id, "id cannot be null");
            // The list is stored as given, with no copy. Changes the caller makes to it after
            // build() show up in the request that is sent.
            this.fieldsApps = builder.fieldsApps;
        }

        public String id() {
            return this.id;
        }

        public List<String> fieldsApps() {
            return this.fieldsApps;
        }

        /**
         * Lets a ready request object run against any PreReleaseVersionsApi instance, so request
         * building and client configuration stay separate.
         */
        public AppWithoutIncludesResponse executeUsingApi(@Nonnull PreReleaseVersionsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            return api.preReleaseVersionsAppGetToOneRelated(this);
        }

        /**
         * Every Builder starts with all values null, and each setter overwrites the previous
         * value.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private List<String> fieldsApps;

            /**
             * Fails at once on null, so the error points at the setter call and not at build().
             */
            public Builder id(@Nonnull String id) {
                this.id = requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Null is accepted and clears any list set earlier.
             */
            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            /**
             * Each call creates a new request object from the Builder's current values. The
             * Builder can therefore be reused and changed for further requests.
             */
            public PreReleaseVersionsAppGetToOneRelatedApiRequest build() {
                return new PreReleaseVersionsAppGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
     * Request-object entry point for the builds of one pre-release version. Only the decoded body
     * is returned.
     */
    public BuildsWithoutIncludesResponse preReleaseVersionsBuildsGetToManyRelated(
            @Nonnull PreReleaseVersionsBuildsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        return preReleaseVersionsBuildsGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Unpacks id, field list and limit into the positional path shared with the public overload
     * below.
     */
    private ApiResponse<BuildsWithoutIncludesResponse> preReleaseVersionsBuildsGetToManyRelatedWithHttpInfo(
            @Nonnull PreReleaseVersionsBuildsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // A null request object is rejected here, before any HTTP work.
        requireNonNull(apiRequest, "apiRequest is required");
        final String id = apiRequest.id();
        final List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        final Integer limit = apiRequest.limit();
        // The arguments are passed in the same order the positional method declares them, id then
        // fieldsBuilds then limit. Swapping the two nullable ones would not compile, because their
        // types differ.
        return preReleaseVersionsBuildsGetToManyRelatedWithHttpInfo(id, fieldsBuilds, limit);
    }

    /** Returns the builds of a pre-release version.*/
    public BuildsWithoutIncludesResponse preReleaseVersionsBuildsGetToManyRelated(@Nonnull final String id, @Nullable final List<String> fieldsBuilds, @Nullable final Integer limit) throws ApiException {
        // Discards the status code and headers and returns only the decoded builds.
        ApiResponse<BuildsWithoutIncludesResponse> localVarResponse = preReleaseVersionsBuildsGetToManyRelatedWithHttpInfo(id, fieldsBuilds, limit);
        return localVarResponse.getData();
    }

    /** Produces an ApiResponse (HTTP status code, headers, and data) to return the builds of a pre-release version.*/
    private ApiResponse<BuildsWithoutIncludesResponse> preReleaseVersionsBuildsGetToManyRelatedWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsBuilds, @Nullable final Integer limit) throws ApiException {
        // A null id throws from the request builder before the try block, so that ApiException is
        // not wrapped again.
        var localVarRequestBuilder = preReleaseVersionsBuildsGetToManyRelatedRequestBuilder(id, fieldsBuilds, limit);
        try {
            // Blocking send. The body remains an input stream until the mapper reads it.
            var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            // Runs for every response that arrives, including failures, because the status check
            // comes afterwards.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Any status outside 200 to 299 throws. For example, 429 divided by 100 gives 4.
            if ((localVarResponse.statusCode()/100 != 2)) {
                // The exception carries this operation's name, which separates it from failures of
                // the other three endpoints.
                throw getApiException("preReleaseVersionsBuildsGetToManyRelated", localVarResponse);
            }
            return new ApiResponse<BuildsWithoutIncludesResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildsWithoutIncludesResponse>() {
                })
            );
        } catch (IOException e) {
            // Parse failures and transport failures both surface as ApiException wrapping the
            // cause.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt status before the exception is converted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET request for the builds of one pre-release version. It takes an optional field
     * list and an optional page limit.
     */
    private HttpRequest.Builder preReleaseVersionsBuildsGetToManyRelatedRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsBuilds, @Nullable final Integer limit) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // A missing id fails on the client side with code 400, and no request is sent.
            throw new ApiException(400, "Missing the required parameter 'id' when calling preReleaseVersionsBuildsGetToManyRelated");
        }

        var localVarRequestBuilder = HttpRequest.newBuilder();

        // Same encoded-id substitution as the app lookup, with /builds as the final path segment.
        String localVarPath = "/v1/preReleaseVersions/{id}/builds"
            .replace("{id}", ApiClient.urlEncode(id));

        final var localVarQueryParams = new ArrayList<Pair>();
        final var localVarQueryStringJoiner = new StringJoiner("&");
        // Pairs for the field list are added first, so they come first in the query string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        // limit is a single Integer, so it uses the overload without a collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));

        // No pairs and an empty joiner produce a URI with no query part.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            var queryJoiner = new StringJoiner("&");
            // The order of pairs follows the order of the addAll calls above.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // For example, pairs fields[builds]=v and limit=10 give
            // /v1/preReleaseVersions/{encoded id}/builds?fields[builds]=v&limit=10 after the base
            // URI.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }

        // JSON is requested, to match the mapper used on the reply.
        localVarRequestBuilder.header("Accept", "application/json");

        // Read-only GET without a body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // The read timeout is applied only when one has been configured.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The hook sees the complete builder and can add or replace anything set above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable argument holder for the builds lookup. The id is required, and the field list and
     * limit are optional.
     */
    public static final class PreReleaseVersionsBuildsGetToManyRelatedApiRequest {
        private final String id;
        private final List<String> fieldsBuilds;
        private final Integer limit;

        private PreReleaseVersionsBuildsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            requireNonNull(builder, "builder cannot be null");
            // A Builder whose id() was never called fails here with NullPointerException.
            this.id = requireNonNull(builder.id, "id cannot be null");
            this.fieldsBuilds = builder.fieldsBuilds;
            // A null limit is kept as null, so this request carries no explicit page limit of its
            // own.
            this.limit = builder.limit;
        }

        public String id() {
            return this.id;
        }

        public List<String> fieldsBuilds() {
            return this.fieldsBuilds;
        }

        public Integer limit() {
            return this.limit;
        }

        /**
         * Runs this request against the given API instance. A null api throws
         * NullPointerException.
         */
        public BuildsWithoutIncludesResponse executeUsingApi(@Nonnull PreReleaseVersionsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            return api.preReleaseVersionsBuildsGetToManyRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private List<String> fieldsBuilds;
            private Integer limit;

            /**
             * Null is rejected at once, instead of failing later when build() is called.
             */
            public Builder id(@Nonnull String id) {
                this.id = requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * Null is allowed and clears an earlier limit. No range check is done here.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * Each call returns a new request object taken from the current Builder values.
             */
            public PreReleaseVersionsBuildsGetToManyRelatedApiRequest build() {
                return new PreReleaseVersionsBuildsGetToManyRelatedApiRequest(this);
            }
        }
    }

    /**
     * Request-object entry point for listing pre-release versions. All fourteen arguments are
     * optional.
     */
    public PreReleaseVersionsResponse preReleaseVersionsGetCollection(
            @Nonnull PreReleaseVersionsGetCollectionApiRequest apiRequest) throws ApiException {
        return preReleaseVersionsGetCollectionWithHttpInfo(apiRequest).getData();
    }

    /**
     * Copies every getter into a local before the positional call. That keeps the argument order
     * visible at a glance.
     */
    private ApiResponse<PreReleaseVersionsResponse> preReleaseVersionsGetCollectionWithHttpInfo(
            @Nonnull PreReleaseVersionsGetCollectionApiRequest apiRequest) throws ApiException {
        // The request object itself must be non-null, even though every value inside it may be
        // null.
        requireNonNull(apiRequest, "apiRequest is required");
        final List<String> filterBuildsExpired = apiRequest.filterBuildsExpired();
        final List<String> filterBuildsProcessingState = apiRequest.filterBuildsProcessingState();
        final List<String> filterBuildsVersion = apiRequest.filterBuildsVersion();
        final List<String> filterPlatform = apiRequest.filterPlatform();
        final List<String> filterVersion = apiRequest.filterVersion();
        final List<String> filterApp = apiRequest.filterApp();
        final List<String> filterBuilds = apiRequest.filterBuilds();
        final List<String> sort = apiRequest.sort();
        final List<String> fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
        final Integer limit = apiRequest.limit();
        final List<String> include = apiRequest.include();
        final List<String> fieldsApps = apiRequest.fieldsApps();
        final List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        final Integer limitBuilds = apiRequest.limitBuilds();
        // The fourteen arguments are positional and mostly share the type List<String>. Swapping
        // two of them would compile and then send the wrong query names.
        return preReleaseVersionsGetCollectionWithHttpInfo(filterBuildsExpired, filterBuildsProcessingState, filterBuildsVersion, filterPlatform, filterVersion, filterApp, filterBuilds, sort, fieldsPreReleaseVersions, limit, include, fieldsApps, fieldsBuilds, limitBuilds);
    }

    /** Returns a list of pre-release app versions.*/
    public PreReleaseVersionsResponse preReleaseVersionsGetCollection(@Nullable final List<String> filterBuildsExpired, @Nullable final List<String> filterBuildsProcessingState, @Nullable final List<String> filterBuildsVersion, @Nullable final List<String> filterPlatform, @Nullable final List<String> filterVersion, @Nullable final List<String> filterApp, @Nullable final List<String> filterBuilds, @Nullable final List<String> sort, @Nullable final List<String> fieldsPreReleaseVersions, @Nullable final Integer limit, @Nullable final List<String> include, @Nullable final List<String> fieldsApps, @Nullable final List<String> fieldsBuilds, @Nullable final Integer limitBuilds) throws ApiException {
        // Returns only the decoded collection model, without status or headers.
        ApiResponse<PreReleaseVersionsResponse> localVarResponse = preReleaseVersionsGetCollectionWithHttpInfo(filterBuildsExpired, filterBuildsProcessingState, filterBuildsVersion, filterPlatform, filterVersion, filterApp, filterBuilds, sort, fieldsPreReleaseVersions, limit, include, fieldsApps, fieldsBuilds, limitBuilds);
        return localVarResponse.getData();
    }

    /** Produces an ApiResponse (HTTP status code, headers, and data) to return a list of pre-release app versions.*/
    private ApiResponse<PreReleaseVersionsResponse> preReleaseVersionsGetCollectionWithHttpInfo(@Nullable final List<String> filterBuildsExpired, @Nullable final List<String> filterBuildsProcessingState, @Nullable final List<String> filterBuildsVersion, @Nullable final List<String> filterPlatform, @Nullable final List<String> filterVersion, @Nullable final List<String> filterApp, @Nullable final List<String> filterBuilds, @Nullable final List<String> sort, @Nullable final List<String> fieldsPreReleaseVersions, @Nullable final Integer limit, @Nullable final List<String> include, @Nullable final List<String> fieldsApps, @Nullable final List<String> fieldsBuilds, @Nullable final Integer limitBuilds) throws ApiException {
        // There is no id here, so building the request throws no ApiException. Only the send and
        // decode steps below can fail.
        var localVarRequestBuilder = preReleaseVersionsGetCollectionRequestBuilder(filterBuildsExpired, filterBuildsProcessingState, filterBuildsVersion, filterPlatform, filterVersion, filterApp, filterBuilds, sort, fieldsPreReleaseVersions, limit, include, fieldsApps, fieldsBuilds, limitBuilds);
        try {
            // Blocking send. The body stream is read later by the object mapper.
            var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            // The response hook sees every reply before the status is judged.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Statuses from 200 to 299 pass. For example, 500 divided by 100 gives 5, which
            // throws.
            if ((localVarResponse.statusCode()/100 != 2)) {
                throw getApiException("preReleaseVersionsGetCollection", localVarResponse);
            }
            return new ApiResponse<PreReleaseVersionsResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<PreReleaseVersionsResponse>() {
                })
            );
        } catch (IOException e) {
            // Transport errors and JSON errors are both wrapped the same way.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Keeps the thread's interrupt status visible after conversion.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the list request. Unlike the other three request builders, it declares no checked
     * exception, because it has no required argument to check.
     */
    private HttpRequest.Builder preReleaseVersionsGetCollectionRequestBuilder(@Nullable final List<String> filterBuildsExpired, @Nullable final List<String> filterBuildsProcessingState, @Nullable final List<String> filterBuildsVersion, @Nullable final List<String> filterPlatform, @Nullable final List<String> filterVersion, @Nullable final List<String> filterApp, @Nullable final List<String> filterBuilds, @Nullable final List<String> sort, @Nullable final List<String> fieldsPreReleaseVersions, @Nullable final Integer limit, @Nullable final List<String> include, @Nullable final List<String> fieldsApps, @Nullable final List<String> fieldsBuilds, @Nullable final Integer limitBuilds) {
        var localVarRequestBuilder = HttpRequest.newBuilder();

        // A fixed collection path with no placeholder, so no encoding step is needed.
        String localVarPath = "/v1/preReleaseVersions";

        final var localVarQueryParams = new ArrayList<Pair>();
        final var localVarQueryStringJoiner = new StringJoiner("&");
        // Each filter list is passed with the csv collection format, under its bracketed filter
        // name.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[builds.expired]", filterBuildsExpired));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[builds.processingState]", filterBuildsProcessingState));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[builds.version]", filterBuildsVersion));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[platform]", filterPlatform));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[version]", filterVersion));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[app]", filterApp));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[builds]", filterBuilds));
        // sort is a list as well and is encoded the same way as the filters.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "sort", sort));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[preReleaseVersions]", fieldsPreReleaseVersions));
        // The page limit is a single Integer and uses the overload without a format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        // include also uses the csv format, next to the field lists for apps and builds that
        // follow.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        // limit[builds] is a second Integer, kept separate from the top-level limit above.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[builds]", limitBuilds));

        // Calling this with every argument null and getting no pairs back gives the plain
        // collection URI.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            var queryJoiner = new StringJoiner("&");
            // Query pairs appear in the order of the addAll calls above: filters, sort, fields,
            // limit, include, then the remaining fields and limit[builds].
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // The base URI, the path, a question mark and the joined pairs are concatenated and
            // parsed by URI.create. An illegal URI string makes it throw IllegalArgumentException.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }

        // JSON is requested, the only format decoded here.
        localVarRequestBuilder.header("Accept", "application/json");

        // Read-only GET without a body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // No timeout is set when none is configured.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The hook sees the complete list request and may change it.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable argument holder for the list call. No value is required, so an empty Builder gives
     * a valid request.
     */
    public static final class PreReleaseVersionsGetCollectionApiRequest {
        private final List<String> filterBuildsExpired;
        private final List<String> filterBuildsProcessingState;
        private final List<String> filterBuildsVersion;
        private final List<String> filterPlatform;
        private final List<String> filterVersion;
        private final List<String> filterApp;
        private final List<String> filterBuilds;
        private final List<String> sort;
        private final List<String> fieldsPreReleaseVersions;
        private final Integer limit;
        private final List<String> include;
        private final List<String> fieldsApps;
        private final List<String> fieldsBuilds;
        private final Integer limitBuilds;

        /**
         * Only the Builder itself is checked. All fourteen values are copied as they are,
         * including nulls.
         */
        private PreReleaseVersionsGetCollectionApiRequest(@Nonnull Builder builder) {
            requireNonNull(builder, "builder cannot be null");
            this.filterBuildsExpired = builder.filterBuildsExpired;
            this.filterBuildsProcessingState = builder.filterBuildsProcessingState;
            this.filterBuildsVersion = builder.filterBuildsVersion;
            this.filterPlatform = builder.filterPlatform;
            this.filterVersion = builder.filterVersion;
            this.filterApp = builder.filterApp;
            this.filterBuilds = builder.filterBuilds;
            this.sort = builder.sort;
            this.fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
            this.limit = builder.limit;
            this.include = builder.include;
            this.fieldsApps = builder.fieldsApps;
            this.fieldsBuilds = builder.fieldsBuilds;
            this.limitBuilds = builder.limitBuilds;
        }

        public List<String> filterBuildsExpired() {
            return this.filterBuildsExpired;
        }

        public List<String> filterBuildsProcessingState() {
            return this.filterBuildsProcessingState;
        }

        public List<String> filterBuildsVersion() {
            return this.filterBuildsVersion;
        }

        public List<String> filterPlatform() {
            return this.filterPlatform;
        }

        public List<String> filterVersion() {
            return this.filterVersion;
        }

        public List<String> filterApp() {
            return this.filterApp;
        }

        public List<String> filterBuilds() {
            return this.filterBuilds;
        }

        public List<String> sort() {
            return this.sort;
        }

        public List<String> fieldsPreReleaseVersions() {
            return this.fieldsPreReleaseVersions;
        }

        public Integer limit() {
            return this.limit;
        }

        public List<String> include() {
            return this.include;
        }

        public List<String> fieldsApps() {
            return this.fieldsApps;
        }

        public List<String> fieldsBuilds() {
            return this.fieldsBuilds;
        }

        public Integer limitBuilds() {
            return this.limitBuilds;
        }

        /**
         * Runs this request against the given API instance. A null api throws
         * NullPointerException.
         */
        public PreReleaseVersionsResponse executeUsingApi(@Nonnull PreReleaseVersionsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            return api.preReleaseVersionsGetCollection(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * None of the setters checks for null, so any value can be cleared by passing null.
         */
        public static class Builder {
            private List<String> filterBuildsExpired;
            private List<String> filterBuildsProcessingState;
            private List<String> filterBuildsVersion;
            private List<String> filterPlatform;
            private List<String> filterVersion;
            private List<String> filterApp;
            private List<String> filterBuilds;
            private List<String> sort;
            private List<String> fieldsPreReleaseVersions;
            private Integer limit;
            private List<String> include;
            private List<String> fieldsApps;
            private List<String> fieldsBuilds;
            private Integer limitBuilds;

            public Builder filterBuildsExpired(@Nullable List<String> filterBuildsExpired) {
                this.filterBuildsExpired = filterBuildsExpired;
                return this;
            }

            public Builder filterBuildsProcessingState(@Nullable List<String> filterBuildsProcessingState) {
                this.filterBuildsProcessingState = filterBuildsProcessingState;
                return this;
            }

            public Builder filterBuildsVersion(@Nullable List<String> filterBuildsVersion) {
                this.filterBuildsVersion = filterBuildsVersion;
                return this;
            }

            public Builder filterPlatform(@Nullable List<String> filterPlatform) {
                this.filterPlatform = filterPlatform;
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

            public Builder filterBuilds(@Nullable List<String> filterBuilds) {
                this.filterBuilds = filterBuilds;
                return this;
            }

            public Builder sort(@Nullable List<String> sort) {
                this.sort = sort;
                return this;
            }

            public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
                this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
                return this;
            }

            /**
             * No range check. Whatever Integer is set is passed on to the query unchanged.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * This limit is separate from the top-level limit, and setting one has no effect on
             * the other.
             */
            public Builder limitBuilds(@Nullable Integer limitBuilds) {
                this.limitBuilds = limitBuilds;
                return this;
            }

            /**
             * Each call returns a new request object from the current values.
             */
            public PreReleaseVersionsGetCollectionApiRequest build() {
                return new PreReleaseVersionsGetCollectionApiRequest(this);
            }
        }
    }

    /**
     * Request-object entry point for one pre-release version by id, with optional include and
     * field lists.
     */
    public PreReleaseVersionResponse preReleaseVersionsGetInstance(
            @Nonnull PreReleaseVersionsGetInstanceApiRequest apiRequest) throws ApiException {
        return preReleaseVersionsGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Unpacks six values into the positional path shared with the public overload.
     */
    private ApiResponse<PreReleaseVersionResponse> preReleaseVersionsGetInstanceWithHttpInfo(
            @Nonnull PreReleaseVersionsGetInstanceApiRequest apiRequest) throws ApiException {
        // A null request object fails at once with NullPointerException.
        requireNonNull(apiRequest, "apiRequest is required");
        final String id = apiRequest.id();
        final List<String> fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
        final List<String> include = apiRequest.include();
        final List<String> fieldsApps = apiRequest.fieldsApps();
        final List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        final Integer limitBuilds = apiRequest.limitBuilds();
        // Three of the arguments are List<String> in a row, so their order matters and the
        // compiler cannot catch a swap.
        return preReleaseVersionsGetInstanceWithHttpInfo(id, fieldsPreReleaseVersions, include, fieldsApps, fieldsBuilds, limitBuilds);
    }

    /** Returns information about a pre-release app version.*/
    public PreReleaseVersionResponse preReleaseVersionsGetInstance(@Nonnull final String id, @Nullable final List<String> fieldsPreReleaseVersions, @Nullable final List<String> include, @Nullable final List<String> fieldsApps, @Nullable final List<String> fieldsBuilds, @Nullable final Integer limitBuilds) throws ApiException {
        // Keeps only the decoded single-version model.
        ApiResponse<PreReleaseVersionResponse> localVarResponse = preReleaseVersionsGetInstanceWithHttpInfo(id, fieldsPreReleaseVersions, include, fieldsApps, fieldsBuilds, limitBuilds);
        return localVarResponse.getData();
    }

    /** Produces an ApiResponse (HTTP status code, headers, and data) to return information about a pre-release app version.*/
    private ApiResponse<PreReleaseVersionResponse> preReleaseVersionsGetInstanceWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsPreReleaseVersions, @Nullable final List<String> include, @Nullable final List<String> fieldsApps, @Nullable final List<String> fieldsBuilds, @Nullable final Integer limitBuilds) throws ApiException {
        // A missing id is reported by the request builder before the try block, so it is not
        // wrapped again.
        var localVarRequestBuilder = preReleaseVersionsGetInstanceRequestBuilder(id, fieldsPreReleaseVersions, include, fieldsApps, fieldsBuilds, limitBuilds);
        try {
            // Blocking send. The body stays an input stream until it is decoded.
            var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            // The response hook sees replies of every status.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example, 200 passes, while 404 divided by 100 gives 4, which throws.
            if ((localVarResponse.statusCode()/100 != 2)) {
                throw getApiException("preReleaseVersionsGetInstance", localVarResponse);
            }
            return new ApiResponse<PreReleaseVersionResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<PreReleaseVersionResponse>() {
                })
            );
        } catch (IOException e) {
            // Transport failures and JSON parse failures are wrapped alike.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Keeps the interrupt status visible to callers.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Builds the GET request for one pre-release version, with optional include and field
     * selections.
     */
    private HttpRequest.Builder preReleaseVersionsGetInstanceRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsPreReleaseVersions, @Nullable final List<String> include, @Nullable final List<String> fieldsApps, @Nullable final List<String> fieldsBuilds, @Nullable final Integer limitBuilds) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // The client rejects the call with code 400 when the positional overload receives a
            // null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling preReleaseVersionsGetInstance");
        }

        var localVarRequestBuilder = HttpRequest.newBuilder();

        // The encoded id fills the placeholder at the end of the path.
        String localVarPath = "/v1/preReleaseVersions/{id}"
            .replace("{id}", ApiClient.urlEncode(id));

        final var localVarQueryParams = new ArrayList<Pair>();
        final var localVarQueryStringJoiner = new StringJoiner("&");
        // The field list for the version itself comes first, then include and the related field
        // lists.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[preReleaseVersions]", fieldsPreReleaseVersions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        // limit[builds] is a single Integer and uses the overload without a format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[builds]", limitBuilds));

        // With no pairs and an empty joiner, the URI ends right after the encoded id.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            var queryJoiner = new StringJoiner("&");
            // Pairs are joined in the order they were added.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // For example, pairs include=v and limit[builds]=5 give
            // /v1/preReleaseVersions/{encoded id}?include=v&limit[builds]=5 after the base URI.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }

        // JSON is requested, to match the decoding step.
        localVarRequestBuilder.header("Accept", "application/json");

        // Read-only GET without a body.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // The read timeout is set only when one is configured.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The hook runs after everything else is set and can override any of it.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable argument holder for the single-version lookup. id is required, and the other five
     * values are optional.
     */
    public static final class PreReleaseVersionsGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsPreReleaseVersions;
        private final List<String> include;
        private final List<String> fieldsApps;
        private final List<String> fieldsBuilds;
        private final Integer limitBuilds;

        private PreReleaseVersionsGetInstanceApiRequest(@Nonnull Builder builder) {
            requireNonNull(builder, "builder cannot be null");
            // A Builder built without calling id() fails here with NullPointerException.
            this.id = requireNonNull(builder.id, "id cannot be null");
            this.fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
            this.include = builder.include;
            this.fieldsApps = builder.fieldsApps;
            this.fieldsBuilds = builder.fieldsBuilds;
            this.limitBuilds = builder.limitBuilds;
        }

        public String id() {
            return this.id;
        }

        public List<String> fieldsPreReleaseVersions() {
            return this.fieldsPreReleaseVersions;
        }

        public List<String> include() {
            return this.include;
        }

        public List<String> fieldsApps() {
            return this.fieldsApps;
        }

        public List<String> fieldsBuilds() {
            return this.fieldsBuilds;
        }

        public Integer limitBuilds() {
            return this.limitBuilds;
        }

        /**
         * Runs this request against the given API instance. A null api throws
         * NullPointerException.
         */
        public PreReleaseVersionResponse executeUsingApi(@Nonnull PreReleaseVersionsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            return api.preReleaseVersionsGetInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Starts with every value null. id must be set before build() succeeds.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsPreReleaseVersions;
            private List<String> include;
            private List<String> fieldsApps;
            private List<String> fieldsBuilds;
            private Integer limitBuilds;

            /**
             * Fails at once on null, so the stack trace points at the setter call.
             */
            public Builder id(@Nonnull String id) {
                this.id = requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
                this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            /**
             * Null clears any earlier value. No range check is made.
             */
            public Builder limitBuilds(@Nullable Integer limitBuilds) {
                this.limitBuilds = limitBuilds;
                return this;
            }

            /**
             * Each call gives a new request object from the current Builder values, so the Builder
             * can be reused.
             */
            public PreReleaseVersionsGetInstanceApiRequest build() {
                return new PreReleaseVersionsGetInstanceApiRequest(this);
            }
        }
    }
}
