package com.apple.transporter.iris.asc.api;

import com.apple.transporter.iris.asc.model.ReviewSubmissionCreateRequest;
import com.apple.transporter.iris.asc.model.ReviewSubmissionItemsResponse;
import com.apple.transporter.iris.asc.model.ReviewSubmissionResponse;
import com.apple.transporter.iris.asc.model.ReviewSubmissionUpdateRequest;
import com.apple.transporter.iris.asc.model.ReviewSubmissionsResponse;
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
 * Each operation comes in two forms, one taking a request object and one taking positional
 * arguments. Both end in the same RequestBuilder method, so validation lives in one place per
 * call.
 */
public class ReviewSubmissionsApi extends AbstractApi {

    /**
     * Constructs a new instance of the ReviewSubmissionsApi with a default API client.
     */
    public ReviewSubmissionsApi() {
        // Creates a fresh ApiClient, so instances built this way share no client configuration.
        this(new ApiClient());
    }

    /**
     * Constructs a new instance of the ReviewSubmissionsApi with the specified API client.
     *
     * @param apiClient The API client to use for making HTTP requests.
     */
    public ReviewSubmissionsApi(ApiClient apiClient) {
        super(apiClient);
    }

  /**
   * Create an instance of reviewSubmissions.
   *
   * @param apiRequest Contains the request parameters.
   *
   * @return {@link ReviewSubmissionResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionResponse reviewSubmissionsCreateInstance(@Nonnull ReviewSubmissionsCreateInstanceApiRequest apiRequest) throws ApiException {
    // Returns only the deserialized data. The status and headers from ApiResponse are dropped.
    return reviewSubmissionsCreateInstanceWithHttpInfo(apiRequest).getData();
  }

  /**
   * Unpacks the request object and hands off to the positional overload, so both entry points
   * share the same validation and sending path.
   */
  private ApiResponse<ReviewSubmissionResponse> reviewSubmissionsCreateInstanceWithHttpInfo(@Nonnull ReviewSubmissionsCreateInstanceApiRequest apiRequest) throws ApiException {
    // check if the required request parameters are not null
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    ReviewSubmissionCreateRequest reviewSubmissionCreateRequest = apiRequest.reviewSubmissionCreateRequest();
    return reviewSubmissionsCreateInstanceWithHttpInfo(reviewSubmissionCreateRequest);
  }

  /**
   * Create an instance of reviewSubmissions.
   *
   * @param reviewSubmissionCreateRequest  (required)
   * @return {@link ReviewSubmissionResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionResponse reviewSubmissionsCreateInstance(@Nonnull ReviewSubmissionCreateRequest reviewSubmissionCreateRequest) throws ApiException {
    ApiResponse<ReviewSubmissionResponse> localVarResponse = reviewSubmissionsCreateInstanceWithHttpInfo(reviewSubmissionCreateRequest);
    return localVarResponse.getData();
  }

  /**
   * Create an instance of reviewSubmissions.
   *
   * @param reviewSubmissionCreateRequest  (required)
   * @return {@link ApiResponse}&lt;{@link ReviewSubmissionResponse}&gt;
   * @throws ApiException if fails to make API call
   */
  private ApiResponse<ReviewSubmissionResponse> reviewSubmissionsCreateInstanceWithHttpInfo(@Nonnull ReviewSubmissionCreateRequest reviewSubmissionCreateRequest) throws ApiException {
    HttpRequest.Builder localVarRequestBuilder = reviewSubmissionsCreateInstanceRequestBuilder(reviewSubmissionCreateRequest);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      // The response interceptor sees every response, failed ones included, because it runs before
      // the status check. It must not consume the body stream, since the same stream is read below
      // for deserialization.
      if (memberVarResponseInterceptor != null) {
          memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Any status outside 200–299 is turned into an ApiException. Integer division groups the
      // codes, so 204 / 100 = 2 passes, while 301 / 100 = 3 and 404 / 100 = 4 both throw.
      if (localVarResponse.statusCode()/ 100 != 2) {
        throw getApiException("reviewSubmissionsCreateInstance", localVarResponse);
      }
          // The body is deserialized only after the status check has passed. A null body yields an
          // ApiResponse whose data is null, so the public wrappers can return null rather than
          // throwing.
          return new ApiResponse<ReviewSubmissionResponse>(
              localVarResponse.statusCode(),
              localVarResponse.headers().map(),
              localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                localVarResponse.body(),
                new TypeReference<ReviewSubmissionResponse>() {}
                ));
      } catch (IOException e) {
        throw new ApiException(e);
      } catch (InterruptedException e) {
        // The interrupt flag is restored before wrapping, so callers further up still see that the
        // thread was interrupted, even though the checked exception type changes to ApiException.
        Thread.currentThread().interrupt();
        throw new ApiException(e);
      }
    }

    private HttpRequest.Builder reviewSubmissionsCreateInstanceRequestBuilder(@Nonnull ReviewSubmissionCreateRequest reviewSubmissionCreateRequest) throws ApiException {
      // verify the required parameter 'reviewSubmissionCreateRequest' is set
      if (reviewSubmissionCreateRequest == null) {
        throw new ApiException(400, "Missing the required parameter 'reviewSubmissionCreateRequest' when calling reviewSubmissionsCreateInstance");
      }
      HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
      String localVarPath = "/v1/reviewSubmissions";
      // The path is concatenated directly onto the base URI, so memberVarBaseUri must not end with
      // '/' or the URI gets a double slash. URI.create throws IllegalArgumentException, not
      // ApiException, if the result is malformed.
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/reviewSubmissions"));
      localVarRequestBuilder.header("Content-Type", "application/json");
      localVarRequestBuilder.header("Accept", "application/json");
      try {
          // The body is serialized eagerly into a byte array. A serialization failure is therefore
          // reported as an ApiException before any request is sent.
          byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(reviewSubmissionCreateRequest);
          localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
      } catch (IOException e) {
          throw new ApiException(e);
      }
      // The timeout applies to each request this builder produces. When it is null the HttpClient
      // default applies, which may mean no limit.
      if (memberVarReadTimeout != null) {
        localVarRequestBuilder.timeout(memberVarReadTimeout);
      }
      // The request interceptor runs last, after the URI, headers, method and timeout are set, so
      // it can override any of them, including the body or method.
      if (memberVarInterceptor != null) {
        memberVarInterceptor.accept(localVarRequestBuilder);
      }
      return localVarRequestBuilder;
    }

  /**
   * Immutable holder for the create call. The builder and the constructor both enforce that the
   * create request is non-null, so build() fails fast with a NullPointerException if it was never
   * set.
   */
  public static final class ReviewSubmissionsCreateInstanceApiRequest {

    private final ReviewSubmissionCreateRequest reviewSubmissionCreateRequest;

    private ReviewSubmissionsCreateInstanceApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // This check still matters when the setter was never called, because the builder field then
      // stays null.
      this.reviewSubmissionCreateRequest = Objects.requireNonNull(builder.reviewSubmissionCreateRequest, "reviewSubmissionCreateRequest cannot be null");
    }

    /**
     *  (required)
     * @return {@link ReviewSubmissionCreateRequest}
     */
    public ReviewSubmissionCreateRequest reviewSubmissionCreateRequest() {
      return this.reviewSubmissionCreateRequest;
    }

    /**
     * Executes the reviewSubmissionsCreateInstance call on the given API.
     *
     * @param api The API instance to use for the request. Must not be null.
     * @return The {@link ReviewSubmissionResponse} containing the API response data
     * @throws ApiException If the API call fails
     * @throws NullPointerException If the api parameter is null
     */
    public ReviewSubmissionResponse executeUsingApi(@Nonnull ReviewSubmissionsApi api) throws ApiException {
      // A null api fails with a NullPointerException here instead of an ApiException, which keeps
      // a caller mistake apart from a failed call.
      Objects.requireNonNull(api, "api cannot be null");
      return api.reviewSubmissionsCreateInstance(this);
    }

    /**
     * Creates a new builder instance for constructing a {@link ReviewSubmissionsCreateInstanceApiRequest}.
     *
     * @return A new builder instance
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {

      private ReviewSubmissionCreateRequest reviewSubmissionCreateRequest;

      /**
       * @param reviewSubmissionCreateRequest  (required)
       * @return {@link Builder} for method chaining
       */
      public Builder reviewSubmissionCreateRequest( @Nonnull ReviewSubmissionCreateRequest reviewSubmissionCreateRequest) {
        this.reviewSubmissionCreateRequest = Objects.requireNonNull(reviewSubmissionCreateRequest, "reviewSubmissionCreateRequest cannot be null");
        return this;
      }

      public ReviewSubmissionsCreateInstanceApiRequest build() {
        return new ReviewSubmissionsCreateInstanceApiRequest(this);
      }
    }
  }

  /**
   * Get the collection of reviewSubmissions resources.
   *
   * @param apiRequest Contains the request parameters.
   *
   * @return {@link ReviewSubmissionsResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionsResponse reviewSubmissionsGetCollection(@Nonnull ReviewSubmissionsGetCollectionApiRequest apiRequest) throws ApiException {
    // Returns only the deserialized page. Any pagination links have to be read from the response
    // model.
    return reviewSubmissionsGetCollectionWithHttpInfo(apiRequest).getData();
  }

  /**
   * Copies each field from the request object unchanged. Nulls in the optional fields flow through
   * and are dropped later when the query string is built.
   */
  private ApiResponse<ReviewSubmissionsResponse> reviewSubmissionsGetCollectionWithHttpInfo(@Nonnull ReviewSubmissionsGetCollectionApiRequest apiRequest) throws ApiException {
    // check if the required request parameters are not null
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    List<String> filterApp = apiRequest.filterApp();
    List<String> filterPlatform = apiRequest.filterPlatform();
    List<String> filterState = apiRequest.filterState();
    List<String> fieldsReviewSubmissions = apiRequest.fieldsReviewSubmissions();
    Integer limit = apiRequest.limit();
    List<String> include = apiRequest.include();
    List<String> fieldsReviewSubmissionItems = apiRequest.fieldsReviewSubmissionItems();
    Integer limitItems = apiRequest.limitItems();
    return reviewSubmissionsGetCollectionWithHttpInfo(filterApp, filterPlatform, filterState, fieldsReviewSubmissions, limit, include, fieldsReviewSubmissionItems, limitItems);
  }

  /**
   * Get the collection of reviewSubmissions resources.
   *
   * @param filterApp  (required)
   * @param filterPlatform  (optional)
   * @param filterState  (optional)
   * @param fieldsReviewSubmissions the fields to include for returned resources of type reviewSubmissions (optional)
   * @param limit maximum resources per page (optional)
   * @param include comma-separated list of relationships to include (optional)
   * @param fieldsReviewSubmissionItems the fields to include for returned resources of type reviewSubmissionItems (optional)
   * @param limitItems maximum number of related items returned (when they are included) (optional)
   *
   * @return {@link ReviewSubmissionsResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionsResponse reviewSubmissionsGetCollection(@Nonnull List<String> filterApp, @Nullable List<String> filterPlatform, @Nullable List<String> filterState, @Nullable List<String> fieldsReviewSubmissions, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable Integer limitItems) throws ApiException {

    ApiResponse<ReviewSubmissionsResponse> localVarResponse = reviewSubmissionsGetCollectionWithHttpInfo(filterApp, filterPlatform, filterState, fieldsReviewSubmissions, limit, include, fieldsReviewSubmissionItems, limitItems);
    return localVarResponse.getData();
  }

  /**
   * Get the collection of reviewSubmissions resources.
   *
   * @param filterApp  (required)
   * @param filterPlatform  (optional)
   * @param filterState  (optional)
   * @param fieldsReviewSubmissions the fields to include for returned resources of type reviewSubmissions (optional)
   * @param limit maximum resources per page (optional)
   * @param include comma-separated list of relationships to include (optional)
   * @param fieldsReviewSubmissionItems the fields to include for returned resources of type reviewSubmissionItems (optional)
   * @param limitItems maximum number of related items returned (when they are included) (optional)
   *
   * @return {@link ApiResponse}&lt;{@link ReviewSubmissionsResponse}&gt;
   * @throws ApiException if fails to make API call
   */
  private ApiResponse<ReviewSubmissionsResponse> reviewSubmissionsGetCollectionWithHttpInfo(@Nonnull List<String> filterApp, @Nullable List<String> filterPlatform, @Nullable List<String> filterState, @Nullable List<String> fieldsReviewSubmissions, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable Integer limitItems) throws ApiException {
    HttpRequest.Builder localVarRequestBuilder = reviewSubmissionsGetCollectionRequestBuilder(filterApp, filterPlatform, filterState, fieldsReviewSubmissions, limit, include, fieldsReviewSubmissionItems, limitItems);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
          memberVarResponseInterceptor.accept(localVarResponse);
      }
      if (localVarResponse.statusCode()/ 100 != 2) {
        throw getApiException("reviewSubmissionsGetCollection", localVarResponse);
      }
          return new ApiResponse<ReviewSubmissionsResponse>(
              localVarResponse.statusCode(),
              localVarResponse.headers().map(),
              localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                localVarResponse.body(),
                new TypeReference<ReviewSubmissionsResponse>() {}
                ));
      } catch (IOException e) {
        throw new ApiException(e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ApiException(e);
      }
    }

    private HttpRequest.Builder reviewSubmissionsGetCollectionRequestBuilder(@Nonnull List<String> filterApp, @Nullable List<String> filterPlatform, @Nullable List<String> filterState, @Nullable List<String> fieldsReviewSubmissions, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable Integer limitItems) throws ApiException {
      // verify the required parameter 'filterApp' is set
      if (filterApp == null) {
        throw new ApiException(400, "Missing the required parameter 'filterApp' when calling reviewSubmissionsGetCollection");
      }
      HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
      String localVarPath = "/v1/reviewSubmissions";
      List<Pair> localVarQueryParams = new ArrayList<Pair>();
      StringJoiner localVarQueryStringJoiner = new StringJoiner("&");

      // The order of these calls fixes the order of the query parameters in the URI. Parameters
      // whose value is null are expected to add no pairs, which is how the optional ones drop out.
      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[platform]", filterPlatform));

      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[state]", filterState));

      // filterApp is the only required filter, but it is still added in the same position as the
      // optional filters. A non-null empty list passes the null check above and may add no pair at
      // all.
      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[app]", filterApp));

      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissions]", fieldsReviewSubmissions));

      // Limits go through the single-value overload without a collection format. A null limit adds
      // no parameter, and the server then applies its own page size.
      localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));

      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissionItems]", fieldsReviewSubmissionItems));

      // "limit[items]" caps the related items only when they are included. Sending it without
      // include is passed through unchanged, and the server decides how to treat it.
      localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[items]", limitItems));

      // The joiner for pre-encoded query fragments is never filled in this method, so only
      // localVarQueryParams decides the URI shape. When every optional list and limit is null and
      // filterApp expands to no pairs, no '?' is appended.
      if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/reviewSubmissions"));
      } else {
        StringJoiner queryJoiner = new StringJoiner("&");
        // Names and values are joined exactly as parameterToPairs returned them. Any escaping has
        // to happen inside parameterToPairs, because nothing here encodes the brackets in names
        // such as "filter[app]".
        localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
        if (localVarQueryStringJoiner.length() != 0) {
          queryJoiner.add(localVarQueryStringJoiner.toString());
        }
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/reviewSubmissions?" + queryJoiner.toString()));
      }
      localVarRequestBuilder.header("Accept", "application/json");
      // The GET is sent with no body and no Content-Type header.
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
   * The list fields are stored by reference, not copied. A caller who changes a list after build()
   * changes what a later execute sends.
   */
  public static final class ReviewSubmissionsGetCollectionApiRequest {

    private final List<String> filterApp;
    private final List<String> filterPlatform;
    private final List<String> filterState;
    private final List<String> fieldsReviewSubmissions;
    private final Integer limit;
    private final List<String> include;
    private final List<String> fieldsReviewSubmissionItems;
    private final Integer limitItems;
    private ReviewSubmissionsGetCollectionApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // Only filterApp is mandatory. build() throws a NullPointerException if filterApp() was
      // never called, while every other field may stay null.
      this.filterApp = Objects.requireNonNull(builder.filterApp, "filterApp cannot be null");
      this.filterPlatform = builder.filterPlatform;
      this.filterState = builder.filterState;
      this.fieldsReviewSubmissions = builder.fieldsReviewSubmissions;
      this.limit = builder.limit;
      this.include = builder.include;
      this.fieldsReviewSubmissionItems = builder.fieldsReviewSubmissionItems;
      this.limitItems = builder.limitItems;
    }

    /**
     *  (required)
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> filterApp() {
      return this.filterApp;
    }

    /**
     *
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> filterPlatform() {
      return this.filterPlatform;
    }

    /**
     *
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> filterState() {
      return this.filterState;
    }

    /**
     * the fields to include for returned resources of type reviewSubmissions
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> fieldsReviewSubmissions() {
      return this.fieldsReviewSubmissions;
    }

    /**
     * maximum resources per page
     * @return {@link Integer}
     */
    public Integer limit() {
      return this.limit;
    }

    /**
     * comma-separated list of relationships to include
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> include() {
      return this.include;
    }

    /**
     * the fields to include for returned resources of type reviewSubmissionItems
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> fieldsReviewSubmissionItems() {
      return this.fieldsReviewSubmissionItems;
    }

    /**
     * maximum number of related items returned (when they are included)
     * @return {@link Integer}
     */
    public Integer limitItems() {
      return this.limitItems;
    }

    /**
     * Executes the reviewSubmissionsGetCollection call on the given API.
     *
     * @param api The API instance to use for the request. Must not be null.
     * @return The {@link ReviewSubmissionsResponse} containing the API response data
     * @throws ApiException If the API call fails
     * @throws NullPointerException If the api parameter is null
     */
    public ReviewSubmissionsResponse executeUsingApi(@Nonnull ReviewSubmissionsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.reviewSubmissionsGetCollection(this);
    }

    /**
     * Creates a new builder instance for constructing a {@link ReviewSubmissionsGetCollectionApiRequest}.
     *
     * @return A new builder instance
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * The builder is mutable and not synchronized. Each setter overwrites the previous value, so
     * with repeated calls the last value wins.
     */
    public static class Builder {

      private List<String> filterApp;
      private List<String> filterPlatform;
      private List<String> filterState;
      private List<String> fieldsReviewSubmissions;
      private Integer limit;
      private List<String> include;
      private List<String> fieldsReviewSubmissionItems;
      private Integer limitItems;

      /**
       * @param filterApp  (required)
       * @return {@link Builder} for method chaining
       */
      public Builder filterApp( @Nonnull List<String> filterApp) {
        // This fails at the setter call rather than at build(), so a null is caught where it is
        // supplied.
        this.filterApp = Objects.requireNonNull(filterApp, "filterApp cannot be null");
        return this;
      }

      /**
       * @param filterPlatform  (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder filterPlatform( @Nullable List<String> filterPlatform) {
        this.filterPlatform = filterPlatform;
        return this;
      }

      /**
       * @param filterState  (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder filterState( @Nullable List<String> filterState) {
        this.filterState = filterState;
        return this;
      }

      /**
       * @param fieldsReviewSubmissions the fields to include for returned resources of type reviewSubmissions (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder fieldsReviewSubmissions( @Nullable List<String> fieldsReviewSubmissions) {
        this.fieldsReviewSubmissions = fieldsReviewSubmissions;
        return this;
      }

      /**
       * @param limit maximum resources per page (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder limit( @Nullable Integer limit) {
        this.limit = limit;
        return this;
      }

      /**
       * @param include comma-separated list of relationships to include (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder include( @Nullable List<String> include) {
        this.include = include;
        return this;
      }

      /**
       * @param fieldsReviewSubmissionItems the fields to include for returned resources of type reviewSubmissionItems (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder fieldsReviewSubmissionItems( @Nullable List<String> fieldsReviewSubmissionItems) {
        this.fieldsReviewSubmissionItems = fieldsReviewSubmissionItems;
        return this;
      }

      /**
       * @param limitItems maximum number of related items returned (when they are included) (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder limitItems( @Nullable Integer limitItems) {
        this.limitItems = limitItems;
        return this;
      }

      public ReviewSubmissionsGetCollectionApiRequest build() {
        return new ReviewSubmissionsGetCollectionApiRequest(this);
      }
    }
  }

  /**
   * Get the instance of reviewSubmissions.
   *
   * @param apiRequest Contains the request parameters.
   *
   * @return {@link ReviewSubmissionResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionResponse reviewSubmissionsGetInstance(@Nonnull ReviewSubmissionsGetInstanceApiRequest apiRequest) throws ApiException {
    return reviewSubmissionsGetInstanceWithHttpInfo(apiRequest).getData();
  }

  private ApiResponse<ReviewSubmissionResponse> reviewSubmissionsGetInstanceWithHttpInfo(@Nonnull ReviewSubmissionsGetInstanceApiRequest apiRequest) throws ApiException {
    // check if the required request parameters are not null
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    String id = apiRequest.id();
    List<String> fieldsReviewSubmissions = apiRequest.fieldsReviewSubmissions();
    List<String> include = apiRequest.include();
    List<String> fieldsReviewSubmissionItems = apiRequest.fieldsReviewSubmissionItems();
    Integer limitItems = apiRequest.limitItems();
    return reviewSubmissionsGetInstanceWithHttpInfo(id, fieldsReviewSubmissions, include, fieldsReviewSubmissionItems, limitItems);
  }

  /**
   * Get the instance of reviewSubmissions.
   *
   * @param id the id of the requested resource (required)
   * @param fieldsReviewSubmissions the fields to include for returned resources of type reviewSubmissions (optional)
   * @param include comma-separated list of relationships to include (optional)
   * @param fieldsReviewSubmissionItems the fields to include for returned resources of type reviewSubmissionItems (optional)
   * @param limitItems maximum number of related items returned (when they are included) (optional)
   *
   * @return {@link ReviewSubmissionResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionResponse reviewSubmissionsGetInstance(@Nonnull String id, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> include, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable Integer limitItems) throws ApiException {

    ApiResponse<ReviewSubmissionResponse> localVarResponse = reviewSubmissionsGetInstanceWithHttpInfo(id, fieldsReviewSubmissions, include, fieldsReviewSubmissionItems, limitItems);
    return localVarResponse.getData();
  }

  /**
   * Get the instance of reviewSubmissions.
   *
   * @param id the id of the requested resource (required)
   * @param fieldsReviewSubmissions the fields to include for returned resources of type reviewSubmissions (optional)
   * @param include comma-separated list of relationships to include (optional)
   * @param fieldsReviewSubmissionItems the fields to include for returned resources of type reviewSubmissionItems (optional)
   * @param limitItems maximum number of related items returned (when they are included) (optional)
   *
   * @return {@link ApiResponse}&lt;{@link ReviewSubmissionResponse}&gt;
   * @throws ApiException if fails to make API call
   */
  private ApiResponse<ReviewSubmissionResponse> reviewSubmissionsGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> include, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable Integer limitItems) throws ApiException {
    HttpRequest.Builder localVarRequestBuilder = reviewSubmissionsGetInstanceRequestBuilder(id, fieldsReviewSubmissions, include, fieldsReviewSubmissionItems, limitItems);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
          memberVarResponseInterceptor.accept(localVarResponse);
      }
      if (localVarResponse.statusCode()/ 100 != 2) {
        throw getApiException("reviewSubmissionsGetInstance", localVarResponse);
      }
          return new ApiResponse<ReviewSubmissionResponse>(
              localVarResponse.statusCode(),
              localVarResponse.headers().map(),
              localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                localVarResponse.body(),
                new TypeReference<ReviewSubmissionResponse>() {}
                ));
      } catch (IOException e) {
        throw new ApiException(e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ApiException(e);
      }
    }

    private HttpRequest.Builder reviewSubmissionsGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> include, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable Integer limitItems) throws ApiException {
      // verify the required parameter 'id' is set
      if (id == null) {
        throw new ApiException(400, "Missing the required parameter 'id' when calling reviewSubmissionsGetInstance");
      }
      HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
      // The id is URL-encoded before substitution, so characters such as '/' or '?' in it cannot
      // change the path or start a query string.
      String localVarPath = "/v1/reviewSubmissions/{id}"
          .replace("{id}", ApiClient.urlEncode(id));
      List<Pair> localVarQueryParams = new ArrayList<Pair>();
      StringJoiner localVarQueryStringJoiner = new StringJoiner("&");

      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissions]", fieldsReviewSubmissions));

      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissionItems]", fieldsReviewSubmissionItems));

      localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[items]", limitItems));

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
   * Holder for a single-instance read. Only id is required, and the other fields are forwarded as
   * given, nulls included.
   */
  public static final class ReviewSubmissionsGetInstanceApiRequest {

    private final String id;
    private final List<String> fieldsReviewSubmissions;
    private final List<String> include;
    private final List<String> fieldsReviewSubmissionItems;
    private final Integer limitItems;
    private ReviewSubmissionsGetInstanceApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // A request built without id() fails here with a NullPointerException, before any
      // ApiException path is reached.
      this.id = Objects.requireNonNull(builder.id, "id cannot be null");
      this.fieldsReviewSubmissions = builder.fieldsReviewSubmissions;
      this.include = builder.include;
      this.fieldsReviewSubmissionItems = builder.fieldsReviewSubmissionItems;
      this.limitItems = builder.limitItems;
    }

    /**
     * the id of the requested resource
     * @return {@link String}
     */
    public String id() {
      return this.id;
    }

    /**
     * the fields to include for returned resources of type reviewSubmissions
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> fieldsReviewSubmissions() {
      return this.fieldsReviewSubmissions;
    }

    /**
     * comma-separated list of relationships to include
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> include() {
      return this.include;
    }

    /**
     * the fields to include for returned resources of type reviewSubmissionItems
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> fieldsReviewSubmissionItems() {
      return this.fieldsReviewSubmissionItems;
    }

    /**
     * maximum number of related items returned (when they are included)
     * @return {@link Integer}
     */
    public Integer limitItems() {
      return this.limitItems;
    }

    /**
     * Executes the reviewSubmissionsGetInstance call on the given API.
     *
     * @param api The API instance to use for the request. Must not be null.
     * @return The {@link ReviewSubmissionResponse} containing the API response data
     * @throws ApiException If the API call fails
     * @throws NullPointerException If the api parameter is null
     */
    public ReviewSubmissionResponse executeUsingApi(@Nonnull ReviewSubmissionsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.reviewSubmissionsGetInstance(this);
    }

    /**
     * Creates a new builder instance for constructing a {@link ReviewSubmissionsGetInstanceApiRequest}.
     *
     * @return A new builder instance
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {

      private String id;
      private List<String> fieldsReviewSubmissions;
      private List<String> include;
      private List<String> fieldsReviewSubmissionItems;
      private Integer limitItems;

      /**
       * @param id the id of the requested resource (required)
       * @return {@link Builder} for method chaining
       */
      public Builder id( @Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      /**
       * @param fieldsReviewSubmissions the fields to include for returned resources of type reviewSubmissions (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder fieldsReviewSubmissions( @Nullable List<String> fieldsReviewSubmissions) {
        this.fieldsReviewSubmissions = fieldsReviewSubmissions;
        return this;
      }

      /**
       * @param include comma-separated list of relationships to include (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder include( @Nullable List<String> include) {
        this.include = include;
        return this;
      }

      /**
       * @param fieldsReviewSubmissionItems the fields to include for returned resources of type reviewSubmissionItems (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder fieldsReviewSubmissionItems( @Nullable List<String> fieldsReviewSubmissionItems) {
        this.fieldsReviewSubmissionItems = fieldsReviewSubmissionItems;
        return this;
      }

      /**
       * @param limitItems maximum number of related items returned (when they are included) (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder limitItems( @Nullable Integer limitItems) {
        this.limitItems = limitItems;
        return this;
      }

      public ReviewSubmissionsGetInstanceApiRequest build() {
        return new ReviewSubmissionsGetInstanceApiRequest(this);
      }
    }
  }

  /**
   * Get the to-many related resource of reviewSubmissions.
   *
   * @param apiRequest Contains the request parameters.
   *
   * @return {@link ReviewSubmissionItemsResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionItemsResponse reviewSubmissionsItemsGetToManyRelated(@Nonnull ReviewSubmissionsItemsGetToManyRelatedApiRequest apiRequest) throws ApiException {
    return reviewSubmissionsItemsGetToManyRelatedWithHttpInfo(apiRequest).getData();
  }

  private ApiResponse<ReviewSubmissionItemsResponse> reviewSubmissionsItemsGetToManyRelatedWithHttpInfo(@Nonnull ReviewSubmissionsItemsGetToManyRelatedApiRequest apiRequest) throws ApiException {
    // check if the required request parameters are not null
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    String id = apiRequest.id();
    List<String> fieldsReviewSubmissionItems = apiRequest.fieldsReviewSubmissionItems();
    Integer limit = apiRequest.limit();
    return reviewSubmissionsItemsGetToManyRelatedWithHttpInfo(id, fieldsReviewSubmissionItems, limit);
  }

  /**
   * Get the to-many related resource of reviewSubmissions.
   *
   * @param id the id of the requested resource (required)
   * @param fieldsReviewSubmissionItems the fields to include for returned resources of type reviewSubmissionItems (optional)
   * @param limit maximum resources per page (optional)
   *
   * @return {@link ReviewSubmissionItemsResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionItemsResponse reviewSubmissionsItemsGetToManyRelated(@Nonnull String id, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable Integer limit) throws ApiException {

    ApiResponse<ReviewSubmissionItemsResponse> localVarResponse = reviewSubmissionsItemsGetToManyRelatedWithHttpInfo(id, fieldsReviewSubmissionItems, limit);
    return localVarResponse.getData();
  }

  /**
   * Get the to-many related resource of reviewSubmissions.
   *
   * @param id the id of the requested resource (required)
   * @param fieldsReviewSubmissionItems the fields to include for returned resources of type reviewSubmissionItems (optional)
   * @param limit maximum resources per page (optional)
   *
   * @return {@link ApiResponse}&lt;{@link ReviewSubmissionItemsResponse}&gt;
   * @throws ApiException if fails to make API call
   */
  private ApiResponse<ReviewSubmissionItemsResponse> reviewSubmissionsItemsGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable Integer limit) throws ApiException {
    HttpRequest.Builder localVarRequestBuilder = reviewSubmissionsItemsGetToManyRelatedRequestBuilder(id, fieldsReviewSubmissionItems, limit);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
          memberVarResponseInterceptor.accept(localVarResponse);
      }
      if (localVarResponse.statusCode()/ 100 != 2) {
        throw getApiException("reviewSubmissionsItemsGetToManyRelated", localVarResponse);
      }
          return new ApiResponse<ReviewSubmissionItemsResponse>(
              localVarResponse.statusCode(),
              localVarResponse.headers().map(),
              localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                localVarResponse.body(),
                new TypeReference<ReviewSubmissionItemsResponse>() {}
                ));
      } catch (IOException e) {
        throw new ApiException(e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ApiException(e);
      }
    }

    private HttpRequest.Builder reviewSubmissionsItemsGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable Integer limit) throws ApiException {
      // verify the required parameter 'id' is set
      if (id == null) {
        throw new ApiException(400, "Missing the required parameter 'id' when calling reviewSubmissionsItemsGetToManyRelated");
      }
      HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
      // The id is encoded here as in the other instance paths, so it stays one path segment under
      // "/items".
      String localVarPath = "/v1/reviewSubmissions/{id}/items"
          .replace("{id}", ApiClient.urlEncode(id));
      List<Pair> localVarQueryParams = new ArrayList<Pair>();
      StringJoiner localVarQueryStringJoiner = new StringJoiner("&");

      localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissionItems]", fieldsReviewSubmissionItems));

      // A null limit adds no pair, so with both optional arguments null the plain path is used.
      localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));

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
   * Holder for reading the items related to one submission. Here "limit" is the page size of the
   * items themselves, not "limit[items]".
   */
  public static final class ReviewSubmissionsItemsGetToManyRelatedApiRequest {

    private final String id;
    private final List<String> fieldsReviewSubmissionItems;
    private final Integer limit;
    private ReviewSubmissionsItemsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      this.id = Objects.requireNonNull(builder.id, "id cannot be null");
      this.fieldsReviewSubmissionItems = builder.fieldsReviewSubmissionItems;
      this.limit = builder.limit;
    }

    /**
     * the id of the requested resource
     * @return {@link String}
     */
    public String id() {
      return this.id;
    }

    /**
     * the fields to include for returned resources of type reviewSubmissionItems
     * @return {@link List&lt;{@link String}&gt;}
     */
    public List<String> fieldsReviewSubmissionItems() {
      return this.fieldsReviewSubmissionItems;
    }

    /**
     * maximum resources per page
     * @return {@link Integer}
     */
    public Integer limit() {
      return this.limit;
    }

    /**
     * Executes the reviewSubmissionsItemsGetToManyRelated call on the given API.
     *
     * @param api The API instance to use for the request. Must not be null.
     * @return The {@link ReviewSubmissionItemsResponse} containing the API response data
     * @throws ApiException If the API call fails
     * @throws NullPointerException If the api parameter is null
     */
    public ReviewSubmissionItemsResponse executeUsingApi(@Nonnull ReviewSubmissionsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.reviewSubmissionsItemsGetToManyRelated(this);
    }

    /**
     * Creates a new builder instance for constructing a {@link ReviewSubmissionsItemsGetToManyRelatedApiRequest}.
     *
     * @return A new builder instance
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {

      private String id;
      private List<String> fieldsReviewSubmissionItems;
      private Integer limit;

      /**
       * @param id the id of the requested resource (required)
       * @return {@link Builder} for method chaining
       */
      public Builder id( @Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      /**
       * @param fieldsReviewSubmissionItems the fields to include for returned resources of type reviewSubmissionItems (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder fieldsReviewSubmissionItems( @Nullable List<String> fieldsReviewSubmissionItems) {
        this.fieldsReviewSubmissionItems = fieldsReviewSubmissionItems;
        return this;
      }

      /**
       * @param limit maximum resources per page (optional)
       * @return {@link Builder} for method chaining
       */
      public Builder limit( @Nullable Integer limit) {
        this.limit = limit;
        return this;
      }

      public ReviewSubmissionsItemsGetToManyRelatedApiRequest build() {
        return new ReviewSubmissionsItemsGetToManyRelatedApiRequest(this);
      }
    }
  }

  /**
   * Modify the instance of reviewSubmissions.
   *
   * @param apiRequest Contains the request parameters.
   *
   * @return {@link ReviewSubmissionResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionResponse reviewSubmissionsUpdateInstance(@Nonnull ReviewSubmissionsUpdateInstanceApiRequest apiRequest) throws ApiException {
    return reviewSubmissionsUpdateInstanceWithHttpInfo(apiRequest).getData();
  }

  private ApiResponse<ReviewSubmissionResponse> reviewSubmissionsUpdateInstanceWithHttpInfo(@Nonnull ReviewSubmissionsUpdateInstanceApiRequest apiRequest) throws ApiException {
    // check if the required request parameters are not null
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    String id = apiRequest.id();
    ReviewSubmissionUpdateRequest reviewSubmissionUpdateRequest = apiRequest.reviewSubmissionUpdateRequest();
    return reviewSubmissionsUpdateInstanceWithHttpInfo(id, reviewSubmissionUpdateRequest);
  }

  /**
   * Modify the instance of reviewSubmissions.
   *
   * @param id the id of the requested resource (required)
   * @param reviewSubmissionUpdateRequest  (required)
   * @return {@link ReviewSubmissionResponse}
   * @throws ApiException if fails to make API call
   */
  public ReviewSubmissionResponse reviewSubmissionsUpdateInstance(@Nonnull String id, @Nonnull ReviewSubmissionUpdateRequest reviewSubmissionUpdateRequest) throws ApiException {
    ApiResponse<ReviewSubmissionResponse> localVarResponse = reviewSubmissionsUpdateInstanceWithHttpInfo(id, reviewSubmissionUpdateRequest);
    return localVarResponse.getData();
  }

  /**
   * Modify the instance of reviewSubmissions.
   *
   * @param id the id of the requested resource (required)
   * @param reviewSubmissionUpdateRequest  (required)
   * @return {@link ApiResponse}&lt;{@link ReviewSubmissionResponse}&gt;
   * @throws ApiException if fails to make API call
   */
  private ApiResponse<ReviewSubmissionResponse> reviewSubmissionsUpdateInstanceWithHttpInfo(@Nonnull String id, @Nonnull ReviewSubmissionUpdateRequest reviewSubmissionUpdateRequest) throws ApiException {
    HttpRequest.Builder localVarRequestBuilder = reviewSubmissionsUpdateInstanceRequestBuilder(id, reviewSubmissionUpdateRequest);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
          memberVarResponseInterceptor.accept(localVarResponse);
      }
      if (localVarResponse.statusCode()/ 100 != 2) {
        throw getApiException("reviewSubmissionsUpdateInstance", localVarResponse);
      }
          return new ApiResponse<ReviewSubmissionResponse>(
              localVarResponse.statusCode(),
              localVarResponse.headers().map(),
              localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                localVarResponse.body(),
                new TypeReference<ReviewSubmissionResponse>() {}
                ));
      } catch (IOException e) {
        throw new ApiException(e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ApiException(e);
      }
    }

    private HttpRequest.Builder reviewSubmissionsUpdateInstanceRequestBuilder(@Nonnull String id, @Nonnull ReviewSubmissionUpdateRequest reviewSubmissionUpdateRequest) throws ApiException {
      // verify the required parameter 'id' is set
      if (id == null) {
        throw new ApiException(400, "Missing the required parameter 'id' when calling reviewSubmissionsUpdateInstance");
      }
      // verify the required parameter 'reviewSubmissionUpdateRequest' is set
      if (reviewSubmissionUpdateRequest == null) {
        throw new ApiException(400, "Missing the required parameter 'reviewSubmissionUpdateRequest' when calling reviewSubmissionsUpdateInstance");
      }
      HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
      // The id is encoded before substitution, so a malformed id changes only the one segment it
      // occupies and not the rest of the path.
      String localVarPath = "/v1/reviewSubmissions/{id}"
          .replace("{id}", ApiClient.urlEncode(id));
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
      localVarRequestBuilder.header("Content-Type", "application/json");
      localVarRequestBuilder.header("Accept", "application/json");
      try {
          byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(reviewSubmissionUpdateRequest);
          // PATCH sends only what the update request serializes to. Which fields are left out of
          // the JSON decides which fields the server leaves unchanged.
          localVarRequestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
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
   * Both the id and the update body are required. They are checked in the builder setters and
   * again in this constructor.
   */
  public static final class ReviewSubmissionsUpdateInstanceApiRequest {

    private final String id;
    private final ReviewSubmissionUpdateRequest reviewSubmissionUpdateRequest;
    private ReviewSubmissionsUpdateInstanceApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      this.id = Objects.requireNonNull(builder.id, "id cannot be null");
      // This covers a builder on which reviewSubmissionUpdateRequest() was never called.
      this.reviewSubmissionUpdateRequest = Objects.requireNonNull(builder.reviewSubmissionUpdateRequest, "reviewSubmissionUpdateRequest cannot be null");
    }

    /**
     * the id of the requested resource
     * @return {@link String}
     */
    public String id() {
      return this.id;
    }

    /**
     *  (required)
     * @return {@link ReviewSubmissionUpdateRequest}
     */
    public ReviewSubmissionUpdateRequest reviewSubmissionUpdateRequest() {
      return this.reviewSubmissionUpdateRequest;
    }

    /**
     * Executes the reviewSubmissionsUpdateInstance call on the given API.
     *
     * @param api The API instance to use for the request. Must not be null.
     * @return The {@link ReviewSubmissionResponse} containing the API response data
     * @throws ApiException If the API call fails
     * @throws NullPointerException If the api parameter is null
     */
    public ReviewSubmissionResponse executeUsingApi(@Nonnull ReviewSubmissionsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.reviewSubmissionsUpdateInstance(this);
    }

    /**
     * Creates a new builder instance for constructing a {@link ReviewSubmissionsUpdateInstanceApiRequest}.
     *
     * @return A new builder instance
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {

      private String id;

      private ReviewSubmissionUpdateRequest reviewSubmissionUpdateRequest;

      /**
       * @param id the id of the requested resource (required)
       * @return {@link Builder} for method chaining
       */
      public Builder id( @Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      /**
       * @param reviewSubmissionUpdateRequest  (required)
       * @return {@link Builder} for method chaining
       */
      public Builder reviewSubmissionUpdateRequest( @Nonnull ReviewSubmissionUpdateRequest reviewSubmissionUpdateRequest) {
        this.reviewSubmissionUpdateRequest = Objects.requireNonNull(reviewSubmissionUpdateRequest, "reviewSubmissionUpdateRequest cannot be null");
        return this;
      }

      public ReviewSubmissionsUpdateInstanceApiRequest build() {
        return new ReviewSubmissionsUpdateInstanceApiRequest(this);
      }
    }
  }

}
