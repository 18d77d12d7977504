/*
 * Wraps two HTTP operations on audiobook downloads: a GET that fetches the audiobook linked to one
 * download, and a POST that creates a download. Each operation can be called with flat arguments
 * or with an immutable request object made by a nested Builder. Both routes reach a private
 * WithHttpInfo method, which builds an HttpRequest.Builder, sends it through the inherited HTTP
 * client, hands the raw response to an optional response interceptor, rejects any non-2xx status
 * and then decodes the body with the inherited object mapper. The GET can ask for either of two
 * media types, so its result is a holder that records which body type came back.
 */
package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.AudiobookDownloadCreateRequest;
import com.apple.transporter.iris.contentdelivery.model.AudiobookDownloadResponse;
import com.apple.transporter.iris.contentdelivery.model.AudiobookResponse;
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
 * Declares no fields of its own; the client, base URI, mapper, timeout and both interceptors used
 * below are inherited memberVar fields, read each time a request is built or sent.
 */
public class AudiobookDownloadsApi extends AbstractApi {
    public AudiobookDownloadsApi(ApiClient apiClient) {
        super(apiClient);
    }

    public AudiobookDownloadsApi() {
        // Constructs a new ApiClient for this instance and delegates to the main constructor.
        this(new ApiClient());
    }

    /**
     * Get the associated audiobook resource.
     * This version accepts a request object that contains all parameters.
     *
     * @param apiRequest The request object containing all parameters.
     * @return One of AudiobookResponse for "application/json" or W3Audiobook for "application/vnd.apple.w3-audiobook+json", containing the data object
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public OneOfAudiobookDownloadsAudiobookGetToOneRelated audiobookDownloadsAudiobookGetToOneRelated(@Nonnull AudiobookDownloadsAudiobookGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // Returns only the decoded holder and drops the status code and headers; the result is
        // null when makeResponse received no input stream.
        return audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

    /**
     * Request container for the audiobookDownloadsAudiobookGetToOneRelated operation.
     * The id is required; contentType defaults to "application/json".
     */
    public static final class AudiobookDownloadsAudiobookGetToOneRelatedApiRequest {
        /**
         * Fields copy the Builder's values; the list and limit fields stay null when unset and are
         * passed on as they are to the query-building step.
         */
        private final String id;
        private final List<String> fieldsAudiobooks;
        private final List<String> fieldsAudiobookContributors;
        private final List<String> fieldsMusicGenres;
        private final List<String> fieldsProviders;
        private final Integer limitNarrators;
        private final Integer limitMusicGenres;
        private final List<String> include;
        private final String contentType;

        private AudiobookDownloadsAudiobookGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Checks id again because a Builder whose id setter was never called still holds null,
            // so build() fails here with a NullPointerException rather than later during the HTTP
            // call.
            id = Objects.requireNonNull(builder.id, "id cannot be null");
            fieldsAudiobooks = builder.fieldsAudiobooks;
            fieldsAudiobookContributors = builder.fieldsAudiobookContributors;
            fieldsMusicGenres = builder.fieldsMusicGenres;
            fieldsProviders = builder.fieldsProviders;
            limitNarrators = builder.limitNarrators;
            limitMusicGenres = builder.limitMusicGenres;
            include = builder.include;
            // Never null here: the Builder starts with a default and its setter rejects null.
            contentType = builder.contentType;
        }

        public String id() {
            return id;
        }

        public List<String> fieldsAudiobooks() {
            return fieldsAudiobooks;
        }

        public List<String> fieldsAudiobookContributors() {
            return fieldsAudiobookContributors;
        }

        public List<String> fieldsMusicGenres() {
            return fieldsMusicGenres;
        }

        public List<String> fieldsProviders() {
            return fieldsProviders;
        }

        public Integer limitNarrators() {
            return limitNarrators;
        }

        public Integer limitMusicGenres() {
            return limitMusicGenres;
        }

        public List<String> include() {
            return include;
        }

        public String contentType() {
            return contentType;
        }

        /**
         * Execute the audiobookDownloadsAudiobookGetToOneRelated operation on the given API.
         *
         * @param api the API instance to execute on
         * @return One of AudiobookResponse for "application/json" or W3Audiobook for "application/vnd.apple.w3-audiobook+json", containing the data object
         * @throws ApiException if fails to make API call
         */
        @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
        public OneOfAudiobookDownloadsAudiobookGetToOneRelated executeUsingApi(@Nonnull AudiobookDownloadsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Goes back through the API's request-object overload, so the same checks and parsing
            // apply as when calling the API directly.
            return api.audiobookDownloadsAudiobookGetToOneRelated(this);
        }

        @Nonnull
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private List<String> fieldsAudiobooks;
            private List<String> fieldsAudiobookContributors;
            private List<String> fieldsMusicGenres;
            private List<String> fieldsProviders;
            private Integer limitNarrators;
            private Integer limitMusicGenres;
            private List<String> include;
            /**
             * Defaults to plain JSON, so a caller who never sets it gets the AudiobookResponse
             * form; the only other accepted value is the vendor W3 audiobook type, which is
             * checked when the HttpRequest is built, not here.
             */
            private String contentType = "application/json";

            public Builder id(@Nonnull String id) {
                // Rejects null at once, so the only way id ends up null is never calling this
                // setter.
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Stores the caller's list reference without copying it, and the request object shares
             * that same reference, so later changes to the list are visible when the request is
             * sent.
             */
            public Builder fieldsAudiobooks(@Nullable List<String> fieldsAudiobooks) {
                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }

            public Builder fieldsAudiobookContributors(@Nullable List<String> fieldsAudiobookContributors) {
                this.fieldsAudiobookContributors = fieldsAudiobookContributors;
                return this;
            }

            public Builder fieldsMusicGenres(@Nullable List<String> fieldsMusicGenres) {
                this.fieldsMusicGenres = fieldsMusicGenres;
                return this;
            }

            public Builder fieldsProviders(@Nullable List<String> fieldsProviders) {
                this.fieldsProviders = fieldsProviders;
                return this;
            }

            /**
             * The limits are boxed Integers so that null can mean not set, as distinct from any
             * number.
             */
            public Builder limitNarrators(@Nullable Integer limitNarrators) {
                this.limitNarrators = limitNarrators;
                return this;
            }

            public Builder limitMusicGenres(@Nullable Integer limitMusicGenres) {
                this.limitMusicGenres = limitMusicGenres;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public Builder contentType(@Nonnull String contentType) {
                this.contentType = Objects.requireNonNull(contentType, "contentType cannot be null");
                return this;
            }

            @Nonnull
            public AudiobookDownloadsAudiobookGetToOneRelatedApiRequest build() {
                // Each call creates a new request from the builder's current values, so one
                // Builder can produce several requests; a missing id is reported at this point.
                return new AudiobookDownloadsAudiobookGetToOneRelatedApiRequest(this);
            }
        }
    }

    /**
     * Encapsulates the response data from the API call.
     *
     * For application/json: the Content-Type header value and an instance of AudiobookResponse.
     *
     * For application/vnd.apple.w3-audiobook+json: the Content-Type header value and an instance of W3Audiobook.
     */
    public static class OneOfAudiobookDownloadsAudiobookGetToOneRelated {
        /**
         * Exactly one of the two body fields is set, depending on which private constructor
         * makeResponse used; the other stays null, and its Optional getter reports it as empty.
         */
        private final String contentType;
        private AudiobookResponse someAudiobookResponse;
        private W3Audiobook someW3Audiobook;

        private OneOfAudiobookDownloadsAudiobookGetToOneRelated(@Nonnull String contentType, @Nonnull AudiobookResponse someAudiobookResponse) {
            // Only the content type is null-checked; the body object is stored as given.
            this.contentType = Objects.requireNonNull(contentType);
            this.someAudiobookResponse = someAudiobookResponse;
        }
        private OneOfAudiobookDownloadsAudiobookGetToOneRelated(@Nonnull String contentType, @Nonnull W3Audiobook someW3Audiobook) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someW3Audiobook = someW3Audiobook;
        }

        @Nonnull
        public String getContentType() {
            return contentType;
        }
        @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
        public Optional<AudiobookResponse> getAudiobookResponse() {
            // Callers should check getContentType or test both Optionals, since only the branch
            // that matched the response is present.
            return Optional.ofNullable(someAudiobookResponse);
        }
        @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
        public Optional<W3Audiobook> getW3Audiobook() {
            return Optional.ofNullable(someW3Audiobook);
        }

        /**
         * Chooses the model class from both the status code and the response Content-Type, then
         * reads the whole stream into that class with the given mapper.
         */
        public static ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelated> makeResponse(int statusCode, @Nonnull Map<String, List<String>> headers, @Nullable InputStream inputStream, @Nonnull ObjectMapper objectMapper) throws ApiException, IOException {
            Objects.requireNonNull(headers, "headers cannot be null");
            Objects.requireNonNull(objectMapper, "objectMapper cannot be null");
            // A missing stream gives a response with no data and skips the Content-Type lookup
            // entirely.
            if (null == inputStream) {
                return new ApiResponse<>(statusCode, headers, null);
            }
            // Tries the capitalized header name first and falls back to the lower-case spelling;
            // only the first value in the list is used.
            var contentTypeList = headers.get("Content-Type");
            if (null == contentTypeList) {
                contentTypeList = headers.get("content-type");
            }
            final var contentType = contentTypeList.get(0);
            // Matches the whole header value by equality, so a value with parameters, for example
            // application/json; charset=utf-8, matches neither branch. The status must be exactly
            // 200: a 201 or 204 that carries a body also reaches the exception below.
            if (200 == statusCode && "application/vnd.apple.w3-audiobook+json".equals(contentType)) {
                W3Audiobook result = objectMapper.readValue(inputStream, W3Audiobook.class);
                final var data = new OneOfAudiobookDownloadsAudiobookGetToOneRelated(contentType, result);
                return new ApiResponse<>(statusCode, headers, data);
            }
            else if (200 == statusCode && "application/json".equals(contentType)) {
                AudiobookResponse result = objectMapper.readValue(inputStream, AudiobookResponse.class);
                final var data = new OneOfAudiobookDownloadsAudiobookGetToOneRelated(contentType, result);
                return new ApiResponse<>(statusCode, headers, data);
            }
            else {
                // The message joins the inherited formatter's output for this operation, status
                // and stream with the content type that could not be matched.
                String message = formatExceptionMessage("audiobookDownloadsAudiobookGetToOneRelated", statusCode, inputStream) +
                    "; could not build a response object for content type: " + contentType + ".";
                throw new ApiException(message);
            }
        } 
    }

    /**
     * Unpacks the request object into the flat-argument overload, so both public entry points
     * share one send path.
     */
    private ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelated> audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(@Nonnull AudiobookDownloadsAudiobookGetToOneRelatedApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        final var id = apiRequest.id();
        final var fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        final var fieldsAudiobookContributors = apiRequest.fieldsAudiobookContributors();
        final var fieldsMusicGenres = apiRequest.fieldsMusicGenres();
        final var fieldsProviders = apiRequest.fieldsProviders();
        final var limitNarrators = apiRequest.limitNarrators();
        final var limitMusicGenres = apiRequest.limitMusicGenres();
        final var include = apiRequest.include();
        final var contentType = apiRequest.contentType();
        return audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(id, fieldsAudiobooks, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitNarrators, limitMusicGenres, include, contentType);
    }

    /**
     * Get the associated audiobook resource.
     * 
     * @param id The id parameter (required)
     * @param fieldsAudiobooks the field(s) to include for returned resource(s) of type <code>audiobooks</code> (optional)
     * @param fieldsAudiobookContributors the field(s) to include for returned resource(s) of type <code>audiobookContributors</code> (optional)
     * @param fieldsMusicGenres the field(s) to include for returned resource(s) of type <code>musicGenres</code> (optional)
     * @param fieldsProviders the field(s) to include for returned resource(s) of type <code>providers</code> (optional)
     * @param limitNarrators The limitNarrators parameter (optional)
     * @param limitMusicGenres The limitMusicGenres parameter (optional)
     * @param include relationship(s) to include in the compound document (optional)
     * @param contentType the content type to request in the Accept header (required)
     * @return One of AudiobookResponse for "application/json" or W3Audiobook for "application/vnd.apple.w3-audiobook+json", containing the data object
     * @throws ApiException if fails to make API call
     */
    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public OneOfAudiobookDownloadsAudiobookGetToOneRelated audiobookDownloadsAudiobookGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> fieldsMusicGenres, @Nullable List<String> fieldsProviders, @Nullable Integer limitNarrators, @Nullable Integer limitMusicGenres, @Nullable List<String> include, @Nonnull String contentType) throws ApiException {
        // Same flow as the request-object overload, but here any argument may be null, so the null
        // checks in the request builder are what guard this route.
        ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelated> localVarResponse = audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(id, fieldsAudiobooks, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders,
                limitNarrators, limitMusicGenres, include, contentType);
        return localVarResponse.getData();
    }

    private ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelated> audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(
            @Nonnull String id, @Nullable List<String> fieldsAudiobooks,
            @Nullable List<String> fieldsAudiobookContributors,
            @Nullable List<String> fieldsMusicGenres,
            @Nullable List<String> fieldsProviders,
            @Nullable Integer limitNarrators,
            @Nullable Integer limitMusicGenres,
            @Nullable List<String> include,
            @Nonnull String contentType
    ) throws ApiException {
        // Sends the request synchronously and takes the body as an InputStream, which makeResponse
        // reads directly into the target model.
        HttpRequest.Builder localVarRequestBuilder = audiobookDownloadsAudiobookGetToOneRelatedRequestBuilder(id, fieldsAudiobooks, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitNarrators, limitMusicGenres, include, contentType);
        try {
            final var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                // Runs before the status check, so the response interceptor also sees error
                // responses.
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division keeps only the status class: 204 / 100 = 2 passes, while 404 / 100
            // = 4 and 500 / 100 = 5 become an ApiException built from the response.
            if (((localVarResponse.statusCode() / 100) != 2)) {
                throw getApiException("audiobookDownloadsAudiobookGetToOneRelated", localVarResponse);
            }
            // Passes the header map and body stream on; makeResponse decides between the two model
            // types.
            return OneOfAudiobookDownloadsAudiobookGetToOneRelated.makeResponse(localVarResponse.statusCode(), localVarResponse.headers().map(), localVarResponse.body(), memberVarObjectMapper);
        } catch (IOException e) {
            // Network and parsing failures, including those raised inside makeResponse, are
            // wrapped so callers only handle ApiException.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before wrapping, so code further up the stack can
            // still tell that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookDownloadsAudiobookGetToOneRelatedRequestBuilder(
            @Nonnull String id, @Nullable List<String> fieldsAudiobooks,
            @Nullable List<String> fieldsAudiobookContributors,
            @Nullable List<String> fieldsMusicGenres,
            @Nullable List<String> fieldsProviders,
            @Nullable Integer limitNarrators,
            @Nullable Integer limitMusicGenres,
            @Nullable List<String> include,
            @Nonnull String contentType 
    ) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // Uses status 400 because this is a local argument error; no request has been sent at
            // this point.
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobookDownloadsAudiobookGetToOneRelated");
        }
        // verify the required parameter 'contentType' is set
        if (contentType == null) {
            throw new ApiException(400, "Missing the required parameter 'contentType' when calling audiobookDownloadsAudiobookGetToOneRelated");
        }
        // Only the two media types that makeResponse can decode are allowed, so an Accept value
        // that no parsing branch handles is rejected before sending.
        if (!Set.of("application/vnd.apple.w3-audiobook+json","application/json").contains(contentType)) {
            throw new ApiException(400, "The contentType value of " + contentType + " is invalid for calling audiobookDownloadsAudiobookGetToOneRelated");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // Substitutes the URL-encoded id into the {id} placeholder of the path template.
        String localVarPath =
                "/v1/audiobookDownloads/{id}/audiobook"
                        .replace("{" + "id" + "}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // List parameters use the csv collection format under their bracketed query names, such as
        // fields[audiobooks]; the two limits use the overload without a collection format.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookContributors]", fieldsAudiobookContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[providers]", fieldsProviders));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[narrators]", limitNarrators));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

        // With no query pairs the URI is just the base plus the path; otherwise the pairs are
        // added after a question mark.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Each pair is written as name=value and the pairs are joined with ampersands; nothing
            // is encoded at this step, so names and values go into the URI exactly as the Pair
            // holds them.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }

        // Sends the caller's chosen media type as Accept; the server's Content-Type in reply then
        // selects the parsing branch in makeResponse.
        localVarRequestBuilder.header("Accept", contentType);

        // A GET without a body; the method is set explicitly together with an empty body
        // publisher.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // The timeout applies to this one request only if one is configured; without it the
        // request has no per-request timeout set here.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // The request interceptor runs last, so it sees the final URI, headers and timeout and
            // can change any of them.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        // Returns the builder rather than a built request; the caller calls build() just before
        // sending.
        return localVarRequestBuilder;
    }

    /**
     * Create an audiobook download request.
     * This version accepts a request object that contains all parameters.
     *
     * @param apiRequest The request object containing all parameters.
     * @return AudiobookDownloadResponse
     * @throws ApiException if fails to make API call
     */
    public AudiobookDownloadResponse audiobookDownloadsCreateInstance(@Nonnull AudiobookDownloadsCreateInstanceApiRequest apiRequest) throws ApiException {
        // Passes only the body model to the send path and returns the decoded
        // AudiobookDownloadResponse without status or headers.
        return audiobookDownloadsCreateInstanceWithHttpInfo(apiRequest.audiobookDownloadCreateRequest()).getData();
    }

    /**
     * Request container for the audiobookDownloadsCreateInstance operation.
     * The audiobookDownloadCreateRequest is required.
     */
    public static final class AudiobookDownloadsCreateInstanceApiRequest {
        private final AudiobookDownloadCreateRequest audiobookDownloadCreateRequest;

        private AudiobookDownloadsCreateInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The body model is the only parameter of this operation, so it must be present before
            // a request object can exist.
            audiobookDownloadCreateRequest = Objects.requireNonNull(builder.audiobookDownloadCreateRequest, "audiobookDownloadCreateRequest cannot be null");
        }

        public AudiobookDownloadCreateRequest audiobookDownloadCreateRequest() {
            return audiobookDownloadCreateRequest;
        }

        /**
         * Execute the audiobookDownloadsCreateInstance operation on the given API.
         *
         * @param api the API instance to execute on
         * @return AudiobookDownloadResponse
         * @throws ApiException if fails to make API call
         */
        public AudiobookDownloadResponse executeUsingApi(@Nonnull AudiobookDownloadsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Goes back through the request-object overload, so this path and the direct call
            // behave the same.
            return api.audiobookDownloadsCreateInstance(this);
        }

        @Nonnull
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private AudiobookDownloadCreateRequest audiobookDownloadCreateRequest;

            public Builder audiobookDownloadCreateRequest(@Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest) {
                // Rejects null at once, so build() only fails if this setter was never called.
                this.audiobookDownloadCreateRequest = Objects.requireNonNull(audiobookDownloadCreateRequest, "audiobookDownloadCreateRequest cannot be null");
                return this;
            }

            @Nonnull
            public AudiobookDownloadsCreateInstanceApiRequest build() {
                // Each call creates a new request object; a Builder with no body model makes the
                // constructor throw.
                return new AudiobookDownloadsCreateInstanceApiRequest(this);
            }
        }
    }

    /**
     * Create an audiobook download request.
     * 
     * @param audiobookDownloadCreateRequest The audiobookDownloadCreateRequest parameter (required)
     * @return AudiobookDownloadResponse
     * @throws ApiException if fails to make API call
     */
    public AudiobookDownloadResponse audiobookDownloadsCreateInstance(@Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest) throws ApiException {
        // Status code and headers are dropped; only the decoded body is returned.
        ApiResponse<AudiobookDownloadResponse> localVarResponse = audiobookDownloadsCreateInstanceWithHttpInfo(audiobookDownloadCreateRequest);
        return localVarResponse.getData();
    }

    private ApiResponse<AudiobookDownloadResponse> audiobookDownloadsCreateInstanceWithHttpInfo(
            @Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest
    ) throws ApiException {
        // Building the request, including serializing the body, happens before the try block, so
        // its ApiException passes straight through.
        HttpRequest.Builder localVarRequestBuilder = audiobookDownloadsCreateInstanceRequestBuilder(audiobookDownloadCreateRequest);
        try {
            final var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                // As with the GET, the response interceptor runs before the status check and so
                // also sees failed responses.
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Any 2xx status is accepted: 201 / 100 = 2 passes, while 409 / 100 = 4 throws.
            if (((localVarResponse.statusCode() / 100) != 2)) {
                throw getApiException("audiobookDownloadsCreateInstance", localVarResponse);
            }
            // Unlike the GET, this path has a single response type and reads it through a
            // TypeReference; a null body gives an ApiResponse with null data.
            return new ApiResponse<>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AudiobookDownloadResponse>() {})
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the interruption is not lost when it is wrapped in
            // ApiException.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookDownloadsCreateInstanceRequestBuilder(@Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest) throws ApiException {
        // verify the required parameter 'audiobookDownloadCreateRequest' is set
        if (audiobookDownloadCreateRequest == null) {
            // Reached only through the flat overload, because the request-object route already
            // rejects a null body model.
            throw new ApiException(400, "Missing the required parameter 'audiobookDownloadCreateRequest' when calling audiobookDownloadsCreateInstance");
        }
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath =
                "/v1/audiobookDownloads"
                ;

        // The path has no placeholders and the operation has no query parameters, so the URI is
        // just the base plus the fixed path.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

        // JSON in both directions, since there is only one media type to request for this
        // operation.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {
            // Serializes the body before the method is set, so a mapping failure becomes an
            // ApiException and no request is ever sent.
            final var localVarPostBody = memberVarObjectMapper.writeValueAsBytes(audiobookDownloadCreateRequest);
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        // As in the GET builder, the read timeout is added only when one is configured.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // Called last, after the method and body are set, so the interceptor can change
            // anything set above.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
}
