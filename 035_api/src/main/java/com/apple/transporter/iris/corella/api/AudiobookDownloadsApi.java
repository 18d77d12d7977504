package com.apple.transporter.iris.corella.api;

import com.apple.transporter.iris.corella.invoker.ApiClient;
import com.apple.transporter.iris.corella.invoker.ApiException;
import com.apple.transporter.iris.corella.invoker.ApiResponse;
import com.apple.transporter.iris.corella.invoker.Pair;
import com.apple.transporter.iris.corella.model.AudiobookDownloadCreateRequest;
import com.apple.transporter.iris.corella.model.AudiobookDownloadResponse;
import com.apple.transporter.iris.corella.model.AudiobookResponse;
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
 * API client for the audiobookDownloads resources<p/>
 */
@SuppressWarnings({"java:S1192"})  //ignore "no duplicates"
public class AudiobookDownloadsApi extends AbstractApi {

    public AudiobookDownloadsApi(@Nonnull ApiClient apiClient) {
        super(apiClient);
    }

    public AudiobookDownloadsApi() {
        // Uses a new ApiClient with default settings, so no client configuration is shared with
        // other API instances.
        this(new ApiClient());
    }

    /**
     * Represents the result of Get to-one related resource operation.
     */
    public static class OneOfAudiobookDownloadsAudiobookGetToOneRelated {

        private final String contentType;
        private AudiobookResponse someAudiobookResponse;
        private W3Audiobook someW3Audiobook;

        /**
         * Exactly one payload field is set per instance, chosen by the constructor overload, and
         * the other stays null. The getters therefore return one present Optional and one empty
         * Optional.
         */
        private OneOfAudiobookDownloadsAudiobookGetToOneRelated(@Nonnull String contentType,
                                                                @Nonnull AudiobookResponse audiobookResponse) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someAudiobookResponse = audiobookResponse;
        }

        private OneOfAudiobookDownloadsAudiobookGetToOneRelated(@Nonnull String contentType,
                                                                @Nonnull W3Audiobook w3Audiobook) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someW3Audiobook = w3Audiobook;
        }

        /**
         * Get the value of the {@code Content-Type} header.
         *
         * @return the content type of the response
         */
        @SuppressWarnings("squid:S1452")
        @Nonnull public String getContentType() {
            return contentType;
        }

        /**
         * Gets the AudiobookResponse response object.
         * @return the AudiobookResponse.
         */
        public Optional<AudiobookResponse> getAudiobookResponse() {
            return Optional.ofNullable(someAudiobookResponse);
        }

        /**
         * Gets the W3Audiobook response object.
         * @return the W3Audiobook.
         */
        public Optional<W3Audiobook> getW3Audiobook() {
            return Optional.ofNullable(someW3Audiobook);
        }
        
       
        
        public static ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelated> makeResponse(
                int statusCode,
                @Nonnull Map<String, List<String>> headers,
                @Nullable InputStream inputStream,
                @Nonnull ObjectMapper objectMapper
        ) throws ApiException, IOException {
            Objects.requireNonNull(headers, "headers cannot be null");
            Objects.requireNonNull(objectMapper, "objectMapper cannot be null");

            // A null body stream yields a response with null data rather than an error, so callers
            // of getData() must expect null here.
            if (null == inputStream) {
                return new ApiResponse<>(statusCode, headers, null);
            }
            
            List<String> contentTypeList = headers.get("Content-Type");
            if(null == contentTypeList) { 
                contentTypeList = headers.get("content-type");
            }
            // Header lookup tries "Content-Type" and then "content-type" only, so any other casing
            // leaves the list null. A present but empty list also fails here, and only the first
            // value is used. The match below is exact string equality, so a value such as
            // "application/json; charset=utf-8" matches neither branch and ends in the
            // ApiException.
            String contentType = contentTypeList.get(0);
            // The W3Audiobook media type is tested before plain JSON. Both checks also require
            // status 200 exactly, so another 2xx status with a body falls through to the exception
            // even though the caller already accepted it as success.
            if ( ((200 == statusCode) && ("application/vnd.apple.w3-audiobook+json".equals(contentType))) ) {
                W3Audiobook result = objectMapper.readValue(inputStream, W3Audiobook.class);
                OneOfAudiobookDownloadsAudiobookGetToOneRelated data = new OneOfAudiobookDownloadsAudiobookGetToOneRelated(contentType, result);
                return new ApiResponse<>(statusCode, headers, data);
            }
            if ( ((200 == statusCode) && ("application/json".equals(contentType))) ) {
                AudiobookResponse result = objectMapper.readValue(inputStream, AudiobookResponse.class);
                OneOfAudiobookDownloadsAudiobookGetToOneRelated data = new OneOfAudiobookDownloadsAudiobookGetToOneRelated(contentType, result);
                return new ApiResponse<>(statusCode, headers, data);
            }

            // Reached for a non-200 status or an unlisted content type. The unread body stream is
            // passed along to build the message text.
            String message = AbstractApi.formatExceptionMessage("audiobookDownloadsAudiobookGetToOneRelated", statusCode, inputStream)
                    + "; could not build a response object for content type: " + contentType + ".";
            throw new ApiException(message);
        }
    }

    /**
     * Get the related &lt;code&gt;audiobook&lt;/code&gt;.
     * When successful, this method returns a W3Audiobook or an AudiobookResponse payload.
     *
     * @param apiRequest the request object
     * @return OneOfAudiobookDownloadsAudiobookGetToOneRelated
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    public OneOfAudiobookDownloadsAudiobookGetToOneRelated audiobookDownloadsAudiobookGetToOneRelated(@Nonnull AudiobookDownloadsAudiobookGetToOneRelatedApiRequest apiRequest)
            throws ApiException {
        return audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(apiRequest).getData();
    }
  
    /**
     * Unpacks the request object and executes the request.
     *
     * @param apiRequest the request object
     * @return OneOfAudiobookDownloadsAudiobookGetToOneRelated
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    private ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelated> audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(@Nonnull AudiobookDownloadsAudiobookGetToOneRelatedApiRequest apiRequest)
            throws ApiException {
        
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String _id = apiRequest.id();
        String _xIrisClientAudience = apiRequest.xIrisClientAudience();
        List<String> _fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        String _contentType = apiRequest.contentType();

        return audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(_id, _xIrisClientAudience, _fieldsAudiobooks, _contentType);
    }
    
    /**
     * Holds the request parameters for  &lt;code&gt;audiobookDownloadsAudiobookGetToOneRelated&lt;/code&gt;
     */
    public static final class AudiobookDownloadsAudiobookGetToOneRelatedApiRequest {

        private final String id;
        
        private final String xIrisClientAudience;
        
        private final List<String> fieldsAudiobooks;
        
        private final String contentType;

        private AudiobookDownloadsAudiobookGetToOneRelatedApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The builder's setters reject null, but an unset id is still null, so it is checked
            // again here at build time.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.xIrisClientAudience = builder.xIrisClientAudience;
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.contentType = builder.contentType;
        }

        /**
         * Unique identifier for the resource
         *
         * @return the id parameter.
         */
        public String id() { 
            return this.id;
        }
        
        /**
         * (Optional) Override the &lt;code&gt;x-iris-client-audience&lt;/code&gt; request header.
         *
         * @return the xIrisClientAudience parameter.
         */
        public String xIrisClientAudience() { 
            return this.xIrisClientAudience;
        }
        
        /**
         * A comma-delimited list of attributes to fetch from the related &lt;code&gt;audiobooks&lt;/code&gt; resource
         *
         * @return the fieldsAudiobooks parameter.
         */
        public List<String> fieldsAudiobooks() { 
            return this.fieldsAudiobooks;
        }
        
        /**
         * Indicates which resource type to receive   
         *
         * @return the contentType parameter.
         */
        public String contentType() { 
            return this.contentType;
        }
        
        
        /**
         * Executes the API request using the supplied API.
         * @param api the API client object.
         * @return the result of the API request.
         * @throws ApiException if any errors occur.
         */
        @Nonnull
        public OneOfAudiobookDownloadsAudiobookGetToOneRelated executeUsingApi(@Nonnull AudiobookDownloadsApi api)
            throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookDownloadsAudiobookGetToOneRelated(this);
        }

        /**
         * Gets a new builder object.  Supplying a builder allows the request
         * specification to be incrementally defined, and permit some level of validation.
         *
         * @return the new builder object
         */
        @Nonnull
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder object - used to construct the request object.
         */
        public static class Builder {

            private String id;
            private String xIrisClientAudience;
            private List<String> fieldsAudiobooks;
            /**
             * Defaults to plain JSON, so callers who never set a content type get the
             * AudiobookResponse variant.
             */
            private String contentType = "application/json";

            /**
             * Fluent setter for the id parameter.
             *
             * @param id the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }
            
            /**
             * Fluent setter for the xIrisClientAudience parameter.
             *
             * @param xIrisClientAudience the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder xIrisClientAudience(@Nullable String xIrisClientAudience) {
                this.xIrisClientAudience = xIrisClientAudience;
                return this;
            }
            
            /**
             * Fluent setter for the fieldsAudiobooks parameter.
             *
             * @param fieldsAudiobooks the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder fieldsAudiobooks(@Nullable List<String> fieldsAudiobooks) {
                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }
            
            /**
             * Fluent setter for the contentType parameter.
             *
             * @param contentType the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder contentType(@Nonnull String contentType) {
                this.contentType = Objects.requireNonNull(contentType, "contentType cannot be null");
                return this;
            }
            

            /**
             * Returns a new request object with the specified parameters.  The parameter id is required.
             *
             * @return the request object.
             */
            @Nonnull
            public AudiobookDownloadsAudiobookGetToOneRelatedApiRequest build() {
                return new AudiobookDownloadsAudiobookGetToOneRelatedApiRequest(this);
            }
        }
        
        
    }
    
    /**
     * Get the related &lt;code&gt;audiobook&lt;/code&gt;.
     * When successful, this method returns a W3Audiobook or an AudiobookResponse payload.
     *
     * @param id Unique identifier for the resource
     * @param xIrisClientAudience (Optional) Override the <code>x-iris-client-audience</code> request header.
     * @param fieldsAudiobooks A comma-delimited list of attributes to fetch from the related <code>audiobooks</code> resource
     * @param contentType Indicates which resource type to receive<br/>
     * @return OneOfAudiobookDownloadsAudiobookGetToOneRelated
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    public OneOfAudiobookDownloadsAudiobookGetToOneRelated audiobookDownloadsAudiobookGetToOneRelated(@Nonnull String id, @Nullable String xIrisClientAudience, @Nullable List<String> fieldsAudiobooks, @Nonnull String contentType)
            throws ApiException {
        ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelated> localVarResponse = audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(id, xIrisClientAudience, fieldsAudiobooks, contentType);
        return localVarResponse.getData();
    }

    /**
     * Get the related &lt;code&gt;audiobook&lt;/code&gt;.
     * When successful, this method returns a W3Audiobook or an AudiobookResponse payload.
     *
     * @param id Unique identifier for the resource
     * @param xIrisClientAudience (Optional) Override the <code>x-iris-client-audience</code> request header.
     * @param fieldsAudiobooks A comma-delimited list of attributes to fetch from the related <code>audiobooks</code> resource
     * @param contentType Indicates which resource type to receive<br/>
     * @return ApiResponse&lt;OneOfAudiobookDownloadsAudiobookGetToOneRelated&gt;
     * @throws ApiException if any errors occur.
     */
     @Nonnull 
    private ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelated> audiobookDownloadsAudiobookGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable String xIrisClientAudience, @Nullable List<String> fieldsAudiobooks, @Nonnull String contentType)
            throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = audiobookDownloadsAudiobookGetToOneRelatedRequestBuilder(id, xIrisClientAudience, fieldsAudiobooks, contentType);
        try {
            // The response interceptor runs before the status check, so it sees error responses as
            // well as successful ones.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Integer division buckets the status, so any 2xx status, for example 204 / 100 == 2,
            // passes this check. makeResponse still only decodes a body for status 200.
            if (localVarResponse.statusCode()/ 100 != 2) {
               throw getApiException("audiobookDownloadsAudiobookGetToOneRelated", localVarResponse);
            }
            return OneOfAudiobookDownloadsAudiobookGetToOneRelated.makeResponse(localVarResponse.statusCode(), localVarResponse.headers().map(), localVarResponse.body(), memberVarObjectMapper);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookDownloadsAudiobookGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable String xIrisClientAudience, @Nullable List<String> fieldsAudiobooks, @Nonnull String contentType) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobookDownloadsAudiobookGetToOneRelated");
        }
        
        // verify the required parameter 'contentType' is set
        if (contentType == null) {
            throw new ApiException(400, "Missing the required parameter 'contentType' when calling audiobookDownloadsAudiobookGetToOneRelated");
        }
        
        // verify enum-property 'contentType'
        Set<String> contentTypeAllowableValues = Set.of("application/vnd.apple.w3-audiobook+json","application/json");
        if (!contentTypeAllowableValues.contains(contentType)) {
            throw new ApiException(400, "The contentType value of " + contentType + " is invalid for calling audiobookDownloadsAudiobookGetToOneRelated");
        }
        

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        
        // The id is URL-encoded before it replaces the placeholder, so reserved characters in the
        // id cannot change the path structure.
        String localVarPath = "/v1/audiobookDownloads/{id}/audiobook"
            .replace("{id}", ApiClient.urlEncode(id));
        ArrayList<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        

        // With a null or empty field list no pair is added, and the URI is then built without a
        // '?'.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        

        // localVarQueryStringJoiner is never filled in this method, so whether a query string is
        // added depends only on localVarQueryParams.
        if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Names and values are joined as the pairs give them. Any escaping is left to
            // parameterToPairs.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
               queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner));
        }

        if (xIrisClientAudience != null) {
            localVarRequestBuilder.header("x-iris-client-audience", xIrisClientAudience);
        }
        // Accept carries the chosen content type, and makeResponse decodes the reply according to
        // the Content-Type that comes back.
        localVarRequestBuilder.header("Accept", contentType);

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // Without a configured read timeout, no per-request timeout is set.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, after the URI, headers, method and timeout are set,
        // so it can override any of them.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    
    /**
     * Represents the result of Get to-one related resource operation.
     */
    public static class OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath {

        private final String contentType;
        private AudiobookResponse someAudiobookResponse;
        private W3Audiobook someW3Audiobook;

        /**
         * Exactly one payload field is non-null, depending on which overload built the instance.
         */
        private OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath(@Nonnull String contentType,
                                                                @Nonnull AudiobookResponse audiobookResponse) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someAudiobookResponse = audiobookResponse;
        }

        private OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath(@Nonnull String contentType,
                                                                @Nonnull W3Audiobook w3Audiobook) {
            this.contentType = Objects.requireNonNull(contentType);
            this.someW3Audiobook = w3Audiobook;
        }

        /**
         * Get the value of the {@code Content-Type} header.
         *
         * @return the content type of the response
         */
        @SuppressWarnings("squid:S1452")
        @Nonnull public String getContentType() {
            return contentType;
        }

        /**
         * Gets the AudiobookResponse response object.
         * @return the AudiobookResponse.
         */
        public Optional<AudiobookResponse> getAudiobookResponse() {
            return Optional.ofNullable(someAudiobookResponse);
        }

        /**
         * Gets the W3Audiobook response object.
         * @return the W3Audiobook.
         */
        public Optional<W3Audiobook> getW3Audiobook() {
            return Optional.ofNullable(someW3Audiobook);
        }
        
       
        
        public static ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath> makeResponse(
                int statusCode,
                @Nonnull Map<String, List<String>> headers,
                @Nullable InputStream inputStream,
                @Nonnull ObjectMapper objectMapper
        ) throws ApiException, IOException {
            Objects.requireNonNull(headers, "headers cannot be null");
            Objects.requireNonNull(objectMapper, "objectMapper cannot be null");

            if (null == inputStream) {
                return new ApiResponse<>(statusCode, headers, null);
            }
            
            List<String> contentTypeList = headers.get("Content-Type");
            if(null == contentTypeList) { 
                contentTypeList = headers.get("content-type");
            }
            // Same rules as the other to-one result: only the exact-case "Content-Type" or
            // all-lowercase "content-type" keys are checked, and only the first value is used. An
            // absent or empty list fails here before any status check.
            String contentType = contentTypeList.get(0);
            // Requires status 200 and an exact media-type match. Parameters on the header value,
            // or any other 2xx status, lead to the exception below.
            if ( ((200 == statusCode) && ("application/vnd.apple.w3-audiobook+json".equals(contentType))) ) {
                W3Audiobook result = objectMapper.readValue(inputStream, W3Audiobook.class);
                OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath data = new OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath(contentType, result);
                return new ApiResponse<>(statusCode, headers, data);
            }
            if ( ((200 == statusCode) && ("application/json".equals(contentType))) ) {
                AudiobookResponse result = objectMapper.readValue(inputStream, AudiobookResponse.class);
                OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath data = new OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath(contentType, result);
                return new ApiResponse<>(statusCode, headers, data);
            }

            String message = AbstractApi.formatExceptionMessage("audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath", statusCode, inputStream)
                    + "; could not build a response object for content type: " + contentType + ".";
            throw new ApiException(message);
        }
    }

    /**
     * Get the related &lt;code&gt;audiobook&lt;/code&gt;.
     * When successful, this method returns a W3Audiobook or an AudiobookResponse payload.
     *
     * @param apiRequest the request object
     * @return OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    public OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath(@Nonnull AudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathApiRequest apiRequest)
            throws ApiException {
        return audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathWithHttpInfo(apiRequest).getData();
    }
  
    /**
     * Unpacks the request object and executes the request.
     *
     * @param apiRequest the request object
     * @return OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    private ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath> audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathWithHttpInfo(@Nonnull AudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathApiRequest apiRequest)
            throws ApiException {
        
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String _id = apiRequest.id();
        String _publicProviderId = apiRequest.publicProviderId();
        String _xIrisClientAudience = apiRequest.xIrisClientAudience();
        List<String> _fieldsAudiobooks = apiRequest.fieldsAudiobooks();
        String _contentType = apiRequest.contentType();

        return audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathWithHttpInfo(_id, _publicProviderId, _xIrisClientAudience, _fieldsAudiobooks, _contentType);
    }
    
    /**
     * Holds the request parameters for  &lt;code&gt;audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath&lt;/code&gt;
     */
    public static final class AudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathApiRequest {

        private final String id;
        
        private final String publicProviderId;
        
        private final String xIrisClientAudience;
        
        private final List<String> fieldsAudiobooks;
        
        private final String contentType;

        private AudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            // Both path ids are required; build() throws a NullPointerException if either was
            // never set.
            this.publicProviderId = Objects.requireNonNull(builder.publicProviderId, "publicProviderId cannot be null");
            this.xIrisClientAudience = builder.xIrisClientAudience;
            this.fieldsAudiobooks = builder.fieldsAudiobooks;
            this.contentType = builder.contentType;
        }

        /**
         * Unique identifier for the resource
         *
         * @return the id parameter.
         */
        public String id() { 
            return this.id;
        }
        
        /**
         * Value of the publicProviderId for the resource    
         *
         * @return the publicProviderId parameter.
         */
        public String publicProviderId() { 
            return this.publicProviderId;
        }
        
        /**
         * (Optional) Override the &lt;code&gt;x-iris-client-audience&lt;/code&gt; request header.
         *
         * @return the xIrisClientAudience parameter.
         */
        public String xIrisClientAudience() { 
            return this.xIrisClientAudience;
        }
        
        /**
         * A comma-delimited list of attributes to fetch from the related &lt;code&gt;audiobooks&lt;/code&gt; resource
         *
         * @return the fieldsAudiobooks parameter.
         */
        public List<String> fieldsAudiobooks() { 
            return this.fieldsAudiobooks;
        }
        
        /**
         * Indicates which resource type to receive   
         *
         * @return the contentType parameter.
         */
        public String contentType() { 
            return this.contentType;
        }
        
        
        /**
         * Executes the API request using the supplied API.
         * @param api the API client object.
         * @return the result of the API request.
         * @throws ApiException if any errors occur.
         */
        @Nonnull
        public OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath executeUsingApi(@Nonnull AudiobookDownloadsApi api)
            throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath(this);
        }

        /**
         * Gets a new builder object.  Supplying a builder allows the request
         * specification to be incrementally defined, and permit some level of validation.
         *
         * @return the new builder object
         */
        @Nonnull
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder object - used to construct the request object.
         */
        public static class Builder {

            private String id;
            private String publicProviderId;
            private String xIrisClientAudience;
            private List<String> fieldsAudiobooks;
            /**
             * Defaults to plain JSON when no content type is set.
             */
            private String contentType = "application/json";

            /**
             * Fluent setter for the id parameter.
             *
             * @param id the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }
            
            /**
             * Fluent setter for the publicProviderId parameter.
             *
             * @param publicProviderId the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder publicProviderId(@Nonnull String publicProviderId) {
                this.publicProviderId = Objects.requireNonNull(publicProviderId, "publicProviderId cannot be null");
                return this;
            }
            
            /**
             * Fluent setter for the xIrisClientAudience parameter.
             *
             * @param xIrisClientAudience the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder xIrisClientAudience(@Nullable String xIrisClientAudience) {
                this.xIrisClientAudience = xIrisClientAudience;
                return this;
            }
            
            /**
             * Fluent setter for the fieldsAudiobooks parameter.
             *
             * @param fieldsAudiobooks the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder fieldsAudiobooks(@Nullable List<String> fieldsAudiobooks) {
                this.fieldsAudiobooks = fieldsAudiobooks;
                return this;
            }
            
            /**
             * Fluent setter for the contentType parameter.
             *
             * @param contentType the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder contentType(@Nonnull String contentType) {
                this.contentType = Objects.requireNonNull(contentType, "contentType cannot be null");
                return this;
            }
            

            /**
             * Returns a new request object with the specified parameters.  The parameters id and publicProviderId are required.
             *
             * @return the request object.
             */
            @Nonnull
            public AudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathApiRequest build() {
                return new AudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathApiRequest(this);
            }
        }
        
        
    }
    
    /**
     * Get the related &lt;code&gt;audiobook&lt;/code&gt;.
     * When successful, this method returns a W3Audiobook or an AudiobookResponse payload.
     *
     * @param id Unique identifier for the resource
     * @param publicProviderId Value of the publicProviderId for the resource<br/>
     * @param xIrisClientAudience (Optional) Override the <code>x-iris-client-audience</code> request header.
     * @param fieldsAudiobooks A comma-delimited list of attributes to fetch from the related <code>audiobooks</code> resource
     * @param contentType Indicates which resource type to receive<br/>
     * @return OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    public OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath(@Nonnull String id, @Nonnull String publicProviderId, @Nullable String xIrisClientAudience, @Nullable List<String> fieldsAudiobooks, @Nonnull String contentType)
            throws ApiException {
        ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath> localVarResponse = audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathWithHttpInfo(id, publicProviderId, xIrisClientAudience, fieldsAudiobooks, contentType);
        return localVarResponse.getData();
    }

    /**
     * Get the related &lt;code&gt;audiobook&lt;/code&gt;.
     * When successful, this method returns a W3Audiobook or an AudiobookResponse payload.
     *
     * @param id Unique identifier for the resource
     * @param publicProviderId Value of the publicProviderId for the resource<br/>
     * @param xIrisClientAudience (Optional) Override the <code>x-iris-client-audience</code> request header.
     * @param fieldsAudiobooks A comma-delimited list of attributes to fetch from the related <code>audiobooks</code> resource
     * @param contentType Indicates which resource type to receive<br/>
     * @return ApiResponse&lt;OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath&gt;
     * @throws ApiException if any errors occur.
     */
     @Nonnull 
    private ApiResponse<OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath> audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathWithHttpInfo(@Nonnull String id, @Nonnull String publicProviderId, @Nullable String xIrisClientAudience, @Nullable List<String> fieldsAudiobooks, @Nonnull String contentType)
            throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathRequestBuilder(id, publicProviderId, xIrisClientAudience, fieldsAudiobooks, contentType);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Any 2xx status passes this check, but only status 200 bodies are decoded into a
            // result.
            if (localVarResponse.statusCode()/ 100 != 2) {
               throw getApiException("audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath", localVarResponse);
            }
            return OneOfAudiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath.makeResponse(localVarResponse.statusCode(), localVarResponse.headers().map(), localVarResponse.body(), memberVarObjectMapper);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Keeps the thread's interrupt status set while converting the error into an
            // ApiException.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPathRequestBuilder(@Nonnull String id, @Nonnull String publicProviderId, @Nullable String xIrisClientAudience, @Nullable List<String> fieldsAudiobooks, @Nonnull String contentType) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath");
        }
        
        // verify the required parameter 'publicProviderId' is set
        if (publicProviderId == null) {
            throw new ApiException(400, "Missing the required parameter 'publicProviderId' when calling audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath");
        }
        
        // verify the required parameter 'contentType' is set
        if (contentType == null) {
            throw new ApiException(400, "Missing the required parameter 'contentType' when calling audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath");
        }
        
        // verify enum-property 'contentType'
        Set<String> contentTypeAllowableValues = Set.of("application/vnd.apple.w3-audiobook+json","application/json");
        if (!contentTypeAllowableValues.contains(contentType)) {
            throw new ApiException(400, "The contentType value of " + contentType + " is invalid for calling audiobookDownloadsAudiobookGetToOneRelatedWithPublicProviderIdInPath");
        }
        

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        
        // Both placeholders are encoded and replaced separately. Since each replace only targets
        // its own placeholder, the order of the two calls does not change the result for ordinary
        // values.
        String localVarPath = "/provider/{publicProviderId}/v1/audiobookDownloads/{id}/audiobook"
            .replace("{id}", ApiClient.urlEncode(id))
            .replace("{publicProviderId}", ApiClient.urlEncode(publicProviderId));
        ArrayList<Pair> localVarQueryParams = new ArrayList<>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        

        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[audiobooks]", fieldsAudiobooks));
        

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

        if (xIrisClientAudience != null) {
            localVarRequestBuilder.header("x-iris-client-audience", xIrisClientAudience);
        }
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
     * A request to create a new audiobook download instance.
     * When successful, this method returns an AudiobookDownloadResponse payload.
     *
     * @param apiRequest the request object
     * @return AudiobookDownloadResponse
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    public AudiobookDownloadResponse audiobookDownloadsCreateInstance(@Nonnull AudiobookDownloadsCreateInstanceApiRequest apiRequest)
            throws ApiException {
        return audiobookDownloadsCreateInstanceWithHttpInfo(apiRequest).getData();
    }
  
    /**
     * Unpacks the request object and executes the request.
     *
     * @param apiRequest the request object
     * @return AudiobookDownloadResponse
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    private ApiResponse<AudiobookDownloadResponse> audiobookDownloadsCreateInstanceWithHttpInfo(@Nonnull AudiobookDownloadsCreateInstanceApiRequest apiRequest)
            throws ApiException {
        
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        AudiobookDownloadCreateRequest _audiobookDownloadCreateRequest = apiRequest.audiobookDownloadCreateRequest();
        String _xIrisClientAudience = apiRequest.xIrisClientAudience();

        return audiobookDownloadsCreateInstanceWithHttpInfo(_audiobookDownloadCreateRequest, _xIrisClientAudience);
    }
    
    /**
     * Holds the request parameters for  &lt;code&gt;audiobookDownloadsCreateInstance&lt;/code&gt;
     */
    public static final class AudiobookDownloadsCreateInstanceApiRequest {

        private final AudiobookDownloadCreateRequest audiobookDownloadCreateRequest;
        
        private final String xIrisClientAudience;

        private AudiobookDownloadsCreateInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The body has no default, so build() fails if it was never set.
            this.audiobookDownloadCreateRequest = Objects.requireNonNull(builder.audiobookDownloadCreateRequest, "audiobookDownloadCreateRequest cannot be null");
            this.xIrisClientAudience = builder.xIrisClientAudience;
        }

        /**
         * The request body.
         *
         * @return the audiobookDownloadCreateRequest parameter.
         */
        public AudiobookDownloadCreateRequest audiobookDownloadCreateRequest() { 
            return this.audiobookDownloadCreateRequest;
        }
        
        /**
         * (Optional) Override the &lt;code&gt;x-iris-client-audience&lt;/code&gt; request header.
         *
         * @return the xIrisClientAudience parameter.
         */
        public String xIrisClientAudience() { 
            return this.xIrisClientAudience;
        }
        
        
        /**
         * Executes the API request using the supplied API.
         * @param api the API client object.
         * @return the result of the API request.
         * @throws ApiException if any errors occur.
         */
        @Nonnull
        public AudiobookDownloadResponse executeUsingApi(@Nonnull AudiobookDownloadsApi api)
            throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookDownloadsCreateInstance(this);
        }

        /**
         * Gets a new (empty) builder object.  Supplying a builder allows the request
         * specification to be incrementally defined, and permit some level of validation.
         *
         * @return the new (empty) builder object
         */
        @Nonnull
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder object - used to construct the request object.
         */
        public static class Builder {

            private AudiobookDownloadCreateRequest audiobookDownloadCreateRequest;
            private String xIrisClientAudience;

            /**
             * Fluent setter for the audiobookDownloadCreateRequest parameter.
             *
             * @param audiobookDownloadCreateRequest the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder audiobookDownloadCreateRequest(@Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest) {
                this.audiobookDownloadCreateRequest = Objects.requireNonNull(audiobookDownloadCreateRequest, "audiobookDownloadCreateRequest cannot be null");
                return this;
            }
            
            /**
             * Fluent setter for the xIrisClientAudience parameter.
             *
             * @param xIrisClientAudience the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder xIrisClientAudience(@Nullable String xIrisClientAudience) {
                this.xIrisClientAudience = xIrisClientAudience;
                return this;
            }
            

            /**
             * Returns a new request object with the specified parameters.  The parameter audiobookDownloadCreateRequest is required.
             *
             * @return the request object.
             */
            @Nonnull
            public AudiobookDownloadsCreateInstanceApiRequest build() {
                return new AudiobookDownloadsCreateInstanceApiRequest(this);
            }
        }
        
        
    }
    
    /**
     * A request to create a new audiobook download instance.
     * When successful, this method returns an AudiobookDownloadResponse payload.
     *
     * @param audiobookDownloadCreateRequest the request body
     * @param xIrisClientAudience (Optional) Override the <code>x-iris-client-audience</code> request header.
     * @return AudiobookDownloadResponse
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    public AudiobookDownloadResponse audiobookDownloadsCreateInstance(@Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest, @Nullable String xIrisClientAudience)
            throws ApiException {
        ApiResponse<AudiobookDownloadResponse> localVarResponse = audiobookDownloadsCreateInstanceWithHttpInfo(audiobookDownloadCreateRequest, xIrisClientAudience);
        return localVarResponse.getData();
    }

    /**
     * A request to create a new audiobook download instance.
     * When successful, this method returns an AudiobookDownloadResponse payload.
     *
     * @param audiobookDownloadCreateRequest the request body
     * @param xIrisClientAudience (Optional) Override the <code>x-iris-client-audience</code> request header.
     * @return ApiResponse&lt;AudiobookDownloadResponse&gt;
     * @throws ApiException if any errors occur.
     */
    private ApiResponse<AudiobookDownloadResponse> audiobookDownloadsCreateInstanceWithHttpInfo(@Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest, @Nullable String xIrisClientAudience)
            throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = audiobookDownloadsCreateInstanceRequestBuilder(audiobookDownloadCreateRequest, xIrisClientAudience);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Non-2xx responses turn into an ApiException built from the whole response.
            if (localVarResponse.statusCode()/ 100 != 2) {
               throw getApiException("audiobookDownloadsCreateInstance", localVarResponse);
            }

            // Unlike the to-one results, the body here is decoded as AudiobookDownloadResponse for
            // any 2xx status, without checking Content-Type. A null stream gives null data.
            return new ApiResponse<>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AudiobookDownloadResponse>() {}) // closes the InputStream
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookDownloadsCreateInstanceRequestBuilder(@Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest, @Nullable String xIrisClientAudience) throws ApiException {
        // verify the required parameter 'audiobookDownloadCreateRequest' is set
        if (audiobookDownloadCreateRequest == null) {
            throw new ApiException(400, "Missing the required parameter 'audiobookDownloadCreateRequest' when calling audiobookDownloadsCreateInstance");
        }
        

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        
        String localVarPath = "/v1/audiobookDownloads";

        
        // Uses the literal path rather than localVarPath; the two hold the same string. No query
        // parameters exist for this call.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/audiobookDownloads"));

        
        if (xIrisClientAudience != null) {
            localVarRequestBuilder.header("x-iris-client-audience", xIrisClientAudience);
        }
        // Both headers are fixed to JSON, since the body is always written by the object mapper.
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {

            // Serialisation happens while the request is being built, so a body that cannot be
            // serialised fails before anything is sent.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(audiobookDownloadCreateRequest);
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    
    /**
     * A request to create a new audiobook download instance.
     * When successful, this method returns an AudiobookDownloadResponse payload.
     *
     * @param apiRequest the request object
     * @return AudiobookDownloadResponse
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    public AudiobookDownloadResponse audiobookDownloadsCreateInstanceWithPublicProviderIdInPath(@Nonnull AudiobookDownloadsCreateInstanceWithPublicProviderIdInPathApiRequest apiRequest)
            throws ApiException {
        return audiobookDownloadsCreateInstanceWithPublicProviderIdInPathWithHttpInfo(apiRequest).getData();
    }
  
    /**
     * Unpacks the request object and executes the request.
     *
     * @param apiRequest the request object
     * @return AudiobookDownloadResponse
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    private ApiResponse<AudiobookDownloadResponse> audiobookDownloadsCreateInstanceWithPublicProviderIdInPathWithHttpInfo(@Nonnull AudiobookDownloadsCreateInstanceWithPublicProviderIdInPathApiRequest apiRequest)
            throws ApiException {
        
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        String _publicProviderId = apiRequest.publicProviderId();
        AudiobookDownloadCreateRequest _audiobookDownloadCreateRequest = apiRequest.audiobookDownloadCreateRequest();
        String _xIrisClientAudience = apiRequest.xIrisClientAudience();

        return audiobookDownloadsCreateInstanceWithPublicProviderIdInPathWithHttpInfo(_publicProviderId, _audiobookDownloadCreateRequest, _xIrisClientAudience);
    }
    
    /**
     * Holds the request parameters for  &lt;code&gt;audiobookDownloadsCreateInstanceWithPublicProviderIdInPath&lt;/code&gt;
     */
    public static final class AudiobookDownloadsCreateInstanceWithPublicProviderIdInPathApiRequest {

        private final String publicProviderId;
        
        private final AudiobookDownloadCreateRequest audiobookDownloadCreateRequest;
        
        private final String xIrisClientAudience;

        private AudiobookDownloadsCreateInstanceWithPublicProviderIdInPathApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Both the provider id and the body are required at build time.
            this.publicProviderId = Objects.requireNonNull(builder.publicProviderId, "publicProviderId cannot be null");
            this.audiobookDownloadCreateRequest = Objects.requireNonNull(builder.audiobookDownloadCreateRequest, "audiobookDownloadCreateRequest cannot be null");
            this.xIrisClientAudience = builder.xIrisClientAudience;
        }

        /**
         * Value of the publicProviderId for the resource    
         *
         * @return the publicProviderId parameter.
         */
        public String publicProviderId() { 
            return this.publicProviderId;
        }
        
        /**
         * The request body.
         *
         * @return the audiobookDownloadCreateRequest parameter.
         */
        public AudiobookDownloadCreateRequest audiobookDownloadCreateRequest() { 
            return this.audiobookDownloadCreateRequest;
        }
        
        /**
         * (Optional) Override the &lt;code&gt;x-iris-client-audience&lt;/code&gt; request header.
         *
         * @return the xIrisClientAudience parameter.
         */
        public String xIrisClientAudience() { 
            return this.xIrisClientAudience;
        }
        
        
        /**
         * Executes the API request using the supplied API.
         * @param api the API client object.
         * @return the result of the API request.
         * @throws ApiException if any errors occur.
         */
        @Nonnull
        public AudiobookDownloadResponse executeUsingApi(@Nonnull AudiobookDownloadsApi api)
            throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.audiobookDownloadsCreateInstanceWithPublicProviderIdInPath(this);
        }

        /**
         * Gets a new (empty) builder object.  Supplying a builder allows the request
         * specification to be incrementally defined, and permit some level of validation.
         *
         * @return the new (empty) builder object
         */
        @Nonnull
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder object - used to construct the request object.
         */
        public static class Builder {

            private String publicProviderId;
            private AudiobookDownloadCreateRequest audiobookDownloadCreateRequest;
            private String xIrisClientAudience;

            /**
             * Fluent setter for the publicProviderId parameter.
             *
             * @param publicProviderId the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder publicProviderId(@Nonnull String publicProviderId) {
                this.publicProviderId = Objects.requireNonNull(publicProviderId, "publicProviderId cannot be null");
                return this;
            }
            
            /**
             * Fluent setter for the audiobookDownloadCreateRequest parameter.
             *
             * @param audiobookDownloadCreateRequest the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder audiobookDownloadCreateRequest(@Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest) {
                this.audiobookDownloadCreateRequest = Objects.requireNonNull(audiobookDownloadCreateRequest, "audiobookDownloadCreateRequest cannot be null");
                return this;
            }
            
            /**
             * Fluent setter for the xIrisClientAudience parameter.
             *
             * @param xIrisClientAudience the value to be assigned to the request parameter.
             * @return a reference to this Builder instance.
             */
            @SuppressWarnings({"squid:S107"})
            public Builder xIrisClientAudience(@Nullable String xIrisClientAudience) {
                this.xIrisClientAudience = xIrisClientAudience;
                return this;
            }
            

            /**
             * Returns a new request object with the specified parameters.  The parameters publicProviderId and audiobookDownloadCreateRequest are required.
             *
             * @return the request object.
             */
            @Nonnull
            public AudiobookDownloadsCreateInstanceWithPublicProviderIdInPathApiRequest build() {
                return new AudiobookDownloadsCreateInstanceWithPublicProviderIdInPathApiRequest(this);
            }
        }
        
        
    }
    
    /**
     * A request to create a new audiobook download instance.
     * When successful, this method returns an AudiobookDownloadResponse payload.
     *
     * @param publicProviderId Value of the publicProviderId for the resource<br/>
     * @param audiobookDownloadCreateRequest the request body
     * @param xIrisClientAudience (Optional) Override the <code>x-iris-client-audience</code> request header.
     * @return AudiobookDownloadResponse
     * @throws ApiException if any errors occur.
     */
    @Nonnull
    public AudiobookDownloadResponse audiobookDownloadsCreateInstanceWithPublicProviderIdInPath(@Nonnull String publicProviderId, @Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest, @Nullable String xIrisClientAudience)
            throws ApiException {
        ApiResponse<AudiobookDownloadResponse> localVarResponse = audiobookDownloadsCreateInstanceWithPublicProviderIdInPathWithHttpInfo(publicProviderId, audiobookDownloadCreateRequest, xIrisClientAudience);
        return localVarResponse.getData();
    }

    /**
     * A request to create a new audiobook download instance.
     * When successful, this method returns an AudiobookDownloadResponse payload.
     *
     * @param publicProviderId Value of the publicProviderId for the resource<br/>
     * @param audiobookDownloadCreateRequest the request body
     * @param xIrisClientAudience (Optional) Override the <code>x-iris-client-audience</code> request header.
     * @return ApiResponse&lt;AudiobookDownloadResponse&gt;
     * @throws ApiException if any errors occur.
     */
    private ApiResponse<AudiobookDownloadResponse> audiobookDownloadsCreateInstanceWithPublicProviderIdInPathWithHttpInfo(@Nonnull String publicProviderId, @Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest, @Nullable String xIrisClientAudience)
            throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = audiobookDownloadsCreateInstanceWithPublicProviderIdInPathRequestBuilder(publicProviderId, audiobookDownloadCreateRequest, xIrisClientAudience);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode()/ 100 != 2) {
               throw getApiException("audiobookDownloadsCreateInstanceWithPublicProviderIdInPath", localVarResponse);
            }

            // The body is decoded as AudiobookDownloadResponse for any 2xx status, regardless of
            // Content-Type.
            return new ApiResponse<>(
                localVarResponse.statusCode(),
                localVarResponse.headers().map(),
                localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AudiobookDownloadResponse>() {}) // closes the InputStream
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder audiobookDownloadsCreateInstanceWithPublicProviderIdInPathRequestBuilder(@Nonnull String publicProviderId, @Nonnull AudiobookDownloadCreateRequest audiobookDownloadCreateRequest, @Nullable String xIrisClientAudience) throws ApiException {
        // verify the required parameter 'publicProviderId' is set
        if (publicProviderId == null) {
            throw new ApiException(400, "Missing the required parameter 'publicProviderId' when calling audiobookDownloadsCreateInstanceWithPublicProviderIdInPath");
        }
        
        // verify the required parameter 'audiobookDownloadCreateRequest' is set
        if (audiobookDownloadCreateRequest == null) {
            throw new ApiException(400, "Missing the required parameter 'audiobookDownloadCreateRequest' when calling audiobookDownloadsCreateInstanceWithPublicProviderIdInPath");
        }
        

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        
        // The provider id is URL-encoded, so reserved characters stay inside the path segment.
        String localVarPath = "/provider/{publicProviderId}/v1/audiobookDownloads"
            .replace("{publicProviderId}", ApiClient.urlEncode(publicProviderId));

        
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

        
        if (xIrisClientAudience != null) {
            localVarRequestBuilder.header("x-iris-client-audience", xIrisClientAudience);
        }
        localVarRequestBuilder.header("Content-Type", "application/json");
        localVarRequestBuilder.header("Accept", "application/json");

        try {

            // A serialisation failure surfaces as an ApiException before any request is sent.
            byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(audiobookDownloadCreateRequest);
            localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
        } catch (IOException e) {
            throw new ApiException(e);
        }
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            // The interceptor runs last and can change anything set above, including the POST
            // body.
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }
    
  }
