package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.SongResponse;
import com.apple.transporter.iris.contentdelivery.model.SongsResponse;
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
 * Each public call builds a java.net.http request from the shared settings held by AbstractApi
 * (base URI, timeout, interceptors, object mapper) and sends it synchronously on the calling
 * thread.
 */
public class SongsApi extends AbstractApi {

    /**
     * The given client supplies the HTTP client, base URI, object mapper and interceptors that
     * every call on this instance uses.
     */
    public SongsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * This uses a fresh default ApiClient, so no settings are shared with other API instances.
     */
    public SongsApi() {
        this(new ApiClient());
    }

    /**
     * Deletes a song
     * @param apiRequest the request object
     * @throws ApiException if fails to make API call
     */
    public void songsDeleteInstance(@Nonnull final SongsDeleteInstanceApiRequest apiRequest) throws ApiException {
        // The delete endpoint returns no body, so getData() is always null here; the call only
        // matters for the exception it may throw.
        songsDeleteInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Deletes a song
     * @param apiRequest the request object
     * @return ApiResponse&lt;Void&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<Void> songsDeleteInstanceWithHttpInfo(@Nonnull final SongsDeleteInstanceApiRequest apiRequest) throws ApiException {
        // A null request object fails here with a NullPointerException before any HTTP work
        // starts, not with an ApiException.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final String id = apiRequest.id();
        return songsDeleteInstanceWithHttpInfo(id);
    }

    /**
     * Deletes a song
     * @param id Identifier of the song. (required)
     * @throws ApiException if fails to make API call
     */
    public void songsDeleteInstance(@Nonnull final String id) throws ApiException {
        // The ApiResponse is dropped: success is signalled only by the absence of an exception.
        songsDeleteInstanceWithHttpInfo(id);
    }

    /**
     * Deletes a song
     * @param id Identifier of the song. (required)
     * @return ApiResponse&lt;Void&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<Void> songsDeleteInstanceWithHttpInfo(@Nonnull final String id) throws ApiException {
        // Building the request can already throw an ApiException (null id) before anything is
        // sent.
        HttpRequest.Builder localVarRequestBuilder = songsDeleteInstanceRequestBuilder(id);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor sees every response, including non-2xx ones, before the
            // status check, and before the body is drained.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            try {
                // Integer division groups status codes by their first digit, so any 2xx counts as
                // success. For example, 204 / 100 = 2 passes, while 304 / 100 = 3 fails.
                if (localVarResponse.statusCode() / 100 != 2) {
                    // getApiException runs before the finally block, so it can still read the
                    // error body. The remaining bytes are drained only after the exception has
                    // been built.
                    throw getApiException("songsDeleteInstance", localVarResponse);
                }

                return new ApiResponse<Void>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    null
                );
            } finally {
                // drain and close the body so the connection can be reused
                try (InputStream body = localVarResponse.body()) {
                    // The body is read to its end and the result is discarded, whatever the status
                    // code.
                    while (body.read() != -1) {}
                }
            }
        } catch (IOException e) {
            // Transport and body-read failures are both reported as ApiException, with the
            // IOException as the cause.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder songsDeleteInstanceRequestBuilder(@Nonnull final String id) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // This is a client-side check that reuses 400 as the code; no request reaches the
            // server.
            throw new ApiException(400, "Missing the required parameter 'id' when calling songsDeleteInstance");
        }


        // Setting the URI, headers, method, timeout and interceptor in this order lets the
        // interceptor see, and override, everything set before it.
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // create path and map variables
        String localVarPath = "/v1/songs/{id}"
            .replace("{id}", ApiClient.urlEncode(id));

        // The id is passed through ApiClient.urlEncode before it replaces the placeholder. The
        // base URI and path are joined as plain strings, so the base must not end with a slash
        // that doubles the one in the path.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

        localVarRequestBuilder.header("Accept", "application/json");

        // DELETE is sent with an empty body publisher, because the endpoint takes no payload.
        localVarRequestBuilder.method("DELETE", HttpRequest.BodyPublishers.noBody());
        // Without a configured read timeout, the request has no per-request timeout of its own.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The interceptor runs last, so headers or the URI it sets replace the values above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * This immutable holder for a delete call has one required field. The id can never be null
     * once the object is built.
     */
    public static final class SongsDeleteInstanceApiRequest {

        private final String id;
        private SongsDeleteInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The builder setter already rejects null. This second check catches a build() call
            // where id() was never set.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
        }

        /**
         * Identifier of the song.
         * @return id
         */
        public String id() {
            return id;
        }

        /**
         * Executes a new request of songsDeleteInstance(SongsDeleteInstanceApiRequest)
         * @param api the api for execute request
         * @throws ApiException if fails to make API call
         */
        public void executeUsingApi(@Nonnull final SongsApi api) throws ApiException {
            // A null api fails fast with a NullPointerException instead of an ApiException.
            Objects.requireNonNull(api, "api cannot be null");
            api.songsDeleteInstance(this);
        }

        /**
         * Factory method to create a builder object.
         * @return new instance of builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder class to build immutable {@code SongsDeleteInstanceApiRequest} instances
         */
        public static class Builder {
            private String id;

            /**
             * Identifier of the song. (required)
             * @param id the identifier of the song.
             * @return this builder reference
             */
            public Builder id(@Nonnull final String id) {
                // A null id is rejected as soon as it is set, not later at build().
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Each call creates a new request from the builder's current values. The builder can
             * be reused afterwards, and later changes do not affect requests already built.
             */
            public SongsDeleteInstanceApiRequest build() {
                return new SongsDeleteInstanceApiRequest(this);
            }
        }
    }

    /**
     * Gets a list of songs
     * @param apiRequest the request object
     * @return SongsResponse
     * @throws ApiException if fails to make API call
     */
    public SongsResponse songsGetCollection(@Nonnull final SongsGetCollectionApiRequest apiRequest) throws ApiException {
        // The deserialized body is returned; status and headers are dropped.
        return songsGetCollectionWithHttpInfo(apiRequest).getData();
    }

    /**
     * Gets a list of songs
     * @param apiRequest the request object
     * @return ApiResponse&lt;SongsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<SongsResponse> songsGetCollectionWithHttpInfo(@Nonnull final SongsGetCollectionApiRequest apiRequest) throws ApiException {
        // The request object's fields are unpacked in the same order as the positional overload's
        // parameters. Swapping two Integer limits here would compile but send the wrong values.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final List<String> fieldsSongs = apiRequest.fieldsSongs();
        final Integer limit = apiRequest.limit();
        final List<String> include = apiRequest.include();
        final Integer limitAlbum = apiRequest.limitAlbum();
        final Integer limitMusicContributors = apiRequest.limitMusicContributors();
        final Integer limitMusicGenres = apiRequest.limitMusicGenres();
        final Integer limitTranslations = apiRequest.limitTranslations();
        return songsGetCollectionWithHttpInfo(fieldsSongs,limit,include,limitAlbum,limitMusicContributors,limitMusicGenres,limitTranslations);
    }

    /**
     * Gets a list of songs
     * @param fieldsSongs the names of additional resource attributes to include in the response. (optional)
     * @param limit The number of resources to return. (optional)
     * @param include Name of the resource relationship to include in the compound document. (optional)
     * @param limitAlbum The number of related resources to return for albums. (optional)
     * @param limitMusicContributors The number of related resources to return for musicContributors. (optional)
     * @param limitMusicGenres The number of related resources to return for musicGenres. (optional)
     * @param limitTranslations The number of related resources to return for translations. (optional)
     * @return SongsResponse
     * @throws ApiException if fails to make API call
     */
    public SongsResponse songsGetCollection(@Nullable final List<String> fieldsSongs, @Nullable final Integer limit, @Nullable final List<String> include, @Nullable final Integer limitAlbum, @Nullable final Integer limitMusicContributors, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitTranslations) throws ApiException {
        // Every parameter may be null; a null one simply adds nothing to the query.
        ApiResponse<SongsResponse> localVarResponse = songsGetCollectionWithHttpInfo(fieldsSongs, limit, include, limitAlbum, limitMusicContributors, limitMusicGenres, limitTranslations);
        return localVarResponse.getData();
    }

    /**
     * Gets a list of songs
     * @param fieldsSongs the names of additional resource attributes to include in the response. (optional)
     * @param limit The number of resources to return. (optional)
     * @param include Name of the resource relationship to include in the compound document. (optional)
     * @param limitAlbum The number of related resources to return for albums. (optional)
     * @param limitMusicContributors The number of related resources to return for musicContributors. (optional)
     * @param limitMusicGenres The number of related resources to return for musicGenres. (optional)
     * @param limitTranslations The number of related resources to return for translations. (optional)
     * @return ApiResponse&lt;SongsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<SongsResponse> songsGetCollectionWithHttpInfo(@Nullable final List<String> fieldsSongs, @Nullable final Integer limit, @Nullable final List<String> include, @Nullable final Integer limitAlbum, @Nullable final Integer limitMusicContributors, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitTranslations) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = songsGetCollectionRequestBuilder(fieldsSongs, limit, include, limitAlbum, limitMusicContributors, limitMusicGenres, limitTranslations);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // As with delete, the interceptor sees the raw response before the status is checked.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            // Only 2xx responses reach deserialization. Others become ApiException via
            // getApiException.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("songsGetCollection", localVarResponse);
            }
            // The body stream is read by the object mapper straight into the target type. Parse
            // errors surface as IOException and are therefore wrapped as ApiException below.
            return new ApiResponse<SongsResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                    localVarResponse.body(),
                    new TypeReference<SongsResponse>() {}
                )
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // The interrupt status is restored so it is not lost when the exception is converted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * This builds the GET request for the song collection. Only the query string depends on the
     * arguments.
     */
    private HttpRequest.Builder songsGetCollectionRequestBuilder(@Nullable final List<String> fieldsSongs, @Nullable final Integer limit, @Nullable final List<String> include, @Nullable final Integer limitAlbum, @Nullable final Integer limitMusicContributors, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitTranslations) {
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // create path and map variables
        String localVarPath = "/v1/songs";

        // query params
        List<Pair> localVarQueryParams = new ArrayList<>();
        // Nothing in this method adds to this joiner, so it stays empty. The query decision below
        // therefore depends only on localVarQueryParams.
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The list-valued parameters use the "csv" collection format, so several values travel in
        // one parameter. The bracketed names such as fields[songs] are used as the literal query
        // keys.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[songs]", fieldsSongs));
        // The pairs are added in a fixed order, which is also their order in the final query
        // string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[album]", limitAlbum));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicContributors]", limitMusicContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[translations]", limitTranslations));

        // The '?' is appended only when at least one parameter produced a pair, so a call with no
        // options asks for the bare /v1/songs path.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Names and values are joined as given, in the form name=value. For example, limit=10
            // plus include of one entry "albums" gives "?limit=10&include=albums". Any encoding of
            // values is left to ApiClient.parameterToPairs.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // URI.create throws IllegalArgumentException, not ApiException, if the assembled
            // string is not a valid URI.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        }

        localVarRequestBuilder.header("Accept", "application/json");

        // GET carries no body. The Accept header above asks for JSON, which the object mapper then
        // parses.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The interceptor runs after the query URI is fixed, so it sees the final URI and may
        // replace it.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * This holds the optional collection filters. Every field may be null, and the builder never
     * requires any of them.
     */
    public static final class SongsGetCollectionApiRequest {

        private final List<String> fieldsSongs;
        private final Integer limit;
        private final List<String> include;
        private final Integer limitAlbum;
        private final Integer limitMusicContributors;
        private final Integer limitMusicGenres;
        private final Integer limitTranslations;
        private SongsGetCollectionApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The lists are stored as the references given to the builder, so later changes by the
            // caller to those lists show up in this request.
            this.fieldsSongs = builder.fieldsSongs;
            this.limit = builder.limit;
            this.include = builder.include;
            this.limitAlbum = builder.limitAlbum;
            this.limitMusicContributors = builder.limitMusicContributors;
            this.limitMusicGenres = builder.limitMusicGenres;
            this.limitTranslations = builder.limitTranslations;
        }

        /**
         * the names of additional resource attributes to include in the response.
         * @return fieldsSongs
         */
        public List<String> fieldsSongs() {
            return fieldsSongs;
        }

        /**
         * The number of resources to return.
         * @return limit
         */
        public Integer limit() {
            return limit;
        }

        /**
         * Name of the resource relationship to include in the compound document.
         * @return include
         */
        public List<String> include() {
            return include;
        }

        /**
         * The number of related resources to return for albums.
         * @return limitAlbum
         */
        public Integer limitAlbum() {
            return limitAlbum;
        }

        /**
         * The number of related resources to return for musicContributors.
         * @return limitMusicContributors
         */
        public Integer limitMusicContributors() {
            return limitMusicContributors;
        }

        /**
         * The number of related resources to return for musicGenres.
         * @return limitMusicGenres
         */
        public Integer limitMusicGenres() {
            return limitMusicGenres;
        }

        /**
         * The number of related resources to return for translations.
         * @return limitTranslations
         */
        public Integer limitTranslations() {
            return limitTranslations;
        }

        /**
         * Executes a new request of songsGetCollection(SongsGetCollectionApiRequest)
         * @param api the api for execute request
         * @return SongsResponse
         * @throws ApiException if fails to make API call
         */
        public SongsResponse executeUsingApi(@Nonnull final SongsApi api) throws ApiException {
            // A null api fails with a NullPointerException rather than an ApiException.
            Objects.requireNonNull(api, "api cannot be null");
            return api.songsGetCollection(this);
        }

        /**
         * Factory method to create a builder object.
         * @return new instance of builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder class to build immutable {@code SongsGetCollectionApiRequest} instances
         */
        public static class Builder {
            /**
             * All fields start as null, meaning "not sent". An unset builder produces a request
             * with no query string at all.
             */
            private List<String> fieldsSongs;
            private Integer limit;
            private List<String> include;
            private Integer limitAlbum;
            private Integer limitMusicContributors;
            private Integer limitMusicGenres;
            private Integer limitTranslations;

            /**
             * the names of additional resource attributes to include in the response. (optional)
             * @param fieldsSongs the names of additional resource attributes to include in the response.
             * @return this builder reference
             */
            public Builder fieldsSongs(@Nullable final List<String> fieldsSongs) {
                this.fieldsSongs = fieldsSongs;
                return this;
            }
            /**
             * The number of resources to return. (optional)
             * @param limit the number of resources to return.
             * @return this builder reference
             */
            public Builder limit(@Nullable final Integer limit) {
                this.limit = limit;
                return this;
            }
            /**
             * Name of the resource relationship to include in the compound document. (optional)
             * @param include Name of the resource relationship to include in the compound document.
             * @return this builder reference
             */
            public Builder include(@Nullable final List<String> include) {
                this.include = include;
                return this;
            }
            /**
             * The number of related resources to return for albums. (optional)
             * @param limitAlbum the number of related resources to return for albums.
             * @return this builder reference
             */
            public Builder limitAlbum(@Nullable final Integer limitAlbum) {
                this.limitAlbum = limitAlbum;
                return this;
            }
            /**
             * The number of related resources to return for musicContributors. (optional)
             * @param limitMusicContributors the number of related resources to return for musicContributors.
             * @return this builder reference
             */
            public Builder limitMusicContributors(@Nullable final Integer limitMusicContributors) {
                this.limitMusicContributors = limitMusicContributors;
                return this;
            }
            /**
             * The number of related resources to return for musicGenres. (optional)
             * @param limitMusicGenres the number of related resources to return for musicGenres.
             * @return this builder reference
             */
            public Builder limitMusicGenres(@Nullable final Integer limitMusicGenres) {
                this.limitMusicGenres = limitMusicGenres;
                return this;
            }
            /**
             * The number of related resources to return for translations. (optional)
             * @param limitTranslations the number of related resources to return for translations.
             * @return this builder reference
             */
            public Builder limitTranslations(@Nullable final Integer limitTranslations) {
                this.limitTranslations = limitTranslations;
                return this;
            }
            /**
             * No validation happens here, so any combination, including none, is accepted. Range
             * checks on the limits are left to the server.
             */
            public SongsGetCollectionApiRequest build() {
                return new SongsGetCollectionApiRequest(this);
            }
        }
    }

    /**
     * Gets information about a single song
     * @param apiRequest the request object
     * @return SongResponse
     * @throws ApiException if fails to make API call
     */
    public SongResponse songsGetInstance(@Nonnull final SongsGetInstanceApiRequest apiRequest) throws ApiException {
        return songsGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Gets information about a single song
     * @param apiRequest the request object
     * @return ApiResponse&lt;SongResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<SongResponse> songsGetInstanceWithHttpInfo(@Nonnull final SongsGetInstanceApiRequest apiRequest) throws ApiException {
        // A null request fails fast here. The id inside it is already guaranteed non-null by its
        // constructor.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final String id = apiRequest.id();
        final List<String> fieldsSongs = apiRequest.fieldsSongs();
        final List<String> include = apiRequest.include();
        final Integer limitAlbum = apiRequest.limitAlbum();
        final Integer limitMusicContributors = apiRequest.limitMusicContributors();
        final Integer limitMusicGenres = apiRequest.limitMusicGenres();
        final Integer limitTranslations = apiRequest.limitTranslations();
        // The order of the positional arguments must match the overload's signature. Several
        // Integer limits sit next to each other, so the compiler would not catch a swap.
        return songsGetInstanceWithHttpInfo(id,fieldsSongs,include,limitAlbum,limitMusicContributors,limitMusicGenres,limitTranslations);
    }

    /**
     * Gets information about a single song
     * @param id Identifier of the song. (required)
     * @param fieldsSongs the names of additional resource attributes to include in the response. (optional)
     * @param include Name of the resource relationship to include in the compound document. (optional)
     * @param limitAlbum The number of related resources to return for albums. (optional)
     * @param limitMusicContributors The number of related resources to return for musicContributors. (optional)
     * @param limitMusicGenres The number of related resources to return for musicGenres. (optional)
     * @param limitTranslations The number of related resources to return for translations. (optional)
     * @return SongResponse
     * @throws ApiException if fails to make API call
     */
    public SongResponse songsGetInstance(@Nonnull final String id, @Nullable final List<String> fieldsSongs, @Nullable final List<String> include, @Nullable final Integer limitAlbum, @Nullable final Integer limitMusicContributors, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitTranslations) throws ApiException {
        // The id is required. The rest are optional and are left out of the query when null.
        ApiResponse<SongResponse> localVarResponse = songsGetInstanceWithHttpInfo(id, fieldsSongs, include, limitAlbum, limitMusicContributors, limitMusicGenres, limitTranslations);
        return localVarResponse.getData();
    }

    /**
     * Gets information about a single song
     * @param id Identifier of the song. (required)
     * @param fieldsSongs the names of additional resource attributes to include in the response. (optional)
     * @param include Name of the resource relationship to include in the compound document. (optional)
     * @param limitAlbum The number of related resources to return for albums. (optional)
     * @param limitMusicContributors The number of related resources to return for musicContributors. (optional)
     * @param limitMusicGenres The number of related resources to return for musicGenres. (optional)
     * @param limitTranslations The number of related resources to return for translations. (optional)
     * @return ApiResponse&lt;SongResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<SongResponse> songsGetInstanceWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsSongs, @Nullable final List<String> include, @Nullable final Integer limitAlbum, @Nullable final Integer limitMusicContributors, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitTranslations) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = songsGetInstanceRequestBuilder(id, fieldsSongs, include, limitAlbum, limitMusicContributors, limitMusicGenres, limitTranslations);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor runs before the status check, so it observes error
            // responses too.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            // Any status outside 200–299 is turned into an ApiException carrying the operation
            // name.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("songsGetInstance", localVarResponse);
            }
            // On success the body is parsed as a single SongResponse, unlike the collection call,
            // which parses a SongsResponse.
            return new ApiResponse<SongResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                    localVarResponse.body(),
                    new TypeReference<SongResponse>() {}
                )
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is kept set for the caller before the exception is wrapped.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * This combines the encoded id path segment with the same optional query parameters as the
     * collection call, except limit, which this endpoint does not take.
     */
    private HttpRequest.Builder songsGetInstanceRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsSongs, @Nullable final List<String> include, @Nullable final Integer limitAlbum, @Nullable final Integer limitMusicContributors, @Nullable final Integer limitMusicGenres, @Nullable final Integer limitTranslations) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // A null id is rejected before any URI is built, so no request is sent. The 400 code
            // is chosen by the client, not returned by a server.
            throw new ApiException(400, "Missing the required parameter 'id' when calling songsGetInstance");
        }


        // The builder is created only after validation, so a failed check leaves nothing
        // half-built.
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // create path and map variables
        String localVarPath = "/v1/songs/{id}"
            .replace("{id}", ApiClient.urlEncode(id));


        // query params
        List<Pair> localVarQueryParams = new ArrayList<>();
        // As in the collection builder, nothing is added to this joiner, so only the pairs decide
        // whether a query is appended.
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The pairs go in a fixed order: fields[songs], then include, then the per-relationship
        // limits.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[songs]", fieldsSongs));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[album]", limitAlbum));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicContributors]", limitMusicContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[translations]", limitTranslations));

        // With no optional values set, the URI is just the base plus /v1/songs/{encoded id}, with
        // no trailing '?'.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // Both the encoded id and the query are concatenated into one string before URI.create
            // parses it.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        }

        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The interceptor runs last and may change anything set above, including the URI.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * This request holder needs an id; every other field is optional and nullable.
     */
    public static final class SongsGetInstanceApiRequest {

        private final String id;
        private final List<String> fieldsSongs;
        private final List<String> include;
        private final Integer limitAlbum;
        private final Integer limitMusicContributors;
        private final Integer limitMusicGenres;
        private final Integer limitTranslations;
        private SongsGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // This catches build() being called without ever setting id. The setter already blocks
            // an explicit null.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsSongs = builder.fieldsSongs;
            this.include = builder.include;
            this.limitAlbum = builder.limitAlbum;
            this.limitMusicContributors = builder.limitMusicContributors;
            this.limitMusicGenres = builder.limitMusicGenres;
            this.limitTranslations = builder.limitTranslations;
        }

        /**
         * Identifier of the song.
         * @return id
         */
        public String id() {
            return id;
        }

        /**
         * the names of additional resource attributes to include in the response.
         * @return fieldsSongs
         */
        public List<String> fieldsSongs() {
            return fieldsSongs;
        }

        /**
         * Name of the resource relationship to include in the compound document.
         * @return include
         */
        public List<String> include() {
            return include;
        }

        /**
         * The number of related resources to return for albums.
         * @return limitAlbum
         */
        public Integer limitAlbum() {
            return limitAlbum;
        }

        /**
         * The number of related resources to return for musicContributors.
         * @return limitMusicContributors
         */
        public Integer limitMusicContributors() {
            return limitMusicContributors;
        }

        /**
         * The number of related resources to return for musicGenres.
         * @return limitMusicGenres
         */
        public Integer limitMusicGenres() {
            return limitMusicGenres;
        }

        /**
         * The number of related resources to return for translations.
         * @return limitTranslations
         */
        public Integer limitTranslations() {
            return limitTranslations;
        }

        /**
         * Executes a new request of songsGetInstance(SongsGetInstanceApiRequest)
         * @param api the api for execute request
         * @return SongResponse
         * @throws ApiException if fails to make API call
         */
        public SongResponse executeUsingApi(@Nonnull final SongsApi api) throws ApiException {
            // A null api fails with a NullPointerException before any request is built.
            Objects.requireNonNull(api, "api cannot be null");
            return api.songsGetInstance(this);
        }

        /**
         * Factory method to create a builder object.
         * @return new instance of builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder class to build immutable {@code SongsGetInstanceApiRequest} instances
         */
        public static class Builder {
            private String id;
            private List<String> fieldsSongs;
            private List<String> include;
            private Integer limitAlbum;
            private Integer limitMusicContributors;
            private Integer limitMusicGenres;
            private Integer limitTranslations;

            /**
             * Identifier of the song. (required)
             * @param id the identifier of the song.
             * @return this builder reference
             */
            public Builder id(@Nonnull final String id) {
                // A null id is rejected at the setter, so the error points at the caller that
                // passed it.
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }
            /**
             * the names of additional resource attributes to include in the response. (optional)
             * @param fieldsSongs the names of additional resource attributes to include in the response.
             * @return this builder reference
             */
            public Builder fieldsSongs(@Nullable final List<String> fieldsSongs) {
                this.fieldsSongs = fieldsSongs;
                return this;
            }
            /**
             * Name of the resource relationship to include in the compound document. (optional)
             * @param include Name of the resource relationship to include in the compound document.
             * @return this builder reference
             */
            public Builder include(@Nullable final List<String> include) {
                this.include = include;
                return this;
            }
            /**
             * The number of related resources to return for albums. (optional)
             * @param limitAlbum the number of related resources to return for albums.
             * @return this builder reference
             */
            public Builder limitAlbum(@Nullable final Integer limitAlbum) {
                this.limitAlbum = limitAlbum;
                return this;
            }
            /**
             * The number of related resources to return for musicContributors. (optional)
             * @param limitMusicContributors the number of related resources to return for musicContributors.
             * @return this builder reference
             */
            public Builder limitMusicContributors(@Nullable final Integer limitMusicContributors) {
                this.limitMusicContributors = limitMusicContributors;
                return this;
            }
            /**
             * The number of related resources to return for musicGenres. (optional)
             * @param limitMusicGenres the number of related resources to return for musicGenres.
             * @return this builder reference
             */
            public Builder limitMusicGenres(@Nullable final Integer limitMusicGenres) {
                this.limitMusicGenres = limitMusicGenres;
                return this;
            }
            /**
             * The number of related resources to return for translations. (optional)
             * @param limitTranslations the number of related resources to return for translations.
             * @return this builder reference
             */
            public Builder limitTranslations(@Nullable final Integer limitTranslations) {
                this.limitTranslations = limitTranslations;
                return this;
            }
            /**
             * Only the id is checked here, inside the constructor; the optional fields pass
             * through unchanged.
             */
            public SongsGetInstanceApiRequest build() {
                return new SongsGetInstanceApiRequest(this);
            }
        }
    }

}
