/*
 * Wraps the musicContributors HTTP endpoints: one POST that creates a record and six GETs that
 * read one record, a filtered list, or resources related to one contributor. Every operation runs
 * the same chain: a public entry taking a request object unpacks it, a public overload taking
 * plain parameters calls a private WithHttpInfo method, and that method gets a prepared
 * HttpRequest.Builder from a private RequestBuilder method, sends it, rejects non-2xx statuses and
 * decodes the JSON body. The nested ApiRequest classes are immutable parameter holders filled
 * through their own Builder, and their executeUsingApi hands them back to this class. The HTTP
 * client, object mapper, base URI, read timeout and both interceptors are inherited members read
 * on every call.
 */
package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.MusicContributorCreateRequest;
import com.apple.transporter.iris.contentdelivery.model.MusicContributorResponse;
import com.apple.transporter.iris.contentdelivery.model.MusicContributorsResponse;
import com.apple.transporter.iris.contentdelivery.model.MusicGenreResponse;
import com.apple.transporter.iris.contentdelivery.model.MusicGenresResponse;
import com.apple.transporter.iris.contentdelivery.model.MusicProviderResponse;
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
import static java.util.Objects.requireNonNull;
import java.util.StringJoiner;

/**
 * Declares no fields of its own; every operation only reads the inherited memberVar members, so
 * one instance can serve many calls as long as those members are not changed while calls are in
 * flight.
 */
public class MusicContributorsApi extends AbstractApi {
    /**
     * Passes the given ApiClient to AbstractApi, which is where the inherited client, mapper, base
     * URI, timeout and interceptors used by every operation below come from.
     */
    public MusicContributorsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Convenience constructor that builds a fresh ApiClient with its no-argument constructor, so
     * this instance gets that class's default settings instead of sharing a client configured
     * elsewhere.
     */
    public MusicContributorsApi() {
        this(new ApiClient());
    }

    /**
     * Create a new musicContributor record.
     * Create a new musicContributor record.
     * @param apiRequest The API Request object
     * @return MusicContributorResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorResponse musicContributorsCreateInstance(@Nonnull MusicContributorsCreateInstanceApiRequest apiRequest) throws ApiException {
        // Returns only the decoded body; the status code and header map carried by the ApiResponse
        // are dropped here. A null apiRequest fails with NullPointerException in the private
        // overload before any request is built.
        return musicContributorsCreateInstanceWithHttpInfo(apiRequest).getData();
    }


    private ApiResponse<MusicContributorResponse> musicContributorsCreateInstanceWithHttpInfo(@Nonnull MusicContributorsCreateInstanceApiRequest apiRequest) throws ApiException {
        // This check throws NullPointerException, not ApiException. The request object already
        // guaranteed a non-null body when it was built, so on this path the 400 check in the
        // request builder cannot fire.
        requireNonNull(apiRequest, "apiRequest is required");
        MusicContributorCreateRequest musicContributorCreateRequest = apiRequest.musicContributorCreateRequest();
        // Hands the unwrapped body to the private overload of the same name, so the request-object
        // entry and the plain-parameter entry share one send-and-decode path.
        return musicContributorsCreateInstanceWithHttpInfo( musicContributorCreateRequest);
    }

    /**
     * Create a new musicContributor record.
     * Create a new musicContributor record.
     * @param musicContributorCreateRequest  (required)
     * @return MusicContributorResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorResponse musicContributorsCreateInstance( @Nonnull MusicContributorCreateRequest musicContributorCreateRequest) throws ApiException {
        // Callers passing the body directly skip the request object's null check; a null body here
        // travels on until the request builder rejects it with an ApiException carrying status
        // 400, and nothing is sent.
        ApiResponse<MusicContributorResponse> localVarResponse = musicContributorsCreateInstanceWithHttpInfo(musicContributorCreateRequest);
        return localVarResponse.getData();
    }
    private ApiResponse<MusicContributorResponse> musicContributorsCreateInstanceWithHttpInfo( @Nonnull MusicContributorCreateRequest musicContributorCreateRequest) throws ApiException {
        // The builder comes back fully prepared, including any changes made by the request
        // interceptor, and is turned into an immutable HttpRequest only at send time below; an
        // ApiException from validation or serialization propagates before any network work.
        HttpRequest.Builder localVarRequestBuilder = musicContributorsCreateInstanceRequestBuilder(musicContributorCreateRequest);

        try {
            // send blocks the calling thread until the response headers arrive. With ofInputStream
            // the body is exposed as a stream that is not read until something consumes it, here
            // the object mapper on success.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Runs before the status check, so the response interceptor sees every response,
            // including error statuses that are thrown just below.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps only the hundreds digit: 201/100 = 2 and 204/100 = 2 pass,
            // while 302/100 = 3 and 404/100 = 4 are turned into an ApiException tagged with this
            // operation's name.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("musicContributorsCreateInstance", localVarResponse);
            }
            // Wraps status, header map and decoded body. When the body stream is null the data is
            // null, and the public methods return that null as-is. The anonymous TypeReference
            // tells Jackson the exact target type to decode into.
            return new ApiResponse<MusicContributorResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<MusicContributorResponse>() {}
                    )
                );
        } catch (IOException e) {
            // Failures while sending, reading the stream or decoding JSON all land here, since
            // Jackson's parse and mapping errors are IOException subclasses; callers therefore
            // only have to handle ApiException.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt status, so it is set
            // again before wrapping; code further up the same thread can still notice the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Produces a POST to the base URI plus /v1/musicContributors carrying the body as JSON; unlike
     * the GET builders it builds no query string at all.
     */
    private HttpRequest.Builder musicContributorsCreateInstanceRequestBuilder(@Nonnull MusicContributorCreateRequest musicContributorCreateRequest) throws ApiException {
        // verify the required parameter 'musicContributorCreateRequest' is set
        if (musicContributorCreateRequest == null) {
            // Reachable only through the plain-parameter overload called with null. The 400 is set
            // locally to describe a client-side mistake; no request leaves the process.
            throw new ApiException(400, "Missing the required parameter 'musicContributorCreateRequest' when calling musicContributorsCreateInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath = "/v1/musicContributors";

        // The URI is plain string concatenation of the inherited base URI and the fixed path;
        // URI.create throws IllegalArgumentException if the combined string is not a valid URI,
        // which is not wrapped into ApiException.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/musicContributors"));


























        // Content-Type describes the JSON body serialized below, and Accept asks for JSON because
        // that is the only format the response handler decodes.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // The whole body is serialized to a byte array before the request exists, so a
            // serialization failure surfaces here as ApiException before anything is sent, and the
            // publisher knows the exact content length.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(musicContributorCreateRequest);
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        // A null timeout leaves the HttpRequest default in place; a set value bounds how long this
        // one request may wait for its response.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // The request interceptor runs last, after URI, headers, method, body and timeout are set,
        // so any header or setting it changes takes precedence over what this method put in place.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * A request object for the <strong>musicContributorsCreateInstance</strong> operation. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsCreateInstanceApiRequest#newBuilder} method to get an instance of the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsCreateInstanceApiRequest.Builder} to configure and build the request.
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsCreateInstanceApiRequest#newBuilder
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi#musicContributorsCreateInstance
     */
    public static final class MusicContributorsCreateInstanceApiRequest {
        /**
         * The only field, checked non-null in the private constructor, so an instance cannot exist
         * without a body. The constructor's caller here is Builder.build(), reached through
         * newBuilder().
         */
        private final MusicContributorCreateRequest musicContributorCreateRequest;

        private MusicContributorsCreateInstanceApiRequest(@Nonnull Builder builder) {
            // The builder is checked first so that a null builder yields its own message instead
            // of failing on the field read in the next statement.
            requireNonNull(builder, "builder cannot be null");
            // Fails with NullPointerException when build() runs before the body setter was ever
            // called; the setter itself rejects null, so this check catches only the never-set
            // case.
            this.musicContributorCreateRequest = requireNonNull(builder.musicContributorCreateRequest, "musicContributorCreateRequest cannot be null");
        }

        public MusicContributorCreateRequest musicContributorCreateRequest() {
            return musicContributorCreateRequest;
        }

        /**
         * Invokes the <strong>musicContributorsCreateInstance</strong> operation using the specified API.
         * @param api the specified API.
         * @return MusicContributorResponse
         * @throws ApiException if the API invocation fails.
         */
        public MusicContributorResponse executeUsingApi(@Nonnull MusicContributorsApi api) throws ApiException {
            // Lets one request object be built once and sent through any MusicContributorsApi
            // instance; it routes into the request-object overload, which unpacks it again into
            // the body.
            requireNonNull(api, "api cannot be null");
            return api.musicContributorsCreateInstance(this);
        }

        public static Builder newBuilder() {
            // Each call returns a new, empty Builder, so builders never share state with each
            // other or with requests already built.
            return new Builder();
        }
        /**
         * A builder for <strong>musicContributorsCreateInstance</strong> request. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsCreateInstanceApiRequest#newBuilder} method to get an instance of this builder.
         */
        public static class Builder {
            /**
             * Mutable and unsynchronized; it starts null and stays null until the setter is
             * called, which build() then reports as a NullPointerException.
             */
            private MusicContributorCreateRequest musicContributorCreateRequest;
            public Builder musicContributorCreateRequest(@Nonnull MusicContributorCreateRequest musicContributorCreateRequest) {
                // Rejects null eagerly so the stack trace points at the setter call instead of at
                // a later build().
                this.musicContributorCreateRequest = requireNonNull(musicContributorCreateRequest, "musicContributorCreateRequest cannot be null");
                return this;
            }
            public MusicContributorsCreateInstanceApiRequest build() {
                // May be called repeatedly; each call creates a new request object from the
                // builder's current value, so a later setter call does not alter requests already
                // built.
                return new MusicContributorsCreateInstanceApiRequest(this);
            }

        }
    }
    /**
     * Get the musicProvider of the identified musicContributor.
     * Get the musicProvider of the identified musicContributor.
     * @param apiRequest The API Request object
     * @return MusicProviderResponse
     * @throws ApiException if fails to make API call
     */
    public MusicProviderResponse musicContributorsCreatingProviderGetToOneRelated(@Nonnull MusicContributorsCreatingProviderGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Returns only the decoded MusicProviderResponse; status and headers are discarded. A null
        // apiRequest fails with NullPointerException in the next method.
        return musicContributorsCreatingProviderGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }


    private ApiResponse<MusicProviderResponse> musicContributorsCreatingProviderGetToOneRelatedWithHttpInfo(@Nonnull MusicContributorsCreatingProviderGetToOneRelatedApiRequest apiRequest) throws ApiException {
        requireNonNull(apiRequest, "apiRequest is required");
        // id is non-null by construction of the request object, while fieldsMusicProvider may be
        // null and is passed on unchanged.
        String id = apiRequest.id();
        List<String> fieldsMusicProvider = apiRequest.fieldsMusicProvider();
        return musicContributorsCreatingProviderGetToOneRelatedWithHttpInfo( id, fieldsMusicProvider);
    }

    /**
     * Get the musicProvider of the identified musicContributor.
     * Get the musicProvider of the identified musicContributor.
     * @param id The Apple Music ID of the musicContributor.  (required)
     * @param fieldsMusicProvider the fields to include for returned resources of type musicProvider (optional)
     * @return MusicProviderResponse
     * @throws ApiException if fails to make API call
     */
    public MusicProviderResponse musicContributorsCreatingProviderGetToOneRelated( @Nonnull String id,  @Nullable List<String> fieldsMusicProvider) throws ApiException {
        // A null id on this plain-parameter path reaches the request builder, which rejects it
        // with an ApiException carrying 400 before anything is sent.
        ApiResponse<MusicProviderResponse> localVarResponse = musicContributorsCreatingProviderGetToOneRelatedWithHttpInfo(id, fieldsMusicProvider);
        return localVarResponse.getData();
    }
    private ApiResponse<MusicProviderResponse> musicContributorsCreatingProviderGetToOneRelatedWithHttpInfo( @Nonnull String id,  @Nullable List<String> fieldsMusicProvider) throws ApiException {
        // Builder failures, here only the missing-id check, propagate as ApiException before the
        // try block, so they never reach the catch clauses below.
        HttpRequest.Builder localVarRequestBuilder = musicContributorsCreatingProviderGetToOneRelatedRequestBuilder(id, fieldsMusicProvider);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // For example, a 404 for an unknown contributor id gives 404/100 = 4 and is thrown as
            // an ApiException labelled with this operation's name instead of being decoded.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("musicContributorsCreatingProviderGetToOneRelated", localVarResponse);
            }
            return new ApiResponse<MusicProviderResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<MusicProviderResponse>() {}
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
     * Builds a GET to /v1/musicContributors/{id}/creatingProvider, optionally followed by a query
     * string holding fields[musicProvider].
     */
    private HttpRequest.Builder musicContributorsCreatingProviderGetToOneRelatedRequestBuilder( @Nonnull String id,  @Nullable List<String> fieldsMusicProvider) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling musicContributorsCreatingProviderGetToOneRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is passed through ApiClient.urlEncode before it replaces the {id} placeholder;
        // the template holds a single placeholder, so the id appears once in the path.
        String localVarPath = "/v1/musicContributors/{id}/creatingProvider"
            .replace("{id}", ApiClient.urlEncode(id));

        // Pairs are kept in insertion order, and that order becomes the order of the query string.
        final ArrayList<Pair> localVarQueryParams = new ArrayList<Pair>();

        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // parameterToPairs receives the csv collection format, the literal wire name with its
        // brackets, and the list, which may be null.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicProvider]", fieldsMusicProvider));
        // When no pairs were collected the URI ends at the path with no question mark; otherwise
        // the pairs are joined with '&' after a single '?'.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
          StringJoiner queryJoiner = new StringJoiner("&");
          // Each pair is written as name=value by plain concatenation; for example, if the only
          // pair has name fields[musicProvider] and value X, the URI ends in
          // /creatingProvider?fields[musicProvider]=X.
          localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
          if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
          }
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }




        // No Content-Type is set because a GET here carries no body; Accept still requests JSON,
        // the format the response handler decodes.
        localVarRequestBuilder.header("Accept", "application/json");

        // noBody() gives the GET an empty publisher, so no content is sent.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied after the URI, headers, method and timeout are all in place, letting the
        // interceptor override any of them for this request.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * A request object for the <strong>musicContributorsCreatingProviderGetToOneRelated</strong> operation. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsCreatingProviderGetToOneRelatedApiRequest#newBuilder} method to get an instance of the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsCreatingProviderGetToOneRelatedApiRequest.Builder} to configure and build the request.
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsCreatingProviderGetToOneRelatedApiRequest#newBuilder
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi#musicContributorsCreatingProviderGetToOneRelated
     */
    public static final class MusicContributorsCreatingProviderGetToOneRelatedApiRequest {
        /**
         * id is required and enforced in the constructor; fieldsMusicProvider is optional and is
         * passed through as null when never set.
         */
        private final String id;
        private final List<String> fieldsMusicProvider;

        private MusicContributorsCreatingProviderGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            requireNonNull(builder, "builder cannot be null");
            // Throws NullPointerException when build() is called without ever setting id, so an
            // incomplete request fails at build time instead of at send time.
            this.id = requireNonNull(builder.id, "id cannot be null");
            // Stores the caller's list reference without copying, so changing that list after
            // build() changes what a later execution sends.
            this.fieldsMusicProvider = builder.fieldsMusicProvider;
        }

        public String id() {
            return id;
        }
        public List<String> fieldsMusicProvider() {
            return fieldsMusicProvider;
        }

        /**
         * Invokes the <strong>musicContributorsCreatingProviderGetToOneRelated</strong> operation using the specified API.
         * @param api the specified API.
         * @return MusicProviderResponse
         * @throws ApiException if the API invocation fails.
         */
        public MusicProviderResponse executeUsingApi(@Nonnull MusicContributorsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            // Routes into the api's request-object overload, which reads the values back through
            // the accessors above.
            return api.musicContributorsCreatingProviderGetToOneRelated(this);
        }

        public static Builder newBuilder() {
            return new Builder();
        }
        /**
         * A builder for <strong>musicContributorsCreatingProviderGetToOneRelated</strong> request. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsCreatingProviderGetToOneRelatedApiRequest#newBuilder} method to get an instance of this builder.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsMusicProvider;
            public Builder id(@Nonnull String id) {
                // Null is rejected here immediately, unlike the optional setter below, which
                // accepts null to clear a previously set list.
                this.id = requireNonNull(id, "id cannot be null");
                return this;
            }
            public Builder fieldsMusicProvider(@Nullable List<String> fieldsMusicProvider) {
                // Passing null resets the value to unset, matching the state of a fresh builder.
                this.fieldsMusicProvider = fieldsMusicProvider;
                return this;
            }
            public MusicContributorsCreatingProviderGetToOneRelatedApiRequest build() {
                // Each build() captures the builder's current references into a new holder;
                // requests built earlier keep their own values.
                return new MusicContributorsCreatingProviderGetToOneRelatedApiRequest(this);
            }

        }
    }
    /**
     * Get a list of musicContributor records.
     * Get a list of musicContributor records.
     * @param apiRequest The API Request object
     * @return MusicContributorsResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorsResponse musicContributorsGetCollection(@Nonnull MusicContributorsGetCollectionApiRequest apiRequest) throws ApiException {
        // Returns one decoded MusicContributorsResponse; status and headers are dropped. None of
        // the request's values are required, so only a null apiRequest fails before sending.
        return musicContributorsGetCollectionWithHttpInfo(apiRequest).getData();
    }


    private ApiResponse<MusicContributorsResponse> musicContributorsGetCollectionWithHttpInfo(@Nonnull MusicContributorsGetCollectionApiRequest apiRequest) throws ApiException {
        // No field here is required, so after this check the unpacking below cannot fail, and any
        // value may be null.
        requireNonNull(apiRequest, "apiRequest is required");
        List<String> filterAdamId = apiRequest.filterAdamId();
        List<String> filterCreated = apiRequest.filterCreated();
        List<String> filterName = apiRequest.filterName();
        List<String> filterId = apiRequest.filterId();
        List<String> fieldsMusicContributors = apiRequest.fieldsMusicContributors();
        Integer limit = apiRequest.limit();
        List<String> include = apiRequest.include();
        List<String> fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        List<String> fieldsMusicProvider = apiRequest.fieldsMusicProvider();
        Integer limitAlbumRoles = apiRequest.limitAlbumRoles();
        Integer limitAlbums = apiRequest.limitAlbums();
        Integer limitMemberOf = apiRequest.limitMemberOf();
        Integer limitMusicGenres = apiRequest.limitMusicGenres();
        Integer limitSongRoles = apiRequest.limitSongRoles();
        Integer limitSongs = apiRequest.limitSongs();
        Integer limitTranslations = apiRequest.limitTranslations();
        // The argument order must match the private overload's parameters exactly: the sixteen
        // values fall into only two types, List<String> and Integer, so swapping two of the same
        // type would compile and send the wrong query parameters.
        return musicContributorsGetCollectionWithHttpInfo( filterAdamId, filterCreated, filterName, filterId, fieldsMusicContributors, limit, include, fieldsMusicGenres, fieldsMusicProvider, limitAlbumRoles, limitAlbums, limitMemberOf, limitMusicGenres, limitSongRoles, limitSongs, limitTranslations);
    }

    /**
     * Get a list of musicContributor records.
     * Get a list of musicContributor records.
     * @param filterAdamId filter by attribute &#x27;adamId&#x27; (optional)
     * @param filterCreated filter by attribute &#x27;created&#x27; (optional)
     * @param filterName filter by attribute &#x27;name&#x27; (optional)
     * @param filterId filter by a list of Apple Music IDs (optional)
     * @param fieldsMusicContributors the fields to include for returned resources of type musicContributors (optional)
     * @param limit maximum resources per page (optional)
     * @param include relationship data to include in relationships section of &#x27;data&#x27; and/or in &#x27;included&#x27; section of document (optional)
     * @param fieldsMusicGenres the fields to include for returned resources of type musicGenres (optional)
     * @param fieldsMusicProvider the fields to include for returned resources of type musicProvider (optional)
     * @param limitAlbumRoles maximum number of related albumRoles returned (when they are included) (optional)
     * @param limitAlbums maximum number of related albums returned (when they are included) (optional)
     * @param limitMemberOf maximum number of related memberOf returned (when they are included) (optional)
     * @param limitMusicGenres maximum number of related musicGenres returned (when they are included) (optional)
     * @param limitSongRoles maximum number of related songRoles returned (when they are included) (optional)
     * @param limitSongs maximum number of related songs returned (when they are included) (optional)
     * @param limitTranslations maximum number of related translations returned (when they are included) (optional)
     * @return MusicContributorsResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorsResponse musicContributorsGetCollection( @Nullable List<String> filterAdamId,  @Nullable List<String> filterCreated,  @Nullable List<String> filterName,  @Nullable List<String> filterId,  @Nullable List<String> fieldsMusicContributors,  @Nullable Integer limit,  @Nullable List<String> include,  @Nullable List<String> fieldsMusicGenres,  @Nullable List<String> fieldsMusicProvider,  @Nullable Integer limitAlbumRoles,  @Nullable Integer limitAlbums,  @Nullable Integer limitMemberOf,  @Nullable Integer limitMusicGenres,  @Nullable Integer limitSongRoles,  @Nullable Integer limitSongs,  @Nullable Integer limitTranslations) throws ApiException {
        // This operation has no path parameter, so the plain-parameter path has no 400 check; any
        // combination of nulls is accepted and sent.
        ApiResponse<MusicContributorsResponse> localVarResponse = musicContributorsGetCollectionWithHttpInfo(filterAdamId, filterCreated, filterName, filterId, fieldsMusicContributors, limit, include, fieldsMusicGenres, fieldsMusicProvider, limitAlbumRoles, limitAlbums, limitMemberOf, limitMusicGenres, limitSongRoles, limitSongs, limitTranslations);
        return localVarResponse.getData();
    }
    private ApiResponse<MusicContributorsResponse> musicContributorsGetCollectionWithHttpInfo( @Nullable List<String> filterAdamId,  @Nullable List<String> filterCreated,  @Nullable List<String> filterName,  @Nullable List<String> filterId,  @Nullable List<String> fieldsMusicContributors,  @Nullable Integer limit,  @Nullable List<String> include,  @Nullable List<String> fieldsMusicGenres,  @Nullable List<String> fieldsMusicProvider,  @Nullable Integer limitAlbumRoles,  @Nullable Integer limitAlbums,  @Nullable Integer limitMemberOf,  @Nullable Integer limitMusicGenres,  @Nullable Integer limitSongRoles,  @Nullable Integer limitSongs,  @Nullable Integer limitTranslations) throws ApiException {
        // The request builder here declares no checked exception because it validates nothing, so
        // only the send and decode steps below can raise ApiException.
        HttpRequest.Builder localVarRequestBuilder = musicContributorsGetCollectionRequestBuilder(filterAdamId, filterCreated, filterName, filterId, fieldsMusicContributors, limit, include, fieldsMusicGenres, fieldsMusicProvider, limitAlbumRoles, limitAlbums, limitMemberOf, limitMusicGenres, limitSongRoles, limitSongs, limitTranslations);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("musicContributorsGetCollection", localVarResponse);
            }
            return new ApiResponse<MusicContributorsResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<MusicContributorsResponse>() {}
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
     * Builds GET /v1/musicContributors with up to sixteen query parameters; unlike the id-based
     * builders it has no throws clause since nothing is validated.
     */
    private HttpRequest.Builder musicContributorsGetCollectionRequestBuilder( @Nullable List<String> filterAdamId,  @Nullable List<String> filterCreated,  @Nullable List<String> filterName,  @Nullable List<String> filterId,  @Nullable List<String> fieldsMusicContributors,  @Nullable Integer limit,  @Nullable List<String> include,  @Nullable List<String> fieldsMusicGenres,  @Nullable List<String> fieldsMusicProvider,  @Nullable Integer limitAlbumRoles,  @Nullable Integer limitAlbums,  @Nullable Integer limitMemberOf,  @Nullable Integer limitMusicGenres,  @Nullable Integer limitSongRoles,  @Nullable Integer limitSongs,  @Nullable Integer limitTranslations) {
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath = "/v1/musicContributors";

        final ArrayList<Pair> localVarQueryParams = new ArrayList<Pair>();

        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Filters, field selections and include go through the three-argument parameterToPairs
        // overload with the csv format; the Integer limits use the two-argument overload, which
        // takes no collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[adamId]", filterAdamId));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[created]", filterCreated));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[name]", filterName));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[id]", filterId));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicContributors]", fieldsMusicContributors));
        // Pairs are appended in this fixed order regardless of which values are set: setting only
        // limitSongs and filterName gives a query where filter[name] precedes limit[songs],
        // because filter[name] is added first.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicProvider]", fieldsMusicProvider));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[albumRoles]", limitAlbumRoles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[albums]", limitAlbums));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[memberOf]", limitMemberOf));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[songRoles]", limitSongRoles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[songs]", limitSongs));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[translations]", limitTranslations));
        // With no pairs the request goes to the bare collection path; the literal path is used
        // here because the collection URI has no placeholder to fill.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/musicContributors"));
        } else {
          StringJoiner queryJoiner = new StringJoiner("&");
          // Worked case: if the collected pairs are limit with 25 and limit[songs] with 5, in that
          // order, the URI becomes the base URI followed by
          // /v1/musicContributors?limit=25&limit[songs]=5.
          localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
          if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
          }
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/musicContributors" + '?' + queryJoiner));
        }




        // Only Accept is set for this bodiless GET; any further headers have to come from the
        // request interceptor applied below.
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // The interceptor receives the builder after every setting above, so changes it makes,
        // such as added headers, apply to this request only.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * A request object for the <strong>musicContributorsGetCollection</strong> operation. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsGetCollectionApiRequest#newBuilder} method to get an instance of the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsGetCollectionApiRequest.Builder} to configure and build the request.
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsGetCollectionApiRequest#newBuilder
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi#musicContributorsGetCollection
     */
    public static final class MusicContributorsGetCollectionApiRequest {
        /**
         * All sixteen fields are optional; the constructor copies them from the builder without
         * checks, so even an empty builder yields a valid request.
         */
        private final List<String> filterAdamId;
        private final List<String> filterCreated;
        private final List<String> filterName;
        private final List<String> filterId;
        private final List<String> fieldsMusicContributors;
        private final Integer limit;
        private final List<String> include;
        private final List<String> fieldsMusicGenres;
        private final List<String> fieldsMusicProvider;
        private final Integer limitAlbumRoles;
        private final Integer limitAlbums;
        private final Integer limitMemberOf;
        private final Integer limitMusicGenres;
        private final Integer limitSongRoles;
        private final Integer limitSongs;
        private final Integer limitTranslations;

        private MusicContributorsGetCollectionApiRequest(@Nonnull Builder builder) {
            // Only the builder itself is checked here; unlike the id-based request classes there
            // is no required value to enforce.
            requireNonNull(builder, "builder cannot be null");
            // Lists are taken as the builder's references, not copies, so the caller's lists must
            // stay unchanged if the request is to send what was set.
            this.filterAdamId = builder.filterAdamId;
            this.filterCreated = builder.filterCreated;
            this.filterName = builder.filterName;
            this.filterId = builder.filterId;
            this.fieldsMusicContributors = builder.fieldsMusicContributors;
            this.limit = builder.limit;
            this.include = builder.include;
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.fieldsMusicProvider = builder.fieldsMusicProvider;
            this.limitAlbumRoles = builder.limitAlbumRoles;
            this.limitAlbums = builder.limitAlbums;
            this.limitMemberOf = builder.limitMemberOf;
            this.limitMusicGenres = builder.limitMusicGenres;
            this.limitSongRoles = builder.limitSongRoles;
            this.limitSongs = builder.limitSongs;
            this.limitTranslations = builder.limitTranslations;
        }

        public List<String> filterAdamId() {
            return filterAdamId;
        }
        public List<String> filterCreated() {
            return filterCreated;
        }
        public List<String> filterName() {
            return filterName;
        }
        public List<String> filterId() {
            return filterId;
        }
        public List<String> fieldsMusicContributors() {
            return fieldsMusicContributors;
        }
        public Integer limit() {
            return limit;
        }
        public List<String> include() {
            return include;
        }
        public List<String> fieldsMusicGenres() {
            return fieldsMusicGenres;
        }
        public List<String> fieldsMusicProvider() {
            return fieldsMusicProvider;
        }
        public Integer limitAlbumRoles() {
            return limitAlbumRoles;
        }
        public Integer limitAlbums() {
            return limitAlbums;
        }
        public Integer limitMemberOf() {
            return limitMemberOf;
        }
        public Integer limitMusicGenres() {
            return limitMusicGenres;
        }
        public Integer limitSongRoles() {
            return limitSongRoles;
        }
        public Integer limitSongs() {
            return limitSongs;
        }
        public Integer limitTranslations() {
            return limitTranslations;
        }

        /**
         * Invokes the <strong>musicContributorsGetCollection</strong> operation using the specified API.
         * @param api the specified API.
         * @return MusicContributorsResponse
         * @throws ApiException if the API invocation fails.
         */
        public MusicContributorsResponse executeUsingApi(@Nonnull MusicContributorsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            // Sends through the given api instance by calling its request-object overload, which
            // unpacks the accessors above in the order the private overload needs.
            return api.musicContributorsGetCollection(this);
        }

        public static Builder newBuilder() {
            // Every call returns a fresh Builder with all sixteen values unset.
            return new Builder();
        }
        /**
         * A builder for <strong>musicContributorsGetCollection</strong> request. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsGetCollectionApiRequest#newBuilder} method to get an instance of this builder.
         */
        public static class Builder {
            /**
             * Starts with every value null, meaning unset; each setter overwrites one value and
             * returns this builder for chaining.
             */
            private List<String> filterAdamId;
            private List<String> filterCreated;
            private List<String> filterName;
            private List<String> filterId;
            private List<String> fieldsMusicContributors;
            private Integer limit;
            private List<String> include;
            private List<String> fieldsMusicGenres;
            private List<String> fieldsMusicProvider;
            private Integer limitAlbumRoles;
            private Integer limitAlbums;
            private Integer limitMemberOf;
            private Integer limitMusicGenres;
            private Integer limitSongRoles;
            private Integer limitSongs;
            private Integer limitTranslations;
            /**
             * These setters accept null, which resets a value to unset; none of them validate
             * ranges, so an out-of-range limit is only rejected, if at all, by the server
             * response.
             */
            public Builder filterAdamId(@Nullable List<String> filterAdamId) {
                this.filterAdamId = filterAdamId;
                return this;
            }
            public Builder filterCreated(@Nullable List<String> filterCreated) {
                this.filterCreated = filterCreated;
                return this;
            }
            public Builder filterName(@Nullable List<String> filterName) {
                this.filterName = filterName;
                return this;
            }
            public Builder filterId(@Nullable List<String> filterId) {
                this.filterId = filterId;
                return this;
            }
            public Builder fieldsMusicContributors(@Nullable List<String> fieldsMusicContributors) {
                this.fieldsMusicContributors = fieldsMusicContributors;
                return this;
            }
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }
            public Builder fieldsMusicGenres(@Nullable List<String> fieldsMusicGenres) {
                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }
            public Builder fieldsMusicProvider(@Nullable List<String> fieldsMusicProvider) {
                this.fieldsMusicProvider = fieldsMusicProvider;
                return this;
            }
            public Builder limitAlbumRoles(@Nullable Integer limitAlbumRoles) {
                this.limitAlbumRoles = limitAlbumRoles;
                return this;
            }
            public Builder limitAlbums(@Nullable Integer limitAlbums) {
                this.limitAlbums = limitAlbums;
                return this;
            }
            public Builder limitMemberOf(@Nullable Integer limitMemberOf) {
                this.limitMemberOf = limitMemberOf;
                return this;
            }
            public Builder limitMusicGenres(@Nullable Integer limitMusicGenres) {
                this.limitMusicGenres = limitMusicGenres;
                return this;
            }
            public Builder limitSongRoles(@Nullable Integer limitSongRoles) {
                this.limitSongRoles = limitSongRoles;
                return this;
            }
            public Builder limitSongs(@Nullable Integer limitSongs) {
                this.limitSongs = limitSongs;
                return this;
            }
            public Builder limitTranslations(@Nullable Integer limitTranslations) {
                this.limitTranslations = limitTranslations;
                return this;
            }
            public MusicContributorsGetCollectionApiRequest build() {
                // Each call produces a new request from the builder's current values; the builder
                // can be reused and changed for further requests.
                return new MusicContributorsGetCollectionApiRequest(this);
            }

        }
    }
    /**
     * Get a musicContributor record.
     * Get a musicContributor record.
     * @param apiRequest The API Request object
     * @return MusicContributorResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorResponse musicContributorsGetInstance(@Nonnull MusicContributorsGetInstanceApiRequest apiRequest) throws ApiException {
        // Returns only the decoded MusicContributorResponse for one id; status and headers are
        // discarded.
        return musicContributorsGetInstanceWithHttpInfo(apiRequest).getData();
    }


    private ApiResponse<MusicContributorResponse> musicContributorsGetInstanceWithHttpInfo(@Nonnull MusicContributorsGetInstanceApiRequest apiRequest) throws ApiException {
        requireNonNull(apiRequest, "apiRequest is required");
        // id is the only required value; the eleven optional values that follow are read in the
        // order the private overload expects.
        String id = apiRequest.id();
        List<String> fieldsMusicContributors = apiRequest.fieldsMusicContributors();
        List<String> include = apiRequest.include();
        List<String> fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        List<String> fieldsMusicProvider = apiRequest.fieldsMusicProvider();
        Integer limitAlbumRoles = apiRequest.limitAlbumRoles();
        Integer limitAlbums = apiRequest.limitAlbums();
        Integer limitMemberOf = apiRequest.limitMemberOf();
        Integer limitMusicGenres = apiRequest.limitMusicGenres();
        Integer limitSongRoles = apiRequest.limitSongRoles();
        Integer limitSongs = apiRequest.limitSongs();
        Integer limitTranslations = apiRequest.limitTranslations();
        // Twelve positional arguments, one String followed by mixed lists and Integers; same-typed
        // neighbours such as limitAlbumRoles and limitAlbums would compile if swapped, so the
        // order must track the overload signature.
        return musicContributorsGetInstanceWithHttpInfo( id, fieldsMusicContributors, include, fieldsMusicGenres, fieldsMusicProvider, limitAlbumRoles, limitAlbums, limitMemberOf, limitMusicGenres, limitSongRoles, limitSongs, limitTranslations);
    }

    /**
     * Get a musicContributor record.
     * Get a musicContributor record.
     * @param id The Apple Music ID of the musicContributor.  (required)
     * @param fieldsMusicContributors the fields to include for returned resources of type musicContributors (optional)
     * @param include relationship data to include in relationships section of &#x27;data&#x27; and/or in &#x27;included&#x27; section of document (optional)
     * @param fieldsMusicGenres the fields to include for returned resources of type musicGenres (optional)
     * @param fieldsMusicProvider the fields to include for returned resources of type musicProvider (optional)
     * @param limitAlbumRoles maximum number of related albumRoles returned (when they are included) (optional)
     * @param limitAlbums maximum number of related albums returned (when they are included) (optional)
     * @param limitMemberOf maximum number of related memberOf returned (when they are included) (optional)
     * @param limitMusicGenres maximum number of related musicGenres returned (when they are included) (optional)
     * @param limitSongRoles maximum number of related songRoles returned (when they are included) (optional)
     * @param limitSongs maximum number of related songs returned (when they are included) (optional)
     * @param limitTranslations maximum number of related translations returned (when they are included) (optional)
     * @return MusicContributorResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorResponse musicContributorsGetInstance( @Nonnull String id,  @Nullable List<String> fieldsMusicContributors,  @Nullable List<String> include,  @Nullable List<String> fieldsMusicGenres,  @Nullable List<String> fieldsMusicProvider,  @Nullable Integer limitAlbumRoles,  @Nullable Integer limitAlbums,  @Nullable Integer limitMemberOf,  @Nullable Integer limitMusicGenres,  @Nullable Integer limitSongRoles,  @Nullable Integer limitSongs,  @Nullable Integer limitTranslations) throws ApiException {
        // A null id on this path reaches the request builder and becomes an ApiException with
        // status 400; the optional values may all be null.
        ApiResponse<MusicContributorResponse> localVarResponse = musicContributorsGetInstanceWithHttpInfo(id, fieldsMusicContributors, include, fieldsMusicGenres, fieldsMusicProvider, limitAlbumRoles, limitAlbums, limitMemberOf, limitMusicGenres, limitSongRoles, limitSongs, limitTranslations);
        return localVarResponse.getData();
    }
    private ApiResponse<MusicContributorResponse> musicContributorsGetInstanceWithHttpInfo( @Nonnull String id,  @Nullable List<String> fieldsMusicContributors,  @Nullable List<String> include,  @Nullable List<String> fieldsMusicGenres,  @Nullable List<String> fieldsMusicProvider,  @Nullable Integer limitAlbumRoles,  @Nullable Integer limitAlbums,  @Nullable Integer limitMemberOf,  @Nullable Integer limitMusicGenres,  @Nullable Integer limitSongRoles,  @Nullable Integer limitSongs,  @Nullable Integer limitTranslations) throws ApiException {
        // The request builder validates id before building anything, so a missing id stops here
        // without any network call.
        HttpRequest.Builder localVarRequestBuilder = musicContributorsGetInstanceRequestBuilder(id, fieldsMusicContributors, include, fieldsMusicGenres, fieldsMusicProvider, limitAlbumRoles, limitAlbums, limitMemberOf, limitMusicGenres, limitSongRoles, limitSongs, limitTranslations);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("musicContributorsGetInstance", localVarResponse);
            }
            return new ApiResponse<MusicContributorResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<MusicContributorResponse>() {}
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
     * Builds GET /v1/musicContributors/{id} with the same relationship parameters as the
     * collection call, but without filters or a page-size limit.
     */
    private HttpRequest.Builder musicContributorsGetInstanceRequestBuilder( @Nonnull String id,  @Nullable List<String> fieldsMusicContributors,  @Nullable List<String> include,  @Nullable List<String> fieldsMusicGenres,  @Nullable List<String> fieldsMusicProvider,  @Nullable Integer limitAlbumRoles,  @Nullable Integer limitAlbums,  @Nullable Integer limitMemberOf,  @Nullable Integer limitMusicGenres,  @Nullable Integer limitSongRoles,  @Nullable Integer limitSongs,  @Nullable Integer limitTranslations) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling musicContributorsGetInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is URL-encoded by ApiClient before it replaces the single {id} placeholder in the
        // template.
        String localVarPath = "/v1/musicContributors/{id}"
            .replace("{id}", ApiClient.urlEncode(id));

        final ArrayList<Pair> localVarQueryParams = new ArrayList<Pair>();

        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Pairs are collected in this order: field selections, include, then the per-relationship
        // limits, which fixes their order in the query string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicContributors]", fieldsMusicContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicProvider]", fieldsMusicProvider));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[albumRoles]", limitAlbumRoles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[albums]", limitAlbums));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[memberOf]", limitMemberOf));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[songRoles]", limitSongRoles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[songs]", limitSongs));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[translations]", limitTranslations));
        // The path already carries the id, so with no pairs the URI is just base URI plus
        // /v1/musicContributors/ followed by the encoded id.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
          StringJoiner queryJoiner = new StringJoiner("&");
          // Worked case: if the only pairs are include with V and limit[albums] with 10, the URI
          // ends in /v1/musicContributors/{encoded id}?include=V&limit[albums]=10.
          localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
          if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
          }
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }




        // Accept is the only header set for this GET; there is no body, so Content-Type is
        // omitted.
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied last so it can see and override the URI, header, method and timeout that were
        // just set.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * A request object for the <strong>musicContributorsGetInstance</strong> operation. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsGetInstanceApiRequest#newBuilder} method to get an instance of the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsGetInstanceApiRequest.Builder} to configure and build the request.
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsGetInstanceApiRequest#newBuilder
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi#musicContributorsGetInstance
     */
    public static final class MusicContributorsGetInstanceApiRequest {
        /**
         * id is required; the remaining eleven values are optional and kept as null when their
         * setters are never called.
         */
        private final String id;
        private final List<String> fieldsMusicContributors;
        private final List<String> include;
        private final List<String> fieldsMusicGenres;
        private final List<String> fieldsMusicProvider;
        private final Integer limitAlbumRoles;
        private final Integer limitAlbums;
        private final Integer limitMemberOf;
        private final Integer limitMusicGenres;
        private final Integer limitSongRoles;
        private final Integer limitSongs;
        private final Integer limitTranslations;

        private MusicContributorsGetInstanceApiRequest(@Nonnull Builder builder) {
            requireNonNull(builder, "builder cannot be null");
            // Missing id fails at build time with NullPointerException, so an instance of this
            // class always carries a non-null id.
            this.id = requireNonNull(builder.id, "id cannot be null");
            // Optional lists are stored as the caller's references; modifying one after build()
            // changes what this request sends.
            this.fieldsMusicContributors = builder.fieldsMusicContributors;
            this.include = builder.include;
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.fieldsMusicProvider = builder.fieldsMusicProvider;
            this.limitAlbumRoles = builder.limitAlbumRoles;
            this.limitAlbums = builder.limitAlbums;
            this.limitMemberOf = builder.limitMemberOf;
            this.limitMusicGenres = builder.limitMusicGenres;
            this.limitSongRoles = builder.limitSongRoles;
            this.limitSongs = builder.limitSongs;
            this.limitTranslations = builder.limitTranslations;
        }

        public String id() {
            return id;
        }
        public List<String> fieldsMusicContributors() {
            return fieldsMusicContributors;
        }
        public List<String> include() {
            return include;
        }
        public List<String> fieldsMusicGenres() {
            return fieldsMusicGenres;
        }
        public List<String> fieldsMusicProvider() {
            return fieldsMusicProvider;
        }
        public Integer limitAlbumRoles() {
            return limitAlbumRoles;
        }
        public Integer limitAlbums() {
            return limitAlbums;
        }
        public Integer limitMemberOf() {
            return limitMemberOf;
        }
        public Integer limitMusicGenres() {
            return limitMusicGenres;
        }
        public Integer limitSongRoles() {
            return limitSongRoles;
        }
        public Integer limitSongs() {
            return limitSongs;
        }
        public Integer limitTranslations() {
            return limitTranslations;
        }

        /**
         * Invokes the <strong>musicContributorsGetInstance</strong> operation using the specified API.
         * @param api the specified API.
         * @return MusicContributorResponse
         * @throws ApiException if the API invocation fails.
         */
        public MusicContributorResponse executeUsingApi(@Nonnull MusicContributorsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            // Routes into the request-object overload of the given api, which reads the id and
            // options back through the accessors above.
            return api.musicContributorsGetInstance(this);
        }

        public static Builder newBuilder() {
            // Returns a fresh, empty Builder; id must be set on it before build() or construction
            // fails.
            return new Builder();
        }
        /**
         * A builder for <strong>musicContributorsGetInstance</strong> request. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsGetInstanceApiRequest#newBuilder} method to get an instance of this builder.
         */
        public static class Builder {
            /**
             * id starts null, and build() rejects that state; the other eleven values may stay
             * null.
             */
            private String id;
            private List<String> fieldsMusicContributors;
            private List<String> include;
            private List<String> fieldsMusicGenres;
            private List<String> fieldsMusicProvider;
            private Integer limitAlbumRoles;
            private Integer limitAlbums;
            private Integer limitMemberOf;
            private Integer limitMusicGenres;
            private Integer limitSongRoles;
            private Integer limitSongs;
            private Integer limitTranslations;
            public Builder id(@Nonnull String id) {
                // Null is rejected immediately here, while the optional setters below accept null
                // to clear a value.
                this.id = requireNonNull(id, "id cannot be null");
                return this;
            }
            public Builder fieldsMusicContributors(@Nullable List<String> fieldsMusicContributors) {
                // Passing null resets this value to unset.
                this.fieldsMusicContributors = fieldsMusicContributors;
                return this;
            }
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }
            public Builder fieldsMusicGenres(@Nullable List<String> fieldsMusicGenres) {
                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }
            public Builder fieldsMusicProvider(@Nullable List<String> fieldsMusicProvider) {
                this.fieldsMusicProvider = fieldsMusicProvider;
                return this;
            }
            public Builder limitAlbumRoles(@Nullable Integer limitAlbumRoles) {
                this.limitAlbumRoles = limitAlbumRoles;
                return this;
            }
            public Builder limitAlbums(@Nullable Integer limitAlbums) {
                this.limitAlbums = limitAlbums;
                return this;
            }
            public Builder limitMemberOf(@Nullable Integer limitMemberOf) {
                this.limitMemberOf = limitMemberOf;
                return this;
            }
            public Builder limitMusicGenres(@Nullable Integer limitMusicGenres) {
                this.limitMusicGenres = limitMusicGenres;
                return this;
            }
            public Builder limitSongRoles(@Nullable Integer limitSongRoles) {
                this.limitSongRoles = limitSongRoles;
                return this;
            }
            public Builder limitSongs(@Nullable Integer limitSongs) {
                this.limitSongs = limitSongs;
                return this;
            }
            public Builder limitTranslations(@Nullable Integer limitTranslations) {
                this.limitTranslations = limitTranslations;
                return this;
            }
            public MusicContributorsGetInstanceApiRequest build() {
                // Snapshots the builder's current values into a new immutable request; calling
                // build() again after more setters gives a separate request.
                return new MusicContributorsGetInstanceApiRequest(this);
            }

        }
    }
    /**
     * Get musicContributors records from the member &#x27;memberOf&#x27; relationship of the identified musicContributor.
     * Get musicContributors records from the member &#x27;memberOf&#x27; relationship of the identified musicContributor.
     * @param apiRequest The API Request object
     * @return MusicContributorsResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorsResponse musicContributorsMemberOfGetToManyRelated(@Nonnull MusicContributorsMemberOfGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // Returns the decoded MusicContributorsResponse for the memberOf relationship of one
        // contributor; status and headers are dropped.
        return musicContributorsMemberOfGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }


    private ApiResponse<MusicContributorsResponse> musicContributorsMemberOfGetToManyRelatedWithHttpInfo(@Nonnull MusicContributorsMemberOfGetToManyRelatedApiRequest apiRequest) throws ApiException {
        requireNonNull(apiRequest, "apiRequest is required");
        // id is required; the other twenty-one values are optional and may each be null.
        String id = apiRequest.id();
        List<String> filterAdamId = apiRequest.filterAdamId();
        List<String> filterCreated = apiRequest.filterCreated();
        List<String> filterName = apiRequest.filterName();
        List<String> filterId = apiRequest.filterId();
        List<String> fieldsMusicContributorLocalizations = apiRequest.fieldsMusicContributorLocalizations();
        List<String> fieldsMusicContributors = apiRequest.fieldsMusicContributors();
        List<String> fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        List<String> fieldsSongs = apiRequest.fieldsSongs();
        List<String> fieldsMusicContributorAlbumRoles = apiRequest.fieldsMusicContributorAlbumRoles();
        List<String> fieldsMusicProvider = apiRequest.fieldsMusicProvider();
        List<String> fieldsAlbums = apiRequest.fieldsAlbums();
        List<String> fieldsMusicContributorSongRoles = apiRequest.fieldsMusicContributorSongRoles();
        Integer limit = apiRequest.limit();
        Integer limitTranslations = apiRequest.limitTranslations();
        Integer limitMusicGenres = apiRequest.limitMusicGenres();
        Integer limitMemberOf = apiRequest.limitMemberOf();
        Integer limitAlbums = apiRequest.limitAlbums();
        Integer limitAlbumRoles = apiRequest.limitAlbumRoles();
        Integer limitSongs = apiRequest.limitSongs();
        Integer limitSongRoles = apiRequest.limitSongRoles();
        List<String> include = apiRequest.include();
        // Twenty-two positional arguments in the private overload's exact order, with include
        // last; reordering arguments of the same type would still compile, so any change here has
        // to track that signature.
        return musicContributorsMemberOfGetToManyRelatedWithHttpInfo( id, filterAdamId, filterCreated, filterName, filterId, fieldsMusicContributorLocalizations, fieldsMusicContributors, fieldsMusicGenres, fieldsSongs, fieldsMusicContributorAlbumRoles, fieldsMusicProvider, fieldsAlbums, fieldsMusicContributorSongRoles, limit, limitTranslations, limitMusicGenres, limitMemberOf, limitAlbums, limitAlbumRoles, limitSongs, limitSongRoles, include);
    }

    /**
     * Get musicContributors records from the member &#x27;memberOf&#x27; relationship of the identified musicContributor.
     * Get musicContributors records from the member &#x27;memberOf&#x27; relationship of the identified musicContributor.
     * @param id The Apple Music ID of the musicContributor.  (required)
     * @param filterAdamId filter by attribute &#x27;adamId&#x27; (optional)
     * @param filterCreated filter by attribute &#x27;created&#x27; (optional)
     * @param filterName filter by attribute &#x27;name&#x27; (optional)
     * @param filterId filter by a list of Apple Music IDs (optional)
     * @param fieldsMusicContributorLocalizations the fields to include for returned resources of type musicContributorLocalizations (optional)
     * @param fieldsMusicContributors the fields to include for returned resources of type musicContributors (optional)
     * @param fieldsMusicGenres the fields to include for returned resources of type musicGenres (optional)
     * @param fieldsSongs the fields to include for returned resources of type songs (optional)
     * @param fieldsMusicContributorAlbumRoles the fields to include for returned resources of type musicContributorAlbumRoles (optional)
     * @param fieldsMusicProvider the fields to include for returned resources of type musicProvider (optional)
     * @param fieldsAlbums the fields to include for returned resources of type albums (optional)
     * @param fieldsMusicContributorSongRoles the fields to include for returned resources of type musicContributorSongRoles (optional)
     * @param limit maximum resources per page (optional)
     * @param limitTranslations maximum number of related translations returned (when they are included) (optional)
     * @param limitMusicGenres maximum number of related musicGenres returned (when they are included) (optional)
     * @param limitMemberOf maximum number of related memberOf returned (when they are included) (optional)
     * @param limitAlbums maximum number of related albums returned (when they are included) (optional)
     * @param limitAlbumRoles maximum number of related albumRoles returned (when they are included) (optional)
     * @param limitSongs maximum number of related songs returned (when they are included) (optional)
     * @param limitSongRoles maximum number of related songRoles returned (when they are included) (optional)
     * @param include relationship data to include in relationships section of &#x27;data&#x27; and/or in &#x27;included&#x27; section of document (optional)
     * @return MusicContributorsResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorsResponse musicContributorsMemberOfGetToManyRelated( @Nonnull String id,  @Nullable List<String> filterAdamId,  @Nullable List<String> filterCreated,  @Nullable List<String> filterName,  @Nullable List<String> filterId,  @Nullable List<String> fieldsMusicContributorLocalizations,  @Nullable List<String> fieldsMusicContributors,  @Nullable List<String> fieldsMusicGenres,  @Nullable List<String> fieldsSongs,  @Nullable List<String> fieldsMusicContributorAlbumRoles,  @Nullable List<String> fieldsMusicProvider,  @Nullable List<String> fieldsAlbums,  @Nullable List<String> fieldsMusicContributorSongRoles,  @Nullable Integer limit,  @Nullable Integer limitTranslations,  @Nullable Integer limitMusicGenres,  @Nullable Integer limitMemberOf,  @Nullable Integer limitAlbums,  @Nullable Integer limitAlbumRoles,  @Nullable Integer limitSongs,  @Nullable Integer limitSongRoles,  @Nullable List<String> include) throws ApiException {
        // A null id on this path reaches the request builder and becomes an ApiException with
        // status 400 before any request is sent.
        ApiResponse<MusicContributorsResponse> localVarResponse = musicContributorsMemberOfGetToManyRelatedWithHttpInfo(id, filterAdamId, filterCreated, filterName, filterId, fieldsMusicContributorLocalizations, fieldsMusicContributors, fieldsMusicGenres, fieldsSongs, fieldsMusicContributorAlbumRoles, fieldsMusicProvider, fieldsAlbums, fieldsMusicContributorSongRoles, limit, limitTranslations, limitMusicGenres, limitMemberOf, limitAlbums, limitAlbumRoles, limitSongs, limitSongRoles, include);
        return localVarResponse.getData();
    }
    private ApiResponse<MusicContributorsResponse> musicContributorsMemberOfGetToManyRelatedWithHttpInfo( @Nonnull String id,  @Nullable List<String> filterAdamId,  @Nullable List<String> filterCreated,  @Nullable List<String> filterName,  @Nullable List<String> filterId,  @Nullable List<String> fieldsMusicContributorLocalizations,  @Nullable List<String> fieldsMusicContributors,  @Nullable List<String> fieldsMusicGenres,  @Nullable List<String> fieldsSongs,  @Nullable List<String> fieldsMusicContributorAlbumRoles,  @Nullable List<String> fieldsMusicProvider,  @Nullable List<String> fieldsAlbums,  @Nullable List<String> fieldsMusicContributorSongRoles,  @Nullable Integer limit,  @Nullable Integer limitTranslations,  @Nullable Integer limitMusicGenres,  @Nullable Integer limitMemberOf,  @Nullable Integer limitAlbums,  @Nullable Integer limitAlbumRoles,  @Nullable Integer limitSongs,  @Nullable Integer limitSongRoles,  @Nullable List<String> include) throws ApiException {
        // Missing-id validation happens inside this builder call, before the try block, so that
        // ApiException propagates unchanged.
        HttpRequest.Builder localVarRequestBuilder = musicContributorsMemberOfGetToManyRelatedRequestBuilder(id, filterAdamId, filterCreated, filterName, filterId, fieldsMusicContributorLocalizations, fieldsMusicContributors, fieldsMusicGenres, fieldsSongs, fieldsMusicContributorAlbumRoles, fieldsMusicProvider, fieldsAlbums, fieldsMusicContributorSongRoles, limit, limitTranslations, limitMusicGenres, limitMemberOf, limitAlbums, limitAlbumRoles, limitSongs, limitSongRoles, include);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode()/ 100 != 2) {
                // Non-2xx statuses, for example 400/100 = 4 for a rejected parameter, are thrown
                // with this operation's name instead of being decoded.
                throw getApiException("musicContributorsMemberOfGetToManyRelated", localVarResponse);
            }
            return new ApiResponse<MusicContributorsResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<MusicContributorsResponse>() {}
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
     * Builds GET /v1/musicContributors/{id}/memberOf, the widest operation here, with filters,
     * eight field selections, a page limit, seven relationship limits and include.
     */
    private HttpRequest.Builder musicContributorsMemberOfGetToManyRelatedRequestBuilder( @Nonnull String id,  @Nullable List<String> filterAdamId,  @Nullable List<String> filterCreated,  @Nullable List<String> filterName,  @Nullable List<String> filterId,  @Nullable List<String> fieldsMusicContributorLocalizations,  @Nullable List<String> fieldsMusicContributors,  @Nullable List<String> fieldsMusicGenres,  @Nullable List<String> fieldsSongs,  @Nullable List<String> fieldsMusicContributorAlbumRoles,  @Nullable List<String> fieldsMusicProvider,  @Nullable List<String> fieldsAlbums,  @Nullable List<String> fieldsMusicContributorSongRoles,  @Nullable Integer limit,  @Nullable Integer limitTranslations,  @Nullable Integer limitMusicGenres,  @Nullable Integer limitMemberOf,  @Nullable Integer limitAlbums,  @Nullable Integer limitAlbumRoles,  @Nullable Integer limitSongs,  @Nullable Integer limitSongRoles,  @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling musicContributorsMemberOfGetToManyRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The encoded id replaces the single {id} placeholder; the /memberOf segment stays fixed.
        String localVarPath = "/v1/musicContributors/{id}/memberOf"
            .replace("{id}", ApiClient.urlEncode(id));

        final ArrayList<Pair> localVarQueryParams = new ArrayList<Pair>();

        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Ordering differs from the collection call: here include is added last, after all limits,
        // whereas the collection call adds it right after limit, so identical values produce
        // differently ordered query strings across the two operations.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[adamId]", filterAdamId));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[created]", filterCreated));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[name]", filterName));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[id]", filterId));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicContributorLocalizations]", fieldsMusicContributorLocalizations));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicContributors]", fieldsMusicContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[songs]", fieldsSongs));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicContributorAlbumRoles]", fieldsMusicContributorAlbumRoles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicProvider]", fieldsMusicProvider));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[albums]", fieldsAlbums));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicContributorSongRoles]", fieldsMusicContributorSongRoles));
        // limit uses the two-argument overload like the other Integers; only list values carry the
        // csv format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[translations]", limitTranslations));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[memberOf]", limitMemberOf));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[albums]", limitAlbums));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[albumRoles]", limitAlbumRoles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[songs]", limitSongs));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[songRoles]", limitSongRoles));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // With every value null and no pairs collected, the URI is base URI plus the memberOf path
        // with no question mark.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
          StringJoiner queryJoiner = new StringJoiner("&");
          // Worked case: if the pairs are filter[name] with N and limit with 10, the query becomes
          // ?filter[name]=N&limit=10, filter first because it was added first.
          localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
          if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
          }
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }




        // Accept is the only header; no body means no Content-Type.
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied after all settings, so the interceptor can add or override headers and the
        // timeout for this request.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * A request object for the <strong>musicContributorsMemberOfGetToManyRelated</strong> operation. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsMemberOfGetToManyRelatedApiRequest#newBuilder} method to get an instance of the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsMemberOfGetToManyRelatedApiRequest.Builder} to configure and build the request.
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsMemberOfGetToManyRelatedApiRequest#newBuilder
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi#musicContributorsMemberOfGetToManyRelated
     */
    public static final class MusicContributorsMemberOfGetToManyRelatedApiRequest {
        /**
         * id is required; the remaining twenty-one fields are optional and default to null.
         */
        private final String id;
        private final List<String> filterAdamId;
        private final List<String> filterCreated;
        private final List<String> filterName;
        private final List<String> filterId;
        private final List<String> fieldsMusicContributorLocalizations;
        private final List<String> fieldsMusicContributors;
        private final List<String> fieldsMusicGenres;
        private final List<String> fieldsSongs;
        private final List<String> fieldsMusicContributorAlbumRoles;
        private final List<String> fieldsMusicProvider;
        private final List<String> fieldsAlbums;
        private final List<String> fieldsMusicContributorSongRoles;
        private final Integer limit;
        private final Integer limitTranslations;
        private final Integer limitMusicGenres;
        private final Integer limitMemberOf;
        private final Integer limitAlbums;
        private final Integer limitAlbumRoles;
        private final Integer limitSongs;
        private final Integer limitSongRoles;
        private final List<String> include;

        private MusicContributorsMemberOfGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            requireNonNull(builder, "builder cannot be null");
            // Missing id fails at build time with NullPointerException; all other values are
            // copied without checks.
            this.id = requireNonNull(builder.id, "id cannot be null");
            // Lists are stored by reference; later changes to the caller's lists show up when this
            // request is executed.
            this.filterAdamId = builder.filterAdamId;
            this.filterCreated = builder.filterCreated;
            this.filterName = builder.filterName;
            this.filterId = builder.filterId;
            this.fieldsMusicContributorLocalizations = builder.fieldsMusicContributorLocalizations;
            this.fieldsMusicContributors = builder.fieldsMusicContributors;
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.fieldsSongs = builder.fieldsSongs;
            this.fieldsMusicContributorAlbumRoles = builder.fieldsMusicContributorAlbumRoles;
            this.fieldsMusicProvider = builder.fieldsMusicProvider;
            this.fieldsAlbums = builder.fieldsAlbums;
            this.fieldsMusicContributorSongRoles = builder.fieldsMusicContributorSongRoles;
            this.limit = builder.limit;
            this.limitTranslations = builder.limitTranslations;
            this.limitMusicGenres = builder.limitMusicGenres;
            this.limitMemberOf = builder.limitMemberOf;
            this.limitAlbums = builder.limitAlbums;
            this.limitAlbumRoles = builder.limitAlbumRoles;
            this.limitSongs = builder.limitSongs;
            this.limitSongRoles = builder.limitSongRoles;
            this.include = builder.include;
        }

        public String id() {
            return id;
        }
        public List<String> filterAdamId() {
            return filterAdamId;
        }
        public List<String> filterCreated() {
            return filterCreated;
        }
        public List<String> filterName() {
            return filterName;
        }
        public List<String> filterId() {
            return filterId;
        }
        public List<String> fieldsMusicContributorLocalizations() {
            return fieldsMusicContributorLocalizations;
        }
        public List<String> fieldsMusicContributors() {
            return fieldsMusicContributors;
        }
        public List<String> fieldsMusicGenres() {
            return fieldsMusicGenres;
        }
        public List<String> fieldsSongs() {
            return fieldsSongs;
        }
        public List<String> fieldsMusicContributorAlbumRoles() {
            return fieldsMusicContributorAlbumRoles;
        }
        public List<String> fieldsMusicProvider() {
            return fieldsMusicProvider;
        }
        public List<String> fieldsAlbums() {
            return fieldsAlbums;
        }
        public List<String> fieldsMusicContributorSongRoles() {
            return fieldsMusicContributorSongRoles;
        }
        public Integer limit() {
            return limit;
        }
        public Integer limitTranslations() {
            return limitTranslations;
        }
        public Integer limitMusicGenres() {
            return limitMusicGenres;
        }
        public Integer limitMemberOf() {
            return limitMemberOf;
        }
        public Integer limitAlbums() {
            return limitAlbums;
        }
        public Integer limitAlbumRoles() {
            return limitAlbumRoles;
        }
        public Integer limitSongs() {
            return limitSongs;
        }
        public Integer limitSongRoles() {
            return limitSongRoles;
        }
        public List<String> include() {
            return include;
        }

        /**
         * Invokes the <strong>musicContributorsMemberOfGetToManyRelated</strong> operation using the specified API.
         * @param api the specified API.
         * @return MusicContributorsResponse
         * @throws ApiException if the API invocation fails.
         */
        public MusicContributorsResponse executeUsingApi(@Nonnull MusicContributorsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            // Routes into the request-object overload of the given api, which unpacks every
            // accessor above in signature order.
            return api.musicContributorsMemberOfGetToManyRelated(this);
        }

        public static Builder newBuilder() {
            // Returns a fresh Builder with all twenty-two values unset; id must be set before
            // build().
            return new Builder();
        }
        /**
         * A builder for <strong>musicContributorsMemberOfGetToManyRelated</strong> request. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsMemberOfGetToManyRelatedApiRequest#newBuilder} method to get an instance of this builder.
         */
        public static class Builder {
            /**
             * id starts null and is the only value build() requires; the others may remain null.
             */
            private String id;
            private List<String> filterAdamId;
            private List<String> filterCreated;
            private List<String> filterName;
            private List<String> filterId;
            private List<String> fieldsMusicContributorLocalizations;
            private List<String> fieldsMusicContributors;
            private List<String> fieldsMusicGenres;
            private List<String> fieldsSongs;
            private List<String> fieldsMusicContributorAlbumRoles;
            private List<String> fieldsMusicProvider;
            private List<String> fieldsAlbums;
            private List<String> fieldsMusicContributorSongRoles;
            private Integer limit;
            private Integer limitTranslations;
            private Integer limitMusicGenres;
            private Integer limitMemberOf;
            private Integer limitAlbums;
            private Integer limitAlbumRoles;
            private Integer limitSongs;
            private Integer limitSongRoles;
            private List<String> include;
            public Builder id(@Nonnull String id) {
                // Null is rejected immediately; optional setters below accept null to clear a
                // value.
                this.id = requireNonNull(id, "id cannot be null");
                return this;
            }
            public Builder filterAdamId(@Nullable List<String> filterAdamId) {
                // Passing null resets this filter to unset.
                this.filterAdamId = filterAdamId;
                return this;
            }
            public Builder filterCreated(@Nullable List<String> filterCreated) {
                this.filterCreated = filterCreated;
                return this;
            }
            public Builder filterName(@Nullable List<String> filterName) {
                this.filterName = filterName;
                return this;
            }
            public Builder filterId(@Nullable List<String> filterId) {
                this.filterId = filterId;
                return this;
            }
            public Builder fieldsMusicContributorLocalizations(@Nullable List<String> fieldsMusicContributorLocalizations) {
                this.fieldsMusicContributorLocalizations = fieldsMusicContributorLocalizations;
                return this;
            }
            public Builder fieldsMusicContributors(@Nullable List<String> fieldsMusicContributors) {
                this.fieldsMusicContributors = fieldsMusicContributors;
                return this;
            }
            public Builder fieldsMusicGenres(@Nullable List<String> fieldsMusicGenres) {
                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }
            public Builder fieldsSongs(@Nullable List<String> fieldsSongs) {
                this.fieldsSongs = fieldsSongs;
                return this;
            }
            public Builder fieldsMusicContributorAlbumRoles(@Nullable List<String> fieldsMusicContributorAlbumRoles) {
                this.fieldsMusicContributorAlbumRoles = fieldsMusicContributorAlbumRoles;
                return this;
            }
            public Builder fieldsMusicProvider(@Nullable List<String> fieldsMusicProvider) {
                this.fieldsMusicProvider = fieldsMusicProvider;
                return this;
            }
            public Builder fieldsAlbums(@Nullable List<String> fieldsAlbums) {
                this.fieldsAlbums = fieldsAlbums;
                return this;
            }
            public Builder fieldsMusicContributorSongRoles(@Nullable List<String> fieldsMusicContributorSongRoles) {
                this.fieldsMusicContributorSongRoles = fieldsMusicContributorSongRoles;
                return this;
            }
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }
            public Builder limitTranslations(@Nullable Integer limitTranslations) {
                this.limitTranslations = limitTranslations;
                return this;
            }
            public Builder limitMusicGenres(@Nullable Integer limitMusicGenres) {
                this.limitMusicGenres = limitMusicGenres;
                return this;
            }
            public Builder limitMemberOf(@Nullable Integer limitMemberOf) {
                this.limitMemberOf = limitMemberOf;
                return this;
            }
            public Builder limitAlbums(@Nullable Integer limitAlbums) {
                this.limitAlbums = limitAlbums;
                return this;
            }
            public Builder limitAlbumRoles(@Nullable Integer limitAlbumRoles) {
                this.limitAlbumRoles = limitAlbumRoles;
                return this;
            }
            public Builder limitSongs(@Nullable Integer limitSongs) {
                this.limitSongs = limitSongs;
                return this;
            }
            public Builder limitSongRoles(@Nullable Integer limitSongRoles) {
                this.limitSongRoles = limitSongRoles;
                return this;
            }
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }
            public MusicContributorsMemberOfGetToManyRelatedApiRequest build() {
                // Each call creates a new request from the current values; the builder stays
                // usable for further requests.
                return new MusicContributorsMemberOfGetToManyRelatedApiRequest(this);
            }

        }
    }
    /**
     * Get the musicGenres of the identified musicContributor.
     * Get the musicGenres of the identified musicContributor.
     * @param apiRequest The API Request object
     * @return MusicGenresResponse
     * @throws ApiException if fails to make API call
     */
    public MusicGenresResponse musicContributorsMusicGenresGetToManyRelated(@Nonnull MusicContributorsMusicGenresGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // Returns the decoded MusicGenresResponse listing genres related to one contributor;
        // status and headers are dropped.
        return musicContributorsMusicGenresGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }


    private ApiResponse<MusicGenresResponse> musicContributorsMusicGenresGetToManyRelatedWithHttpInfo(@Nonnull MusicContributorsMusicGenresGetToManyRelatedApiRequest apiRequest) throws ApiException {
        requireNonNull(apiRequest, "apiRequest is required");
        // id is required; fieldsMusicGenres, limit, limitChildren and include are optional and may
        // be null.
        String id = apiRequest.id();
        List<String> fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        Integer limit = apiRequest.limit();
        Integer limitChildren = apiRequest.limitChildren();
        List<String> include = apiRequest.include();
        // The arguments follow the private overload's order; limit and limitChildren are both
        // Integer, so swapping them would compile and send the wrong parameter.
        return musicContributorsMusicGenresGetToManyRelatedWithHttpInfo( id, fieldsMusicGenres, limit, limitChildren, include);
    }

    /**
     * Get the musicGenres of the identified musicContributor.
     * Get the musicGenres of the identified musicContributor.
     * @param id The Apple Music ID of the musicContributor.  (required)
     * @param fieldsMusicGenres the fields to include for returned resources of type musicGenres (optional)
     * @param limit maximum resources per page (optional)
     * @param limitChildren maximum number of related children returned (when they are included) (optional)
     * @param include relationship data to include in relationships section of &#x27;data&#x27; and/or in &#x27;included&#x27; section of document (optional)
     * @return MusicGenresResponse
     * @throws ApiException if fails to make API call
     */
    public MusicGenresResponse musicContributorsMusicGenresGetToManyRelated( @Nonnull String id,  @Nullable List<String> fieldsMusicGenres,  @Nullable Integer limit,  @Nullable Integer limitChildren,  @Nullable List<String> include) throws ApiException {
        // A null id on this path is rejected by the request builder with an ApiException carrying
        // 400.
        ApiResponse<MusicGenresResponse> localVarResponse = musicContributorsMusicGenresGetToManyRelatedWithHttpInfo(id, fieldsMusicGenres, limit, limitChildren, include);
        return localVarResponse.getData();
    }
    private ApiResponse<MusicGenresResponse> musicContributorsMusicGenresGetToManyRelatedWithHttpInfo( @Nonnull String id,  @Nullable List<String> fieldsMusicGenres,  @Nullable Integer limit,  @Nullable Integer limitChildren,  @Nullable List<String> include) throws ApiException {
        // The id check inside this call happens before the try block, so that ApiException
        // propagates as-is.
        HttpRequest.Builder localVarRequestBuilder = musicContributorsMusicGenresGetToManyRelatedRequestBuilder(id, fieldsMusicGenres, limit, limitChildren, include);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode()/ 100 != 2) {
                // Any status outside 200–299 is thrown with this operation's name instead of being
                // decoded.
                throw getApiException("musicContributorsMusicGenresGetToManyRelated", localVarResponse);
            }
            return new ApiResponse<MusicGenresResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<MusicGenresResponse>() {}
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
     * Builds GET /v1/musicContributors/{id}/musicGenres with optional fields[musicGenres], limit,
     * limit[children] and include query parameters.
     */
    private HttpRequest.Builder musicContributorsMusicGenresGetToManyRelatedRequestBuilder( @Nonnull String id,  @Nullable List<String> fieldsMusicGenres,  @Nullable Integer limit,  @Nullable Integer limitChildren,  @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling musicContributorsMusicGenresGetToManyRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is URL-encoded by ApiClient before replacing the single {id} placeholder.
        String localVarPath = "/v1/musicContributors/{id}/musicGenres"
            .replace("{id}", ApiClient.urlEncode(id));

        final ArrayList<Pair> localVarQueryParams = new ArrayList<Pair>();

        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        // limit and limit[children] use the two-argument overload; the list values use csv. Pairs
        // are added in the order fields, limit, limit[children], include.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[children]", limitChildren));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // With no pairs the URI is the path alone; otherwise one '?' is followed by the pairs
        // joined with '&'.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
          StringJoiner queryJoiner = new StringJoiner("&");
          // Worked case: if the pairs are limit with 10 and limit[children] with 3, the URI ends
          // in /musicGenres?limit=10&limit[children]=3.
          localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
          if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
          }
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }




        // Only Accept is set; the GET has no body, so no Content-Type.
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied last so it can override anything set above for this request.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * A request object for the <strong>musicContributorsMusicGenresGetToManyRelated</strong> operation. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsMusicGenresGetToManyRelatedApiRequest#newBuilder} method to get an instance of the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsMusicGenresGetToManyRelatedApiRequest.Builder} to configure and build the request.
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsMusicGenresGetToManyRelatedApiRequest#newBuilder
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi#musicContributorsMusicGenresGetToManyRelated
     */
    public static final class MusicContributorsMusicGenresGetToManyRelatedApiRequest {
        /**
         * id is required; the four other fields are optional and stay null unless set.
         */
        private final String id;
        private final List<String> fieldsMusicGenres;
        private final Integer limit;
        private final Integer limitChildren;
        private final List<String> include;

        private MusicContributorsMusicGenresGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            requireNonNull(builder, "builder cannot be null");
            // Missing id fails at build time with NullPointerException; the optional values are
            // copied without checks.
            this.id = requireNonNull(builder.id, "id cannot be null");
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.limit = builder.limit;
            this.limitChildren = builder.limitChildren;
            this.include = builder.include;
        }

        public String id() {
            return id;
        }
        public List<String> fieldsMusicGenres() {
            return fieldsMusicGenres;
        }
        public Integer limit() {
            return limit;
        }
        public Integer limitChildren() {
            return limitChildren;
        }
        public List<String> include() {
            return include;
        }

        /**
         * Invokes the <strong>musicContributorsMusicGenresGetToManyRelated</strong> operation using the specified API.
         * @param api the specified API.
         * @return MusicGenresResponse
         * @throws ApiException if the API invocation fails.
         */
        public MusicGenresResponse executeUsingApi(@Nonnull MusicContributorsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            // Routes into the request-object overload of the given api, which unpacks the
            // accessors above.
            return api.musicContributorsMusicGenresGetToManyRelated(this);
        }

        public static Builder newBuilder() {
            // Returns a fresh, empty Builder; id must be set before build().
            return new Builder();
        }
        /**
         * A builder for <strong>musicContributorsMusicGenresGetToManyRelated</strong> request. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsMusicGenresGetToManyRelatedApiRequest#newBuilder} method to get an instance of this builder.
         */
        public static class Builder {
            /**
             * id starts null and is the only value build() requires.
             */
            private String id;
            private List<String> fieldsMusicGenres;
            private Integer limit;
            private Integer limitChildren;
            private List<String> include;
            public Builder id(@Nonnull String id) {
                // Null is rejected immediately; the optional setters accept null to clear a value.
                this.id = requireNonNull(id, "id cannot be null");
                return this;
            }
            public Builder fieldsMusicGenres(@Nullable List<String> fieldsMusicGenres) {
                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }
            public Builder limitChildren(@Nullable Integer limitChildren) {
                this.limitChildren = limitChildren;
                return this;
            }
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }
            public MusicContributorsMusicGenresGetToManyRelatedApiRequest build() {
                // Each call produces a new request from the builder's current values.
                return new MusicContributorsMusicGenresGetToManyRelatedApiRequest(this);
            }

        }
    }
    /**
     * Get the primaryGenre of the identified musicContributor.
     * Get the primaryGenre of the identified musicContributor.
     * @param apiRequest The API Request object
     * @return MusicGenreResponse
     * @throws ApiException if fails to make API call
     */
    public MusicGenreResponse musicContributorsPrimaryGenreGetToOneRelated(@Nonnull MusicContributorsPrimaryGenreGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Returns the decoded MusicGenreResponse for the primaryGenre of one contributor; a single
        // genre, not a list.
        return musicContributorsPrimaryGenreGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }


    private ApiResponse<MusicGenreResponse> musicContributorsPrimaryGenreGetToOneRelatedWithHttpInfo(@Nonnull MusicContributorsPrimaryGenreGetToOneRelatedApiRequest apiRequest) throws ApiException {
        requireNonNull(apiRequest, "apiRequest is required");
        // id is required; fieldsMusicGenres, limitChildren and include are optional and may be
        // null.
        String id = apiRequest.id();
        List<String> fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        Integer limitChildren = apiRequest.limitChildren();
        List<String> include = apiRequest.include();
        // The four arguments follow the private overload's order; there is no page limit here
        // because the result is a single resource.
        return musicContributorsPrimaryGenreGetToOneRelatedWithHttpInfo( id, fieldsMusicGenres, limitChildren, include);
    }

    /**
     * Get the primaryGenre of the identified musicContributor.
     * Get the primaryGenre of the identified musicContributor.
     * @param id The Apple Music ID of the musicContributor.  (required)
     * @param fieldsMusicGenres the fields to include for returned resources of type musicGenres (optional)
     * @param limitChildren maximum number of related children returned (when they are included) (optional)
     * @param include relationship data to include in relationships section of &#x27;data&#x27; and/or in &#x27;included&#x27; section of document (optional)
     * @return MusicGenreResponse
     * @throws ApiException if fails to make API call
     */
    public MusicGenreResponse musicContributorsPrimaryGenreGetToOneRelated( @Nonnull String id,  @Nullable List<String> fieldsMusicGenres,  @Nullable Integer limitChildren,  @Nullable List<String> include) throws ApiException {
        // A null id on this path is rejected by the request builder with an ApiException carrying
        // 400, before any request is sent.
        ApiResponse<MusicGenreResponse> localVarResponse = musicContributorsPrimaryGenreGetToOneRelatedWithHttpInfo(id, fieldsMusicGenres, limitChildren, include);
        return localVarResponse.getData();
    }
    private ApiResponse<MusicGenreResponse> musicContributorsPrimaryGenreGetToOneRelatedWithHttpInfo( @Nonnull String id,  @Nullable List<String> fieldsMusicGenres,  @Nullable Integer limitChildren,  @Nullable List<String> include) throws ApiException {
        // Missing-id validation runs inside this builder call, before the try block, so it
        // propagates unchanged.
        HttpRequest.Builder localVarRequestBuilder = musicContributorsPrimaryGenreGetToOneRelatedRequestBuilder(id, fieldsMusicGenres, limitChildren, include);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode()/ 100 != 2) {
                // Non-2xx statuses such as 404/100 = 4 are thrown with this operation's name
                // instead of being decoded.
                throw getApiException("musicContributorsPrimaryGenreGetToOneRelated", localVarResponse);
            }
            return new ApiResponse<MusicGenreResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                        localVarResponse.body(),
                        new TypeReference<MusicGenreResponse>() {}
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
     * Builds GET /v1/musicContributors/{id}/primaryGenre with optional fields[musicGenres],
     * limit[children] and include.
     */
    private HttpRequest.Builder musicContributorsPrimaryGenreGetToOneRelatedRequestBuilder( @Nonnull String id,  @Nullable List<String> fieldsMusicGenres,  @Nullable Integer limitChildren,  @Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling musicContributorsPrimaryGenreGetToOneRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The URL-encoded id replaces the single {id} placeholder in the template.
        String localVarPath = "/v1/musicContributors/{id}/primaryGenre"
            .replace("{id}", ApiClient.urlEncode(id));

        final ArrayList<Pair> localVarQueryParams = new ArrayList<Pair>();

        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Pairs are added in the order fields, limit[children], include; that is also their order
        // in the query string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[children]", limitChildren));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // With no pairs the URI is the path alone; otherwise the pairs follow a single '?', joined
        // with '&'.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
          StringJoiner queryJoiner = new StringJoiner("&");
          localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
          if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
          }
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }




        // Only Accept is set; the GET has no body.
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }

        // Applied after all settings, so the interceptor can override any of them for this
        // request.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    /**
     * A request object for the <strong>musicContributorsPrimaryGenreGetToOneRelated</strong> operation. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsPrimaryGenreGetToOneRelatedApiRequest#newBuilder} method to get an instance of the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsPrimaryGenreGetToOneRelatedApiRequest.Builder} to configure and build the request.
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsPrimaryGenreGetToOneRelatedApiRequest#newBuilder
     * @see com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi#musicContributorsPrimaryGenreGetToOneRelated
     */
    public static final class MusicContributorsPrimaryGenreGetToOneRelatedApiRequest {
        /**
         * id is required; the other three fields are optional and stay null unless set.
         */
        private final String id;
        private final List<String> fieldsMusicGenres;
        private final Integer limitChildren;
        private final List<String> include;

        private MusicContributorsPrimaryGenreGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            requireNonNull(builder, "builder cannot be null");
            // Missing id fails at build time with NullPointerException; the optional values are
            // copied as given.
            this.id = requireNonNull(builder.id, "id cannot be null");
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.limitChildren = builder.limitChildren;
            this.include = builder.include;
        }

        public String id() {
            return id;
        }
        public List<String> fieldsMusicGenres() {
            return fieldsMusicGenres;
        }
        public Integer limitChildren() {
            return limitChildren;
        }
        public List<String> include() {
            return include;
        }

        /**
         * Invokes the <strong>musicContributorsPrimaryGenreGetToOneRelated</strong> operation using the specified API.
         * @param api the specified API.
         * @return MusicGenreResponse
         * @throws ApiException if the API invocation fails.
         */
        public MusicGenreResponse executeUsingApi(@Nonnull MusicContributorsApi api) throws ApiException {
            requireNonNull(api, "api cannot be null");
            // Routes into the request-object overload of the given api, which unpacks the
            // accessors above.
            return api.musicContributorsPrimaryGenreGetToOneRelated(this);
        }

        public static Builder newBuilder() {
            // Returns a fresh, empty Builder; id must be set before build().
            return new Builder();
        }
        /**
         * A builder for <strong>musicContributorsPrimaryGenreGetToOneRelated</strong> request. Use the {@link com.apple.transporter.iris.contentdelivery.api.MusicContributorsApi.MusicContributorsPrimaryGenreGetToOneRelatedApiRequest#newBuilder} method to get an instance of this builder.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsMusicGenres;
            private Integer limitChildren;
            private List<String> include;
            public Builder id(@Nonnull String id) {
                // Null is rejected immediately; the optional setters below accept null to clear a
                // value.
                this.id = requireNonNull(id, "id cannot be null");
                return this;
            }
            public Builder fieldsMusicGenres(@Nullable List<String> fieldsMusicGenres) {
                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }
            public Builder limitChildren(@Nullable Integer limitChildren) {
                this.limitChildren = limitChildren;
                return this;
            }
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }
            public MusicContributorsPrimaryGenreGetToOneRelatedApiRequest build() {
                // Each call produces a new request from the builder's current values; the builder
                // remains reusable.
                return new MusicContributorsPrimaryGenreGetToOneRelatedApiRequest(this);
            }

        }
    }
}
