package com.apple.transporter.iris.corella.api;

import com.apple.transporter.iris.corella.invoker.ApiClient;
import com.apple.transporter.iris.corella.invoker.ApiException;
import com.apple.transporter.iris.corella.invoker.ApiResponse;
import com.apple.transporter.iris.corella.invoker.Pair;
import com.apple.transporter.iris.corella.model.AudiobookResponse;
import com.apple.transporter.iris.corella.model.AudiobooksResponse;
import com.apple.transporter.iris.corella.model.W3Audiobook;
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
 * Client for the audiobook endpoints; each operation has a request-object overload and a
 * plain-argument overload that build and send the same GET request.
 */
public class AudiobooksApi extends AbstractApi {
    public AudiobooksApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Creates its own client with default settings, for callers who do not share one.
     */
    public AudiobooksApi() {
        this(new ApiClient());
    }

    /**
     * Lists the audiobooks.
     *
     * @param apiRequest AudiobooksGetCollectionApiRequest. See {@link AudiobooksApi.AudiobooksGetCollectionApiRequest} for the request object's properties. (required)
     * @return API Response with audiobooks object (status code 200)
     */
    @Nonnull
    public AudiobooksResponse audiobooksGetCollection(@Nonnull final AudiobooksApi.AudiobooksGetCollectionApiRequest apiRequest) throws ApiException {
        // Returns only the decoded body; status and headers are dropped.
        return audiobooksGetCollectionWithHttpInfo(apiRequest).getData();
    }

    /**
     * Lists the audiobooks.
     *
     * @param apiRequest AudiobooksGetCollectionApiRequest. See {@link AudiobooksApi.AudiobooksGetCollectionApiRequest} for the request object's properties. (required)
     * @return API Response with audiobooks object (status code 200)
     */
    @Nonnull
    private ApiResponse<AudiobooksResponse> audiobooksGetCollectionWithHttpInfo(@Nonnull final AudiobooksApi.AudiobooksGetCollectionApiRequest apiRequest) throws ApiException {
        // The request object is unpacked field by field so both overloads share one send path.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final String xIrisClientAudience = apiRequest.xIrisClientAudience();
        final List<String> filterLastUpdatedDate = apiRequest.filterLastUpdatedDate();
        final List<String> filterVendorId = apiRequest.filterVendorId();
        final List<String> fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        final Integer limit = apiRequest.limit();
        return audiobooksGetCollectionWithHttpInfo(xIrisClientAudience, filterLastUpdatedDate, filterVendorId, fieldsAudiobooks, limit);
    }

    /**
     * Lists the audiobooks.
     *
     * @param xIrisClientAudience x-iris-client-audience (optional)
     * @param filterLastUpdatedDate A comma-separated list indicating the date-time when the respective object was last updated. (optional)
     * @param filterVendorId A comma-separated list of the vendor ids associated to each audiobook. (optional)
     * @param fieldsAudiobooks A comma-separated list of fields to return with the audiobook object. (optional)
     * @param limit An optional integer for the maximum number of audiobooks to fetch. (optional)
     * @return API Response with audiobooks object (status code 200)
     */
    @Nonnull
    public AudiobooksResponse audiobooksGetCollection(@Nullable final String xIrisClientAudience, @Nullable final List<String> filterLastUpdatedDate, @Nullable final List<String> filterVendorId, @Nullable final List<String> fieldsAudiobooks, @Nullable final Integer limit) throws ApiException {
        ApiResponse<AudiobooksResponse> localVarResponse = audiobooksGetCollectionWithHttpInfo(xIrisClientAudience, filterLastUpdatedDate, filterVendorId, fieldsAudiobooks, limit);
        return localVarResponse.getData();
    }

    /**
     * Lists the audiobooks.
     *
     * @param xIrisClientAudience x-iris-client-audience (optional)
     * @param filterLastUpdatedDate A comma-separated list indicating the date-time when the respective object was last updated. (optional)
     * @param filterVendorId A comma-separated list of the vendor ids associated to each audiobook. (optional)
     * @param fieldsAudiobooks A comma-separated list of fields to return with the audiobook object. (optional)
     * @param limit An optional integer for the maximum number of audiobooks to fetch. (optional)
     * @return API Response with audiobooks object (status code 200)
     */
    @Nonnull
    private ApiResponse<AudiobooksResponse> audiobooksGetCollectionWithHttpInfo(@Nullable final String xIrisClientAudience, @Nullable final List<String> filterLastUpdatedDate, @Nullable final List<String> filterVendorId, @Nullable final List<String> fieldsAudiobooks, @Nullable final Integer limit) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = audiobooksGetCollectionRequestBuilder(xIrisClientAudience, filterLastUpdatedDate, filterVendorId, fieldsAudiobooks, limit);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor sees the raw response before the status check, so it also
            // runs for error responses.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps any 2xx status on the success path; for example 204 / 100 is
            // 2, while 304 / 100 is 3 and raises an exception.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobooksGetCollection", localVarResponse);
            }
            return new ApiResponse<AudiobooksResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AudiobooksResponse>() {})
                                );
        } catch (IOException e) {
            // Transport and JSON parsing failures both surface as an ApiException carrying the
            // original cause.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code further up the stack can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksGetCollectionRequestBuilder(@Nullable final String xIrisClientAudience, @Nullable final List<String> filterLastUpdatedDate, @Nullable final List<String> filterVendorId, @Nullable final List<String> fieldsAudiobooks, @Nullable final Integer limit) {
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        String localVarPath = "/v1/audiobooks";
        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Each list is flattened into one comma-joined pair, and a null list adds nothing, so an
        // absent filter leaves no key in the query string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[lastUpdatedDate]", filterLastUpdatedDate));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[vendorId]", filterVendorId));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        // A null limit adds no pair, leaving the page size to the server.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        // The joiner is never filled in this method, so the branch depends only on whether any
        // query pair was produced; with none, the URI carries no trailing question mark.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/audiobooks"));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Pairs are joined in insertion order, so the query lists lastUpdatedDate, vendorId,
            // fields and limit in that order.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/audiobooks" + '?' + queryJoiner.toString()));
        }

        // The audience header is sent only when a value is given; a null leaves it out entirely,
        // not empty.
        if (xIrisClientAudience != null) {
            localVarRequestBuilder.header("x-iris-client-audience", xIrisClientAudience);
        }
        localVarRequestBuilder.header("Accept", "application/json");
        // GET is sent with an explicitly empty body publisher.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // The per-request timeout is applied only when one is configured; otherwise the client's
        // own limits apply.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, after URI, headers, method and timeout are set, so it
        // can override any of them.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request object for {@code #audiobooksGetCollection}.
     */
    public static final class AudiobooksGetCollectionApiRequest {
        private final String xIrisClientAudience;
        private final List<String> filterLastUpdatedDate;
        private final List<String> filterVendorId;
        private final List<String> fieldsAudiobooks;
        private final Integer limit;


        /**
         * No field is required here, so an empty builder yields a request for the unfiltered
         * collection.
         */
        private AudiobooksGetCollectionApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.xIrisClientAudience = builder.xIrisClientAudience;
            this.filterLastUpdatedDate = builder.filterLastUpdatedDate;
            this.filterVendorId = builder.filterVendorId;
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.limit = builder.limit;
        }


        /**
         * x-iris-client-audience.
         */
        public String xIrisClientAudience() {
            return xIrisClientAudience;
        }

        /**
         * A comma-separated list indicating the date-time when the respective object was last updated.
         */
        public List<String> filterLastUpdatedDate() {
            return filterLastUpdatedDate;
        }

        /**
         * A comma-separated list of the vendor ids associated to each audiobook.
         */
        public List<String> filterVendorId() {
            return filterVendorId;
        }

        /**
         * A comma-separated list of fields to return with the audiobook object.
         */
        public List<String> fieldsAudiobooks() {
            return fieldsAudiobooks;
        }

        /**
         * An optional integer for the maximum number of audiobooks to fetch.
         */
        public Integer limit() {
            return limit;
        }

        /**
         * Execute the request using the provided API object.
         *
         * @param api The API to use to execute the request.
         */
        @Nonnull
        public AudiobooksResponse executeUsingApi(@Nonnull AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Delegates to the given API instance, so the same request can be sent through
            // differently configured clients.
            return api.audiobooksGetCollection(this);
        }

        /**
         * Create a builder for the request.
         */
        public static AudiobooksApi.AudiobooksGetCollectionApiRequest.Builder newBuilder() {
            return new AudiobooksApi.AudiobooksGetCollectionApiRequest.Builder();
        }

        public static class Builder {
            private String xIrisClientAudience;
            private List<String> filterLastUpdatedDate;
            private List<String> filterVendorId;
            private List<String> fieldsAudiobooks;
            private Integer limit;


            /**
             * x-iris-client-audience.
             */
            public AudiobooksApi.AudiobooksGetCollectionApiRequest.Builder xIrisClientAudience(@Nullable String xIrisClientAudience) {
                this.xIrisClientAudience = xIrisClientAudience;
                return this;
            }

            /**
             * A comma-separated list indicating the date-time when the respective object was last updated.
             */
            public AudiobooksApi.AudiobooksGetCollectionApiRequest.Builder filterLastUpdatedDate(@Nullable List<String> filterLastUpdatedDate) {
                this.filterLastUpdatedDate = filterLastUpdatedDate;
                return this;
            }

            /**
             * A comma-separated list of the vendor ids associated to each audiobook.
             */
            public AudiobooksApi.AudiobooksGetCollectionApiRequest.Builder filterVendorId(@Nullable List<String> filterVendorId) {
                this.filterVendorId = filterVendorId;
                return this;
            }

            /**
             * A comma-separated list of fields to return with the audiobook object.
             */
            public AudiobooksApi.AudiobooksGetCollectionApiRequest.Builder fieldsAudiobooks(@Nullable List<String> fieldsAudiobooks) {
                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }

            /**
             * An optional integer for the maximum number of audiobooks to fetch.
             */
            public AudiobooksApi.AudiobooksGetCollectionApiRequest.Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * Build call Audiobooks#audiobooksGetCollection
             */
            public AudiobooksApi.AudiobooksGetCollectionApiRequest build() {
                return new AudiobooksApi.AudiobooksGetCollectionApiRequest(this);
            }
        }
    }
    /**
     * Lists the audiobooks of a provider, with the provider&apos;s public provider id in the path.
     *
     * @param apiRequest AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest. See {@link AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest} for the request object's properties. (required)
     * @return API Response with audiobooks object (status code 200)
     */
    @Nonnull
    public AudiobooksResponse audiobooksGetCollectionWithPublicProviderIdInPath(@Nonnull final AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest apiRequest) throws ApiException {
        return audiobooksGetCollectionWithPublicProviderIdInPathWithHttpInfo(apiRequest).getData();
    }

    /**
     * Lists the audiobooks of a provider, with the provider&apos;s public provider id in the path.
     *
     * @param apiRequest AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest. See {@link AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest} for the request object's properties. (required)
     * @return API Response with audiobooks object (status code 200)
     */
    @Nonnull
    private ApiResponse<AudiobooksResponse> audiobooksGetCollectionWithPublicProviderIdInPathWithHttpInfo(@Nonnull final AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final String publicProviderId = apiRequest.publicProviderId();
        final String xIrisClientAudience = apiRequest.xIrisClientAudience();
        final List<String> filterLastUpdatedDate = apiRequest.filterLastUpdatedDate();
        final List<String> filterVendorId = apiRequest.filterVendorId();
        final List<String> fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        final Integer limit = apiRequest.limit();
        return audiobooksGetCollectionWithPublicProviderIdInPathWithHttpInfo(publicProviderId, xIrisClientAudience, filterLastUpdatedDate, filterVendorId, fieldsAudiobooks, limit);
    }

    /**
     * Lists the audiobooks of a provider, with the provider&apos;s public provider id in the path.
     *
     * @param publicProviderId Provider assigned public ID. (required)
     * @param xIrisClientAudience x-iris-client-audience (optional)
     * @param filterLastUpdatedDate A comma-separated list indicating the date-time when the respective object was last updated. (optional)
     * @param filterVendorId A comma-separated list of the vendor ids associated to each audiobook. (optional)
     * @param fieldsAudiobooks A comma-separated list of fields to return with the audiobook object. (optional)
     * @param limit An optional integer for the maximum number of audiobooks to fetch. (optional)
     * @return API Response with audiobooks object (status code 200)
     */
    @Nonnull
    public AudiobooksResponse audiobooksGetCollectionWithPublicProviderIdInPath(@Nonnull final String publicProviderId, @Nullable final String xIrisClientAudience, @Nullable final List<String> filterLastUpdatedDate, @Nullable final List<String> filterVendorId, @Nullable final List<String> fieldsAudiobooks, @Nullable final Integer limit) throws ApiException {
        ApiResponse<AudiobooksResponse> localVarResponse = audiobooksGetCollectionWithPublicProviderIdInPathWithHttpInfo(publicProviderId, xIrisClientAudience, filterLastUpdatedDate, filterVendorId, fieldsAudiobooks, limit);
        return localVarResponse.getData();
    }

    /**
     * Lists the audiobooks of a provider, with the provider&apos;s public provider id in the path.
     *
     * @param publicProviderId Provider assigned public ID. (required)
     * @param xIrisClientAudience x-iris-client-audience (optional)
     * @param filterLastUpdatedDate A comma-separated list indicating the date-time when the respective object was last updated. (optional)
     * @param filterVendorId A comma-separated list of the vendor ids associated to each audiobook. (optional)
     * @param fieldsAudiobooks A comma-separated list of fields to return with the audiobook object. (optional)
     * @param limit An optional integer for the maximum number of audiobooks to fetch. (optional)
     * @return API Response with audiobooks object (status code 200)
     */
    @Nonnull
    private ApiResponse<AudiobooksResponse> audiobooksGetCollectionWithPublicProviderIdInPathWithHttpInfo(@Nonnull final String publicProviderId, @Nullable final String xIrisClientAudience, @Nullable final List<String> filterLastUpdatedDate, @Nullable final List<String> filterVendorId, @Nullable final List<String> fieldsAudiobooks, @Nullable final Integer limit) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = audiobooksGetCollectionWithPublicProviderIdInPathRequestBuilder(publicProviderId, xIrisClientAudience, filterLastUpdatedDate, filterVendorId, fieldsAudiobooks, limit);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps any 2xx status on the success path; for example 204 / 100 is
            // 2.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobooksGetCollectionWithPublicProviderIdInPath", localVarResponse);
            }
            return new ApiResponse<AudiobooksResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AudiobooksResponse>() {})
                                );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still observe the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksGetCollectionWithPublicProviderIdInPathRequestBuilder(@Nonnull final String publicProviderId, @Nullable final String xIrisClientAudience, @Nullable final List<String> filterLastUpdatedDate, @Nullable final List<String> filterVendorId, @Nullable final List<String> fieldsAudiobooks, @Nullable final Integer limit) throws ApiException {
        // verify the required parameter 'publicProviderId' is set
        if (publicProviderId == null) {
            throw new ApiException(400, "Missing the required parameter 'publicProviderId' when calling audiobooksGetCollectionWithPublicProviderIdInPath");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // The provider id is URL-encoded before substitution, so reserved characters in it cannot
        // add path segments.
        String localVarPath = "/provider/{publicProviderId}/v1/audiobooks"
                .replace("{publicProviderId}", ApiClient.urlEncode(publicProviderId));
        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[lastUpdatedDate]", filterLastUpdatedDate));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[vendorId]", filterVendorId));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        // With no query pairs the URI is the base plus the encoded path, without a question mark.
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

        if (xIrisClientAudience != null) {
            localVarRequestBuilder.header("x-iris-client-audience", xIrisClientAudience);
        }
        localVarRequestBuilder.header("Accept", "application/json");
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, so it can override anything set above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request object for {@code #audiobooksGetCollectionWithPublicProviderIdInPath}.
     */
    public static final class AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest {
        private final String publicProviderId;
        private final String xIrisClientAudience;
        private final List<String> filterLastUpdatedDate;
        private final List<String> filterVendorId;
        private final List<String> fieldsAudiobooks;
        private final Integer limit;


        private AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The provider id is checked again here because the builder's field starts out null if
            // its setter was never called.
            this.publicProviderId = Objects.requireNonNull(builder.publicProviderId, "publicProviderId cannot be null");
            this.xIrisClientAudience = builder.xIrisClientAudience;
            this.filterLastUpdatedDate = builder.filterLastUpdatedDate;
            this.filterVendorId = builder.filterVendorId;
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.limit = builder.limit;
        }


        /**
         * Provider assigned public ID.
         */
        public String publicProviderId() {
            return publicProviderId;
        }

        /**
         * x-iris-client-audience.
         */
        public String xIrisClientAudience() {
            return xIrisClientAudience;
        }

        /**
         * A comma-separated list indicating the date-time when the respective object was last updated.
         */
        public List<String> filterLastUpdatedDate() {
            return filterLastUpdatedDate;
        }

        /**
         * A comma-separated list of the vendor ids associated to each audiobook.
         */
        public List<String> filterVendorId() {
            return filterVendorId;
        }

        /**
         * A comma-separated list of fields to return with the audiobook object.
         */
        public List<String> fieldsAudiobooks() {
            return fieldsAudiobooks;
        }

        /**
         * An optional integer for the maximum number of audiobooks to fetch.
         */
        public Integer limit() {
            return limit;
        }

        /**
         * Execute the request using the provided API object.
         *
         * @param api The API to use to execute the request.
         */
        @Nonnull
        public AudiobooksResponse executeUsingApi(@Nonnull AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.audiobooksGetCollectionWithPublicProviderIdInPath(this);
        }

        /**
         * Create a builder for the request.
         */
        public static AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.Builder newBuilder() {
            return new AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.Builder();
        }

        public static class Builder {
            private String publicProviderId;
            private String xIrisClientAudience;
            private List<String> filterLastUpdatedDate;
            private List<String> filterVendorId;
            private List<String> fieldsAudiobooks;
            private Integer limit;


            /**
             * Provider assigned public ID.
             * (required)
             */
            public AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.Builder publicProviderId(@Nonnull String publicProviderId) {
                // Fails fast on null, so a missing id is reported at the call site instead of at
                // build time.
                this.publicProviderId = Objects.requireNonNull(publicProviderId, "publicProviderId cannot be null");
                return this;
            }

            /**
             * x-iris-client-audience.
             */
            public AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.Builder xIrisClientAudience(@Nullable String xIrisClientAudience) {
                this.xIrisClientAudience = xIrisClientAudience;
                return this;
            }

            /**
             * A comma-separated list indicating the date-time when the respective object was last updated.
             */
            public AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.Builder filterLastUpdatedDate(@Nullable List<String> filterLastUpdatedDate) {
                this.filterLastUpdatedDate = filterLastUpdatedDate;
                return this;
            }

            /**
             * A comma-separated list of the vendor ids associated to each audiobook.
             */
            public AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.Builder filterVendorId(@Nullable List<String> filterVendorId) {
                this.filterVendorId = filterVendorId;
                return this;
            }

            /**
             * A comma-separated list of fields to return with the audiobook object.
             */
            public AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.Builder fieldsAudiobooks(@Nullable List<String> fieldsAudiobooks) {
                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }

            /**
             * An optional integer for the maximum number of audiobooks to fetch.
             */
            public AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * Build call Audiobooks#audiobooksGetCollectionWithPublicProviderIdInPath
             */
            public AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest build() {
                return new AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest(this);
            }
        }
    }
    /**
     * Sub-object definition for {@code #audiobooksGetInstance}.
     */
    public static class OneOfAudiobooksGetInstance {
        /**
         * Exactly one of the two payload fields is set, chosen by the constructor used; the other
         * stays null, and the Optional getters report which one is present.
         */
        private final String contentType;
        private AudiobookResponse someAudiobookResponse;
        private W3Audiobook someW3Audiobook;

        /**
         * Private so that only makeResponse creates instances, which keeps the content type and
         * the filled payload field in step.
         */
        private OneOfAudiobooksGetInstance(@Nonnull String contentType, @Nonnull AudiobookResponse someAudiobookResponse) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someAudiobookResponse = someAudiobookResponse;
        }

        private OneOfAudiobooksGetInstance(@Nonnull String contentType, @Nonnull W3Audiobook someW3Audiobook) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someW3Audiobook = someW3Audiobook;
        }

        /**
         * The Content-Type header value.
         */
        @Nonnull public String getContentType() {
            return contentType;
        }

        /**
         * Get the AudiobookResponse object
         */
        public Optional<AudiobookResponse> getAudiobookResponse() {
            return Optional.ofNullable(someAudiobookResponse);
        }

        /**
         * Get the W3Audiobook object
         */
        public Optional<W3Audiobook> getW3Audiobook() {
            return Optional.ofNullable(someW3Audiobook);
        }

        /**
         * Create an {@code ApiResponse} object based on the provided data.
         */
        public static ApiResponse<OneOfAudiobooksGetInstance> makeResponse(int statusCode, @Nonnull Map<String, List<String>> headers, @Nullable InputStream inputStream, @Nonnull ObjectMapper objectMapper) throws ApiException, IOException {
            Objects.requireNonNull(headers, "headers cannot be null");
            Objects.requireNonNull(objectMapper, "objectMapper cannot be null");
            // A missing body is not an error: the caller gets a response whose data is null, and
            // neither accessor below can then be reached.
            if (null == inputStream) {
                return new ApiResponse<OneOfAudiobooksGetInstance>(statusCode, headers, null);
            }
            // The exact-case key is tried first and the lower-case key second, because header maps
            // are case sensitive and a server may send either spelling.
            List<String> contentTypeList = headers.get("Content-Type");
            if (null == contentTypeList) {
                contentTypeList = headers.get("content-type");
            }
            // only the first Content-Type value is considered
            String contentType = contentTypeList.get(0);
            // Only a 200 with an exact match on the media type builds a payload; any other 2xx
            // status with a body, or a Content-Type carrying extra parameters after the media
            // type, falls through to the exception below.
            if (200 == statusCode && "application/vnd.apple.w3-audiobook+json".equals(contentType)) {
                final W3Audiobook result = objectMapper.readValue(inputStream, W3Audiobook.class);
                OneOfAudiobooksGetInstance data = new OneOfAudiobooksGetInstance(contentType, result);
                return new ApiResponse<OneOfAudiobooksGetInstance>(statusCode, headers, data);
            }
            if (200 == statusCode && "application/json".equals(contentType)) {
                final AudiobookResponse result = objectMapper.readValue(inputStream, AudiobookResponse.class);
                OneOfAudiobooksGetInstance data = new OneOfAudiobooksGetInstance(contentType, result);
                return new ApiResponse<OneOfAudiobooksGetInstance>(statusCode, headers, data);
            }
            // The body is handed to the message formatter here after neither branch has consumed
            // it, so the exception text can carry whatever the server sent.
            String message = AbstractApi.formatExceptionMessage("audiobooksGetInstance", statusCode, inputStream) +
                    "; could not build a response object for content type: " + contentType + ".";
            throw new ApiException(message);
        }
    }


    /**
     * Gets an audiobook.
     *
     * @param apiRequest AudiobooksGetInstanceApiRequest. See {@link AudiobooksApi.AudiobooksGetInstanceApiRequest} for the request object's properties. (required)
     * @return API Response with audiobook object (status code 200)
     */
    @Nonnull
    public AudiobooksApi.OneOfAudiobooksGetInstance audiobooksGetInstance(@Nonnull final AudiobooksApi.AudiobooksGetInstanceApiRequest apiRequest) throws ApiException {
        // For a body-less response this returns null rather than an empty wrapper.
        return audiobooksGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Gets an audiobook.
     *
     * @param apiRequest AudiobooksGetInstanceApiRequest. See {@link AudiobooksApi.AudiobooksGetInstanceApiRequest} for the request object's properties. (required)
     * @return API Response with audiobook object (status code 200)
     */
    @Nonnull
    private ApiResponse<AudiobooksApi.OneOfAudiobooksGetInstance> audiobooksGetInstanceWithHttpInfo(@Nonnull final AudiobooksApi.AudiobooksGetInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final String id = apiRequest.id();
        final String xIrisClientAudience = apiRequest.xIrisClientAudience();
        final List<String> fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        final String contentType = apiRequest.contentType();
        return audiobooksGetInstanceWithHttpInfo(id, xIrisClientAudience, fieldsAudiobooks, contentType);
    }

    /**
     * Gets an audiobook.
     *
     * @param id The unique identifier for an audiobook (required)
     * @param xIrisClientAudience x-iris-client-audience (optional)
     * @param fieldsAudiobooks A comma-separated list of fields to return with the audiobook object. (optional)
     * @param contentType The content type of the response (required)
     * @return API Response with audiobook object (status code 200)
     */
    @Nonnull
    public AudiobooksApi.OneOfAudiobooksGetInstance audiobooksGetInstance(@Nonnull final String id, @Nullable final String xIrisClientAudience, @Nullable final List<String> fieldsAudiobooks, @Nonnull final String contentType) throws ApiException {
        ApiResponse<AudiobooksApi.OneOfAudiobooksGetInstance> localVarResponse = audiobooksGetInstanceWithHttpInfo(id, xIrisClientAudience, fieldsAudiobooks, contentType);
        return localVarResponse.getData();
    }

    /**
     * Gets an audiobook.
     *
     * @param id The unique identifier for an audiobook (required)
     * @param xIrisClientAudience x-iris-client-audience (optional)
     * @param fieldsAudiobooks A comma-separated list of fields to return with the audiobook object. (optional)
     * @param contentType The content type of the response (required)
     * @return API Response with audiobook object (status code 200)
     */
    @Nonnull
    private ApiResponse<AudiobooksApi.OneOfAudiobooksGetInstance> audiobooksGetInstanceWithHttpInfo(@Nonnull final String id, @Nullable final String xIrisClientAudience, @Nullable final List<String> fieldsAudiobooks, @Nonnull final String contentType) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = audiobooksGetInstanceRequestBuilder(id, xIrisClientAudience, fieldsAudiobooks, contentType);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Non-2xx statuses are turned into exceptions here, so makeResponse only ever sees 2xx
            // codes.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobooksGetInstance", localVarResponse);
            }
            // Decoding is delegated to makeResponse, which chooses the payload type from the
            // response's Content-Type header.
            return AudiobooksApi.OneOfAudiobooksGetInstance.makeResponse(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body(),
                memberVarObjectMapper);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still observe the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksGetInstanceRequestBuilder(@Nonnull final String id, @Nullable final String xIrisClientAudience, @Nullable final List<String> fieldsAudiobooks, @Nonnull final String contentType) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobooksGetInstance");
        }
        // verify the required parameter 'contentType' is set
        if (contentType == null) {
            throw new ApiException(400, "Missing the required parameter 'contentType' when calling audiobooksGetInstance");
        }
        // The allowed values match the two media types that makeResponse can decode, so a value
        // outside this set is rejected before any network call is made.
        Set<String> validContentTypes = Set.of("application/vnd.apple.w3-audiobook+json","application/json");
        if (!validContentTypes.contains(contentType)) {
            throw new ApiException(400, "The contentType value of " + contentType + " is invalid for calling audiobooksGetInstance");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        String localVarPath = "/v1/audiobooks/{id}"
                .replace("{id}", ApiClient.urlEncode(id));
        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        // Only the fields list can add query pairs here, so a null fields list yields a bare path.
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

        if (xIrisClientAudience != null) {
            localVarRequestBuilder.header("x-iris-client-audience", xIrisClientAudience);
        }
        // The caller's content type becomes the Accept header, which lets one method ask for
        // either response shape; the collection methods always send application/json instead.
        localVarRequestBuilder.header("Accept", contentType);
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, so it can override the Accept header set above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request object for {@code #audiobooksGetInstance}.
     */
    public static final class AudiobooksGetInstanceApiRequest {
        private final String id;
        private final String xIrisClientAudience;
        private final List<String> fieldsAudiobooks;
        private final String contentType;


        private AudiobooksGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The id is checked again here because the builder's field starts out null if its
            // setter was never called.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.xIrisClientAudience = builder.xIrisClientAudience;
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            // Not re-checked for null here; the builder's default and its setter already keep it
            // non-null.
            this.contentType = builder.contentType;
        }


        /**
         * The unique identifier for an audiobook
         */
        public String id() {
            return id;
        }

        /**
         * x-iris-client-audience.
         */
        public String xIrisClientAudience() {
            return xIrisClientAudience;
        }

        /**
         * A comma-separated list of fields to return with the audiobook object.
         */
        public List<String> fieldsAudiobooks() {
            return fieldsAudiobooks;
        }

        /**
         * The content type of the response
         */
        public String contentType() {
            return contentType;
        }

        /**
         * Execute the request using the provided API object.
         *
         * @param api The API to use to execute the request.
         */
        @Nonnull
        public AudiobooksApi.OneOfAudiobooksGetInstance executeUsingApi(@Nonnull AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.audiobooksGetInstance(this);
        }

        /**
         * Create a builder for the request.
         */
        public static AudiobooksApi.AudiobooksGetInstanceApiRequest.Builder newBuilder() {
            return new AudiobooksApi.AudiobooksGetInstanceApiRequest.Builder();
        }

        public static class Builder {
            private String id;
            private String xIrisClientAudience;
            private List<String> fieldsAudiobooks;
            /**
             * Defaults to plain JSON, so a request built without calling contentType still passes
             * the check in the request builder.
             */
            private String contentType = "application/json";


            /**
             * The unique identifier for an audiobook
             * (required)
             */
            public AudiobooksApi.AudiobooksGetInstanceApiRequest.Builder id(@Nonnull String id) {
                // Fails fast on null, so a missing id is reported at the call site instead of at
                // build time.
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * x-iris-client-audience.
             */
            public AudiobooksApi.AudiobooksGetInstanceApiRequest.Builder xIrisClientAudience(@Nullable String xIrisClientAudience) {
                this.xIrisClientAudience = xIrisClientAudience;
                return this;
            }

            /**
             * A comma-separated list of fields to return with the audiobook object.
             */
            public AudiobooksApi.AudiobooksGetInstanceApiRequest.Builder fieldsAudiobooks(@Nullable List<String> fieldsAudiobooks) {
                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }

            /**
             * The content type of the response setting the default value if omitted.
             */
            public AudiobooksApi.AudiobooksGetInstanceApiRequest.Builder contentType(@Nonnull String contentType) {
                // Null is rejected here, but an unsupported value is only caught when the request
                // is sent.
                this.contentType = Objects.requireNonNull(contentType, "contentType cannot be null");
                return this;
            }

            /**
             * Build call Audiobooks#audiobooksGetInstance
             */
            public AudiobooksApi.AudiobooksGetInstanceApiRequest build() {
                return new AudiobooksApi.AudiobooksGetInstanceApiRequest(this);
            }
        }
    }
    /**
     * Sub-object definition for {@code #audiobooksGetInstanceWithPublicProviderIdInPath}.
     */
    public static class OneOfAudiobooksGetInstanceWithPublicProviderIdInPath {
        /**
         * Exactly one of the two payload fields is set, chosen by the constructor used; the other
         * stays null.
         */
        private final String contentType;
        private AudiobookResponse someAudiobookResponse;
        private W3Audiobook someW3Audiobook;

        private OneOfAudiobooksGetInstanceWithPublicProviderIdInPath(@Nonnull String contentType, @Nonnull AudiobookResponse someAudiobookResponse) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someAudiobookResponse = someAudiobookResponse;
        }

        private OneOfAudiobooksGetInstanceWithPublicProviderIdInPath(@Nonnull String contentType, @Nonnull W3Audiobook someW3Audiobook) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someW3Audiobook = someW3Audiobook;
        }

        /**
         * The Content-Type header value.
         */
        @Nonnull public String getContentType() {
            return contentType;
        }

        /**
         * Get the AudiobookResponse object
         */
        public Optional<AudiobookResponse> getAudiobookResponse() {
            return Optional.ofNullable(someAudiobookResponse);
        }

        /**
         * Get the W3Audiobook object
         */
        public Optional<W3Audiobook> getW3Audiobook() {
            return Optional.ofNullable(someW3Audiobook);
        }

        /**
         * Create an {@code ApiResponse} object based on the provided data.
         */
        public static ApiResponse<OneOfAudiobooksGetInstanceWithPublicProviderIdInPath> makeResponse(int statusCode, @Nonnull Map<String, List<String>> headers, @Nullable InputStream inputStream, @Nonnull ObjectMapper objectMapper) throws ApiException, IOException {
            Objects.requireNonNull(headers, "headers cannot be null");
            Objects.requireNonNull(objectMapper, "objectMapper cannot be null");
            // A missing body is not an error: the caller gets a response whose data is null.
            if (null == inputStream) {
                return new ApiResponse<OneOfAudiobooksGetInstanceWithPublicProviderIdInPath>(statusCode, headers, null);
            }
            // The exact-case key is tried first and the lower-case key second, because header maps
            // are case sensitive and a server may send either spelling.
            List<String> contentTypeList = headers.get("Content-Type");
            if (null == contentTypeList) {
                contentTypeList = headers.get("content-type");
            }
            // only the first Content-Type value is considered
            String contentType = contentTypeList.get(0);
            // Only a 200 with an exact match on the media type builds a payload; any other 2xx
            // status with a body, or a Content-Type carrying extra parameters, falls through to
            // the exception below.
            if (200 == statusCode && "application/vnd.apple.w3-audiobook+json".equals(contentType)) {
                final W3Audiobook result = objectMapper.readValue(inputStream, W3Audiobook.class);
                OneOfAudiobooksGetInstanceWithPublicProviderIdInPath data = new OneOfAudiobooksGetInstanceWithPublicProviderIdInPath(contentType, result);
                return new ApiResponse<OneOfAudiobooksGetInstanceWithPublicProviderIdInPath>(statusCode, headers, data);
            }
            if (200 == statusCode && "application/json".equals(contentType)) {
                final AudiobookResponse result = objectMapper.readValue(inputStream, AudiobookResponse.class);
                OneOfAudiobooksGetInstanceWithPublicProviderIdInPath data = new OneOfAudiobooksGetInstanceWithPublicProviderIdInPath(contentType, result);
                return new ApiResponse<OneOfAudiobooksGetInstanceWithPublicProviderIdInPath>(statusCode, headers, data);
            }
            String message = AbstractApi.formatExceptionMessage("audiobooksGetInstanceWithPublicProviderIdInPath", statusCode, inputStream) +
                    "; could not build a response object for content type: " + contentType + ".";
            throw new ApiException(message);
        }
    }


    /**
     * Gets an audiobook of a provider, with the provider&apos;s public provider id in the path.
     *
     * @param apiRequest AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest. See {@link AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest} for the request object's properties. (required)
     * @return API Response with audiobook object (status code 200)
     */
    @Nonnull
    public AudiobooksApi.OneOfAudiobooksGetInstanceWithPublicProviderIdInPath audiobooksGetInstanceWithPublicProviderIdInPath(@Nonnull final AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest apiRequest) throws ApiException {
        return audiobooksGetInstanceWithPublicProviderIdInPathWithHttpInfo(apiRequest).getData();
    }

    /**
     * Gets an audiobook of a provider, with the provider&apos;s public provider id in the path.
     *
     * @param apiRequest AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest. See {@link AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest} for the request object's properties. (required)
     * @return API Response with audiobook object (status code 200)
     */
    @Nonnull
    private ApiResponse<AudiobooksApi.OneOfAudiobooksGetInstanceWithPublicProviderIdInPath> audiobooksGetInstanceWithPublicProviderIdInPathWithHttpInfo(@Nonnull final AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final String id = apiRequest.id();
        final String publicProviderId = apiRequest.publicProviderId();
        final String xIrisClientAudience = apiRequest.xIrisClientAudience();
        final List<String> fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        final String contentType = apiRequest.contentType();
        return audiobooksGetInstanceWithPublicProviderIdInPathWithHttpInfo(id, publicProviderId, xIrisClientAudience, fieldsAudiobooks, contentType);
    }

    /**
     * Gets an audiobook of a provider, with the provider&apos;s public provider id in the path.
     *
     * @param id The unique identifier for an audiobook (required)
     * @param publicProviderId Provider assigned public ID. (required)
     * @param xIrisClientAudience x-iris-client-audience (optional)
     * @param fieldsAudiobooks A comma-separated list of fields to return with the audiobook object. (optional)
     * @param contentType The content type of the response (required)
     * @return API Response with audiobook object (status code 200)
     */
    @Nonnull
    public AudiobooksApi.OneOfAudiobooksGetInstanceWithPublicProviderIdInPath audiobooksGetInstanceWithPublicProviderIdInPath(@Nonnull final String id, @Nonnull final String publicProviderId, @Nullable final String xIrisClientAudience, @Nullable final List<String> fieldsAudiobooks, @Nonnull final String contentType) throws ApiException {
        ApiResponse<AudiobooksApi.OneOfAudiobooksGetInstanceWithPublicProviderIdInPath> localVarResponse = audiobooksGetInstanceWithPublicProviderIdInPathWithHttpInfo(id, publicProviderId, xIrisClientAudience, fieldsAudiobooks, contentType);
        return localVarResponse.getData();
    }

    /**
     * Gets an audiobook of a provider, with the provider&apos;s public provider id in the path.
     *
     * @param id The unique identifier for an audiobook (required)
     * @param publicProviderId Provider assigned public ID. (required)
     * @param xIrisClientAudience x-iris-client-audience (optional)
     * @param fieldsAudiobooks A comma-separated list of fields to return with the audiobook object. (optional)
     * @param contentType The content type of the response (required)
     * @return API Response with audiobook object (status code 200)
     */
    @Nonnull
    private ApiResponse<AudiobooksApi.OneOfAudiobooksGetInstanceWithPublicProviderIdInPath> audiobooksGetInstanceWithPublicProviderIdInPathWithHttpInfo(@Nonnull final String id, @Nonnull final String publicProviderId, @Nullable final String xIrisClientAudience, @Nullable final List<String> fieldsAudiobooks, @Nonnull final String contentType) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = audiobooksGetInstanceWithPublicProviderIdInPathRequestBuilder(id, publicProviderId, xIrisClientAudience, fieldsAudiobooks, contentType);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Non-2xx statuses are turned into exceptions here, so makeResponse only ever sees 2xx
            // codes.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobooksGetInstanceWithPublicProviderIdInPath", localVarResponse);
            }
            // Decoding is delegated to makeResponse, which chooses the payload type from the
            // response's Content-Type header.
            return AudiobooksApi.OneOfAudiobooksGetInstanceWithPublicProviderIdInPath.makeResponse(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body(),
                memberVarObjectMapper);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still observe the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobooksGetInstanceWithPublicProviderIdInPathRequestBuilder(@Nonnull final String id, @Nonnull final String publicProviderId, @Nullable final String xIrisClientAudience, @Nullable final List<String> fieldsAudiobooks, @Nonnull final String contentType) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobooksGetInstanceWithPublicProviderIdInPath");
        }
        // verify the required parameter 'publicProviderId' is set
        if (publicProviderId == null) {
            throw new ApiException(400, "Missing the required parameter 'publicProviderId' when calling audiobooksGetInstanceWithPublicProviderIdInPath");
        }
        // verify the required parameter 'contentType' is set
        if (contentType == null) {
            throw new ApiException(400, "Missing the required parameter 'contentType' when calling audiobooksGetInstanceWithPublicProviderIdInPath");
        }
        // The allowed values match the two media types that makeResponse can decode, so a value
        // outside this set is rejected before any network call is made.
        Set<String> validContentTypes = Set.of("application/vnd.apple.w3-audiobook+json","application/json");
        if (!validContentTypes.contains(contentType)) {
            throw new ApiException(400, "The contentType value of " + contentType + " is invalid for calling audiobooksGetInstanceWithPublicProviderIdInPath");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
        // Each path value is URL-encoded before substitution, so a slash or space in an id cannot
        // change the path structure.
        String localVarPath = "/provider/{publicProviderId}/v1/audiobooks/{id}"
                .replace("{id}", ApiClient.urlEncode(id))
                .replace("{publicProviderId}", ApiClient.urlEncode(publicProviderId));
        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Only the fields list can add query pairs here, so a null fields list yields a bare path.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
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

        if (xIrisClientAudience != null) {
            localVarRequestBuilder.header("x-iris-client-audience", xIrisClientAudience);
        }
        // The caller's content type becomes the Accept header, which lets one method ask for
        // either response shape.
        localVarRequestBuilder.header("Accept", contentType);
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, so it can override the Accept header set above.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request object for {@code #audiobooksGetInstanceWithPublicProviderIdInPath}.
     */
    public static final class AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest {
        private final String id;
        private final String publicProviderId;
        private final String xIrisClientAudience;
        private final List<String> fieldsAudiobooks;
        private final String contentType;


        private AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // Both ids are checked again here because the builder's fields start out null if their
            // setters were never called.
            this.publicProviderId = Objects.requireNonNull(builder.publicProviderId, "publicProviderId cannot be null");
            this.xIrisClientAudience = builder.xIrisClientAudience;
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.contentType = builder.contentType;
        }


        /**
         * The unique identifier for an audiobook
         */
        public String id() {
            return id;
        }

        /**
         * Provider assigned public ID.
         */
        public String publicProviderId() {
            return publicProviderId;
        }

        /**
         * x-iris-client-audience.
         */
        public String xIrisClientAudience() {
            return xIrisClientAudience;
        }

        /**
         * A comma-separated list of fields to return with the audiobook object.
         */
        public List<String> fieldsAudiobooks() {
            return fieldsAudiobooks;
        }

        /**
         * The content type of the response
         */
        public String contentType() {
            return contentType;
        }

        /**
         * Execute the request using the provided API object.
         *
         * @param api The API to use to execute the request.
         */
        @Nonnull
        public AudiobooksApi.OneOfAudiobooksGetInstanceWithPublicProviderIdInPath executeUsingApi(@Nonnull AudiobooksApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.audiobooksGetInstanceWithPublicProviderIdInPath(this);
        }

        /**
         * Create a builder for the request.
         */
        public static AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest.Builder newBuilder() {
            return new AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest.Builder();
        }

        public static class Builder {
            private String id;
            private String publicProviderId;
            private String xIrisClientAudience;
            private List<String> fieldsAudiobooks;
            /**
             * Defaults to plain JSON, so a request built without calling contentType still passes
             * the check in the request builder.
             */
            private String contentType = "application/json";


            /**
             * The unique identifier for an audiobook
             * (required)
             */
            public AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest.Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Provider assigned public ID.
             * (required)
             */
            public AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest.Builder publicProviderId(@Nonnull String publicProviderId) {
                this.publicProviderId = Objects.requireNonNull(publicProviderId, "publicProviderId cannot be null");
                return this;
            }

            /**
             * x-iris-client-audience.
             */
            public AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest.Builder xIrisClientAudience(@Nullable String xIrisClientAudience) {
                this.xIrisClientAudience = xIrisClientAudience;
                return this;
            }

            /**
             * A comma-separated list of fields to return with the audiobook object.
             */
            public AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest.Builder fieldsAudiobooks(@Nullable List<String> fieldsAudiobooks) {
                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }

            /**
             * The content type of the response setting the default value if omitted.
             */
            public AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest.Builder contentType(@Nonnull String contentType) {
                // Null is rejected here, but an unsupported value is only caught when the request
                // is sent.
                this.contentType = Objects.requireNonNull(contentType, "contentType cannot be null");
                return this;
            }

            /**
             * Build call Audiobooks#audiobooksGetInstanceWithPublicProviderIdInPath
             */
            public AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest build() {
                return new AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest(this);
            }
        }
    }
}
