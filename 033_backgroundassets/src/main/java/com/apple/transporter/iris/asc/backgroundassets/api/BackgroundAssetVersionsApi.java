package com.apple.transporter.iris.asc.backgroundassets.api;

import static java.util.Objects.requireNonNull;

import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFilesResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionCreateRequest;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionResponse;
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
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Each endpoint has four layers. A public method returns only the data, a private WithHttpInfo
 * method sends the request and checks the status, a RequestBuilder method assembles the URI,
 * headers and body, and a nested ApiRequest class with a builder holds the same arguments.
 */
@SuppressWarnings({"unused", "cast"})
public class BackgroundAssetVersionsApi extends AbstractApi {
  /**
   * BackgroundAssetVersionsApi
   *
   * @param apiClient the {@code ApiClient} used to perform requests
   */
  public BackgroundAssetVersionsApi(ApiClient apiClient) {
    super(apiClient);
  }

  // Uses a new ApiClient with its default settings for base URI, HTTP client, mapper and
  // interceptors.
  public BackgroundAssetVersionsApi() {
    this(new ApiClient());
  }

  /**
   * @param apiRequest the request object
   * @return BackgroundAssetUploadFilesResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetUploadFilesResponse backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelated(
      @Nonnull
          final BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest
              apiRequest)
      throws ApiException {
    ApiResponse<BackgroundAssetUploadFilesResponse> localVarResponse =
        backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedWithHttpInfo(apiRequest);
    return localVarResponse.getData();
  }

  // Unpacks the request object and hands its fields to the overload that takes raw arguments, so
  // both entry points share one code path.
  private ApiResponse<BackgroundAssetUploadFilesResponse>
      backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedWithHttpInfo(
          @Nonnull
              final BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest
                  apiRequest)
          throws ApiException {
    // Once this passes, the id read from the request is non-null, because the ApiRequest
    // constructor requires it.
    requireNonNull(apiRequest, "apiRequest is required");

    final String id = apiRequest.id();
    final List<String> fieldsBackgroundAssetUploadFiles =
        apiRequest.fieldsBackgroundAssetUploadFiles();
    final Integer limit = apiRequest.limit();
    final String cursor = apiRequest.cursor();
    return backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedWithHttpInfo(
        id, fieldsBackgroundAssetUploadFiles, limit, cursor);
  }

  /**
   * @param id the id of resource to fetch the property
   * @param fieldsBackgroundAssetUploadFiles the fields to be displayed for Background Asset Upload
   *     Files (optional)
   * @param limit number of items per page (optional)
   * @param cursor cursor points to next page (optional)
   * @return BackgroundAssetUploadFilesResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetUploadFilesResponse backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelated(
      @Nonnull final String id,
      @Nullable final List<String> fieldsBackgroundAssetUploadFiles,
      @Nullable final Integer limit,
      @Nullable final String cursor)
      throws ApiException {
    ApiResponse<BackgroundAssetUploadFilesResponse> localVarResponse =
        backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedWithHttpInfo(
            id, fieldsBackgroundAssetUploadFiles, limit, cursor);
    return localVarResponse.getData();
  }

  /**
   * @param id the id of resource to fetch the property
   * @param fieldsBackgroundAssetUploadFiles the fields to be displayed for Background Asset Upload
   *     Files (optional)
   * @param limit number of items per page (optional)
   * @param cursor cursor points to next page (optional)
   * @return BackgroundAssetUploadFilesResponse
   * @throws ApiException if fails to make API call
   */
  private ApiResponse<BackgroundAssetUploadFilesResponse>
      backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedWithHttpInfo(
          @Nonnull final String id,
          @Nullable final List<String> fieldsBackgroundAssetUploadFiles,
          @Nullable final Integer limit,
          @Nullable final String cursor)
          throws ApiException {

    java.net.http.HttpRequest.Builder localVarRequestBuilder =
        backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedRequestBuilder(
            id, fieldsBackgroundAssetUploadFiles, limit, cursor);

    try {
      java.net.http.HttpResponse<java.io.InputStream> localVarResponse =
          memberVarHttpClient.send(
              localVarRequestBuilder.build(),
              java.net.http.HttpResponse.BodyHandlers.ofInputStream());

      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Any status outside 200-299 (for example 301, 404 or 500) becomes an ApiException; integer
      // division maps 204 to 2 but 199 to 1 and 300 to 3. The response interceptor above has
      // already seen the response at this point, so it runs for failures as well as successes.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException(
            "backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelated", localVarResponse);
      }
      return new ApiResponse<BackgroundAssetUploadFilesResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null
              ? null
              : memberVarObjectMapper.readValue(
                  localVarResponse.body(),
                  new TypeReference<BackgroundAssetUploadFilesResponse>() {}));
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag cleared by catching InterruptedException, so callers further
      // up can still see that the thread was interrupted even though the error is rethrown wrapped
      // as ApiException.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * Creates the request builder for backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelated
   *
   * @param id the id of resource to fetch the property
   * @param fieldsBackgroundAssetUploadFiles the fields to be displayed for Background Asset Upload
   *     Files (optional)
   * @param limit number of items per page (optional)
   * @param cursor cursor points to next page (optional)
   * @return HttpRequest.Builder
   * @throws ApiException if fails to make API call
   */
  private HttpRequest.Builder
      backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedRequestBuilder(
          @Nonnull final String id,
          @Nullable final List<String> fieldsBackgroundAssetUploadFiles,
          @Nullable final Integer limit,
          @Nullable final String cursor)
          throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      // This null check only runs for the public overload that takes raw arguments, because the
      // request object already rejects a null id when it is built. The 400 passed here is set
      // locally and no request is sent.
      throw new ApiException(
          400,
          "Missing the required parameter 'id' when calling "
              + "backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelated");
    }

    java.net.http.HttpRequest.Builder localVarRequestBuilder =
        java.net.http.HttpRequest.newBuilder();

    String localVarPath =
        "/v1/backgroundAssetVersions/{id}/backgroundAssetUploadFiles"
            .replace("{id}", ApiClient.urlEncode(id.toString()));

    ArrayList<Pair> localVarQueryParams = new ArrayList<>();
    StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
    // The "csv" format sends a list as a single comma-joined parameter under the bracketed name,
    // for example fields[backgroundAssetUploadFiles]=a,b, rather than repeating the name for each
    // element.
    localVarQueryParams.addAll(
        ApiClient.parameterToPairs(
            "csv", "fields[backgroundAssetUploadFiles]", fieldsBackgroundAssetUploadFiles));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("cursor", cursor));

    // The extra-query joiner is always empty here, so only the pair list decides whether a "?" is
    // appended. When every optional argument is null, the URI is the plain path with no trailing
    // "?".
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    } else {
      StringJoiner queryJoiner = new StringJoiner("&");
      // Each pair is written as name=value without further encoding here. For example, limit 50
      // with cursor "abc" gives "limit=50&cursor=abc".
      localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + "=" + p.getValue()));
      if (localVarQueryStringJoiner.length() != 0) {
        queryJoiner.add(localVarQueryStringJoiner.toString());
      }
      localVarRequestBuilder.uri(
          URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner.toString()));
    }

    localVarRequestBuilder.header("Accept", "application/json");

    localVarRequestBuilder.method("GET", java.net.http.HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      // A timeout is only set when one is configured; otherwise the HttpClient default applies.
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      // The request interceptor runs last, after the URI, headers, method and timeout are set, so
      // it sees the finished request and can override any of them.
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  /** Request parameters for backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelated */
  public static final class BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest {
    private final String id;
    private final List<String> fieldsBackgroundAssetUploadFiles;
    private final Integer limit;
    private final String cursor;

    /** Use {@link BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest#newBuilder()} */
    private BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest(
        @Nonnull final Builder builder) {
      // The id is checked again here because Builder.id is never called on a fresh builder, so
      // build() without it fails with a NullPointerException rather than producing a request with
      // no id.
      requireNonNull(builder, "builder cannot be null");
      this.id = requireNonNull(builder.id, "id cannot be null");
      // Optional values are stored as given, and null means the parameter is left out of the
      // query. Lists are kept by reference, so changing one after build also changes the request.
      this.fieldsBackgroundAssetUploadFiles = builder.fieldsBackgroundAssetUploadFiles;
      this.limit = builder.limit;
      this.cursor = builder.cursor;
    }

    /** The id of resource to fetch the property */
    public String id() {
      return this.id;
    }

    /** the fields to be displayed for Background Asset Upload Files (optional) */
    public List<String> fieldsBackgroundAssetUploadFiles() {
      return this.fieldsBackgroundAssetUploadFiles;
    }

    /** number of items per page (optional) */
    public Integer limit() {
      return this.limit;
    }

    /** cursor points to next page (optional) */
    public String cursor() {
      return this.cursor;
    }

    /**
     * This is a convenience form of
     * api.backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelated(this), and it fails
     * fast on a null api.
     */
    public BackgroundAssetUploadFilesResponse executeUsingApi(@Nonnull final BackgroundAssetVersionsApi api)
        throws ApiException {
      requireNonNull(api, "api cannot be null");
      return api.backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelated(this);
    }

    /**
     * Create a builder for {@link BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest}
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    /** Builder for {@link BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest} */
    public static class Builder {
      private String id;
      private List<String> fieldsBackgroundAssetUploadFiles;
      private Integer limit;
      private String cursor;

      /** The id of resource to fetch the property */
      public Builder id(@Nonnull final String id) {
        // Rejects null right away, so the error points at the call that passed it rather than at
        // build().
        this.id = requireNonNull(id, "id cannot be null");
        return this;
      }
      /** the fields to be displayed for Background Asset Upload Files (optional) */
      public Builder fieldsBackgroundAssetUploadFiles(
          @Nullable final List<String> fieldsBackgroundAssetUploadFiles) {
        this.fieldsBackgroundAssetUploadFiles = fieldsBackgroundAssetUploadFiles;
        return this;
      }
      /** number of items per page (optional) */
      public Builder limit(@Nullable final Integer limit) {
        this.limit = limit;
        return this;
      }
      /** cursor points to next page (optional) */
      public Builder cursor(@Nullable final String cursor) {
        this.cursor = cursor;
        return this;
      }

      public BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest build() {
        return new BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelatedApiRequest(
            this);
      }
    }
  }

  /**
   * @param apiRequest the request object
   * @return BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse
      backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationship(
          @Nonnull
              final BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipApiRequest
                  apiRequest)
          throws ApiException {
    ApiResponse<BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse> localVarResponse =
        backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipWithHttpInfo(
            apiRequest);
    return localVarResponse.getData();
  }

  private ApiResponse<BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse>
      backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipWithHttpInfo(
          @Nonnull
              final BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipApiRequest
                  apiRequest)
          throws ApiException {
    requireNonNull(apiRequest, "apiRequest is required");

    final String id = apiRequest.id();
    final Integer limit = apiRequest.limit();
    final String cursor = apiRequest.cursor();
    return backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipWithHttpInfo(
        id, limit, cursor);
  }

  /**
   * @param id the id of resource to fetch the property
   * @param limit number of items per page (optional)
   * @param cursor cursor points to next page (optional)
   * @return BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse
      backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationship(
          @Nonnull final String id, @Nullable final Integer limit, @Nullable final String cursor)
          throws ApiException {
    ApiResponse<BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse> localVarResponse =
        backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipWithHttpInfo(
            id, limit, cursor);
    return localVarResponse.getData();
  }

  /**
   * @param id the id of resource to fetch the property
   * @param limit number of items per page (optional)
   * @param cursor cursor points to next page (optional)
   * @return BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse
   * @throws ApiException if fails to make API call
   */
  private ApiResponse<BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse>
      backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipWithHttpInfo(
          @Nonnull final String id, @Nullable final Integer limit, @Nullable final String cursor)
          throws ApiException {

    java.net.http.HttpRequest.Builder localVarRequestBuilder =
        backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipRequestBuilder(
            id, limit, cursor);

    try {
      java.net.http.HttpResponse<java.io.InputStream> localVarResponse =
          memberVarHttpClient.send(
              localVarRequestBuilder.build(),
              java.net.http.HttpResponse.BodyHandlers.ofInputStream());

      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Any status outside 200-299 is turned into an ApiException only after the response
      // interceptor has run.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException(
            "backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationship",
            localVarResponse);
      }
      return new ApiResponse<BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null
              ? null
              : memberVarObjectMapper.readValue(
                  localVarResponse.body(),
                  new TypeReference<
                      BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse>() {}));
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Keeps the thread's interrupt status set before the error is wrapped and rethrown.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * Creates the request builder for backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationship
   *
   * @param id the id of resource to fetch the property
   * @param limit number of items per page (optional)
   * @param cursor cursor points to next page (optional)
   * @return HttpRequest.Builder
   * @throws ApiException if fails to make API call
   */
  private HttpRequest.Builder
      backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipRequestBuilder(
          @Nonnull final String id, @Nullable final Integer limit, @Nullable final String cursor)
          throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      throw new ApiException(
          400,
          "Missing the required parameter 'id' when calling "
              + "backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationship");
    }

    java.net.http.HttpRequest.Builder localVarRequestBuilder =
        java.net.http.HttpRequest.newBuilder();

    // This path lists only the relationship linkages, while the related endpoint above returns the
    // full upload-file resources. It takes no fields parameter.
    String localVarPath =
        "/v1/backgroundAssetVersions/{id}/relationships/backgroundAssetUploadFiles"
            .replace("{id}", ApiClient.urlEncode(id.toString()));

    ArrayList<Pair> localVarQueryParams = new ArrayList<>();
    StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("cursor", cursor));

    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    } else {
      StringJoiner queryJoiner = new StringJoiner("&");
      localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + "=" + p.getValue()));
      if (localVarQueryStringJoiner.length() != 0) {
        queryJoiner.add(localVarQueryStringJoiner.toString());
      }
      localVarRequestBuilder.uri(
          URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner.toString()));
    }

    localVarRequestBuilder.header("Accept", "application/json");

    localVarRequestBuilder.method("GET", java.net.http.HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  /**
   * Request parameters for backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationship
   */
  public static final class BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipApiRequest {
    private final String id;
    private final Integer limit;
    private final String cursor;

    /**
     * Use {@link BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipApiRequest#newBuilder()}
     */
    private BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipApiRequest(
        @Nonnull final Builder builder) {
      requireNonNull(builder, "builder cannot be null");
      // If the builder's id was never set, build() fails here with a NullPointerException.
      this.id = requireNonNull(builder.id, "id cannot be null");
      this.limit = builder.limit;
      this.cursor = builder.cursor;
    }

    /** The id of resource to fetch the property */
    public String id() {
      return this.id;
    }

    /** number of items per page (optional) */
    public Integer limit() {
      return this.limit;
    }

    /** cursor points to next page (optional) */
    public String cursor() {
      return this.cursor;
    }

    public BackgroundAssetVersionBackgroundAssetUploadFilesLinkagesResponse executeUsingApi(@Nonnull final BackgroundAssetVersionsApi api)
        throws ApiException {
      requireNonNull(api, "api cannot be null");
      return api.backgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationship(this);
    }

    /**
     * Create a builder for {@link BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipApiRequest}
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    /** Builder for {@link BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipApiRequest} */
    public static class Builder {
      private String id;
      private Integer limit;
      private String cursor;

      /** The id of resource to fetch the property */
      public Builder id(@Nonnull final String id) {
        this.id = requireNonNull(id, "id cannot be null");
        return this;
      }
      /** number of items per page (optional) */
      public Builder limit(@Nullable final Integer limit) {
        this.limit = limit;
        return this;
      }
      /** cursor points to next page (optional) */
      public Builder cursor(@Nullable final String cursor) {
        this.cursor = cursor;
        return this;
      }

      public BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipApiRequest build() {
        return new BackgroundAssetVersionsBackgroundAssetUploadFilesGetToManyRelationshipApiRequest(
            this);
      }
    }
  }

  /**
   * Creates a background asset version.
   *
   * @param apiRequest the request object
   * @return BackgroundAssetVersionResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetVersionResponse backgroundAssetVersionsCreateInstance(
      @Nonnull final BackgroundAssetVersionsCreateInstanceApiRequest apiRequest)
      throws ApiException {
    ApiResponse<BackgroundAssetVersionResponse> localVarResponse =
        backgroundAssetVersionsCreateInstanceWithHttpInfo(apiRequest);
    return localVarResponse.getData();
  }

  private ApiResponse<BackgroundAssetVersionResponse>
      backgroundAssetVersionsCreateInstanceWithHttpInfo(
          @Nonnull
              final BackgroundAssetVersionsCreateInstanceApiRequest
                  apiRequest)
          throws ApiException {
    requireNonNull(apiRequest, "apiRequest is required");

    final BackgroundAssetVersionCreateRequest backgroundAssetVersionCreateRequest =
        apiRequest.backgroundAssetVersionCreateRequest();
    return backgroundAssetVersionsCreateInstanceWithHttpInfo(backgroundAssetVersionCreateRequest);
  }

  /**
   * @param backgroundAssetVersionCreateRequest BackgroundAssetVersionCreateRequest representation
   * @return BackgroundAssetVersionResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetVersionResponse backgroundAssetVersionsCreateInstance(
      @Nonnull final BackgroundAssetVersionCreateRequest backgroundAssetVersionCreateRequest)
      throws ApiException {
    ApiResponse<BackgroundAssetVersionResponse> localVarResponse =
        backgroundAssetVersionsCreateInstanceWithHttpInfo(backgroundAssetVersionCreateRequest);
    return localVarResponse.getData();
  }

  /**
   * @param backgroundAssetVersionCreateRequest BackgroundAssetVersionCreateRequest representation
   * @return BackgroundAssetVersionResponse
   * @throws ApiException if fails to make API call
   */
  private ApiResponse<BackgroundAssetVersionResponse>
      backgroundAssetVersionsCreateInstanceWithHttpInfo(
          @Nonnull final BackgroundAssetVersionCreateRequest backgroundAssetVersionCreateRequest)
          throws ApiException {

    java.net.http.HttpRequest.Builder localVarRequestBuilder =
        backgroundAssetVersionsCreateInstanceRequestBuilder(backgroundAssetVersionCreateRequest);

    try {
      java.net.http.HttpResponse<java.io.InputStream> localVarResponse =
          memberVarHttpClient.send(
              localVarRequestBuilder.build(),
              java.net.http.HttpResponse.BodyHandlers.ofInputStream());

      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Only 2xx statuses are accepted, so 201 passes here.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException("backgroundAssetVersionsCreateInstance", localVarResponse);
      }
      return new ApiResponse<BackgroundAssetVersionResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null
              ? null
              : memberVarObjectMapper.readValue(
                  localVarResponse.body(),
                  new TypeReference<BackgroundAssetVersionResponse>() {}));
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Re-sets the interrupt flag so the interruption is not lost when the exception is wrapped.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * Creates the request builder for backgroundAssetVersionsCreateInstance
   *
   * @param backgroundAssetVersionCreateRequest BackgroundAssetVersionCreateRequest representation
   * @return HttpRequest.Builder
   * @throws ApiException if fails to make API call
   */
  private HttpRequest.Builder backgroundAssetVersionsCreateInstanceRequestBuilder(
      @Nonnull final BackgroundAssetVersionCreateRequest backgroundAssetVersionCreateRequest)
      throws ApiException {
    // verify the required parameter 'backgroundAssetVersionCreateRequest' is set
    if (backgroundAssetVersionCreateRequest == null) {
      // This is reached only through the public overload that takes the raw create request; the
      // ApiRequest form has already rejected null.
      throw new ApiException(
          400,
          "Missing the required parameter 'backgroundAssetVersionCreateRequest' when calling "
              + "backgroundAssetVersionsCreateInstance");
    }

    java.net.http.HttpRequest.Builder localVarRequestBuilder =
        java.net.http.HttpRequest.newBuilder();

    // This path has no placeholders and no query, so the URI is always the base URI followed by
    // this path.
    String localVarPath = "/v1/backgroundAssetVersions";
    localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

    localVarRequestBuilder.header("Content-Type", "application/json");
    localVarRequestBuilder.header("Accept", "application/json");

    try {
      // The body is serialized before the timeout and interceptor steps. A serialization failure
      // therefore surfaces as an ApiException before any network call is made.
      byte[] localVarPostBody =
          memberVarObjectMapper.writeValueAsBytes(backgroundAssetVersionCreateRequest);
      localVarRequestBuilder.method(
          "POST", java.net.http.HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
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

  /** Request parameters for backgroundAssetVersionsCreateInstance */
  public static final class BackgroundAssetVersionsCreateInstanceApiRequest {
    private final BackgroundAssetVersionCreateRequest backgroundAssetVersionCreateRequest;

    /** Use {@link BackgroundAssetVersionsCreateInstanceApiRequest#newBuilder()} */
    private BackgroundAssetVersionsCreateInstanceApiRequest(@Nonnull final Builder builder) {
      requireNonNull(builder, "builder cannot be null");
      // The create payload is required, so build() without it throws a NullPointerException.
      this.backgroundAssetVersionCreateRequest =
          requireNonNull(
              builder.backgroundAssetVersionCreateRequest,
              "backgroundAssetVersionCreateRequest cannot be null");
    }

    /** BackgroundAssetVersionCreateRequest representation */
    public BackgroundAssetVersionCreateRequest backgroundAssetVersionCreateRequest() {
      return this.backgroundAssetVersionCreateRequest;
    }

    public BackgroundAssetVersionResponse executeUsingApi(@Nonnull final BackgroundAssetVersionsApi api)
        throws ApiException {
      requireNonNull(api, "api cannot be null");
      return api.backgroundAssetVersionsCreateInstance(this);
    }

    /** Create a builder for {@link BackgroundAssetVersionsCreateInstanceApiRequest} */
    public static Builder newBuilder() {
      return new Builder();
    }

    /** Builder for {@link BackgroundAssetVersionsCreateInstanceApiRequest} */
    public static class Builder {
      private BackgroundAssetVersionCreateRequest backgroundAssetVersionCreateRequest;

      /** BackgroundAssetVersionCreateRequest representation */
      public Builder backgroundAssetVersionCreateRequest(
          @Nonnull
              final BackgroundAssetVersionCreateRequest backgroundAssetVersionCreateRequest) {
        this.backgroundAssetVersionCreateRequest =
            requireNonNull(
                backgroundAssetVersionCreateRequest,
                "backgroundAssetVersionCreateRequest cannot be null");
        return this;
      }

      public BackgroundAssetVersionsCreateInstanceApiRequest build() {
        return new BackgroundAssetVersionsCreateInstanceApiRequest(this);
      }
    }
  }

  /**
   * get the information of a background asset version resource.
   *
   * @param apiRequest the request object
   * @return BackgroundAssetVersionResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetVersionResponse backgroundAssetVersionsGetInstance(
      @Nonnull final BackgroundAssetVersionsGetInstanceApiRequest apiRequest) throws ApiException {
    ApiResponse<BackgroundAssetVersionResponse> localVarResponse =
        backgroundAssetVersionsGetInstanceWithHttpInfo(apiRequest);
    return localVarResponse.getData();
  }

  private ApiResponse<BackgroundAssetVersionResponse> backgroundAssetVersionsGetInstanceWithHttpInfo(
      @Nonnull final BackgroundAssetVersionsGetInstanceApiRequest apiRequest)
      throws ApiException {
    requireNonNull(apiRequest, "apiRequest is required");

    final String id = apiRequest.id();
    final List<String> fieldsBackgroundAssetVersions = apiRequest.fieldsBackgroundAssetVersions();
    final List<String> include = apiRequest.include();
    return backgroundAssetVersionsGetInstanceWithHttpInfo(
        id, fieldsBackgroundAssetVersions, include);
  }

  /**
   * @param id assetVersionId to read (required)
   * @param fieldsBackgroundAssetVersions the fields to be displayed for Background Asset Versions
   *     (optional)
   * @param include relationship data to be included in the response (optional)
   * @return BackgroundAssetVersionResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetVersionResponse backgroundAssetVersionsGetInstance(
      @Nonnull final String id,
      @Nullable final List<String> fieldsBackgroundAssetVersions,
      @Nullable final List<String> include)
      throws ApiException {
    ApiResponse<BackgroundAssetVersionResponse> localVarResponse =
        backgroundAssetVersionsGetInstanceWithHttpInfo(
            id, fieldsBackgroundAssetVersions, include);
    return localVarResponse.getData();
  }

  /**
   * @param id assetVersionId to read (required)
   * @param fieldsBackgroundAssetVersions the fields to be displayed for Background Asset Versions
   *     (optional)
   * @param include relationship data to be included in the response (optional)
   * @return BackgroundAssetVersionResponse
   * @throws ApiException if fails to make API call
   */
  private ApiResponse<BackgroundAssetVersionResponse> backgroundAssetVersionsGetInstanceWithHttpInfo(
      @Nonnull final String id,
      @Nullable final List<String> fieldsBackgroundAssetVersions,
      @Nullable final List<String> include)
      throws ApiException {

    java.net.http.HttpRequest.Builder localVarRequestBuilder =
        backgroundAssetVersionsGetInstanceRequestBuilder(
            id, fieldsBackgroundAssetVersions, include);

    try {
      java.net.http.HttpResponse<java.io.InputStream> localVarResponse =
          memberVarHttpClient.send(
              localVarRequestBuilder.build(),
              java.net.http.HttpResponse.BodyHandlers.ofInputStream());

      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Non-2xx responses become an ApiException after the response interceptor has run.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException("backgroundAssetVersionsGetInstance", localVarResponse);
      }
      return new ApiResponse<BackgroundAssetVersionResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null
              ? null
              : memberVarObjectMapper.readValue(
                  localVarResponse.body(),
                  new TypeReference<BackgroundAssetVersionResponse>() {}));
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Keeps the interrupt status set for callers when the error is rethrown.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * Creates the request builder for backgroundAssetVersionsGetInstance
   *
   * @param id assetVersionId to read (required)
   * @param fieldsBackgroundAssetVersions the fields to be displayed for Background Asset Versions
   *     (optional)
   * @param include relationship data to be included in the response (optional)
   * @return HttpRequest.Builder
   * @throws ApiException if fails to make API call
   */
  private HttpRequest.Builder backgroundAssetVersionsGetInstanceRequestBuilder(
      @Nonnull final String id,
      @Nullable final List<String> fieldsBackgroundAssetVersions,
      @Nullable final List<String> include)
      throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      // Only the raw-argument overload can reach this with a null id.
      throw new ApiException(
          400,
          "Missing the required parameter 'id' when calling "
              + "backgroundAssetVersionsGetInstance");
    }

    java.net.http.HttpRequest.Builder localVarRequestBuilder =
        java.net.http.HttpRequest.newBuilder();

    // The encoded id fills the single path segment, so a reserved character in the id stays inside
    // that segment.
    String localVarPath =
        "/v1/backgroundAssetVersions/{id}".replace("{id}", ApiClient.urlEncode(id.toString()));

    ArrayList<Pair> localVarQueryParams = new ArrayList<>();
    StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
    localVarQueryParams.addAll(
        ApiClient.parameterToPairs(
            "csv", "fields[backgroundAssetVersions]", fieldsBackgroundAssetVersions));
    // Both lists use the "csv" format; for example, include ["a","b"] becomes include=a,b. A null
    // list adds no parameter.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    } else {
      StringJoiner queryJoiner = new StringJoiner("&");
      localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + "=" + p.getValue()));
      if (localVarQueryStringJoiner.length() != 0) {
        queryJoiner.add(localVarQueryStringJoiner.toString());
      }
      localVarRequestBuilder.uri(
          URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner.toString()));
    }

    localVarRequestBuilder.header("Accept", "application/json");

    localVarRequestBuilder.method("GET", java.net.http.HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  /** Request parameters for backgroundAssetVersionsGetInstance */
  public static final class BackgroundAssetVersionsGetInstanceApiRequest {
    private final String id;
    private final List<String> fieldsBackgroundAssetVersions;
    private final List<String> include;

    /** Use {@link BackgroundAssetVersionsGetInstanceApiRequest#newBuilder()} */
    private BackgroundAssetVersionsGetInstanceApiRequest(@Nonnull final Builder builder) {
      requireNonNull(builder, "builder cannot be null");
      // The id is mandatory, while the two optional lists may stay null and are then left out of
      // the query.
      this.id = requireNonNull(builder.id, "id cannot be null");
      this.fieldsBackgroundAssetVersions = builder.fieldsBackgroundAssetVersions;
      this.include = builder.include;
    }

    /** assetVersionId to read (required) */
    public String id() {
      return this.id;
    }

    /** the fields to be displayed for Background Asset Versions (optional) */
    public List<String> fieldsBackgroundAssetVersions() {
      return this.fieldsBackgroundAssetVersions;
    }

    /** relationship data to be included in the response (optional) */
    public List<String> include() {
      return this.include;
    }

    public BackgroundAssetVersionResponse executeUsingApi(@Nonnull final BackgroundAssetVersionsApi api)
        throws ApiException {
      requireNonNull(api, "api cannot be null");
      return api.backgroundAssetVersionsGetInstance(this);
    }

    /** Create a builder for {@link BackgroundAssetVersionsGetInstanceApiRequest} */
    public static Builder newBuilder() {
      return new Builder();
    }

    /** Builder for {@link BackgroundAssetVersionsGetInstanceApiRequest} */
    public static class Builder {
      private String id;
      private List<String> fieldsBackgroundAssetVersions;
      private List<String> include;

      /** assetVersionId to read (required) */
      public Builder id(@Nonnull final String id) {
        this.id = requireNonNull(id, "id cannot be null");
        return this;
      }
      /** the fields to be displayed for Background Asset Versions (optional) */
      public Builder fieldsBackgroundAssetVersions(
          @Nullable final List<String> fieldsBackgroundAssetVersions) {
        this.fieldsBackgroundAssetVersions = fieldsBackgroundAssetVersions;
        return this;
      }
      /** relationship data to be included in the response (optional) */
      public Builder include(@Nullable final List<String> include) {
        this.include = include;
        return this;
      }

      public BackgroundAssetVersionsGetInstanceApiRequest build() {
        return new BackgroundAssetVersionsGetInstanceApiRequest(this);
      }
    }
  }
}
