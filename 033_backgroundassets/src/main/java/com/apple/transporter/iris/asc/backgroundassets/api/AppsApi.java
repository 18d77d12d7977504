package com.apple.transporter.iris.asc.backgroundassets.api;

import com.apple.transporter.iris.asc.backgroundassets.model.AppBackgroundAssetsLinkagesResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.AppResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.AppsResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetsResponse;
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
 * Each operation comes in layers: a public method taking a request object, a public method taking
 * loose arguments, a private WithHttpInfo that sends and decodes, and a private RequestBuilder
 * that assembles the URI and headers.
 */
public class AppsApi extends AbstractApi {
    public AppsApi(ApiClient apiClient) {
        super(apiClient);
    }

    public AppsApi() {
        // Uses a fresh ApiClient, so base URI, client, interceptors and timeout all come from its
        // defaults.
        this(new ApiClient());
    }

    /**
     * Get one or more background assets that are related to an app.
     * 
     *
     * @param apiRequest Represents a request for appsBackgroundAssetsGetToManyRelated
     *
     * @return BackgroundAssetsResponse
     * @throws ApiException
     *          if fails to make API call
     */
    public BackgroundAssetsResponse appsBackgroundAssetsGetToManyRelated(@Nonnull AppsBackgroundAssetsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // Returns only the decoded body; status code and headers are dropped because the
        // WithHttpInfo variant is private.
        return appsBackgroundAssetsGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Get one or more background assets that are related to an app.
     * 
     *
     * @param apiRequest Represents a request for appsBackgroundAssetsGetToManyRelated
     *
     * @return ApiResponse&lt;BackgroundAssetsResponse&gt;
     * @throws ApiException
     *          if fails to make API call
     */
    private ApiResponse<BackgroundAssetsResponse> appsBackgroundAssetsGetToManyRelatedWithHttpInfo(@Nonnull AppsBackgroundAssetsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // Fails fast with a NullPointerException before any request is built; the id inside a
        // built request is already known to be non-null.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> filterArchived = apiRequest.filterArchived();
        List<String> filterAssetPackIdentifier = apiRequest.filterAssetPackIdentifier();
        List<String> fieldsBackgroundAssets = apiRequest.fieldsBackgroundAssets();
        List<String> fieldsBackgroundAssetVersions = apiRequest.fieldsBackgroundAssetVersions();
        Integer limit = apiRequest.limit();
        String cursor = apiRequest.cursor();
        List<String> include = apiRequest.include();
        return appsBackgroundAssetsGetToManyRelatedWithHttpInfo(id, filterArchived, filterAssetPackIdentifier, fieldsBackgroundAssets, fieldsBackgroundAssetVersions, limit, cursor, include);
    }

    /**
     * Get one or more background assets that are related to an app.
     * 
     *
     * @param id
     * @param filterArchived
     *    Filter by Archived.
     * @param filterAssetPackIdentifier
     *    Filter by Asset Pack Identifier.
     * @param fieldsBackgroundAssets
     *    The fields to include for returned resources of type backgroundAssets
     * @param fieldsBackgroundAssetVersions
     *    The fields to include for returned resources of type backgroundAssetVersions
     * @param limit
     *    The number of related resources to return.
     * @param cursor
     *    Pagination cursor
     * @param include
     *    relationship data to include in the response.
     * @return BackgroundAssetsResponse
     * @throws ApiException if fails to make API call
     */
    public BackgroundAssetsResponse appsBackgroundAssetsGetToManyRelated(@Nonnull String id, @Nullable List<String> filterArchived, @Nullable List<String> filterAssetPackIdentifier, @Nullable List<String> fieldsBackgroundAssets, @Nullable List<String> fieldsBackgroundAssetVersions, @Nullable Integer limit, @Nullable String cursor, @Nullable List<String> include) throws ApiException {
        ApiResponse<BackgroundAssetsResponse> localVarResponse = appsBackgroundAssetsGetToManyRelatedWithHttpInfo(id, filterArchived, filterAssetPackIdentifier, fieldsBackgroundAssets, fieldsBackgroundAssetVersions, limit, cursor, include);
        return localVarResponse.getData();
    }

    /**
     * Get one or more background assets that are related to an app.
     * 
     *
     * @param id
     * @param filterArchived
     *    Filter by Archived.
     * @param filterAssetPackIdentifier
     *    Filter by Asset Pack Identifier.
     * @param fieldsBackgroundAssets
     *    The fields to include for returned resources of type backgroundAssets
     * @param fieldsBackgroundAssetVersions
     *    The fields to include for returned resources of type backgroundAssetVersions
     * @param limit
     *    The number of related resources to return.
     * @param cursor
     *    Pagination cursor
     * @param include
     *    relationship data to include in the response.
     * @return ApiResponse&lt;BackgroundAssetsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BackgroundAssetsResponse> appsBackgroundAssetsGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> filterArchived, @Nullable List<String> filterAssetPackIdentifier, @Nullable List<String> fieldsBackgroundAssets, @Nullable List<String> fieldsBackgroundAssetVersions, @Nullable Integer limit, @Nullable String cursor, @Nullable List<String> include) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = appsBackgroundAssetsGetToManyRelatedRequestBuilder(id, filterArchived, filterAssetPackIdentifier, fieldsBackgroundAssets, fieldsBackgroundAssetVersions, limit, cursor, include);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());

            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            // Any status outside 200..299 fails here, after the response interceptor has already
            // run, so the interceptor also sees error responses; integer division maps 204 to 2
            // and 304 to 3.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("appsBackgroundAssetsGetToManyRelated", localVarResponse);
            }

            return new ApiResponse<BackgroundAssetsResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : 
                    memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<BackgroundAssetsResponse>() {}
                    )
                );
            } catch (IOException e) {
                // Transport failures and JSON mapping failures both arrive here, so a caller
                // cannot tell a dropped connection from a body that did not match
                // BackgroundAssetsResponse without inspecting the cause.
                throw new ApiException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that send cleared when it threw, so callers up the
                // stack can still see the thread was interrupted after it is wrapped in
                // ApiException.
                Thread.currentThread().interrupt();
                throw new ApiException(e);
            }
    }

    private HttpRequest.Builder appsBackgroundAssetsGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> filterArchived, @Nullable List<String> filterAssetPackIdentifier, @Nullable List<String> fieldsBackgroundAssets, @Nullable List<String> fieldsBackgroundAssetVersions, @Nullable Integer limit, @Nullable String cursor, @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // The builder path already rejects a null id, so this check only matters for direct
            // calls to the public overload with explicit arguments.
            throw new ApiException(400, "Missing the required parameter 'id' when calling appsBackgroundAssetsGetToManyRelated");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is URL-encoded before substitution so a value containing '/' or '?' stays inside
        // one path segment instead of changing the route.
        String localVarPath = "/v1/apps/{id}/backgroundAssets"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Each list becomes a single comma-separated parameter, for example filterArchived
        // ["true"] gives filter[archived]=true and two asset pack identifiers give one
        // filter[assetPackIdentifier] value with a comma between them.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[archived]", filterArchived));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[assetPackIdentifier]", filterAssetPackIdentifier));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[backgroundAssets]", fieldsBackgroundAssets));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[backgroundAssetVersions]", fieldsBackgroundAssetVersions));
        // limit and cursor are scalars and use the two-argument overload, so a null limit or
        // cursor adds no pair rather than an empty parameter.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("cursor", cursor));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

        // The string joiner is never filled in this method, so only the pair list decides whether
        // a '?' is appended; with every optional argument null the URI has no query string at all.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Names and values are joined as parameterToPairs returned them, with no further
            // encoding here, so any escaping of filter values depends on ApiClient.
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
        // The timeout is only set when one is configured; otherwise the request relies on whatever
        // the HTTP client does by default.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, after URI, Accept header, method and timeout are set,
        // so it can override any of them before the request is built.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable holder of the query options for one call; list fields keep the caller's list
     * references rather than copies, so changing a list after build changes what is sent.
     */
    public static final class AppsBackgroundAssetsGetToManyRelatedApiRequest {
        private final String id;
        private final List<String> filterArchived;
        private final List<String> filterAssetPackIdentifier;
        private final List<String> fieldsBackgroundAssets;
        private final List<String> fieldsBackgroundAssetVersions;
        private final Integer limit;
        private final String cursor;
        private final List<String> include;

        private AppsBackgroundAssetsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // id is the only mandatory field; every other option may stay null and is then left
            // out of the query.
            id = Objects.requireNonNull(builder.id, "id cannot be null");
            filterArchived = builder.filterArchived;
            filterAssetPackIdentifier = builder.filterAssetPackIdentifier;
            fieldsBackgroundAssets = builder.fieldsBackgroundAssets;
            fieldsBackgroundAssetVersions = builder.fieldsBackgroundAssetVersions;
            limit = builder.limit;
            cursor = builder.cursor;
            include = builder.include;
        }

        public String id() {
            return id;
        }

        public List<String> filterArchived() {
            return filterArchived;
        }

        public List<String> filterAssetPackIdentifier() {
            return filterAssetPackIdentifier;
        }

        public List<String> fieldsBackgroundAssets() {
            return fieldsBackgroundAssets;
        }

        public List<String> fieldsBackgroundAssetVersions() {
            return fieldsBackgroundAssetVersions;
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
         * Lets a built request be replayed against different AppsApi instances, for example ones
         * with different base URIs.
         */
        public BackgroundAssetsResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.appsBackgroundAssetsGetToManyRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private List<String> filterArchived;
            private List<String> filterAssetPackIdentifier;
            private List<String> fieldsBackgroundAssets;
            private List<String> fieldsBackgroundAssetVersions;
            private Integer limit;
            private String cursor;
            private List<String> include;

            public Builder id(@Nonnull String id) {
                // Rejects null at set time, so a missing id shows up where it is assigned rather
                // than only at build.
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder filterArchived(@Nullable List<String> filterArchived) {
                this.filterArchived = filterArchived;
                return this;
            }

            public Builder filterAssetPackIdentifier(@Nullable List<String> filterAssetPackIdentifier) {
                this.filterAssetPackIdentifier = filterAssetPackIdentifier;
                return this;
            }

            public Builder fieldsBackgroundAssets(@Nullable List<String> fieldsBackgroundAssets) {
                this.fieldsBackgroundAssets = fieldsBackgroundAssets;
                return this;
            }

            public Builder fieldsBackgroundAssetVersions(@Nullable List<String> fieldsBackgroundAssetVersions) {
                this.fieldsBackgroundAssetVersions = fieldsBackgroundAssetVersions;
                return this;
            }

            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            public Builder cursor(@Nullable String cursor) {
                this.cursor = cursor;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * build fails with NullPointerException when id was never set, because the constructor
             * requires it.
             */
            public AppsBackgroundAssetsGetToManyRelatedApiRequest build() {
                return new AppsBackgroundAssetsGetToManyRelatedApiRequest(this);
            }
        }
    }

    /**
     * Get the identifiers and types of one or more background assets that are related to an app.
     * 
     *
     * @param apiRequest Represents a request for appsBackgroundAssetsGetToManyRelationship
     *
     * @return AppBackgroundAssetsLinkagesResponse
     * @throws ApiException
     *          if fails to make API call
     */
    public AppBackgroundAssetsLinkagesResponse appsBackgroundAssetsGetToManyRelationship(@Nonnull AppsBackgroundAssetsGetToManyRelationshipApiRequest apiRequest) throws ApiException {
        return appsBackgroundAssetsGetToManyRelationshipWithHttpInfo(apiRequest).getData();
    }

    /**
     * Get the identifiers and types of one or more background assets that are related to an app.
     * 
     *
     * @param apiRequest Represents a request for appsBackgroundAssetsGetToManyRelationship
     *
     * @return ApiResponse&lt;AppBackgroundAssetsLinkagesResponse&gt;
     * @throws ApiException
     *          if fails to make API call
     */
    private ApiResponse<AppBackgroundAssetsLinkagesResponse> appsBackgroundAssetsGetToManyRelationshipWithHttpInfo(@Nonnull AppsBackgroundAssetsGetToManyRelationshipApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        Integer limit = apiRequest.limit();
        String cursor = apiRequest.cursor();
        return appsBackgroundAssetsGetToManyRelationshipWithHttpInfo(id, limit, cursor);
    }

    /**
     * Get the identifiers and types of one or more background assets that are related to an app.
     * 
     *
     * @param id
     * @param limit
     *    The number of related resources to return.
     * @param cursor
     *    Pagination cursor
     * @return AppBackgroundAssetsLinkagesResponse
     * @throws ApiException if fails to make API call
     */
    public AppBackgroundAssetsLinkagesResponse appsBackgroundAssetsGetToManyRelationship(@Nonnull String id, @Nullable Integer limit, @Nullable String cursor) throws ApiException {
        ApiResponse<AppBackgroundAssetsLinkagesResponse> localVarResponse = appsBackgroundAssetsGetToManyRelationshipWithHttpInfo(id, limit, cursor);
        return localVarResponse.getData();
    }

    /**
     * Get the identifiers and types of one or more background assets that are related to an app.
     * 
     *
     * @param id
     * @param limit
     *    The number of related resources to return.
     * @param cursor
     *    Pagination cursor
     * @return ApiResponse&lt;AppBackgroundAssetsLinkagesResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AppBackgroundAssetsLinkagesResponse> appsBackgroundAssetsGetToManyRelationshipWithHttpInfo(@Nonnull String id, @Nullable Integer limit, @Nullable String cursor) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = appsBackgroundAssetsGetToManyRelationshipRequestBuilder(id, limit, cursor);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());

            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            // Non-2xx responses are turned into ApiException before any attempt to read the body
            // as AppBackgroundAssetsLinkagesResponse.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("appsBackgroundAssetsGetToManyRelationship", localVarResponse);
            }

            return new ApiResponse<AppBackgroundAssetsLinkagesResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : 
                    memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<AppBackgroundAssetsLinkagesResponse>() {}
                    )
                );
            } catch (IOException e) {
                throw new ApiException(e);
            } catch (InterruptedException e) {
                // Keeps the thread's interrupted status after wrapping, so cancellation is not
                // lost.
                Thread.currentThread().interrupt();
                throw new ApiException(e);
            }
    }

    private HttpRequest.Builder appsBackgroundAssetsGetToManyRelationshipRequestBuilder(@Nonnull String id, @Nullable Integer limit, @Nullable String cursor) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling appsBackgroundAssetsGetToManyRelationship");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // This route returns only linkage identifiers and types, which is why it takes no fields,
        // filter or include options.
        String localVarPath = "/v1/apps/{id}/relationships/backgroundAssets"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // A cursor taken from a previous page is passed through unchanged together with limit to
        // fetch the next page.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("cursor", cursor));

        // With limit and cursor both null the pair list is empty and the URI is sent without a
        // '?'.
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
     * Request holder for the relationship call; only id is required, limit and cursor stay null
     * when unset.
     */
    public static final class AppsBackgroundAssetsGetToManyRelationshipApiRequest {
        private final String id;
        private final Integer limit;
        private final String cursor;

        private AppsBackgroundAssetsGetToManyRelationshipApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            id = Objects.requireNonNull(builder.id, "id cannot be null");
            limit = builder.limit;
            cursor = builder.cursor;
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

        public AppBackgroundAssetsLinkagesResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.appsBackgroundAssetsGetToManyRelationship(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private Integer limit;
            private String cursor;

            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            public Builder cursor(@Nullable String cursor) {
                this.cursor = cursor;
                return this;
            }

            /**
             * Throws NullPointerException if id was not supplied to the builder.
             */
            public AppsBackgroundAssetsGetToManyRelationshipApiRequest build() {
                return new AppsBackgroundAssetsGetToManyRelationshipApiRequest(this);
            }
        }
    }

    /**
     * List all of your apps.
     * 
     *
     * @param apiRequest Represents a request for appsGetCollection
     *
     * @return AppsResponse
     * @throws ApiException
     *          if fails to make API call
     */
    public AppsResponse appsGetCollection(@Nonnull AppsGetCollectionApiRequest apiRequest) throws ApiException {
        return appsGetCollectionWithHttpInfo(apiRequest).getData();
    }

    /**
     * List all of your apps.
     * 
     *
     * @param apiRequest Represents a request for appsGetCollection
     *
     * @return ApiResponse&lt;AppsResponse&gt;
     * @throws ApiException
     *          if fails to make API call
     */
    private ApiResponse<AppsResponse> appsGetCollectionWithHttpInfo(@Nonnull AppsGetCollectionApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        List<String> filterName = apiRequest.filterName();
        List<String> filterBundleId = apiRequest.filterBundleId();
        List<String> filterSku = apiRequest.filterSku();
        List<String> filterReviewSubmissionsState = apiRequest.filterReviewSubmissionsState();
        List<String> filterReviewSubmissionsPlatform = apiRequest.filterReviewSubmissionsPlatform();
        List<String> filterId = apiRequest.filterId();
        List<String> sort = apiRequest.sort();
        List<String> fieldsApps = apiRequest.fieldsApps();
        List<String> fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        List<String> fieldsReviewSubmissions = apiRequest.fieldsReviewSubmissions();
        Integer limit = apiRequest.limit();
        String cursor = apiRequest.cursor();
        List<String> include = apiRequest.include();
        Integer limitBuilds = apiRequest.limitBuilds();
        Integer limitPreReleaseVersions = apiRequest.limitPreReleaseVersions();
        Integer limitReviewSubmissions = apiRequest.limitReviewSubmissions();
        return appsGetCollectionWithHttpInfo(filterName, filterBundleId, filterSku, filterReviewSubmissionsState, filterReviewSubmissionsPlatform, filterId, sort, fieldsApps, fieldsPreReleaseVersions, fieldsBuilds, fieldsReviewSubmissions, limit, cursor, include, limitBuilds, limitPreReleaseVersions, limitReviewSubmissions);
    }

    /**
     * List all of your apps.
     * 
     *
     * @param filterName
     *    Filter by attribute &#39;name&#39; of the App.
     * @param filterBundleId
     *    Filter by attribute &#39;bundleId&#39; of the App.
     * @param filterSku
     *    Filter by attribute &#39;sku&#39; of the App.
     * @param filterReviewSubmissionsState
     *    Filter by &#39;state&#39; of a review submission related to the App.
     * @param filterReviewSubmissionsPlatform
     *    Filter by &#39;platform&#39; of a review submission related to the App.
     * @param filterId
     *    Filter by id(s) of the App.
     * @param sort
     *    Order of the result.
     * @param fieldsApps
     *    The fields to include for returned resources of type apps
     * @param fieldsPreReleaseVersions
     *    The fields to include for returned resources of type preReleaseVersions
     * @param fieldsBuilds
     *    The fields to include for returned resources of type builds
     * @param fieldsReviewSubmissions
     *    The fields to include for returned resources of type reviewSubmissions
     * @param limit
     *    The number of resources to return.
     * @param cursor
     *    Pagination cursor
     * @param include
     *    relationship data to include in the response.
     * @param limitBuilds
     *    maximum number of related builds returned (when they are included).
     * @param limitPreReleaseVersions
     *    maximum number of related preReleaseVersions returned (when they are included).
     * @param limitReviewSubmissions
     *    maximum number of related reviewSubmissions returned (when they are included).
     * @return AppsResponse
     * @throws ApiException if fails to make API call
     */
    public AppsResponse appsGetCollection(@Nullable List<String> filterName, @Nullable List<String> filterBundleId, @Nullable List<String> filterSku, @Nullable List<String> filterReviewSubmissionsState, @Nullable List<String> filterReviewSubmissionsPlatform, @Nullable List<String> filterId, @Nullable List<String> sort, @Nullable List<String> fieldsApps, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsBuilds, @Nullable List<String> fieldsReviewSubmissions, @Nullable Integer limit, @Nullable String cursor, @Nullable List<String> include, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions) throws ApiException {
        ApiResponse<AppsResponse> localVarResponse = appsGetCollectionWithHttpInfo(filterName, filterBundleId, filterSku, filterReviewSubmissionsState, filterReviewSubmissionsPlatform, filterId, sort, fieldsApps, fieldsPreReleaseVersions, fieldsBuilds, fieldsReviewSubmissions, limit, cursor, include, limitBuilds, limitPreReleaseVersions, limitReviewSubmissions);
        return localVarResponse.getData();
    }

    /**
     * List all of your apps.
     * 
     *
     * @param filterName
     *    Filter by attribute &#39;name&#39; of the App.
     * @param filterBundleId
     *    Filter by attribute &#39;bundleId&#39; of the App.
     * @param filterSku
     *    Filter by attribute &#39;sku&#39; of the App.
     * @param filterReviewSubmissionsState
     *    Filter by &#39;state&#39; of a review submission related to the App.
     * @param filterReviewSubmissionsPlatform
     *    Filter by &#39;platform&#39; of a review submission related to the App.
     * @param filterId
     *    Filter by id(s) of the App.
     * @param sort
     *    Order of the result.
     * @param fieldsApps
     *    The fields to include for returned resources of type apps
     * @param fieldsPreReleaseVersions
     *    The fields to include for returned resources of type preReleaseVersions
     * @param fieldsBuilds
     *    The fields to include for returned resources of type builds
     * @param fieldsReviewSubmissions
     *    The fields to include for returned resources of type reviewSubmissions
     * @param limit
     *    The number of resources to return.
     * @param cursor
     *    Pagination cursor
     * @param include
     *    relationship data to include in the response.
     * @param limitBuilds
     *    maximum number of related builds returned (when they are included).
     * @param limitPreReleaseVersions
     *    maximum number of related preReleaseVersions returned (when they are included).
     * @param limitReviewSubmissions
     *    maximum number of related reviewSubmissions returned (when they are included).
     * @return ApiResponse&lt;AppsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AppsResponse> appsGetCollectionWithHttpInfo(@Nullable List<String> filterName, @Nullable List<String> filterBundleId, @Nullable List<String> filterSku, @Nullable List<String> filterReviewSubmissionsState, @Nullable List<String> filterReviewSubmissionsPlatform, @Nullable List<String> filterId, @Nullable List<String> sort, @Nullable List<String> fieldsApps, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsBuilds, @Nullable List<String> fieldsReviewSubmissions, @Nullable Integer limit, @Nullable String cursor, @Nullable List<String> include, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = appsGetCollectionRequestBuilder(filterName, filterBundleId, filterSku, filterReviewSubmissionsState, filterReviewSubmissionsPlatform, filterId, sort, fieldsApps, fieldsPreReleaseVersions, fieldsBuilds, fieldsReviewSubmissions, limit, cursor, include, limitBuilds, limitPreReleaseVersions, limitReviewSubmissions);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());

            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            // Any non-2xx status from the list call becomes an ApiException named after
            // appsGetCollection.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("appsGetCollection", localVarResponse);
            }

            return new ApiResponse<AppsResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : 
                    memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<AppsResponse>() {}
                    )
                );
            } catch (IOException e) {
                throw new ApiException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ApiException(e);
            }
    }

    /**
     * Unlike the other builders this one declares no ApiException, because the collection path has
     * no required path parameter to validate.
     */
    private HttpRequest.Builder appsGetCollectionRequestBuilder(@Nullable List<String> filterName, @Nullable List<String> filterBundleId, @Nullable List<String> filterSku, @Nullable List<String> filterReviewSubmissionsState, @Nullable List<String> filterReviewSubmissionsPlatform, @Nullable List<String> filterId, @Nullable List<String> sort, @Nullable List<String> fieldsApps, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsBuilds, @Nullable List<String> fieldsReviewSubmissions, @Nullable Integer limit, @Nullable String cursor, @Nullable List<String> include, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions) {
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The path has no placeholder, so the whole selection of apps is controlled by the query
        // parameters below.
        String localVarPath = "/v1/apps";

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[name]", filterName));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[bundleId]", filterBundleId));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[sku]", filterSku));
        // The key keeps the dotted relationship name verbatim, so a state filter is sent as
        // filter[reviewSubmissions.state]=value1,value2.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[reviewSubmissions.state]", filterReviewSubmissionsState));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[reviewSubmissions.platform]", filterReviewSubmissionsPlatform));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[id]", filterId));
        // sort is sent as one comma-separated list, so the order of the list is the order of the
        // sort keys.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "sort", sort));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[preReleaseVersions]", fieldsPreReleaseVersions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissions]", fieldsReviewSubmissions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("cursor", cursor));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // The per-relationship limits are sent as separate keys beside the top-level limit, for
        // example limit=10 and limit[builds]=5 both appear when both are set.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[builds]", limitBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[preReleaseVersions]", limitPreReleaseVersions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[reviewSubmissions]", limitReviewSubmissions));

        // With all seventeen options null the request goes to the bare collection path with no
        // query string.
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
     * Every field here is optional, so a request built with no setters lists apps with server
     * defaults.
     */
    public static final class AppsGetCollectionApiRequest {
        private final List<String> filterName;
        private final List<String> filterBundleId;
        private final List<String> filterSku;
        private final List<String> filterReviewSubmissionsState;
        private final List<String> filterReviewSubmissionsPlatform;
        private final List<String> filterId;
        private final List<String> sort;
        private final List<String> fieldsApps;
        private final List<String> fieldsPreReleaseVersions;
        private final List<String> fieldsBuilds;
        private final List<String> fieldsReviewSubmissions;
        private final Integer limit;
        private final String cursor;
        private final List<String> include;
        private final Integer limitBuilds;
        private final Integer limitPreReleaseVersions;
        private final Integer limitReviewSubmissions;

        private AppsGetCollectionApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            filterName = builder.filterName;
            filterBundleId = builder.filterBundleId;
            filterSku = builder.filterSku;
            filterReviewSubmissionsState = builder.filterReviewSubmissionsState;
            filterReviewSubmissionsPlatform = builder.filterReviewSubmissionsPlatform;
            filterId = builder.filterId;
            sort = builder.sort;
            fieldsApps = builder.fieldsApps;
            fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
            fieldsBuilds = builder.fieldsBuilds;
            fieldsReviewSubmissions = builder.fieldsReviewSubmissions;
            limit = builder.limit;
            cursor = builder.cursor;
            include = builder.include;
            limitBuilds = builder.limitBuilds;
            limitPreReleaseVersions = builder.limitPreReleaseVersions;
            limitReviewSubmissions = builder.limitReviewSubmissions;
        }

        public List<String> filterName() {
            return filterName;
        }

        public List<String> filterBundleId() {
            return filterBundleId;
        }

        public List<String> filterSku() {
            return filterSku;
        }

        public List<String> filterReviewSubmissionsState() {
            return filterReviewSubmissionsState;
        }

        public List<String> filterReviewSubmissionsPlatform() {
            return filterReviewSubmissionsPlatform;
        }

        public List<String> filterId() {
            return filterId;
        }

        public List<String> sort() {
            return sort;
        }

        public List<String> fieldsApps() {
            return fieldsApps;
        }

        public List<String> fieldsPreReleaseVersions() {
            return fieldsPreReleaseVersions;
        }

        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        public List<String> fieldsReviewSubmissions() {
            return fieldsReviewSubmissions;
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

        public Integer limitBuilds() {
            return limitBuilds;
        }

        public Integer limitPreReleaseVersions() {
            return limitPreReleaseVersions;
        }

        public Integer limitReviewSubmissions() {
            return limitReviewSubmissions;
        }

        public AppsResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.appsGetCollection(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private List<String> filterName;
            private List<String> filterBundleId;
            private List<String> filterSku;
            private List<String> filterReviewSubmissionsState;
            private List<String> filterReviewSubmissionsPlatform;
            private List<String> filterId;
            private List<String> sort;
            private List<String> fieldsApps;
            private List<String> fieldsPreReleaseVersions;
            private List<String> fieldsBuilds;
            private List<String> fieldsReviewSubmissions;
            private Integer limit;
            private String cursor;
            private List<String> include;
            private Integer limitBuilds;
            private Integer limitPreReleaseVersions;
            private Integer limitReviewSubmissions;

            public Builder filterName(@Nullable List<String> filterName) {
                this.filterName = filterName;
                return this;
            }

            public Builder filterBundleId(@Nullable List<String> filterBundleId) {
                this.filterBundleId = filterBundleId;
                return this;
            }

            public Builder filterSku(@Nullable List<String> filterSku) {
                this.filterSku = filterSku;
                return this;
            }

            public Builder filterReviewSubmissionsState(@Nullable List<String> filterReviewSubmissionsState) {
                this.filterReviewSubmissionsState = filterReviewSubmissionsState;
                return this;
            }

            public Builder filterReviewSubmissionsPlatform(@Nullable List<String> filterReviewSubmissionsPlatform) {
                this.filterReviewSubmissionsPlatform = filterReviewSubmissionsPlatform;
                return this;
            }

            public Builder filterId(@Nullable List<String> filterId) {
                this.filterId = filterId;
                return this;
            }

            public Builder sort(@Nullable List<String> sort) {
                this.sort = sort;
                return this;
            }

            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
                this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            public Builder fieldsReviewSubmissions(@Nullable List<String> fieldsReviewSubmissions) {
                this.fieldsReviewSubmissions = fieldsReviewSubmissions;
                return this;
            }

            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            public Builder cursor(@Nullable String cursor) {
                this.cursor = cursor;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public Builder limitBuilds(@Nullable Integer limitBuilds) {
                this.limitBuilds = limitBuilds;
                return this;
            }

            public Builder limitPreReleaseVersions(@Nullable Integer limitPreReleaseVersions) {
                this.limitPreReleaseVersions = limitPreReleaseVersions;
                return this;
            }

            public Builder limitReviewSubmissions(@Nullable Integer limitReviewSubmissions) {
                this.limitReviewSubmissions = limitReviewSubmissions;
                return this;
            }

            /**
             * Never fails on missing values, since the collection request has no required field.
             */
            public AppsGetCollectionApiRequest build() {
                return new AppsGetCollectionApiRequest(this);
            }
        }
    }

    /**
     * Get information about your app and its relationships to other App Store Connect resources.
     * 
     *
     * @param apiRequest Represents a request for appsGetInstance
     *
     * @return AppResponse
     * @throws ApiException
     *          if fails to make API call
     */
    public AppResponse appsGetInstance(@Nonnull AppsGetInstanceApiRequest apiRequest) throws ApiException {
        return appsGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Get information about your app and its relationships to other App Store Connect resources.
     * 
     *
     * @param apiRequest Represents a request for appsGetInstance
     *
     * @return ApiResponse&lt;AppResponse&gt;
     * @throws ApiException
     *          if fails to make API call
     */
    private ApiResponse<AppResponse> appsGetInstanceWithHttpInfo(@Nonnull AppsGetInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String id = apiRequest.id();
        List<String> fieldsApps = apiRequest.fieldsApps();
        List<String> fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
        List<String> fieldsBuilds = apiRequest.fieldsBuilds();
        List<String> fieldsReviewSubmissions = apiRequest.fieldsReviewSubmissions();
        List<String> include = apiRequest.include();
        Integer limitBuilds = apiRequest.limitBuilds();
        Integer limitPreReleaseVersions = apiRequest.limitPreReleaseVersions();
        Integer limitReviewSubmissions = apiRequest.limitReviewSubmissions();
        return appsGetInstanceWithHttpInfo(id, fieldsApps, fieldsPreReleaseVersions, fieldsBuilds, fieldsReviewSubmissions, include, limitBuilds, limitPreReleaseVersions, limitReviewSubmissions);
    }

    /**
     * Get information about your app and its relationships to other App Store Connect resources.
     * 
     *
     * @param id
     * @param fieldsApps
     *    The fields to include for returned resources of type apps
     * @param fieldsPreReleaseVersions
     *    The fields to include for returned resources of type preReleaseVersions
     * @param fieldsBuilds
     *    The fields to include for returned resources of type builds
     * @param fieldsReviewSubmissions
     *    The fields to include for returned resources of type reviewSubmissions
     * @param include
     *    relationship data to include in the response.
     * @param limitBuilds
     *    maximum number of related builds returned (when they are included).
     * @param limitPreReleaseVersions
     *    maximum number of related preReleaseVersions returned (when they are included).
     * @param limitReviewSubmissions
     *    maximum number of related reviewSubmissions returned (when they are included).
     * @return AppResponse
     * @throws ApiException if fails to make API call
     */
    public AppResponse appsGetInstance(@Nonnull String id, @Nullable List<String> fieldsApps, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsBuilds, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> include, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions) throws ApiException {
        ApiResponse<AppResponse> localVarResponse = appsGetInstanceWithHttpInfo(id, fieldsApps, fieldsPreReleaseVersions, fieldsBuilds, fieldsReviewSubmissions, include, limitBuilds, limitPreReleaseVersions, limitReviewSubmissions);
        return localVarResponse.getData();
    }

    /**
     * Get information about your app and its relationships to other App Store Connect resources.
     * 
     *
     * @param id
     * @param fieldsApps
     *    The fields to include for returned resources of type apps
     * @param fieldsPreReleaseVersions
     *    The fields to include for returned resources of type preReleaseVersions
     * @param fieldsBuilds
     *    The fields to include for returned resources of type builds
     * @param fieldsReviewSubmissions
     *    The fields to include for returned resources of type reviewSubmissions
     * @param include
     *    relationship data to include in the response.
     * @param limitBuilds
     *    maximum number of related builds returned (when they are included).
     * @param limitPreReleaseVersions
     *    maximum number of related preReleaseVersions returned (when they are included).
     * @param limitReviewSubmissions
     *    maximum number of related reviewSubmissions returned (when they are included).
     * @return ApiResponse&lt;AppResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<AppResponse> appsGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsApps, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsBuilds, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> include, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = appsGetInstanceRequestBuilder(id, fieldsApps, fieldsPreReleaseVersions, fieldsBuilds, fieldsReviewSubmissions, include, limitBuilds, limitPreReleaseVersions, limitReviewSubmissions);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());

            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            // Error statuses are raised through getApiException tagged with appsGetInstance before
            // the body is decoded as AppResponse.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("appsGetInstance", localVarResponse);
            }

            return new ApiResponse<AppResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : 
                    memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<AppResponse>() {}
                    )
                );
            } catch (IOException e) {
                throw new ApiException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so an interrupted caller still
                // observes it.
                Thread.currentThread().interrupt();
                throw new ApiException(e);
            }
    }

    private HttpRequest.Builder appsGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsApps, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsBuilds, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> include, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling appsGetInstance");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The single app id is URL-encoded into the path so that reserved characters cannot alter
        // the route.
        String localVarPath = "/v1/apps/{id}"
            .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[preReleaseVersions]", fieldsPreReleaseVersions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissions]", fieldsReviewSubmissions));
        // include and the limit[...] keys are independent parameters; setting a limit for a
        // relationship that is not in include is still sent as given.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[builds]", limitBuilds));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[preReleaseVersions]", limitPreReleaseVersions));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[reviewSubmissions]", limitReviewSubmissions));

        // Only the pair list decides whether a query string is added; the separate joiner stays
        // empty throughout.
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
        // Runs after all defaults are applied, so an interceptor can add authentication headers or
        // replace the timeout.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request holder for a single app lookup; id is mandatory and the field and limit lists are
     * passed on as the caller's own references.
     */
    public static final class AppsGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsApps;
        private final List<String> fieldsPreReleaseVersions;
        private final List<String> fieldsBuilds;
        private final List<String> fieldsReviewSubmissions;
        private final List<String> include;
        private final Integer limitBuilds;
        private final Integer limitPreReleaseVersions;
        private final Integer limitReviewSubmissions;

        private AppsGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The constructor enforces a non-null id, so build fails immediately if id was never
            // set.
            id = Objects.requireNonNull(builder.id, "id cannot be null");
            fieldsApps = builder.fieldsApps;
            fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
            fieldsBuilds = builder.fieldsBuilds;
            fieldsReviewSubmissions = builder.fieldsReviewSubmissions;
            include = builder.include;
            limitBuilds = builder.limitBuilds;
            limitPreReleaseVersions = builder.limitPreReleaseVersions;
            limitReviewSubmissions = builder.limitReviewSubmissions;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsApps() {
            return fieldsApps;
        }

        public List<String> fieldsPreReleaseVersions() {
            return fieldsPreReleaseVersions;
        }

        public List<String> fieldsBuilds() {
            return fieldsBuilds;
        }

        public List<String> fieldsReviewSubmissions() {
            return fieldsReviewSubmissions;
        }

        public List<String> include() {
            return include;
        }

        public Integer limitBuilds() {
            return limitBuilds;
        }

        public Integer limitPreReleaseVersions() {
            return limitPreReleaseVersions;
        }

        public Integer limitReviewSubmissions() {
            return limitReviewSubmissions;
        }

        public AppResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.appsGetInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private List<String> fieldsApps;
            private List<String> fieldsPreReleaseVersions;
            private List<String> fieldsBuilds;
            private List<String> fieldsReviewSubmissions;
            private List<String> include;
            private Integer limitBuilds;
            private Integer limitPreReleaseVersions;
            private Integer limitReviewSubmissions;

            public Builder id(@Nonnull String id) {
                // Null is rejected when set, so the same error also surfaces at the point of
                // assignment.
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder fieldsApps(@Nullable List<String> fieldsApps) {
                this.fieldsApps = fieldsApps;
                return this;
            }

            public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
                this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
                return this;
            }

            public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
                this.fieldsBuilds = fieldsBuilds;
                return this;
            }

            public Builder fieldsReviewSubmissions(@Nullable List<String> fieldsReviewSubmissions) {
                this.fieldsReviewSubmissions = fieldsReviewSubmissions;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public Builder limitBuilds(@Nullable Integer limitBuilds) {
                this.limitBuilds = limitBuilds;
                return this;
            }

            public Builder limitPreReleaseVersions(@Nullable Integer limitPreReleaseVersions) {
                this.limitPreReleaseVersions = limitPreReleaseVersions;
                return this;
            }

            public Builder limitReviewSubmissions(@Nullable Integer limitReviewSubmissions) {
                this.limitReviewSubmissions = limitReviewSubmissions;
                return this;
            }

            public AppsGetInstanceApiRequest build() {
                return new AppsGetInstanceApiRequest(this);
            }
        }
    }
}
