package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.AudiobookContributorsResponse;
import com.apple.transporter.iris.contentdelivery.model.AudiobookResponse;
import com.apple.transporter.iris.contentdelivery.model.AudiobooksResponse;
import com.apple.transporter.iris.contentdelivery.model.MusicGenreResponse;
import com.apple.transporter.iris.contentdelivery.model.MusicGenresResponse;
import com.apple.transporter.iris.contentdelivery.model.ProviderResponse;
import com.apple.transporter.iris.contentdelivery.model.W3Audiobook;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Client for the audiobook endpoints under /v1/audiobooks. Each operation has the same layers: a
 * request object with a builder, a public method that returns only the data, a private
 * WithHttpInfo method that sends the request and checks it, and a private RequestBuilder that
 * builds the URI and headers.
 */
public class AudiobooksApi extends AbstractApi {

    /**
     * All HTTP settings used below come from the given ApiClient through AbstractApi: the client,
     * base URI, object mapper, timeout and interceptors.
     */
    public AudiobooksApi(final ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Uses a new ApiClient with its own default settings.
     */
    public AudiobooksApi() {
        this(new ApiClient());
    }
    /**
     * GET /v1/audiobooks
     * <p><b>200</b> - The collection of the requested resources.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return {@link AudiobooksResponse}
     * @throws ApiException if fails to make API call
     */
    public AudiobooksResponse audiobooksGetCollection(@Nonnull final AudiobooksGetCollectionApiRequest apiRequest) throws ApiException {
        // Only the parsed body is returned. The status code and headers of the ApiResponse are
        // dropped here.
        return this.audiobooksGetCollectionWithHttpInfo(apiRequest).getData();
    }

    /**
     * GET /v1/audiobooks
     * <p><b>200</b> - The collection of the requested resources.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return ApiResponse&lt;{@link AudiobooksResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<AudiobooksResponse> audiobooksGetCollectionWithHttpInfo(@Nonnull final AudiobooksGetCollectionApiRequest apiRequest) throws ApiException {
        // A null request fails with a NullPointerException here, before any field is read or any
        // request is built.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final var filterLastUpdatedDate = apiRequest.filterLastUpdatedDate();
        final var filterVendorId = apiRequest.filterVendorId();
        final var fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        final var limit = apiRequest.limit();
        final var include = apiRequest.include();
        final var fieldsAudiobookContributors = apiRequest.fieldsAudiobookContributors();
        final var fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        final var fieldsProviders = apiRequest.fieldsProviders();
        final var limitMusicGenres = apiRequest.limitMusicGenres();
        final var limitNarrators = apiRequest.limitNarrators();
        // The fields are passed in the same order as the positional overload's parameters. Any new
        // field must be added in the same position in both places.
        return this.audiobooksGetCollectionWithHttpInfo(filterLastUpdatedDate, filterVendorId, fieldsAudiobooks, limit, include, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitMusicGenres, limitNarrators);
    }

    /**
     * Request for the {@link #audiobooksGetCollection} method.
     */
    public static final class AudiobooksGetCollectionApiRequest {
        private final List<String> filterLastUpdatedDate;
        private final List<String> filterVendorId;
        private final List<String> fieldsAudiobooks;
        private final Integer limit;
        private final List<String> include;
        private final List<String> fieldsAudiobookContributors;
        private final List<String> fieldsMusicGenres;
        private final List<String> fieldsProviders;
        private final Integer limitMusicGenres;
        private final Integer limitNarrators;

        /**
         * The builder's list references are stored as they are. A list that the caller changes
         * after build() is therefore seen by this request too.
         */
        private AudiobooksGetCollectionApiRequest(@Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.filterLastUpdatedDate = builder.filterLastUpdatedDate;
            this.filterVendorId = builder.filterVendorId;
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.limit = builder.limit;
            this.include = builder.include;
            this.fieldsAudiobookContributors = builder.fieldsAudiobookContributors;
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.fieldsProviders = builder.fieldsProviders;
            this.limitMusicGenres = builder.limitMusicGenres;
            this.limitNarrators = builder.limitNarrators;
        }

        /**
         * Date filter.
         * @return filterLastUpdatedDate
         **/
        public List<String> filterLastUpdatedDate() {
            return this.filterLastUpdatedDate;
        }
        /**
         * Vendor filter; enter one or more vendor identifiers, separated by commas.
         * @return filterVendorId
         **/
        public List<String> filterVendorId() {
            return this.filterVendorId;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsAudiobooks
         **/
        public List<String> fieldsAudiobooks() {
            return this.fieldsAudiobooks;
        }
        /**
         * the maximum number of related resources to return.
         * @return limit
         **/
        public Integer limit() {
            return this.limit;
        }
        /**
         * relationship data to include in the response.
         * @return include
         **/
        public List<String> include() {
            return this.include;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsAudiobookContributors
         **/
        public List<String> fieldsAudiobookContributors() {
            return this.fieldsAudiobookContributors;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsMusicGenres
         **/
        public List<String> fieldsMusicGenres() {
            return this.fieldsMusicGenres;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsProviders
         **/
        public List<String> fieldsProviders() {
            return this.fieldsProviders;
        }
        /**
         * the maximum number of related resources to return.
         * @return limitMusicGenres
         **/
        public Integer limitMusicGenres() {
            return this.limitMusicGenres;
        }
        /**
         * the maximum number of related resources to return.
         * @return limitNarrators
         **/
        public Integer limitNarrators() {
            return this.limitNarrators;
        }

        /**
         * Execute this request using the provided api object.
         * @param api the API caller used to execute this request
         * @return the response data
         * @throws ApiException if fails to make API call
         */
        public AudiobooksResponse executeUsingApi(@Nonnull final AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Same as calling api.audiobooksGetCollection(this). It fails with a
            // NullPointerException when api is null.
            return api.audiobooksGetCollection(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder class for {@link AudiobooksGetCollectionApiRequest}.
         */
        public static class Builder {

            private List<String> filterLastUpdatedDate;
            private List<String> filterVendorId;
            private List<String> fieldsAudiobooks;
            private Integer limit;
            private List<String> include;
            private List<String> fieldsAudiobookContributors;
            private List<String> fieldsMusicGenres;
            private List<String> fieldsProviders;
            private Integer limitMusicGenres;
            private Integer limitNarrators;

            /**
             * Set filterLastUpdatedDate.
             * @param filterLastUpdatedDate Date filter. (optional)
             * @return this builder for further operation
             */
            public Builder filterLastUpdatedDate(@Nullable final List<String> filterLastUpdatedDate) {

                this.filterLastUpdatedDate = filterLastUpdatedDate;
                return this;
            }

            /**
             * Set filterVendorId.
             * @param filterVendorId Vendor filter; enter one or more vendor identifiers, separated by commas. (optional)
             * @return this builder for further operation
             */
            public Builder filterVendorId(@Nullable final List<String> filterVendorId) {

                this.filterVendorId = filterVendorId;
                return this;
            }

            /**
             * Set fieldsAudiobooks.
             * @param fieldsAudiobooks the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsAudiobooks(@Nullable final List<String> fieldsAudiobooks) {

                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }

            /**
             * Set limit.
             * @param limit the maximum number of related resources to return. (optional)
             * @return this builder for further operation
             */
            public Builder limit(@Nullable final Integer limit) {

                this.limit = limit;
                return this;
            }

            /**
             * Set include.
             * @param include relationship data to include in the response. (optional)
             * @return this builder for further operation
             */
            public Builder include(@Nullable final List<String> include) {

                this.include = include;
                return this;
            }

            /**
             * Set fieldsAudiobookContributors.
             * @param fieldsAudiobookContributors the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsAudiobookContributors(@Nullable final List<String> fieldsAudiobookContributors) {

                this.fieldsAudiobookContributors = fieldsAudiobookContributors;
                return this;
            }

            /**
             * Set fieldsMusicGenres.
             * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsMusicGenres(@Nullable final List<String> fieldsMusicGenres) {

                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }

            /**
             * Set fieldsProviders.
             * @param fieldsProviders the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsProviders(@Nullable final List<String> fieldsProviders) {

                this.fieldsProviders = fieldsProviders;
                return this;
            }

            /**
             * Set limitMusicGenres.
             * @param limitMusicGenres the maximum number of related resources to return. (optional)
             * @return this builder for further operation
             */
            public Builder limitMusicGenres(@Nullable final Integer limitMusicGenres) {

                this.limitMusicGenres = limitMusicGenres;
                return this;
            }

            /**
             * Set limitNarrators.
             * @param limitNarrators the maximum number of related resources to return. (optional)
             * @return this builder for further operation
             */
            public Builder limitNarrators(@Nullable final Integer limitNarrators) {

                this.limitNarrators = limitNarrators;
                return this;
            }

            /**
             * Build call for {@link AudiobooksApi#audiobooksGetCollection}
             * @return an instance of AudiobooksGetCollectionApiRequest
             */
            public AudiobooksGetCollectionApiRequest build() {
                // Nothing is checked here, so an empty builder gives a request for the unfiltered
                // collection.
                return new AudiobooksGetCollectionApiRequest(this);
            }
        }
    }


    /**
     * GET /v1/audiobooks
     * <p><b>200</b> - The collection of the requested resources.
     * @param filterLastUpdatedDate Date filter. (optional)
     * @param filterVendorId Vendor filter; enter one or more vendor identifiers, separated by commas. (optional)
     * @param fieldsAudiobooks the fields to return for the included, or directly requested, resource type. (optional)
     * @param limit the maximum number of related resources to return. (optional)
     * @param include relationship data to include in the response. (optional)
     * @param fieldsAudiobookContributors the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsProviders the fields to return for the included, or directly requested, resource type. (optional)
     * @param limitMusicGenres the maximum number of related resources to return. (optional)
     * @param limitNarrators the maximum number of related resources to return. (optional)
     * @return {@link AudiobooksResponse}
     * @throws ApiException if fails to make API call
     */
    public AudiobooksResponse audiobooksGetCollection(@Nullable final List<String> filterLastUpdatedDate, @Nullable final List<String> filterVendorId, @Nullable final List<String> fieldsAudiobooks, @Nullable final Integer limit, @Nullable final List<String> include, @Nullable final List<String> fieldsAudiobookContributors, @Nullable final List<String> fieldsMusicGenres, @Nullable final List<String> fieldsProviders, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitNarrators) throws ApiException {
        // Each argument may be null, which leaves that parameter out of the query.
        final ApiResponse<AudiobooksResponse> localVarResponse = this.audiobooksGetCollectionWithHttpInfo(filterLastUpdatedDate, filterVendorId, fieldsAudiobooks, limit, include, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitMusicGenres, limitNarrators);
        return localVarResponse.getData();
    }

    /**
     * GET /v1/audiobooks
     * <p><b>200</b> - The collection of the requested resources.
     * @param filterLastUpdatedDate Date filter. (optional)
     * @param filterVendorId Vendor filter; enter one or more vendor identifiers, separated by commas. (optional)
     * @param fieldsAudiobooks the fields to return for the included, or directly requested, resource type. (optional)
     * @param limit the maximum number of related resources to return. (optional)
     * @param include relationship data to include in the response. (optional)
     * @param fieldsAudiobookContributors the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsProviders the fields to return for the included, or directly requested, resource type. (optional)
     * @param limitMusicGenres the maximum number of related resources to return. (optional)
     * @param limitNarrators the maximum number of related resources to return. (optional)
     * @return ApiResponse&lt;{@link AudiobooksResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<AudiobooksResponse> audiobooksGetCollectionWithHttpInfo(@Nullable final List<String> filterLastUpdatedDate, @Nullable final List<String> filterVendorId, @Nullable final List<String> fieldsAudiobooks, @Nullable final Integer limit, @Nullable final List<String> include, @Nullable final List<String> fieldsAudiobookContributors, @Nullable final List<String> fieldsMusicGenres, @Nullable final List<String> fieldsProviders, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitNarrators) throws ApiException {
        // The request is fully built, including interceptor changes, before it is sent. Building
        // errors are thrown before any network call.
        final HttpRequest.Builder localVarRequestBuilder = this.audiobooksGetCollectionRequestBuilder(filterLastUpdatedDate, filterVendorId, fieldsAudiobooks, limit, include, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitMusicGenres, limitNarrators);
        try {
            final HttpResponse<InputStream> localVarResponse = this.memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor runs before the status check, so it also sees error
            // responses. It is given the response before the body stream is read.
            if (this.memberVarResponseInterceptor != null) {
                this.memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division groups statuses by their first digit. For example, 204 / 100 = 2
            // and passes, while 304 / 100 = 3 and 404 / 100 = 4 both throw. Redirect statuses are
            // therefore errors unless the HTTP client follows them itself.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw this.getApiException("audiobooksGetCollection", localVarResponse);
            }
            return new ApiResponse<AudiobooksResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null :
                this.memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AudiobooksResponse>() {})
            );
        } catch (final IOException e) {
            // I/O failures from sending, or from JSON parsing of the body, are rethrown as
            // ApiException so callers handle a single checked type.
            throw new ApiException(e);
        } catch (final InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksGetCollectionRequestBuilder(@Nullable final List<String> filterLastUpdatedDate, @Nullable final List<String> filterVendorId, @Nullable final List<String> fieldsAudiobooks, @Nullable final Integer limit, @Nullable final List<String> include, @Nullable final List<String> fieldsAudiobookContributors, @Nullable final List<String> fieldsMusicGenres, @Nullable final List<String> fieldsProviders, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitNarrators) {
        // A new builder is created on every call, so requests share no state.
        final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        final String localVarPath = "/v1/audiobooks";

        final List<Pair> localVarQueryParams = new ArrayList<Pair>();
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Each nullable argument adds its pairs only through parameterToPairs, and list parameters
        // use the "csv" collection format. The order of these calls fixes the order of the
        // parameters in the query string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[lastUpdatedDate]", filterLastUpdatedDate));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[vendorId]", filterVendorId));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        // limit is a single Integer, so no collection format is passed.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookContributors]", fieldsAudiobookContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[providers]", fieldsProviders));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[narrators]", limitNarrators));

        // Without any query pairs, the URI is the base plus the path with no trailing '?'.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath));
        } else {
            final StringJoiner queryJoiner = new StringJoiner("&");
            // Each pair is written as name=value in the order the pairs were added above. For
            // example, the pairs ("limit","10") and ("include","x") give "limit=10&include=x".
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // memberVarBaseUri is joined to the path by plain string concatenation, so it must not
            // end in '/' if the path is to avoid a doubled slash. URI.create throws
            // IllegalArgumentException when the result is not a valid URI.
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        // This endpoint has a single response shape, so the Accept value is fixed to JSON.
        localVarRequestBuilder.header("Accept", "application/json");

        // The method is set to GET with no body after the URI and headers, so the request is
        // complete before the interceptor sees it.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // A timeout is applied only when a read timeout is configured. Otherwise the HTTP client's
        // own behaviour applies.
        if (this.memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(this.memberVarReadTimeout);
        }
        // The request interceptor runs last, so it sees the final URI, Accept header, method and
        // timeout and can still change any of them.
        if (this.memberVarInterceptor != null) {
            this.memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * GET /v1/audiobooks/{id}
     * <p><b>200</b> - Successful operation; content type dependent on Accept header.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return {@link OneOfAudiobooksGetInstance}
     * @throws ApiException if fails to make API call
     */
    public OneOfAudiobooksGetInstance audiobooksGetInstance(@Nonnull final AudiobooksGetInstanceApiRequest apiRequest) throws ApiException {
        // Returns the wrapper, which may be null when the body was null.
        return this.audiobooksGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * GET /v1/audiobooks/{id}
     * <p><b>200</b> - Successful operation; content type dependent on Accept header.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return ApiResponse&lt;{@link OneOfAudiobooksGetInstance}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<OneOfAudiobooksGetInstance> audiobooksGetInstanceWithHttpInfo(@Nonnull final AudiobooksGetInstanceApiRequest apiRequest) throws ApiException {
        // A null request fails with a NullPointerException before anything is read.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final var id = apiRequest.id();
        final var fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        final var include = apiRequest.include();
        final var fieldsAudiobookContributors = apiRequest.fieldsAudiobookContributors();
        final var fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        final var fieldsProviders = apiRequest.fieldsProviders();
        final var limitMusicGenres = apiRequest.limitMusicGenres();
        final var limitNarrators = apiRequest.limitNarrators();
        // This value always comes from the builder, so it is never null on this path.
        final var contentType = apiRequest.contentType();
        return this.audiobooksGetInstanceWithHttpInfo(id, fieldsAudiobooks, include, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitMusicGenres, limitNarrators, contentType);
    }

    /**
     * Request for the {@link #audiobooksGetInstance} method.
     */
    public static final class AudiobooksGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsAudiobooks;
        private final List<String> include;
        private final List<String> fieldsAudiobookContributors;
        private final List<String> fieldsMusicGenres;
        private final List<String> fieldsProviders;
        private final Integer limitMusicGenres;
        private final Integer limitNarrators;
        private final String contentType;

        private AudiobooksGetInstanceApiRequest(@Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() fails with a NullPointerException when id was never set. This is the only
            // required field of this request.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.include = builder.include;
            this.fieldsAudiobookContributors = builder.fieldsAudiobookContributors;
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.fieldsProviders = builder.fieldsProviders;
            this.limitMusicGenres = builder.limitMusicGenres;
            this.limitNarrators = builder.limitNarrators;
            this.contentType = builder.contentType;
        }

        /**
         * A unique string that identifies the resource.
         * @return id
         **/
        public String id() {
            return this.id;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsAudiobooks
         **/
        public List<String> fieldsAudiobooks() {
            return this.fieldsAudiobooks;
        }
        /**
         * relationship data to include in the response.
         * @return include
         **/
        public List<String> include() {
            return this.include;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsAudiobookContributors
         **/
        public List<String> fieldsAudiobookContributors() {
            return this.fieldsAudiobookContributors;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsMusicGenres
         **/
        public List<String> fieldsMusicGenres() {
            return this.fieldsMusicGenres;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsProviders
         **/
        public List<String> fieldsProviders() {
            return this.fieldsProviders;
        }
        /**
         * the maximum number of related resources to return.
         * @return limitMusicGenres
         **/
        public Integer limitMusicGenres() {
            return this.limitMusicGenres;
        }
        /**
         * the maximum number of related resources to return.
         * @return limitNarrators
         **/
        public Integer limitNarrators() {
            return this.limitNarrators;
        }
        /**
         * The requested response content type.
         * enum:
         *   - application/vnd.apple.w3-audiobook+json
         *   - application/json
         * @return contentType
         **/
        public String contentType() {
            return this.contentType;
        }

        /**
         * Execute this request using the provided api object.
         * @param api the API caller used to execute this request
         * @return the response data
         * @throws ApiException if fails to make API call
         */
        public OneOfAudiobooksGetInstance executeUsingApi(@Nonnull final AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Same as calling api.audiobooksGetInstance(this).
            return api.audiobooksGetInstance(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder class for {@link AudiobooksGetInstanceApiRequest}.
         */
        public static class Builder {

            private String id;
            private List<String> fieldsAudiobooks;
            private List<String> include;
            private List<String> fieldsAudiobookContributors;
            private List<String> fieldsMusicGenres;
            private List<String> fieldsProviders;
            private Integer limitMusicGenres;
            private Integer limitNarrators;
            /**
             * When contentType is never set, the request asks for plain JSON and the answer comes
             * back through getAudiobookResponse.
             */
            private String contentType = "application/json";

            /**
             * Set id.
             * @param id A unique string that identifies the resource. (required)
             * @return this builder for further operation
             */
            public Builder id(@Nonnull final String id) {
                // Setting the required id to null fails at once, instead of failing later in
                // build().
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Set fieldsAudiobooks.
             * @param fieldsAudiobooks the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsAudiobooks(@Nullable final List<String> fieldsAudiobooks) {

                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }

            /**
             * Set include.
             * @param include relationship data to include in the response. (optional)
             * @return this builder for further operation
             */
            public Builder include(@Nullable final List<String> include) {

                this.include = include;
                return this;
            }

            /**
             * Set fieldsAudiobookContributors.
             * @param fieldsAudiobookContributors the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsAudiobookContributors(@Nullable final List<String> fieldsAudiobookContributors) {

                this.fieldsAudiobookContributors = fieldsAudiobookContributors;
                return this;
            }

            /**
             * Set fieldsMusicGenres.
             * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsMusicGenres(@Nullable final List<String> fieldsMusicGenres) {

                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }

            /**
             * Set fieldsProviders.
             * @param fieldsProviders the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsProviders(@Nullable final List<String> fieldsProviders) {

                this.fieldsProviders = fieldsProviders;
                return this;
            }

            /**
             * Set limitMusicGenres.
             * @param limitMusicGenres the maximum number of related resources to return. (optional)
             * @return this builder for further operation
             */
            public Builder limitMusicGenres(@Nullable final Integer limitMusicGenres) {

                this.limitMusicGenres = limitMusicGenres;
                return this;
            }

            /**
             * Set limitNarrators.
             * @param limitNarrators the maximum number of related resources to return. (optional)
             * @return this builder for further operation
             */
            public Builder limitNarrators(@Nullable final Integer limitNarrators) {

                this.limitNarrators = limitNarrators;
                return this;
            }

            /**
             * Set contentType.
             * enum:
             *   - application/vnd.apple.w3-audiobook+json
             *   - application/json
             * @param contentType the requested response content type (optional, default to application/json)
             * @return this builder for further operation
             */
            public Builder contentType(@Nonnull final String contentType) {

                // A null value is rejected at once, so the application/json default cannot be
                // cleared by passing null.
                this.contentType = Objects.requireNonNull(contentType, "contentType cannot be null");
                return this;
            }

            /**
             * Build call for {@link AudiobooksApi#audiobooksGetInstance}
             * @return an instance of AudiobooksGetInstanceApiRequest
             */
            public AudiobooksGetInstanceApiRequest build() {
                // Fails with a NullPointerException when id was not set.
                return new AudiobooksGetInstanceApiRequest(this);
            }
        }
    }


    /**
     * GET /v1/audiobooks/{id}
     * <p><b>200</b> - Successful operation; content type dependent on Accept header.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsAudiobooks the fields to return for the included, or directly requested, resource type. (optional)
     * @param include relationship data to include in the response. (optional)
     * @param fieldsAudiobookContributors the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsProviders the fields to return for the included, or directly requested, resource type. (optional)
     * @param limitMusicGenres the maximum number of related resources to return. (optional)
     * @param limitNarrators the maximum number of related resources to return. (optional)
     * @param contentType application/vnd.apple.w3-audiobook+json or application/json (required)
     * @return {@link OneOfAudiobooksGetInstance }
     * @throws ApiException if fails to make API call
     */
    public OneOfAudiobooksGetInstance audiobooksGetInstance(@Nonnull final String id, @Nullable final List<String> fieldsAudiobooks, @Nullable final List<String> include, @Nullable final List<String> fieldsAudiobookContributors, @Nullable final List<String> fieldsMusicGenres, @Nullable final List<String> fieldsProviders, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitNarrators, @Nonnull final String contentType) throws ApiException {
        // Unlike the request-object path, this overload has no default for contentType. Passing
        // null ends in the 400-style ApiException from the request builder.
        final ApiResponse<OneOfAudiobooksGetInstance> localVarResponse = this.audiobooksGetInstanceWithHttpInfo(id, fieldsAudiobooks, include, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitMusicGenres, limitNarrators, contentType);
        return localVarResponse.getData();
    }
    /**
     * Holds the body of GET /v1/audiobooks/{id} as one of two shapes, picked by the response
     * content type. Exactly one of the two payload fields is set by each constructor, and the
     * other stays null.
     */
    public static class OneOfAudiobooksGetInstance {
        private final String contentType;
        private AudiobookResponse someAudiobookResponse;
        private W3Audiobook someW3Audiobook;
        /**
         * Used for application/json bodies. Only contentType is null-checked, so the payload
         * itself is stored as given.
         */
        private OneOfAudiobooksGetInstance(@Nonnull final String contentType, @Nonnull final AudiobookResponse someAudiobookResponse) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someAudiobookResponse = someAudiobookResponse;
        }
        /**
         * Used for application/vnd.apple.w3-audiobook+json bodies. As with the other constructor,
         * only contentType is checked for null.
         */
        private OneOfAudiobooksGetInstance(@Nonnull final String contentType, @Nonnull final W3Audiobook someW3Audiobook) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someW3Audiobook = someW3Audiobook;
        }
        /**
         * The raw HTTP content type.
         * @return the contentType
         */
        @Nonnull
        public String getContentType() {
            // This is the value the body was matched on, not the Accept value that was requested.
            return this.contentType;
        }
        /**
         * Returns the wrapped {@link AudiobookResponse} if the content type
         * of the response was {@code application/json}.
         * @return an {@link Optional} of an {@link AudiobookResponse} containing one of the from the content type {@code application/json}
         */
        public Optional<AudiobookResponse> getAudiobookResponse() {
            // Empty when the response was the W3 variant, since that constructor never sets this
            // field.
            return Optional.ofNullable(this.someAudiobookResponse);
        }
        /**
         * Returns the wrapped {@link W3Audiobook} if the content type
         * of the response was {@code application/vnd.apple.w3-audiobook+json}.
         * @return an {@link Optional} of an {@link W3Audiobook} containing one of the from the content type {@code application/vnd.apple.w3-audiobook+json}
         */
        public Optional<W3Audiobook> getW3Audiobook() {
            // Empty when the response was plain JSON, since that constructor never sets this
            // field.
            return Optional.ofNullable(this.someW3Audiobook);
        }
        /**
         * @param statusCode the returned HTTP status of the API operation
         * @param headers the returned HTTP response headers
         * @param inputStream the body of the HTTP response
         * @param objectMapper the JSON marshaller
         * @return the {@link ApiResponse} wrapping the {@link OneOfAudiobooksGetInstance} object
         * @throws ApiException if no correct responses were built from the {@code inputStream}.
         */
        public static ApiResponse<OneOfAudiobooksGetInstance> makeResponse(final int statusCode, @Nonnull final Map<String, List<String>> headers, @Nullable final InputStream inputStream, @Nonnull final ObjectMapper objectMapper) throws ApiException, IOException {
            // headers and objectMapper must be non-null even when the body is null, because both
            // checks run before the body check.
            Objects.requireNonNull(headers, "headers cannot be null");
            Objects.requireNonNull(objectMapper, "objectMapper cannot be null");
            // A null body gives a response whose data is null, so callers of audiobooksGetInstance
            // can get null instead of a wrapper. The header lookup below is skipped in this case.
            if (null == inputStream) {
                return new ApiResponse<OneOfAudiobooksGetInstance>(statusCode, headers, null);
            }
            // Fall back to the lower-case header name if "Content-Type" is not found.
            List<String> contentTypeList = headers.get("Content-Type");
            if (null == contentTypeList) {
                contentTypeList = headers.get("content-type");
            }
            // Only the first Content-Type value decides how the body is read. Any further values
            // in the list are ignored.
            final String contentType = contentTypeList.get(0); // only the first Content-Type value is used
            // Content types are compared as exact strings. A value such as
            // "application/vnd.apple.w3-audiobook+json; charset=utf-8" matches neither branch and
            // ends in the ApiException below. Both branches also require exactly 200, so any other
            // 2xx status with a body is rejected here too, even though the caller's status check
            // let it through.
            if (200 == statusCode && "application/vnd.apple.w3-audiobook+json".equals(contentType)) {
                // The W3Audiobook side is chosen only when the server answered with the vendor
                // type, normally because the request sent that type as Accept.
                final W3Audiobook result = objectMapper.readValue(inputStream, W3Audiobook.class);
                final OneOfAudiobooksGetInstance data = new OneOfAudiobooksGetInstance(contentType, result);
                return new ApiResponse<OneOfAudiobooksGetInstance>(statusCode, headers, data);
            }
            // The default Accept value, application/json, leads here and fills the
            // AudiobookResponse side of the wrapper.
            if (200 == statusCode && "application/json".equals(contentType)) {
                final AudiobookResponse result = objectMapper.readValue(inputStream, AudiobookResponse.class);
                final OneOfAudiobooksGetInstance data = new OneOfAudiobooksGetInstance(contentType, result);
                return new ApiResponse<OneOfAudiobooksGetInstance>(statusCode, headers, data);
            }
            // Reached when the status is not 200 or the content type is neither supported one. The
            // message names the operation, the status and the content type that could not be
            // mapped.
            final String message = formatExceptionMessage("audiobooksGetInstance", statusCode, inputStream) + "; could not build a response object for content type: " + contentType + ".";
            throw new ApiException(message);
        }
    }

    /**
     * GET /v1/audiobooks/{id}
     * <p><b>200</b> - Successful operation; content type dependent on Accept header.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsAudiobooks the fields to return for the included, or directly requested, resource type. (optional)
     * @param include relationship data to include in the response. (optional)
     * @param fieldsAudiobookContributors the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsProviders the fields to return for the included, or directly requested, resource type. (optional)
     * @param limitMusicGenres the maximum number of related resources to return. (optional)
     * @param limitNarrators the maximum number of related resources to return. (optional)
     * @param contentType application/vnd.apple.w3-audiobook+json or application/json (required)
     * @return ApiResponse&lt;{@link OneOfAudiobooksGetInstance}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<OneOfAudiobooksGetInstance> audiobooksGetInstanceWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsAudiobooks, @Nullable final List<String> include, @Nullable final List<String> fieldsAudiobookContributors, @Nullable final List<String> fieldsMusicGenres, @Nullable final List<String> fieldsProviders, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitNarrators, @Nonnull final String contentType) throws ApiException {
        final HttpRequest.Builder localVarRequestBuilder = this.audiobooksGetInstanceRequestBuilder(id, fieldsAudiobooks, include, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitMusicGenres, limitNarrators, contentType);
        try {
            // Sending and status handling match the other operations. Only the body parsing is
            // different here.
            final HttpResponse<InputStream> localVarResponse = this.memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            if (this.memberVarResponseInterceptor != null) {
                this.memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode() / 100 != 2) {
                throw this.getApiException("audiobooksGetInstance", localVarResponse);
            }
            // Unlike the other operations, parsing is handed to makeResponse, because the body
            // type depends on the returned Content-Type rather than being fixed.
            return OneOfAudiobooksGetInstance.makeResponse(localVarResponse.statusCode(), localVarResponse.headers().map(), localVarResponse.body(), this.memberVarObjectMapper);
        } catch (final IOException e) {
            throw new ApiException(e);
        } catch (final InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksGetInstanceRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsAudiobooks, @Nullable final List<String> include, @Nullable final List<String> fieldsAudiobookContributors, @Nullable final List<String> fieldsMusicGenres, @Nullable final List<String> fieldsProviders, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitNarrators, @Nonnull final String contentType) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobooksGetInstance");
        }
        // This guards the positional public method. The request-object path can never reach here
        // with null, because its builder defaults contentType and rejects null.
        if (contentType == null) {
            throw new ApiException(400, "Missing the required parameter 'contentType' when calling audiobooksGetInstance");
        }
        // check if the parameter contentType has a valid value.
        final Set<String> validContentTypes = Set.of("application/vnd.apple.w3-audiobook+json", "application/json");
        if (!validContentTypes.contains(contentType)) {
            throw new ApiException(400, "The contentType value of " + contentType + " is invalid for calling audiobooksGetInstance");
        }
        final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The id is URL-encoded before it replaces {id}, so characters such as '/' or '?' in it
        // cannot change the path or start a query string.
        final String localVarPath = "/v1/audiobooks/{id}"
            .replace("{id}", ApiClient.urlEncode(id));

        final List<Pair> localVarQueryParams = new ArrayList<Pair>();
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookContributors]", fieldsAudiobookContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[providers]", fieldsProviders));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[narrators]", limitNarrators));

        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath));
        } else {
            final StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        // The Accept header carries the caller's contentType, and it has already been checked
        // against the two supported values. The server's choice of format then drives the branch
        // taken in makeResponse.
        localVarRequestBuilder.header("Accept", contentType);

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (this.memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(this.memberVarReadTimeout);
        }
        if (this.memberVarInterceptor != null) {
            this.memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * GET /v1/audiobooks/{id}/musicGenres
     * <p><b>200</b> - Successful operation.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return {@link MusicGenresResponse}
     * @throws ApiException if fails to make API call
     */
    public MusicGenresResponse audiobooksMusicGenresGetToManyRelated(@Nonnull final AudiobooksMusicGenresGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // Only the body is returned, so a null body gives null.
        return this.audiobooksMusicGenresGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * GET /v1/audiobooks/{id}/musicGenres
     * <p><b>200</b> - Successful operation.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return ApiResponse&lt;{@link MusicGenresResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<MusicGenresResponse> audiobooksMusicGenresGetToManyRelatedWithHttpInfo(@Nonnull final AudiobooksMusicGenresGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // A null request fails here with a NullPointerException.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final var id = apiRequest.id();
        final var fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        final var limit = apiRequest.limit();
        final var limitChildren = apiRequest.limitChildren();
        final var include = apiRequest.include();
        return this.audiobooksMusicGenresGetToManyRelatedWithHttpInfo(id, fieldsMusicGenres, limit, limitChildren, include);
    }

    /**
     * Request for the {@link #audiobooksMusicGenresGetToManyRelated} method.
     */
    public static final class AudiobooksMusicGenresGetToManyRelatedApiRequest {
        private final String id;
        private final List<String> fieldsMusicGenres;
        private final Integer limit;
        private final Integer limitChildren;
        private final List<String> include;

        private AudiobooksMusicGenresGetToManyRelatedApiRequest(@Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() fails with a NullPointerException when id was never set.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.limit = builder.limit;
            this.limitChildren = builder.limitChildren;
            this.include = builder.include;
        }

        /**
         * A unique string that identifies the resource.
         * @return id
         **/
        public String id() {
            return this.id;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsMusicGenres
         **/
        public List<String> fieldsMusicGenres() {
            return this.fieldsMusicGenres;
        }
        /**
         * the maximum number of related resources to return.
         * @return limit
         **/
        public Integer limit() {
            return this.limit;
        }
        /**
         * the maximum number of related resources to return.
         * @return limitChildren
         **/
        public Integer limitChildren() {
            return this.limitChildren;
        }
        /**
         * relationship data to include in the response.
         * @return include
         **/
        public List<String> include() {
            return this.include;
        }

        /**
         * Execute this request using the provided api object.
         * @param api the API caller used to execute this request
         * @return the response data
         * @throws ApiException if fails to make API call
         */
        public MusicGenresResponse executeUsingApi(@Nonnull final AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Same as calling api.audiobooksMusicGenresGetToManyRelated(this).
            return api.audiobooksMusicGenresGetToManyRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder class for {@link AudiobooksMusicGenresGetToManyRelatedApiRequest}.
         */
        public static class Builder {

            private String id;
            private List<String> fieldsMusicGenres;
            private Integer limit;
            private Integer limitChildren;
            private List<String> include;

            /**
             * Set id.
             * @param id A unique string that identifies the resource. (required)
             * @return this builder for further operation
             */
            public Builder id(@Nonnull final String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Set fieldsMusicGenres.
             * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsMusicGenres(@Nullable final List<String> fieldsMusicGenres) {

                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }

            /**
             * Set limit.
             * @param limit the maximum number of related resources to return. (optional)
             * @return this builder for further operation
             */
            public Builder limit(@Nullable final Integer limit) {

                this.limit = limit;
                return this;
            }

            /**
             * Set limitChildren.
             * @param limitChildren the maximum number of related resources to return. (optional)
             * @return this builder for further operation
             */
            public Builder limitChildren(@Nullable final Integer limitChildren) {

                this.limitChildren = limitChildren;
                return this;
            }

            /**
             * Set include.
             * @param include relationship data to include in the response. (optional)
             * @return this builder for further operation
             */
            public Builder include(@Nullable final List<String> include) {

                this.include = include;
                return this;
            }

            /**
             * Build call for {@link AudiobooksApi#audiobooksMusicGenresGetToManyRelated}
             * @return an instance of AudiobooksMusicGenresGetToManyRelatedApiRequest
             */
            public AudiobooksMusicGenresGetToManyRelatedApiRequest build() {
                return new AudiobooksMusicGenresGetToManyRelatedApiRequest(this);
            }
        }
    }


    /**
     * GET /v1/audiobooks/{id}/musicGenres
     * <p><b>200</b> - Successful operation.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
     * @param limit the maximum number of related resources to return. (optional)
     * @param limitChildren the maximum number of related resources to return. (optional)
     * @param include relationship data to include in the response. (optional)
     * @return {@link MusicGenresResponse}
     * @throws ApiException if fails to make API call
     */
    public MusicGenresResponse audiobooksMusicGenresGetToManyRelated(@Nonnull final String id, @Nullable final List<String> fieldsMusicGenres, @Nullable final Integer limit, @Nullable final Integer limitChildren, @Nullable final List<String> include) throws ApiException {
        // A null id here leads to a 400-style ApiException from the request builder.
        final ApiResponse<MusicGenresResponse> localVarResponse = this.audiobooksMusicGenresGetToManyRelatedWithHttpInfo(id, fieldsMusicGenres, limit, limitChildren, include);
        return localVarResponse.getData();
    }

    /**
     * GET /v1/audiobooks/{id}/musicGenres
     * <p><b>200</b> - Successful operation.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
     * @param limit the maximum number of related resources to return. (optional)
     * @param limitChildren the maximum number of related resources to return. (optional)
     * @param include relationship data to include in the response. (optional)
     * @return ApiResponse&lt;{@link MusicGenresResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<MusicGenresResponse> audiobooksMusicGenresGetToManyRelatedWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsMusicGenres, @Nullable final Integer limit, @Nullable final Integer limitChildren, @Nullable final List<String> include) throws ApiException {
        final HttpRequest.Builder localVarRequestBuilder = this.audiobooksMusicGenresGetToManyRelatedRequestBuilder(id, fieldsMusicGenres, limit, limitChildren, include);
        try {
            final HttpResponse<InputStream> localVarResponse = this.memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            if (this.memberVarResponseInterceptor != null) {
                this.memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Statuses outside 200 to 299 become an ApiException built from the response.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw this.getApiException("audiobooksMusicGenresGetToManyRelated", localVarResponse);
            }
            return new ApiResponse<MusicGenresResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null :
                this.memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<MusicGenresResponse>() {})
            );
        } catch (final IOException e) {
            throw new ApiException(e);
        } catch (final InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksMusicGenresGetToManyRelatedRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsMusicGenres, @Nullable final Integer limit, @Nullable final Integer limitChildren, @Nullable final List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // This check is only reachable through the positional overload, because the request
            // object already rejects a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobooksMusicGenresGetToManyRelated");
        }
        final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The id is URL-encoded so that it stays within a single path segment.
        final String localVarPath = "/v1/audiobooks/{id}/musicGenres"
            .replace("{id}", ApiClient.urlEncode(id));

        final List<Pair> localVarQueryParams = new ArrayList<Pair>();
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        // Both limit and limit[children] are optional single integers, and each is sent only when
        // it is non-null.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[children]", limitChildren));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath));
        } else {
            final StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (this.memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(this.memberVarReadTimeout);
        }
        if (this.memberVarInterceptor != null) {
            this.memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * GET /v1/audiobooks/{id}/narrators
     * <p><b>200</b> - Successful operation.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return {@link AudiobookContributorsResponse}
     * @throws ApiException if fails to make API call
     */
    public AudiobookContributorsResponse audiobooksNarratorsGetToManyRelated(@Nonnull final AudiobooksNarratorsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        return this.audiobooksNarratorsGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * GET /v1/audiobooks/{id}/narrators
     * <p><b>200</b> - Successful operation.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return ApiResponse&lt;{@link AudiobookContributorsResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<AudiobookContributorsResponse> audiobooksNarratorsGetToManyRelatedWithHttpInfo(@Nonnull final AudiobooksNarratorsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // A null request fails here with a NullPointerException.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final var id = apiRequest.id();
        final var fieldsAudiobookDeliveries = apiRequest.fieldsAudiobookDeliveries();
        final var fieldsAudiobookContributors = apiRequest.fieldsAudiobookContributors();
        final var fieldsContributors = apiRequest.fieldsContributors();
        final var limit = apiRequest.limit();
        final var include = apiRequest.include();
        return this.audiobooksNarratorsGetToManyRelatedWithHttpInfo(id, fieldsAudiobookDeliveries, fieldsAudiobookContributors, fieldsContributors, limit, include);
    }

    /**
     * Request for the {@link #audiobooksNarratorsGetToManyRelated} method.
     */
    public static final class AudiobooksNarratorsGetToManyRelatedApiRequest {
        private final String id;
        private final List<String> fieldsAudiobookDeliveries;
        private final List<String> fieldsAudiobookContributors;
        private final List<String> fieldsContributors;
        private final Integer limit;
        private final List<String> include;

        private AudiobooksNarratorsGetToManyRelatedApiRequest(@Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() fails with a NullPointerException when id was never set.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsAudiobookDeliveries = builder.fieldsAudiobookDeliveries;
            this.fieldsAudiobookContributors = builder.fieldsAudiobookContributors;
            this.fieldsContributors = builder.fieldsContributors;
            this.limit = builder.limit;
            this.include = builder.include;
        }

        /**
         * A unique string that identifies the resource.
         * @return id
         **/
        public String id() {
            return this.id;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsAudiobookDeliveries
         **/
        public List<String> fieldsAudiobookDeliveries() {
            return this.fieldsAudiobookDeliveries;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsAudiobookContributors
         **/
        public List<String> fieldsAudiobookContributors() {
            return this.fieldsAudiobookContributors;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsContributors
         **/
        public List<String> fieldsContributors() {
            return this.fieldsContributors;
        }
        /**
         * the maximum number of related resources to return.
         * @return limit
         **/
        public Integer limit() {
            return this.limit;
        }
        /**
         * relationship data to include in the response.
         * @return include
         **/
        public List<String> include() {
            return this.include;
        }

        /**
         * Execute this request using the provided api object.
         * @param api the API caller used to execute this request
         * @return the response data
         * @throws ApiException if fails to make API call
         */
        public AudiobookContributorsResponse executeUsingApi(@Nonnull final AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Same as calling api.audiobooksNarratorsGetToManyRelated(this).
            return api.audiobooksNarratorsGetToManyRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder class for {@link AudiobooksNarratorsGetToManyRelatedApiRequest}.
         */
        public static class Builder {

            private String id;
            private List<String> fieldsAudiobookDeliveries;
            private List<String> fieldsAudiobookContributors;
            private List<String> fieldsContributors;
            private Integer limit;
            private List<String> include;

            /**
             * Set id.
             * @param id A unique string that identifies the resource. (required)
             * @return this builder for further operation
             */
            public Builder id(@Nonnull final String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Set fieldsAudiobookDeliveries.
             * @param fieldsAudiobookDeliveries the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsAudiobookDeliveries(@Nullable final List<String> fieldsAudiobookDeliveries) {

                this.fieldsAudiobookDeliveries = fieldsAudiobookDeliveries;
                return this;
            }

            /**
             * Set fieldsAudiobookContributors.
             * @param fieldsAudiobookContributors the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsAudiobookContributors(@Nullable final List<String> fieldsAudiobookContributors) {

                this.fieldsAudiobookContributors = fieldsAudiobookContributors;
                return this;
            }

            /**
             * Set fieldsContributors.
             * @param fieldsContributors the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsContributors(@Nullable final List<String> fieldsContributors) {

                this.fieldsContributors = fieldsContributors;
                return this;
            }

            /**
             * Set limit.
             * @param limit the maximum number of related resources to return. (optional)
             * @return this builder for further operation
             */
            public Builder limit(@Nullable final Integer limit) {

                this.limit = limit;
                return this;
            }

            /**
             * Set include.
             * @param include relationship data to include in the response. (optional)
             * @return this builder for further operation
             */
            public Builder include(@Nullable final List<String> include) {

                this.include = include;
                return this;
            }

            /**
             * Build call for {@link AudiobooksApi#audiobooksNarratorsGetToManyRelated}
             * @return an instance of AudiobooksNarratorsGetToManyRelatedApiRequest
             */
            public AudiobooksNarratorsGetToManyRelatedApiRequest build() {
                return new AudiobooksNarratorsGetToManyRelatedApiRequest(this);
            }
        }
    }


    /**
     * GET /v1/audiobooks/{id}/narrators
     * <p><b>200</b> - Successful operation.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsAudiobookDeliveries the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsAudiobookContributors the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsContributors the fields to return for the included, or directly requested, resource type. (optional)
     * @param limit the maximum number of related resources to return. (optional)
     * @param include relationship data to include in the response. (optional)
     * @return {@link AudiobookContributorsResponse}
     * @throws ApiException if fails to make API call
     */
    public AudiobookContributorsResponse audiobooksNarratorsGetToManyRelated(@Nonnull final String id, @Nullable final List<String> fieldsAudiobookDeliveries, @Nullable final List<String> fieldsAudiobookContributors, @Nullable final List<String> fieldsContributors, @Nullable final Integer limit, @Nullable final List<String> include) throws ApiException {
        final ApiResponse<AudiobookContributorsResponse> localVarResponse = this.audiobooksNarratorsGetToManyRelatedWithHttpInfo(id, fieldsAudiobookDeliveries, fieldsAudiobookContributors, fieldsContributors, limit, include);
        return localVarResponse.getData();
    }

    /**
     * GET /v1/audiobooks/{id}/narrators
     * <p><b>200</b> - Successful operation.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsAudiobookDeliveries the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsAudiobookContributors the fields to return for the included, or directly requested, resource type. (optional)
     * @param fieldsContributors the fields to return for the included, or directly requested, resource type. (optional)
     * @param limit the maximum number of related resources to return. (optional)
     * @param include relationship data to include in the response. (optional)
     * @return ApiResponse&lt;{@link AudiobookContributorsResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<AudiobookContributorsResponse> audiobooksNarratorsGetToManyRelatedWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsAudiobookDeliveries, @Nullable final List<String> fieldsAudiobookContributors, @Nullable final List<String> fieldsContributors, @Nullable final Integer limit, @Nullable final List<String> include) throws ApiException {
        final HttpRequest.Builder localVarRequestBuilder = this.audiobooksNarratorsGetToManyRelatedRequestBuilder(id, fieldsAudiobookDeliveries, fieldsAudiobookContributors, fieldsContributors, limit, include);
        try {
            final HttpResponse<InputStream> localVarResponse = this.memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            if (this.memberVarResponseInterceptor != null) {
                this.memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Statuses outside 200 to 299 become an ApiException built from the response.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw this.getApiException("audiobooksNarratorsGetToManyRelated", localVarResponse);
            }
            return new ApiResponse<AudiobookContributorsResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null :
                this.memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AudiobookContributorsResponse>() {})
            );
        } catch (final IOException e) {
            throw new ApiException(e);
        } catch (final InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksNarratorsGetToManyRelatedRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsAudiobookDeliveries, @Nullable final List<String> fieldsAudiobookContributors, @Nullable final List<String> fieldsContributors, @Nullable final Integer limit, @Nullable final List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // This check is only reachable through the positional overload, because the request
            // object already rejects a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobooksNarratorsGetToManyRelated");
        }
        final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The id is URL-encoded before it is placed in the path.
        final String localVarPath = "/v1/audiobooks/{id}/narrators"
            .replace("{id}", ApiClient.urlEncode(id));

        final List<Pair> localVarQueryParams = new ArrayList<Pair>();
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Three separate fields[...] parameters are sent, each only when its list is non-null.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookDeliveries]", fieldsAudiobookDeliveries));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookContributors]", fieldsAudiobookContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[contributors]", fieldsContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath));
        } else {
            final StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (this.memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(this.memberVarReadTimeout);
        }
        if (this.memberVarInterceptor != null) {
            this.memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * GET /v1/audiobooks/{id}/primaryGenre
     * <p><b>200</b> - Successful operation.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return {@link MusicGenreResponse}
     * @throws ApiException if fails to make API call
     */
    public MusicGenreResponse audiobooksPrimaryGenreGetToOneRelated(@Nonnull final AudiobooksPrimaryGenreGetToOneRelatedApiRequest apiRequest) throws ApiException {
        return this.audiobooksPrimaryGenreGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * GET /v1/audiobooks/{id}/primaryGenre
     * <p><b>200</b> - Successful operation.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return ApiResponse&lt;{@link MusicGenreResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<MusicGenreResponse> audiobooksPrimaryGenreGetToOneRelatedWithHttpInfo(@Nonnull final AudiobooksPrimaryGenreGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // A null request fails here with a NullPointerException.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final var id = apiRequest.id();
        final var fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        final var limitChildren = apiRequest.limitChildren();
        final var include = apiRequest.include();
        return this.audiobooksPrimaryGenreGetToOneRelatedWithHttpInfo(id, fieldsMusicGenres, limitChildren, include);
    }

    /**
     * Request for the {@link #audiobooksPrimaryGenreGetToOneRelated} method.
     */
    public static final class AudiobooksPrimaryGenreGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsMusicGenres;
        private final Integer limitChildren;
        private final List<String> include;

        private AudiobooksPrimaryGenreGetToOneRelatedApiRequest(@Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() fails with a NullPointerException when id was never set.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.limitChildren = builder.limitChildren;
            this.include = builder.include;
        }

        /**
         * A unique string that identifies the resource.
         * @return id
         **/
        public String id() {
            return this.id;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsMusicGenres
         **/
        public List<String> fieldsMusicGenres() {
            return this.fieldsMusicGenres;
        }
        /**
         * the maximum number of related resources to return.
         * @return limitChildren
         **/
        public Integer limitChildren() {
            return this.limitChildren;
        }
        /**
         * relationship data to include in the response.
         * @return include
         **/
        public List<String> include() {
            return this.include;
        }

        /**
         * Execute this request using the provided api object.
         * @param api the API caller used to execute this request
         * @return the response data
         * @throws ApiException if fails to make API call
         */
        public MusicGenreResponse executeUsingApi(@Nonnull final AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Same as calling api.audiobooksPrimaryGenreGetToOneRelated(this).
            return api.audiobooksPrimaryGenreGetToOneRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder class for {@link AudiobooksPrimaryGenreGetToOneRelatedApiRequest}.
         */
        public static class Builder {

            private String id;
            private List<String> fieldsMusicGenres;
            private Integer limitChildren;
            private List<String> include;

            /**
             * Set id.
             * @param id A unique string that identifies the resource. (required)
             * @return this builder for further operation
             */
            public Builder id(@Nonnull final String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Set fieldsMusicGenres.
             * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsMusicGenres(@Nullable final List<String> fieldsMusicGenres) {

                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }

            /**
             * Set limitChildren.
             * @param limitChildren the maximum number of related resources to return. (optional)
             * @return this builder for further operation
             */
            public Builder limitChildren(@Nullable final Integer limitChildren) {

                this.limitChildren = limitChildren;
                return this;
            }

            /**
             * Set include.
             * @param include relationship data to include in the response. (optional)
             * @return this builder for further operation
             */
            public Builder include(@Nullable final List<String> include) {

                this.include = include;
                return this;
            }

            /**
             * Build call for {@link AudiobooksApi#audiobooksPrimaryGenreGetToOneRelated}
             * @return an instance of AudiobooksPrimaryGenreGetToOneRelatedApiRequest
             */
            public AudiobooksPrimaryGenreGetToOneRelatedApiRequest build() {
                return new AudiobooksPrimaryGenreGetToOneRelatedApiRequest(this);
            }
        }
    }


    /**
     * GET /v1/audiobooks/{id}/primaryGenre
     * <p><b>200</b> - Successful operation.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
     * @param limitChildren the maximum number of related resources to return. (optional)
     * @param include relationship data to include in the response. (optional)
     * @return {@link MusicGenreResponse}
     * @throws ApiException if fails to make API call
     */
    public MusicGenreResponse audiobooksPrimaryGenreGetToOneRelated(@Nonnull final String id, @Nullable final List<String> fieldsMusicGenres, @Nullable final Integer limitChildren, @Nullable final List<String> include) throws ApiException {
        final ApiResponse<MusicGenreResponse> localVarResponse = this.audiobooksPrimaryGenreGetToOneRelatedWithHttpInfo(id, fieldsMusicGenres, limitChildren, include);
        return localVarResponse.getData();
    }

    /**
     * GET /v1/audiobooks/{id}/primaryGenre
     * <p><b>200</b> - Successful operation.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsMusicGenres the fields to return for the included, or directly requested, resource type. (optional)
     * @param limitChildren the maximum number of related resources to return. (optional)
     * @param include relationship data to include in the response. (optional)
     * @return ApiResponse&lt;{@link MusicGenreResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<MusicGenreResponse> audiobooksPrimaryGenreGetToOneRelatedWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsMusicGenres, @Nullable final Integer limitChildren, @Nullable final List<String> include) throws ApiException {
        final HttpRequest.Builder localVarRequestBuilder = this.audiobooksPrimaryGenreGetToOneRelatedRequestBuilder(id, fieldsMusicGenres, limitChildren, include);
        try {
            final HttpResponse<InputStream> localVarResponse = this.memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            if (this.memberVarResponseInterceptor != null) {
                this.memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Statuses outside 200 to 299 become an ApiException built from the response.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw this.getApiException("audiobooksPrimaryGenreGetToOneRelated", localVarResponse);
            }
            return new ApiResponse<MusicGenreResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null :
                this.memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<MusicGenreResponse>() {})
            );
        } catch (final IOException e) {
            throw new ApiException(e);
        } catch (final InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksPrimaryGenreGetToOneRelatedRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsMusicGenres, @Nullable final Integer limitChildren, @Nullable final List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // This check is only reachable through the positional overload, because the request
            // object already rejects a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobooksPrimaryGenreGetToOneRelated");
        }
        final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The id is URL-encoded before it is placed in the path.
        final String localVarPath = "/v1/audiobooks/{id}/primaryGenre"
            .replace("{id}", ApiClient.urlEncode(id));

        final List<Pair> localVarQueryParams = new ArrayList<Pair>();
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[children]", limitChildren));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath));
        } else {
            final StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (this.memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(this.memberVarReadTimeout);
        }
        if (this.memberVarInterceptor != null) {
            this.memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * GET /v1/audiobooks/{id}/provider
     * <p><b>200</b> - Successful operation.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return {@link ProviderResponse}
     * @throws ApiException if fails to make API call
     */
    public ProviderResponse audiobooksProviderGetToOneRelated(@Nonnull final AudiobooksProviderGetToOneRelatedApiRequest apiRequest) throws ApiException {
        return this.audiobooksProviderGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * GET /v1/audiobooks/{id}/provider
     * <p><b>200</b> - Successful operation.
     * @param apiRequest The request object containing all of the parameters for the API call.
     * @return ApiResponse&lt;{@link ProviderResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<ProviderResponse> audiobooksProviderGetToOneRelatedWithHttpInfo(@Nonnull final AudiobooksProviderGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // A null request fails here with a NullPointerException.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final var id = apiRequest.id();
        final var fieldsProviders = apiRequest.fieldsProviders();
        return this.audiobooksProviderGetToOneRelatedWithHttpInfo(id, fieldsProviders);
    }

    /**
     * Request for the {@link #audiobooksProviderGetToOneRelated} method.
     */
    public static final class AudiobooksProviderGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsProviders;

        private AudiobooksProviderGetToOneRelatedApiRequest(@Nonnull final Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // build() fails with a NullPointerException when id was never set.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsProviders = builder.fieldsProviders;
        }

        /**
         * A unique string that identifies the resource.
         * @return id
         **/
        public String id() {
            return this.id;
        }
        /**
         * the fields to return for the included, or directly requested, resource type.
         * @return fieldsProviders
         **/
        public List<String> fieldsProviders() {
            return this.fieldsProviders;
        }

        /**
         * Execute this request using the provided api object.
         * @param api the API caller used to execute this request
         * @return the response data
         * @throws ApiException if fails to make API call
         */
        public ProviderResponse executeUsingApi(@Nonnull final AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Same as calling api.audiobooksProviderGetToOneRelated(this).
            return api.audiobooksProviderGetToOneRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder class for {@link AudiobooksProviderGetToOneRelatedApiRequest}.
         */
        public static class Builder {

            private String id;
            private List<String> fieldsProviders;

            /**
             * Set id.
             * @param id A unique string that identifies the resource. (required)
             * @return this builder for further operation
             */
            public Builder id(@Nonnull final String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Set fieldsProviders.
             * @param fieldsProviders the fields to return for the included, or directly requested, resource type. (optional)
             * @return this builder for further operation
             */
            public Builder fieldsProviders(@Nullable final List<String> fieldsProviders) {

                this.fieldsProviders = fieldsProviders;
                return this;
            }

            /**
             * Build call for {@link AudiobooksApi#audiobooksProviderGetToOneRelated}
             * @return an instance of AudiobooksProviderGetToOneRelatedApiRequest
             */
            public AudiobooksProviderGetToOneRelatedApiRequest build() {
                return new AudiobooksProviderGetToOneRelatedApiRequest(this);
            }
        }
    }


    /**
     * GET /v1/audiobooks/{id}/provider
     * <p><b>200</b> - Successful operation.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsProviders the fields to return for the included, or directly requested, resource type. (optional)
     * @return {@link ProviderResponse}
     * @throws ApiException if fails to make API call
     */
    public ProviderResponse audiobooksProviderGetToOneRelated(@Nonnull final String id, @Nullable final List<String> fieldsProviders) throws ApiException {
        final ApiResponse<ProviderResponse> localVarResponse = this.audiobooksProviderGetToOneRelatedWithHttpInfo(id, fieldsProviders);
        return localVarResponse.getData();
    }

    /**
     * GET /v1/audiobooks/{id}/provider
     * <p><b>200</b> - Successful operation.
     * @param id A unique string that identifies the resource. (required)
     * @param fieldsProviders the fields to return for the included, or directly requested, resource type. (optional)
     * @return ApiResponse&lt;{@link ProviderResponse}&gt;
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<ProviderResponse> audiobooksProviderGetToOneRelatedWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsProviders) throws ApiException {
        final HttpRequest.Builder localVarRequestBuilder = this.audiobooksProviderGetToOneRelatedRequestBuilder(id, fieldsProviders);
        try {
            final HttpResponse<InputStream> localVarResponse = this.memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            if (this.memberVarResponseInterceptor != null) {
                this.memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Statuses outside 200 to 299 become an ApiException built from the response.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw this.getApiException("audiobooksProviderGetToOneRelated", localVarResponse);
            }
            return new ApiResponse<ProviderResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null :
                this.memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<ProviderResponse>() {})
            );
        } catch (final IOException e) {
            throw new ApiException(e);
        } catch (final InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksProviderGetToOneRelatedRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsProviders) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // This check is only reachable through the positional overload, because the request
            // object already rejects a null id.
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobooksProviderGetToOneRelated");
        }
        final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The id is URL-encoded before it is placed in the path.
        final String localVarPath = "/v1/audiobooks/{id}/provider"
            .replace("{id}", ApiClient.urlEncode(id));

        final List<Pair> localVarQueryParams = new ArrayList<Pair>();
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // This is the only optional parameter. When it is null, the URI has no query string at
        // all.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[providers]", fieldsProviders));

        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath));
        } else {
            final StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(this.memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (this.memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(this.memberVarReadTimeout);
        }
        if (this.memberVarInterceptor != null) {
            this.memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
}
