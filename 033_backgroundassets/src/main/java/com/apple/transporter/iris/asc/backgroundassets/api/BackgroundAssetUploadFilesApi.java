package com.apple.transporter.iris.asc.backgroundassets.api;

import static java.util.Objects.requireNonNull;

import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileCreateRequest;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileResponse;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileUpdateRequest;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * The background asset upload files: create one for a background asset version, read it, and
 * update it (its checksum, or that it is uploaded). Each endpoint has a public method taking the
 * nested ApiRequest and a private RequestBuilder method that assembles URI, headers and body; the
 * shared send method sends the request and checks the status.
 */
public class BackgroundAssetUploadFilesApi extends AbstractApi {
  /**
   * @param apiClient the {@code ApiClient} used to perform requests
   */
  public BackgroundAssetUploadFilesApi(ApiClient apiClient) {
    super(apiClient);
  }

  /**
   * Creates an upload file; the response carries the upload operations for its parts.
   *
   * @param apiRequest the request object
   * @return BackgroundAssetUploadFileResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetUploadFileResponse backgroundAssetUploadFilesCreateInstance(
      @Nonnull final BackgroundAssetUploadFilesCreateInstanceApiRequest apiRequest) throws ApiException {
    // Checked first, so a null request fails with NullPointerException, not ApiException.
    requireNonNull(apiRequest, "apiRequest is required");
    HttpRequest.Builder localVarRequestBuilder =
        backgroundAssetUploadFilesCreateInstanceRequestBuilder(apiRequest.backgroundAssetUploadFileCreateRequest());
    // getData is null only when the response had no body stream.
    return send("backgroundAssetUploadFilesCreateInstance", localVarRequestBuilder).getData();
  }

  private HttpRequest.Builder backgroundAssetUploadFilesCreateInstanceRequestBuilder(
      @Nonnull final BackgroundAssetUploadFileCreateRequest backgroundAssetUploadFileCreateRequest)
      throws ApiException {
    HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
    String localVarPath = "/v1/backgroundAssetUploadFiles";
    // The base URI and path are joined as text. A base ending in "/" gives a double slash, and
    // text that is not a valid URI makes URI.create throw IllegalArgumentException.
    localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    localVarRequestBuilder.header("Content-Type", "application/json");
    localVarRequestBuilder.header("Accept", "application/json");
    try {
      // A serialization failure becomes an ApiException with the cause, before anything is sent.
      byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(backgroundAssetUploadFileCreateRequest);
      localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
    } catch (IOException e) {
      throw new ApiException(e);
    }
    return finish(localVarRequestBuilder);
  }

  /** Request parameters for backgroundAssetUploadFilesCreateInstance */
  public static final class BackgroundAssetUploadFilesCreateInstanceApiRequest {
    private final BackgroundAssetUploadFileCreateRequest backgroundAssetUploadFileCreateRequest;

    /**
     * Rechecks the builder's fields, so build() without a request body throws
     * NullPointerException.
     */
    private BackgroundAssetUploadFilesCreateInstanceApiRequest(@Nonnull final Builder builder) {
      requireNonNull(builder, "builder cannot be null");
      this.backgroundAssetUploadFileCreateRequest = requireNonNull(builder.backgroundAssetUploadFileCreateRequest,
          "backgroundAssetUploadFileCreateRequest cannot be null");
    }

    /** BackgroundAssetUploadFileCreateRequest representation */
    public BackgroundAssetUploadFileCreateRequest backgroundAssetUploadFileCreateRequest() {
      return this.backgroundAssetUploadFileCreateRequest;
    }

    /** Create a builder for {@link BackgroundAssetUploadFilesCreateInstanceApiRequest} */
    public static Builder newBuilder() {
      return new Builder();
    }

    /** Builder for {@link BackgroundAssetUploadFilesCreateInstanceApiRequest} */
    public static class Builder {
      private BackgroundAssetUploadFileCreateRequest backgroundAssetUploadFileCreateRequest;

      public Builder backgroundAssetUploadFileCreateRequest(
          @Nonnull final BackgroundAssetUploadFileCreateRequest backgroundAssetUploadFileCreateRequest) {
        // Null is rejected when set, not only at build time.
        this.backgroundAssetUploadFileCreateRequest = requireNonNull(backgroundAssetUploadFileCreateRequest,
            "backgroundAssetUploadFileCreateRequest cannot be null");
        return this;
      }

      public BackgroundAssetUploadFilesCreateInstanceApiRequest build() {
        return new BackgroundAssetUploadFilesCreateInstanceApiRequest(this);
      }
    }
  }

  /**
   * Reads one upload file, with its delivery state.
   *
   * @param apiRequest the request object
   * @return BackgroundAssetUploadFileResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetUploadFileResponse backgroundAssetUploadFilesGetInstance(
      @Nonnull final BackgroundAssetUploadFilesGetInstanceApiRequest apiRequest) throws ApiException {
    requireNonNull(apiRequest, "apiRequest is required");
    HttpRequest.Builder localVarRequestBuilder = backgroundAssetUploadFilesGetInstanceRequestBuilder(apiRequest.id());
    return send("backgroundAssetUploadFilesGetInstance", localVarRequestBuilder).getData();
  }

  private HttpRequest.Builder backgroundAssetUploadFilesGetInstanceRequestBuilder(@Nonnull final String id) {
    HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
    // The encoded id stays inside its single path segment.
    String localVarPath = "/v1/backgroundAssetUploadFiles/{id}".replace("{id}", ApiClient.urlEncode(id));
    localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    localVarRequestBuilder.header("Accept", "application/json");
    // GET with no body, so no Content-Type header is set.
    localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
    return finish(localVarRequestBuilder);
  }

  /** Request parameters for backgroundAssetUploadFilesGetInstance */
  public static final class BackgroundAssetUploadFilesGetInstanceApiRequest {
    private final String id;

    private BackgroundAssetUploadFilesGetInstanceApiRequest(@Nonnull final Builder builder) {
      requireNonNull(builder, "builder cannot be null");
      // Builders always require an id; an empty id still passes and yields a path ending in "/".
      this.id = requireNonNull(builder.id, "id cannot be null");
    }

    /** the id of the requested resource (required) */
    public String id() {
      return this.id;
    }

    /** Create a builder for {@link BackgroundAssetUploadFilesGetInstanceApiRequest} */
    public static Builder newBuilder() {
      return new Builder();
    }

    /** Builder for {@link BackgroundAssetUploadFilesGetInstanceApiRequest} */
    public static class Builder {
      private String id;

      public Builder id(@Nonnull final String id) {
        this.id = requireNonNull(id, "id cannot be null");
        return this;
      }

      public BackgroundAssetUploadFilesGetInstanceApiRequest build() {
        return new BackgroundAssetUploadFilesGetInstanceApiRequest(this);
      }
    }
  }

  /**
   * Updates one upload file.
   *
   * @param apiRequest the request object
   * @return BackgroundAssetUploadFileResponse
   * @throws ApiException if fails to make API call
   */
  public BackgroundAssetUploadFileResponse backgroundAssetUploadFilesUpdateInstance(
      @Nonnull final BackgroundAssetUploadFilesUpdateInstanceApiRequest apiRequest) throws ApiException {
    requireNonNull(apiRequest, "apiRequest is required");
    HttpRequest.Builder localVarRequestBuilder = backgroundAssetUploadFilesUpdateInstanceRequestBuilder(
        apiRequest.id(), apiRequest.backgroundAssetUploadFileUpdateRequest());
    return send("backgroundAssetUploadFilesUpdateInstance", localVarRequestBuilder).getData();
  }

  private HttpRequest.Builder backgroundAssetUploadFilesUpdateInstanceRequestBuilder(
      @Nonnull final String id,
      @Nonnull final BackgroundAssetUploadFileUpdateRequest backgroundAssetUploadFileUpdateRequest)
      throws ApiException {
    HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();
    // Same single-segment encoding of the id as for the read.
    String localVarPath = "/v1/backgroundAssetUploadFiles/{id}".replace("{id}", ApiClient.urlEncode(id));
    localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    localVarRequestBuilder.header("Content-Type", "application/json");
    localVarRequestBuilder.header("Accept", "application/json");
    try {
      byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(backgroundAssetUploadFileUpdateRequest);
      // PATCH with the JSON body; fields the request leaves out follow the mapper's inclusion
      // settings.
      localVarRequestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
    } catch (IOException e) {
      throw new ApiException(e);
    }
    return finish(localVarRequestBuilder);
  }

  /** Request parameters for backgroundAssetUploadFilesUpdateInstance */
  public static final class BackgroundAssetUploadFilesUpdateInstanceApiRequest {
    private final String id;
    private final BackgroundAssetUploadFileUpdateRequest backgroundAssetUploadFileUpdateRequest;

    private BackgroundAssetUploadFilesUpdateInstanceApiRequest(@Nonnull final Builder builder) {
      requireNonNull(builder, "builder cannot be null");
      // Both parts are required; either missing makes build() throw NullPointerException.
      this.id = requireNonNull(builder.id, "id cannot be null");
      this.backgroundAssetUploadFileUpdateRequest = requireNonNull(builder.backgroundAssetUploadFileUpdateRequest,
          "backgroundAssetUploadFileUpdateRequest cannot be null");
    }

    /** the id of the requested resource (required) */
    public String id() {
      return this.id;
    }

    /** BackgroundAssetUploadFileUpdateRequest representation */
    public BackgroundAssetUploadFileUpdateRequest backgroundAssetUploadFileUpdateRequest() {
      return this.backgroundAssetUploadFileUpdateRequest;
    }

    /** Create a builder for {@link BackgroundAssetUploadFilesUpdateInstanceApiRequest} */
    public static Builder newBuilder() {
      return new Builder();
    }

    /** Builder for {@link BackgroundAssetUploadFilesUpdateInstanceApiRequest} */
    public static class Builder {
      private String id;
      private BackgroundAssetUploadFileUpdateRequest backgroundAssetUploadFileUpdateRequest;

      public Builder id(@Nonnull final String id) {
        this.id = requireNonNull(id, "id cannot be null");
        return this;
      }

      public Builder backgroundAssetUploadFileUpdateRequest(
          @Nonnull final BackgroundAssetUploadFileUpdateRequest backgroundAssetUploadFileUpdateRequest) {
        this.backgroundAssetUploadFileUpdateRequest = requireNonNull(backgroundAssetUploadFileUpdateRequest,
            "backgroundAssetUploadFileUpdateRequest cannot be null");
        return this;
      }

      public BackgroundAssetUploadFilesUpdateInstanceApiRequest build() {
        return new BackgroundAssetUploadFilesUpdateInstanceApiRequest(this);
      }
    }
  }

  // The read timeout and the request interceptor are applied last, so the interceptor sees and
  // may override everything set before.
  private HttpRequest.Builder finish(HttpRequest.Builder localVarRequestBuilder) {
    // With no read timeout set, the request has no timeout of its own and waits indefinitely.
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  // Sends the request; any status outside 2xx becomes an ApiException, a 2xx body is read as a
  // BackgroundAssetUploadFileResponse (null body gives null data).
  private ApiResponse<BackgroundAssetUploadFileResponse> send(String operationId, HttpRequest.Builder localVarRequestBuilder)
      throws ApiException {
    try {
      HttpResponse<InputStream> localVarResponse =
          memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
      // Runs before the status check, so it also sees error responses. If it reads the body
      // stream, getApiException and the mapper find it already consumed.
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Integer division keeps only 2xx: 204 passes, 199 and 304 fail.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException(operationId, localVarResponse);
      }
      // An empty 2xx body makes Jackson throw, which surfaces below as ApiException.
      return new ApiResponse<BackgroundAssetUploadFileResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null
              ? null
              : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BackgroundAssetUploadFileResponse>() {}));
    } catch (IOException e) {
      // Also catches an IOException raised while getApiException reads an error body. The
      // ApiException then wraps that cause and carries no status.
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up still see the interruption.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }
}
