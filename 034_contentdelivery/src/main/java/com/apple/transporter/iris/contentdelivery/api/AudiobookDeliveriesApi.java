package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.AudiobookContributorsResponse;
import com.apple.transporter.iris.contentdelivery.model.AudiobookDeliveriesResponse;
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
 * Client for the audiobookDeliveries endpoints. Each operation follows the same chain: a
 * request-object overload unpacks its fields, a positional overload calls a private WithHttpInfo
 * method, and that method sends the request built by a private RequestBuilder method. Public
 * methods return only the response body, while the WithHttpInfo methods also carry the status code
 * and headers.
 */
public class AudiobookDeliveriesApi extends AbstractApi {

    /**
     * All HTTP state (client, base URI, object mapper, timeout, interceptors) comes through the
     * superclass from this ApiClient, so APIs built on the same ApiClient share that
     * configuration.
     */
    public AudiobookDeliveriesApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Builds its own ApiClient with default settings, so none of another client's configuration
     * applies here.
     */
    public AudiobookDeliveriesApi() {
        this(new ApiClient());
    }

	/**
	* List subresource by parent resource ID (audiobook-contributors)
	* Get a list of to-many resources related from one resource to another.
	* @param apiRequest the request object to be used by the operation
	* @throws ApiException if fails to make API call
	* @return AudiobookContributorsResponse
	*/
    public AudiobookContributorsResponse audiobookDeliveriesAudiobookContributorsGetToManyRelated(@Nonnull AudiobookDeliveriesAudiobookContributorsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // The status code and headers in the ApiResponse are dropped here; only the deserialized
        // body is returned, and it is null when the response had no body.
        return audiobookDeliveriesAudiobookContributorsGetToManyRelatedWithHttpInfo(apiRequest).getData();
    }

	/**
	* List subresource by parent resource ID (audiobook-contributors)
	* Get a list of to-many resources related from one resource to another.
	* @param apiRequest the request object to be used by the operation
	* @throws ApiException if fails to make API call
	* @return ApiResponse&lt;AudiobookContributorsResponse&gt;
	*/
    private ApiResponse<AudiobookContributorsResponse> audiobookDeliveriesAudiobookContributorsGetToManyRelatedWithHttpInfo(@Nonnull AudiobookDeliveriesAudiobookContributorsGetToManyRelatedApiRequest apiRequest) throws ApiException {
        // A null request object fails here with a NullPointerException before any HTTP work. Note
        // that a null id on the positional overload becomes an ApiException instead.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
		final String id = apiRequest.id();
		final List<String> fieldsAudiobookDeliveries = apiRequest.fieldsAudiobookDeliveries();
		final List<String> fieldsAudiobookContributors = apiRequest.fieldsAudiobookContributors();
		final List<String> fieldsContributors = apiRequest.fieldsContributors();
		final Integer limit = apiRequest.limit();
		final List<String> include = apiRequest.include();
        // The request object guarantees a non-null id, so the id check in the request builder
        // cannot fail on this path.
        return audiobookDeliveriesAudiobookContributorsGetToManyRelatedWithHttpInfo(id, fieldsAudiobookDeliveries, fieldsAudiobookContributors, fieldsContributors, limit, include);
    }

	/**
	* List subresource by parent resource ID (audiobook-contributors)
	* @param id The id of the resource to fetch the related resources. (required)
	* @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
	* @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
	* @param fieldsContributors the fields to include for returned resources of type contributors (optional)
	* @param limit the maximum number of related resources to return (optional)
	* @param include relationship data to include in the response (optional)
	* @throws ApiException if fails to make API call
	* @return AudiobookContributorsResponse
	*/
    public AudiobookContributorsResponse audiobookDeliveriesAudiobookContributorsGetToManyRelated(@Nonnull String id, @Nullable List<String> fieldsAudiobookDeliveries, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> fieldsContributors, @Nullable Integer limit, @Nullable List<String> include) throws ApiException {
        ApiResponse<AudiobookContributorsResponse> localVarResponse = audiobookDeliveriesAudiobookContributorsGetToManyRelatedWithHttpInfo(id, fieldsAudiobookDeliveries, fieldsAudiobookContributors, fieldsContributors, limit, include);
        return localVarResponse.getData();
    }

	/**
	* List subresource by parent resource ID (audiobook-contributors)
	* Get a list of to-many resources related from one resource to another.
	* @param id The id of the resource to fetch the related resources. (required)
	* @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
	* @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
	* @param fieldsContributors the fields to include for returned resources of type contributors (optional)
	* @param limit the maximum number of related resources to return (optional)
	* @param include relationship data to include in the response (optional)
	* @throws ApiException if fails to make API call
	* @return ApiResponse&lt;AudiobookContributorsResponse&gt;
	*/
    private ApiResponse<AudiobookContributorsResponse> audiobookDeliveriesAudiobookContributorsGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsAudiobookDeliveries, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> fieldsContributors, @Nullable Integer limit, @Nullable List<String> include) throws ApiException {
        // Validation errors from the builder are thrown before anything is sent, so no network
        // call happens for a missing id.
        HttpRequest.Builder localVarRequestBuilder = audiobookDeliveriesAudiobookContributorsGetToManyRelatedRequestBuilder(id, fieldsAudiobookDeliveries, fieldsAudiobookContributors, fieldsContributors, limit, include);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());

            // The response interceptor sees every response, including non-2xx ones, before the
            // status check. The body stream is still unread at that point, so an interceptor that
            // consumes it leaves nothing for the mapper or the error message.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            // Integer division groups codes by their first digit: 200 and 204 give 2 and pass,
            // while 304 gives 3 and 404 gives 4, which throw. Only 2xx responses reach
            // deserialization.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobookDeliveriesAudiobookContributorsGetToManyRelated", localVarResponse);
            }

            // When the body is null the data is null, so callers of the public method can receive
            // null without any exception.
            return new ApiResponse<AudiobookContributorsResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                    localVarResponse.body(),
                    new TypeReference<AudiobookContributorsResponse>() {
                    }
                )
            );
        } catch (IOException e) {
            // Transport and JSON parse failures are both wrapped as ApiException, so callers see a
            // single checked exception type.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code higher up the stack can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

	/**
	* Build request builder for audiobookDeliveriesAudiobookContributorsGetToManyRelated
	* @param id The id of the resource to fetch the related resources. (required)
	* @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
	* @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
	* @param fieldsContributors the fields to include for returned resources of type contributors (optional)
	* @param limit the maximum number of related resources to return (optional)
	* @param include relationship data to include in the response (optional)
	* @throws ApiException if fails to make API call
	* @return the request builder
	*/
    private HttpRequest.Builder audiobookDeliveriesAudiobookContributorsGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsAudiobookDeliveries, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> fieldsContributors, @Nullable Integer limit, @Nullable List<String> include) throws ApiException {
        // This returns a local 400-style ApiException for a null id without contacting the server,
        // which mirrors a server-side validation error.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobookDeliveriesAudiobookContributorsGetToManyRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is URL-encoded before substitution, so characters such as '/' or '?' in an id
        // cannot change the path or start a query.
        String localVarPath = "/v1/audiobookDeliveries/{id}/audiobookContributors"
            .replace("{id}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Parameters are appended in a fixed order, which becomes their order in the query string.
        // List values use the "csv" collection format, so one name carries all of the list's
        // values.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookDeliveries]", fieldsAudiobookDeliveries));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookContributors]", fieldsAudiobookContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[contributors]", fieldsContributors));
        // Integer parameters use the two-argument form with no collection format. Null optional
        // values are passed through, and the helper decides what they contribute.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

        // With no pairs, the URI is the base URI plus the path with no trailing '?'.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
          StringJoiner queryJoiner = new StringJoiner("&");
          // Each pair becomes name=value joined by '&'. For example, fields[contributors] with two
          // values and a limit of 5 produce two segments separated by '&'.
          localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
          if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
          }
          // URI.create throws an unchecked IllegalArgumentException if the assembled string is not
          // a valid URI. That exception is not an ApiException.
          localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        }
        // This endpoint has only a JSON representation, so Accept is fixed rather than taken from
        // the caller.
        localVarRequestBuilder.header("Accept", "application/json");

        // GET requests carry no body. The method is set after the URI and headers, but the builder
        // accepts them in any order.
        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // The timeout applies to this single request and only when one is configured. Otherwise
        // the HttpClient's own behaviour applies.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, so it sees the final URI, headers, method and timeout
        // and can override any of them.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * A request object providing the parameters for the audiobookDeliveriesAudiobookContributorsGetToManyRelated operation.
     * This class is immutable. In order to create a populated instance, use the nested {@link Builder}.
     */
    public static final class AudiobookDeliveriesAudiobookContributorsGetToManyRelatedApiRequest {
        private final String id;
        private final List<String> fieldsAudiobookDeliveries;
        private final List<String> fieldsAudiobookContributors;
        private final List<String> fieldsContributors;
        private final Integer limit;
        private final List<String> include;

        /**
         * A missing id surfaces here as a NullPointerException from build(), not as an
         * ApiException.
         */
        private AudiobookDeliveriesAudiobookContributorsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // List references are stored exactly as the builder holds them, so later changes the
            // caller makes to those lists are visible through this object.
            this.fieldsAudiobookDeliveries = builder.fieldsAudiobookDeliveries;
            this.fieldsAudiobookContributors = builder.fieldsAudiobookContributors;
            this.fieldsContributors = builder.fieldsContributors;
            this.limit = builder.limit;
            this.include = builder.include;
        }

        /**
         * Get id
         * @return id
         */
        public String id() {
            return this.id;
        }

        /**
         * the fields to include for returned resources of type audiobookDeliveries
         * @return fields[audiobookDeliveries]
         */
        public List<String> fieldsAudiobookDeliveries() {
            return this.fieldsAudiobookDeliveries;
        }

        /**
         * the fields to include for returned resources of type audiobookContributors
         * @return fields[audiobookContributors]
         */
        public List<String> fieldsAudiobookContributors() {
            return this.fieldsAudiobookContributors;
        }

        /**
         * the fields to include for returned resources of type contributors
         * @return fields[contributors]
         */
        public List<String> fieldsContributors() {
            return this.fieldsContributors;
        }

        /**
         * the maximum number of related resources to return
         * @return limit
         */
        public Integer limit() {
            return this.limit;
        }

        /**
         * relationship data to include in the response
         * @return include
         */
        public List<String> include() {
            return this.include;
        }

        /**
         * Execute the corresponding operation using the supplied AudiobookDeliveriesApi.
         * 
         * @param api the {@link com.apple.transporter.iris.contentdelivery.api.AudiobookDeliveriesApi} used to execute this operation.
         * @return the result of executing this request.
         * @throws ApiException if fails to execute the API call.
         */
        public AudiobookContributorsResponse executeUsingApi(@Nonnull AudiobookDeliveriesApi api) throws ApiException {
            // This simply delegates, so the same request object can be run against different API
            // instances with different client settings.
            Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookDeliveriesAudiobookContributorsGetToManyRelated(this);
        }

        /**
         * Create a new builder instance.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder.
         */
        public static class Builder {
            private String id;
            private List<String> fieldsAudiobookDeliveries;
            private List<String> fieldsAudiobookContributors;
            private List<String> fieldsContributors;
            private Integer limit;
            private List<String> include;

            public Builder() {
            }

            /**
             * This rejects null eagerly, so a null id fails at the call site rather than later in
             * build().
             */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }
            /**
             * Passing null clears any value set earlier, so the parameter is omitted again.
             */
            public Builder fieldsAudiobookDeliveries(@Nullable List<String> fieldsAudiobookDeliveries) {
                this.fieldsAudiobookDeliveries = fieldsAudiobookDeliveries;
                return this;
            }
            public Builder fieldsAudiobookContributors(@Nullable List<String> fieldsAudiobookContributors) {
                this.fieldsAudiobookContributors = fieldsAudiobookContributors;
                return this;
            }
            public Builder fieldsContributors(@Nullable List<String> fieldsContributors) {
                this.fieldsContributors = fieldsContributors;
                return this;
            }
            /**
             * Null leaves the limit to the server default. No range check is made on the client
             * side.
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
     		 * Call this method to build a new instance of the immutable {@link AudiobookDeliveriesAudiobookContributorsGetToManyRelatedApiRequest}. 
			 * @return newly built and fully-initialized and validated {@link AudiobookDeliveriesAudiobookContributorsGetToManyRelatedApiRequest}.
    		 */
            public AudiobookDeliveriesAudiobookContributorsGetToManyRelatedApiRequest build() {
                // The only validation applied is the non-null id check in the constructor.
                return new AudiobookDeliveriesAudiobookContributorsGetToManyRelatedApiRequest(this);
            }
        }
    }

	/**
	* Fetch associated audiobook (single)
	* @param apiRequest the request object to be used by the operation
	* @throws ApiException if fails to make API call
	* @return OneOfAudiobookDeliveriesAudiobookGetToOneRelated
	*/
    public OneOfAudiobookDeliveriesAudiobookGetToOneRelated audiobookDeliveriesAudiobookGetToOneRelated(@Nonnull AudiobookDeliveriesAudiobookGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // The returned wrapper holds exactly one of the two representations, chosen by the
        // response Content-Type. It is null when the response had no body.
        return audiobookDeliveriesAudiobookGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }

	/**
	* Fetch associated audiobook (single)
	* @param apiRequest the request object to be used by the operation
	* @throws ApiException if fails to make API call
	* @return ApiResponse&lt;OneOfAudiobookDeliveriesAudiobookGetToOneRelated&gt;
	*/
    private ApiResponse<OneOfAudiobookDeliveriesAudiobookGetToOneRelated> audiobookDeliveriesAudiobookGetToOneRelatedWithHttpInfo(@Nonnull AudiobookDeliveriesAudiobookGetToOneRelatedApiRequest apiRequest) throws ApiException {
        // A null request object fails here with a NullPointerException. A request object always
        // carries a non-null contentType, because the builder defaults it and rejects null.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
		final String id = apiRequest.id();
		final List<String> fieldsAudiobooks = apiRequest.fieldsAudiobooks();
		final List<String> fieldsAudiobookContributors = apiRequest.fieldsAudiobookContributors();
		final List<String> fieldsMusicGenres = apiRequest.fieldsMusicGenres();
		final List<String> fieldsProviders = apiRequest.fieldsProviders();
		final Integer limitNarrators = apiRequest.limitNarrators();
		final Integer limitMusicGenres = apiRequest.limitMusicGenres();
		final List<String> include = apiRequest.include();
		// This value is sent as Accept and decides which representation the server returns and
		// which branch of makeResponse parses it.
		final String contentType = apiRequest.contentType();
        return audiobookDeliveriesAudiobookGetToOneRelatedWithHttpInfo(id, fieldsAudiobooks, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitNarrators, limitMusicGenres, include, contentType);
    }

    /**
     * Represents one of the following oneOf options: AudiobookResponse  or W3Audiobook
     */
    public static class OneOfAudiobookDeliveriesAudiobookGetToOneRelated {
        /**
         * Final and non-null. The payload fields are not final, but they are assigned only in the
         * constructors.
         */
        private final String contentType;
        private AudiobookResponse someAudiobookResponse;
        private W3Audiobook someW3Audiobook;

        /**
         * Use this constructor to create an instance containing an object that conforms to the schema for: AudiobookResponse 
		 * @param contentType in this case "application/json"
         * @param someAudiobookResponse the object
         */
        private OneOfAudiobookDeliveriesAudiobookGetToOneRelated(
        	@Nonnull String contentType, 
        	@Nonnull AudiobookResponse someAudiobookResponse
        ) {
            // Only contentType is checked for null here; the payload argument is stored as given.
            this.contentType = Objects.requireNonNull(contentType);
            this.someAudiobookResponse = someAudiobookResponse;
        }

        /**
         * Use this constructor to create an instance containing an object that conforms to the schema for: W3Audiobook 
		 * @param contentType in this case "application/vnd.apple.w3-audiobook+json"
         * @param someW3Audiobook the object
         */
        private OneOfAudiobookDeliveriesAudiobookGetToOneRelated(
        	@Nonnull String contentType, 
        	@Nonnull W3Audiobook someW3Audiobook
        ) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someW3Audiobook = someW3Audiobook;
        }

        /**
         * Get the content type of this instance.
         * @return the value of the HTTP Content-Type header that yielded this instance.
         */
        @Nonnull
        public String getContentType() {
            return this.contentType;
        }

        /**
         * Get the object, if any, that conforms to the AudiobookResponse  schema.
         * @return the value of type AudiobookResponse that was contained in this instance or {@link Optional#empty()} if this instance does not contain an object conforming to the AudiobookResponse  schema.
         */
        public Optional<AudiobookResponse> getAudiobookResponse() {
            // This is empty when the instance holds the W3Audiobook representation.
            return Optional.ofNullable(someAudiobookResponse);
        }

        /**
         * Get the object, if any, that conforms to the W3Audiobook schema.
         * @return the value of type W3Audiobook that was contained in this instance or {@link Optional#empty()} if this instance does not contain an object conforming to the W3Audiobook schema.
         */
        public Optional<W3Audiobook> getW3Audiobook() {
            // This is empty when the instance holds the AudiobookResponse representation.
            return Optional.ofNullable(someW3Audiobook);
        }

        /**
         * Provide an approved api response where the data is one of the possible oneOf options.
         * 
         * @param statusCode the HTTP status code this response applies to.
         * @param headers the headers of this response.
         * @param inputStream the HTTP response body. This will be <code>null</code> if the response's body was empty.
         * @param objectMapper the object mapper to use for deserialization.
         * @return a response instance wrapping one of the possible oneOf options.
         * @throws IOException Signals that an I/O exception has occurred.
         * @throws ApiException if the response cannot be mapped to one of the possible oneOf options.
         */
        public static ApiResponse<OneOfAudiobookDeliveriesAudiobookGetToOneRelated> makeResponse(
                int statusCode,
                @Nonnull Map<String, List<String>> headers,
        		@Nullable InputStream inputStream, 
                @Nonnull ObjectMapper objectMapper
        ) throws ApiException, IOException {
    		// These checks run before the body is inspected, so missing headers or a missing
    		// mapper fail even for empty bodies.
    		Objects.requireNonNull(headers, "headers cannot be null");
    		Objects.requireNonNull(objectMapper, "objectMapper cannot be null");

            // With no body there is nothing to dispatch on, so the response carries null data
            // regardless of Content-Type.
            if (null == inputStream) {
                return new ApiResponse<OneOfAudiobookDeliveriesAudiobookGetToOneRelated>(
                    statusCode,
                    headers,
                    null
                );
            }

            // Both header spellings are tried, exact case first and then lowercase. Only the first
            // value is used.
            List<String> contentTypeList = headers.get("Content-Type");
            if (null == contentTypeList) {
                contentTypeList = headers.get("content-type");
            }
            String contentType = contentTypeList.get(0);

            // Matching is exact string equality. A header such as "application/json;
            // charset=utf-8" matches neither branch and leads to the exception below. Only status
            // 200 is mapped, so any other 2xx response with a body also throws.
            if (200 == statusCode && "application/vnd.apple.w3-audiobook+json".equals(contentType)) {
                // The stream is read only by the branch that matched, so it is consumed at most
                // once for parsing.
                final W3Audiobook result = objectMapper.readValue(inputStream, W3Audiobook.class);
                final OneOfAudiobookDeliveriesAudiobookGetToOneRelated data = new OneOfAudiobookDeliveriesAudiobookGetToOneRelated(contentType, result);
                return new ApiResponse<OneOfAudiobookDeliveriesAudiobookGetToOneRelated>(
                    statusCode,
                    headers,
                    data
                );
            }

            // This is checked after the vendor type. The two strings are distinct, so the order
            // does not change which branch wins for an exact match.
            if (200 == statusCode && "application/json".equals(contentType)) {
                final AudiobookResponse result = objectMapper.readValue(inputStream, AudiobookResponse.class);
                final OneOfAudiobookDeliveriesAudiobookGetToOneRelated data = new OneOfAudiobookDeliveriesAudiobookGetToOneRelated(contentType, result);
                return new ApiResponse<OneOfAudiobookDeliveriesAudiobookGetToOneRelated>(
                    statusCode,
                    headers,
                    data
                );
            }

            // This is reached for a 2xx response whose status and Content-Type pair has no
            // mapping. The message includes the operation name, the status, the stream-derived
            // text, and the unmatched content type.
            final String message = AbstractApi.formatExceptionMessage("audiobookDeliveriesAudiobookGetToOneRelated", statusCode, inputStream)
                + "; could not build a response object for content type: " + contentType
                + ".";
            throw new ApiException(message);
        }
    }

	/**
	* Fetch associated audiobook (single)
	* @param id the id of the audiobookDeliveries (required)
	* @param fieldsAudiobooks the fields to include for returned resources of type audiobooks (optional)
	* @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
	* @param fieldsMusicGenres the fields to include for returned resources of type musicGenres (optional)
	* @param fieldsProviders the fields to include for returned resources of type providers (optional)
	* @param limitNarrators maximum number of related narrators returned (when they are included) (optional)
	* @param limitMusicGenres maximum number of related primaryGenres returned (when they are included) (optional)
	* @param include relationship data to include in the response (optional)
	* @param contentType the content type requested via the Accept header. (required)
	* @throws ApiException if fails to make API call
	* @return OneOfAudiobookDeliveriesAudiobookGetToOneRelated
	*/
    public OneOfAudiobookDeliveriesAudiobookGetToOneRelated audiobookDeliveriesAudiobookGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> fieldsMusicGenres, @Nullable List<String> fieldsProviders, @Nullable Integer limitNarrators, @Nullable Integer limitMusicGenres, @Nullable List<String> include, @Nonnull String contentType) throws ApiException {
        // Returns only the wrapper. The caller inspects getContentType or the Optional getters to
        // tell which representation arrived.
        ApiResponse<OneOfAudiobookDeliveriesAudiobookGetToOneRelated> localVarResponse = audiobookDeliveriesAudiobookGetToOneRelatedWithHttpInfo(id, fieldsAudiobooks, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitNarrators, limitMusicGenres, include, contentType);
        return localVarResponse.getData();
    }

	/**
	* Fetch associated audiobook (single)
	* @param id the id of the audiobookDeliveries (required)
	* @param fieldsAudiobooks the fields to include for returned resources of type audiobooks (optional)
	* @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
	* @param fieldsMusicGenres the fields to include for returned resources of type musicGenres (optional)
	* @param fieldsProviders the fields to include for returned resources of type providers (optional)
	* @param limitNarrators maximum number of related narrators returned (when they are included) (optional)
	* @param limitMusicGenres maximum number of related primaryGenres returned (when they are included) (optional)
	* @param include relationship data to include in the response (optional)
	* @param contentType the content type requested via the Accept header. (required)
	* @throws ApiException if fails to make API call
	* @return ApiResponse&lt;OneOfAudiobookDeliveriesAudiobookGetToOneRelated&gt;
	*/
    private ApiResponse<OneOfAudiobookDeliveriesAudiobookGetToOneRelated> audiobookDeliveriesAudiobookGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> fieldsMusicGenres, @Nullable List<String> fieldsProviders, @Nullable Integer limitNarrators, @Nullable Integer limitMusicGenres, @Nullable List<String> include, @Nonnull String contentType) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = audiobookDeliveriesAudiobookGetToOneRelatedRequestBuilder(id, fieldsAudiobooks, fieldsAudiobookContributors, fieldsMusicGenres, fieldsProviders, limitNarrators, limitMusicGenres, include, contentType);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());

            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            // Non-2xx responses throw before makeResponse is reached, so makeResponse only ever
            // sees 2xx status codes on this path.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobookDeliveriesAudiobookGetToOneRelated", localVarResponse);
            }

            // Unlike the single-type operations, deserialization is delegated so the Content-Type
            // header can pick the target class.
            return OneOfAudiobookDeliveriesAudiobookGetToOneRelated.makeResponse(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body(),
                memberVarObjectMapper
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

	/**
	* Build request builder for audiobookDeliveriesAudiobookGetToOneRelated
	* @param id the id of the audiobookDeliveries (required)
	* @param fieldsAudiobooks the fields to include for returned resources of type audiobooks (optional)
	* @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
	* @param fieldsMusicGenres the fields to include for returned resources of type musicGenres (optional)
	* @param fieldsProviders the fields to include for returned resources of type providers (optional)
	* @param limitNarrators maximum number of related narrators returned (when they are included) (optional)
	* @param limitMusicGenres maximum number of related primaryGenres returned (when they are included) (optional)
	* @param include relationship data to include in the response (optional)
	* @param contentType the content type requested via the Accept header. (required)
	* @throws ApiException if fails to make API call
	* @return the request builder
	*/
    private HttpRequest.Builder audiobookDeliveriesAudiobookGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookContributors, @Nullable List<String> fieldsMusicGenres, @Nullable List<String> fieldsProviders, @Nullable Integer limitNarrators, @Nullable Integer limitMusicGenres, @Nullable List<String> include, @Nonnull String contentType) throws ApiException {
        // The required checks run in order: id, then contentType, then the allowed-values test.
        // The first failure is the one reported.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobookDeliveriesAudiobookGetToOneRelated");
        }

        if (contentType == null) {
            throw new ApiException(400, "Missing the required parameter 'contentType' when calling audiobookDeliveriesAudiobookGetToOneRelated");
        }

        // The allowed set is exactly the two representations makeResponse can parse. Adding a
        // value here without a matching branch there would accept requests whose responses cannot
        // be mapped.
        Set<String> allowedContentTypeValues = Set.of(
            "application/vnd.apple.w3-audiobook+json",
            "application/json");
        // The comparison is case-sensitive and exact, so "Application/JSON" or a value with
        // parameters is rejected locally as a 400.
        if (!allowedContentTypeValues.contains(contentType)) {
            throw new ApiException(400, "The contentType value of " + contentType + " is invalid for calling audiobookDeliveriesAudiobookGetToOneRelated");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath = "/v1/audiobookDeliveries/{id}/audiobook"
            .replace("{id}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookContributors]", fieldsAudiobookContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[providers]", fieldsProviders));
        // The bracketed limit names apply only to the related resources pulled in through include.
        // For example, limit[narrators] with a value of 3 is sent as its own pair.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[narrators]", limitNarrators));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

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
        // The caller's validated content type becomes the Accept header, which is what lets the
        // server pick the representation.
        localVarRequestBuilder.header("Accept", contentType);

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
     * A request object providing the parameters for the audiobookDeliveriesAudiobookGetToOneRelated operation.
     * This class is immutable. In order to create a populated instance, use the nested {@link Builder}.
     */
    public static final class AudiobookDeliveriesAudiobookGetToOneRelatedApiRequest {
        private final String id;
        private final List<String> fieldsAudiobooks;
        private final List<String> fieldsAudiobookContributors;
        private final List<String> fieldsMusicGenres;
        private final List<String> fieldsProviders;
        private final Integer limitNarrators;
        private final Integer limitMusicGenres;
        private final List<String> include;
        private final String contentType;

        private AudiobookDeliveriesAudiobookGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Only the id is checked here. contentType needs no check because the builder field
            // starts non-null and its setter rejects null.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.fieldsAudiobookContributors = builder.fieldsAudiobookContributors;
            this.fieldsMusicGenres = builder.fieldsMusicGenres;
            this.fieldsProviders = builder.fieldsProviders;
            this.limitNarrators = builder.limitNarrators;
            this.limitMusicGenres = builder.limitMusicGenres;
            this.include = builder.include;
            // This is stored without being checked against the allowed set. An unsupported value
            // is rejected only when the request is built for sending.
            this.contentType = builder.contentType;
        }

        /**
         * the id of the audiobookDeliveries
         * @return id
         */
        public String id() {
            return this.id;
        }

        /**
         * the fields to include for returned resources of type audiobooks
         * @return fields[audiobooks]
         */
        public List<String> fieldsAudiobooks() {
            return this.fieldsAudiobooks;
        }

        /**
         * the fields to include for returned resources of type audiobookContributors
         * @return fields[audiobookContributors]
         */
        public List<String> fieldsAudiobookContributors() {
            return this.fieldsAudiobookContributors;
        }

        /**
         * the fields to include for returned resources of type musicGenres
         * @return fields[musicGenres]
         */
        public List<String> fieldsMusicGenres() {
            return this.fieldsMusicGenres;
        }

        /**
         * the fields to include for returned resources of type providers
         * @return fields[providers]
         */
        public List<String> fieldsProviders() {
            return this.fieldsProviders;
        }

        /**
         * maximum number of related narrators returned (when they are included)
         * @return limit[narrators]
         */
        public Integer limitNarrators() {
            return this.limitNarrators;
        }

        /**
         * maximum number of related primaryGenres returned (when they are included)
         * @return limit[musicGenres]
         */
        public Integer limitMusicGenres() {
            return this.limitMusicGenres;
        }

        /**
         * relationship data to include in the response
         * @return include
         */
        public List<String> include() {
            return this.include;
        }

        /**
         * the content type requested via the Accept header.
         * @return contentType
         */
        public String contentType() {
            return this.contentType;
        }

        /**
         * Execute the corresponding operation using the supplied AudiobookDeliveriesApi.
         * 
         * @param api the {@link com.apple.transporter.iris.contentdelivery.api.AudiobookDeliveriesApi} used to execute this operation.
         * @return the result of executing this request.
         * @throws ApiException if fails to execute the API call.
         */
        public OneOfAudiobookDeliveriesAudiobookGetToOneRelated executeUsingApi(@Nonnull AudiobookDeliveriesApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // The content type carried here is used for both the Accept header and the response
            // dispatch.
            return api.audiobookDeliveriesAudiobookGetToOneRelated(this);
        }

        /**
         * Create a new builder instance.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder.
         */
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
             * Defaults to plain JSON, so callers who never set it get the AudiobookResponse
             * representation.
             */
            private String contentType = "application/json";

            public Builder() {
            }

            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }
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
            /**
             * Null is rejected immediately. An unsupported but non-null value is accepted here and
             * fails later, at request time.
             */
            public Builder contentType(@Nonnull String contentType) {
                this.contentType = Objects.requireNonNull(contentType, "contentType cannot be null");
                return this;
            }

    		/**
     		 * Call this method to build a new instance of the immutable {@link AudiobookDeliveriesAudiobookGetToOneRelatedApiRequest}. 
			 * @return newly built and fully-initialized and validated {@link AudiobookDeliveriesAudiobookGetToOneRelatedApiRequest}.
    		 */
            public AudiobookDeliveriesAudiobookGetToOneRelatedApiRequest build() {
                return new AudiobookDeliveriesAudiobookGetToOneRelatedApiRequest(this);
            }
        }
    }

	/**
	* List audiobookDeliveries
	* @param apiRequest the request object to be used by the operation
	* @throws ApiException if fails to make API call
	* @return AudiobookDeliveriesResponse
	*/
    public AudiobookDeliveriesResponse audiobookDeliveriesGetCollection(@Nonnull AudiobookDeliveriesGetCollectionApiRequest apiRequest) throws ApiException {
        // Returns one page, sized by the limit parameter. Links to further pages, if any, are
        // inside the response body.
        return audiobookDeliveriesGetCollectionWithHttpInfo(apiRequest).getData();
    }

	/**
	* List audiobookDeliveries
	* @param apiRequest the request object to be used by the operation
	* @throws ApiException if fails to make API call
	* @return ApiResponse&lt;AudiobookDeliveriesResponse&gt;
	*/
    private ApiResponse<AudiobookDeliveriesResponse> audiobookDeliveriesGetCollectionWithHttpInfo(@Nonnull AudiobookDeliveriesGetCollectionApiRequest apiRequest) throws ApiException {
        // A null request object fails here with a NullPointerException. This operation has no
        // required parameters, so an empty builder produces a valid request.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
		final List<String> filterCreated = apiRequest.filterCreated();
		final List<String> filterStatus = apiRequest.filterStatus();
		final List<String> filterAudiobook = apiRequest.filterAudiobook();
		final List<String> fieldsAudiobookDeliveries = apiRequest.fieldsAudiobookDeliveries();
		final Integer limit = apiRequest.limit();
		final List<String> include = apiRequest.include();
		final List<String> fieldsAudiobooks = apiRequest.fieldsAudiobooks();
		final List<String> fieldsAudiobookContributors = apiRequest.fieldsAudiobookContributors();
		final Integer limitAudiobookContributors = apiRequest.limitAudiobookContributors();
        return audiobookDeliveriesGetCollectionWithHttpInfo(filterCreated, filterStatus, filterAudiobook, fieldsAudiobookDeliveries, limit, include, fieldsAudiobooks, fieldsAudiobookContributors, limitAudiobookContributors);
    }

	/**
	* List audiobookDeliveries
	* @param filterCreated filter by attribute 'created' (optional)
	* @param filterStatus filter by attribute 'status' (optional)
	* @param filterAudiobook filter by id(s) of related 'audiobook' (optional)
	* @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
	* @param limit the number of resources in the paginated response (optional)
	* @param include relationship data to include in the response (optional)
	* @param fieldsAudiobooks the fields to include for returned resources of type audiobooks (optional)
	* @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
	* @param limitAudiobookContributors maximum number of related audiobook contributors returned (when they are included) (optional)
	* @throws ApiException if fails to make API call
	* @return AudiobookDeliveriesResponse
	*/
    public AudiobookDeliveriesResponse audiobookDeliveriesGetCollection(@Nullable List<String> filterCreated, @Nullable List<String> filterStatus, @Nullable List<String> filterAudiobook, @Nullable List<String> fieldsAudiobookDeliveries, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookContributors, @Nullable Integer limitAudiobookContributors) throws ApiException {
        ApiResponse<AudiobookDeliveriesResponse> localVarResponse = audiobookDeliveriesGetCollectionWithHttpInfo(filterCreated, filterStatus, filterAudiobook, fieldsAudiobookDeliveries, limit, include, fieldsAudiobooks, fieldsAudiobookContributors, limitAudiobookContributors);
        return localVarResponse.getData();
    }

	/**
	* List audiobookDeliveries
	* @param filterCreated filter by attribute &#39;created&#39; (optional)
	* @param filterStatus filter by attribute &#39;status&#39; (optional)
	* @param filterAudiobook filter by id(s) of related &#39;audiobook&#39; (optional)
	* @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
	* @param limit the number of resources in the paginated response (optional)
	* @param include relationship data to include in the response (optional)
	* @param fieldsAudiobooks the fields to include for returned resources of type audiobooks (optional)
	* @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
	* @param limitAudiobookContributors maximum number of related audiobook contributors returned (when they are included) (optional)
	* @throws ApiException if fails to make API call
	* @return ApiResponse&lt;AudiobookDeliveriesResponse&gt;
	*/
    private ApiResponse<AudiobookDeliveriesResponse> audiobookDeliveriesGetCollectionWithHttpInfo(@Nullable List<String> filterCreated, @Nullable List<String> filterStatus, @Nullable List<String> filterAudiobook, @Nullable List<String> fieldsAudiobookDeliveries, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookContributors, @Nullable Integer limitAudiobookContributors) throws ApiException {
        // There is no required-parameter check on this path, so the builder method declares no
        // ApiException.
        HttpRequest.Builder localVarRequestBuilder = audiobookDeliveriesGetCollectionRequestBuilder(filterCreated, filterStatus, filterAudiobook, fieldsAudiobookDeliveries, limit, include, fieldsAudiobooks, fieldsAudiobookContributors, limitAudiobookContributors);

        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                localVarRequestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());

            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }

            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("audiobookDeliveriesGetCollection", localVarResponse);
            }

            return new ApiResponse<AudiobookDeliveriesResponse>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                    localVarResponse.body(),
                    new TypeReference<AudiobookDeliveriesResponse>() {
                    }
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
	* Build request builder for audiobookDeliveriesGetCollection
	* @param filterCreated filter by attribute &#39;created&#39; (optional)
	* @param filterStatus filter by attribute &#39;status&#39; (optional)
	* @param filterAudiobook filter by id(s) of related &#39;audiobook&#39; (optional)
	* @param fieldsAudiobookDeliveries the fields to include for returned resources of type audiobookDeliveries (optional)
	* @param limit the number of resources in the paginated response (optional)
	* @param include relationship data to include in the response (optional)
	* @param fieldsAudiobooks the fields to include for returned resources of type audiobooks (optional)
	* @param fieldsAudiobookContributors the fields to include for returned resources of type audiobookContributors (optional)
	* @param limitAudiobookContributors maximum number of related audiobook contributors returned (when they are included) (optional)
	* @return the request builder
	*/
    private HttpRequest.Builder audiobookDeliveriesGetCollectionRequestBuilder(@Nullable List<String> filterCreated, @Nullable List<String> filterStatus, @Nullable List<String> filterAudiobook, @Nullable List<String> fieldsAudiobookDeliveries, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsAudiobooks, @Nullable List<String> fieldsAudiobookContributors, @Nullable Integer limitAudiobookContributors) {

        // The path has no placeholders, so nothing is encoded into it. All selection happens
        // through query parameters.
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath = "/v1/audiobookDeliveries";

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Each filter list is sent as one csv parameter. For example, filter[status] with two
        // values produces one pair holding both.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[created]", filterCreated));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[status]", filterStatus));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[audiobook]", filterAudiobook));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookDeliveries]", fieldsAudiobookDeliveries));
        // The page size and the limit on included audiobook contributors are separate parameters
        // and do not constrain each other on the client side.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobookContributors]", fieldsAudiobookContributors));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[audiobookContributors]", limitAudiobookContributors));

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
     * A request object providing the parameters for the audiobookDeliveriesGetCollection operation.
     * This class is immutable. In order to create a populated instance, use the nested {@link Builder}.
     */
    public static final class AudiobookDeliveriesGetCollectionApiRequest {
        private final List<String> filterCreated;
        private final List<String> filterStatus;
        private final List<String> filterAudiobook;
        private final List<String> fieldsAudiobookDeliveries;
        private final Integer limit;
        private final List<String> include;
        private final List<String> fieldsAudiobooks;
        private final List<String> fieldsAudiobookContributors;
        private final Integer limitAudiobookContributors;

        /**
         * With no required field, only the builder itself is checked for null.
         */
        private AudiobookDeliveriesGetCollectionApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.filterCreated = builder.filterCreated;
            this.filterStatus = builder.filterStatus;
            this.filterAudiobook = builder.filterAudiobook;
            this.fieldsAudiobookDeliveries = builder.fieldsAudiobookDeliveries;
            this.limit = builder.limit;
            this.include = builder.include;
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.fieldsAudiobookContributors = builder.fieldsAudiobookContributors;
            this.limitAudiobookContributors = builder.limitAudiobookContributors;
        }

        /**
         * filter by attribute &#39;created&#39;
         * @return filter[created]
         */
        public List<String> filterCreated() {
            return this.filterCreated;
        }

        /**
         * filter by attribute &#39;status&#39;
         * @return filter[status]
         */
        public List<String> filterStatus() {
            return this.filterStatus;
        }

        /**
         * filter by id(s) of related &#39;audiobook&#39;
         * @return filter[audiobook]
         */
        public List<String> filterAudiobook() {
            return this.filterAudiobook;
        }

        /**
         * the fields to include for returned resources of type audiobookDeliveries
         * @return fields[audiobookDeliveries]
         */
        public List<String> fieldsAudiobookDeliveries() {
            return this.fieldsAudiobookDeliveries;
        }

        /**
         * the number of resources in the paginated response
         * @return limit
         */
        public Integer limit() {
            return this.limit;
        }

        /**
         * relationship data to include in the response
         * @return include
         */
        public List<String> include() {
            return this.include;
        }

        /**
         * the fields to include for returned resources of type audiobooks
         * @return fields[audiobooks]
         */
        public List<String> fieldsAudiobooks() {
            return this.fieldsAudiobooks;
        }

        /**
         * the fields to include for returned resources of type audiobookContributors
         * @return fields[audiobookContributors]
         */
        public List<String> fieldsAudiobookContributors() {
            return this.fieldsAudiobookContributors;
        }

        /**
         * maximum number of related audiobook contributors returned (when they are included)
         * @return limit[audiobookContributors]
         */
        public Integer limitAudiobookContributors() {
            return this.limitAudiobookContributors;
        }

        /**
         * Execute the corresponding operation using the supplied AudiobookDeliveriesApi.
         * 
         * @param api the {@link com.apple.transporter.iris.contentdelivery.api.AudiobookDeliveriesApi} used to execute this operation.
         * @return the result of executing this request.
         * @throws ApiException if fails to execute the API call.
         */
        public AudiobookDeliveriesResponse executeUsingApi(@Nonnull AudiobookDeliveriesApi api) throws ApiException {
            // This delegates to the request-object overload on the given API instance.
            Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookDeliveriesGetCollection(this);
        }

        /**
         * Create a new builder instance.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder.
         */
        public static class Builder {
            private List<String> filterCreated;
            private List<String> filterStatus;
            private List<String> filterAudiobook;
            private List<String> fieldsAudiobookDeliveries;
            private Integer limit;
            private List<String> include;
            private List<String> fieldsAudiobooks;
            private List<String> fieldsAudiobookContributors;
            private Integer limitAudiobookContributors;

            public Builder() {
            }

            /**
             * Null clears the filter. An empty list is passed through as given, and the helper
             * decides whether it contributes a pair.
             */
            public Builder filterCreated(@Nullable List<String> filterCreated) {
                this.filterCreated = filterCreated;
                return this;
            }
            public Builder filterStatus(@Nullable List<String> filterStatus) {
                this.filterStatus = filterStatus;
                return this;
            }
            public Builder filterAudiobook(@Nullable List<String> filterAudiobook) {
                this.filterAudiobook = filterAudiobook;
                return this;
            }
            public Builder fieldsAudiobookDeliveries(@Nullable List<String> fieldsAudiobookDeliveries) {
                this.fieldsAudiobookDeliveries = fieldsAudiobookDeliveries;
                return this;
            }
            /**
             * Null leaves the page size to the server. No bounds are checked here.
             */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }
            public Builder fieldsAudiobooks(@Nullable List<String> fieldsAudiobooks) {
                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }
            public Builder fieldsAudiobookContributors(@Nullable List<String> fieldsAudiobookContributors) {
                this.fieldsAudiobookContributors = fieldsAudiobookContributors;
                return this;
            }
            public Builder limitAudiobookContributors(@Nullable Integer limitAudiobookContributors) {
                this.limitAudiobookContributors = limitAudiobookContributors;
                return this;
            }

    		/**
     		 * Call this method to build a new instance of the immutable {@link AudiobookDeliveriesGetCollectionApiRequest}. 
			 * @return newly built and fully-initialized and validated {@link AudiobookDeliveriesGetCollectionApiRequest}.
    		 */
            public AudiobookDeliveriesGetCollectionApiRequest build() {
                // No validation happens here; any combination of fields, including none, builds a
                // request.
                return new AudiobookDeliveriesGetCollectionApiRequest(this);
            }
        }
    }
}
