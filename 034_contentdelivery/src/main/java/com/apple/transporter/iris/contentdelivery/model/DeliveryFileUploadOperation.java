/*
 * Describes one part of a delivery file upload as exchanged in JSON: the HTTP method, the URL, the
 * byte length and offset, the part number, the request headers and the entity tag. Jackson fills
 * the fields through the annotated setters and writes them back through the getters, in the order
 * the property-order annotation fixes. toUrlQueryString flattens the same fields into a query
 * string and passes each header to HttpHeader.toUrlQueryString with a prefix built here.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;

/**
 * One part upload of a delivery file: the HTTP request to send and the part of the file it carries.
 */
@JsonPropertyOrder({
  DeliveryFileUploadOperation.JSON_PROPERTY_METHOD,
  DeliveryFileUploadOperation.JSON_PROPERTY_URL,
  DeliveryFileUploadOperation.JSON_PROPERTY_LENGTH,
  DeliveryFileUploadOperation.JSON_PROPERTY_OFFSET,
  DeliveryFileUploadOperation.JSON_PROPERTY_PART_NUMBER,
  DeliveryFileUploadOperation.JSON_PROPERTY_REQUEST_HEADERS,
  DeliveryFileUploadOperation.JSON_PROPERTY_ENTITY_TAG
})

public class DeliveryFileUploadOperation {
  public static final String JSON_PROPERTY_METHOD = "method";
  private String method;

  public static final String JSON_PROPERTY_URL = "url";
  private String url;

  public static final String JSON_PROPERTY_LENGTH = "length";
  // Length, offset and part number are boxed, so a value absent from the JSON stays null and is
  // left out of the query string instead of reading as 0.
  private Long length;

  public static final String JSON_PROPERTY_OFFSET = "offset";
  private Long offset;

  public static final String JSON_PROPERTY_PART_NUMBER = "partNumber";
  private Integer partNumber;

  public static final String JSON_PROPERTY_REQUEST_HEADERS = "requestHeaders";
  // Stored as given; the list may hold null entries, which toUrlQueryString skips.
  private List<HttpHeader> requestHeaders;

  public static final String JSON_PROPERTY_ENTITY_TAG = "entityTag";
  private String entityTag;

   /**
   * Get method
   * @return method
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_METHOD)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getMethod() {
    return method;
  }


  @JsonProperty(JSON_PROPERTY_METHOD)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMethod(String method) {
    this.method = method;
  }

   /**
   * Get url
   * @return url
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_URL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getUrl() {
    return url;
  }


  @JsonProperty(JSON_PROPERTY_URL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setUrl(String url) {
    this.url = url;
  }

   /**
   * Get length
   * @return length
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_LENGTH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Long getLength() {
    return length;
  }


  @JsonProperty(JSON_PROPERTY_LENGTH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setLength(Long length) {
    this.length = length;
  }

   /**
   * Get offset
   * @return offset
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_OFFSET)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Long getOffset() {
    return offset;
  }


  @JsonProperty(JSON_PROPERTY_OFFSET)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setOffset(Long offset) {
    this.offset = offset;
  }

   /**
   * Get partNumber
   * @return partNumber
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_PART_NUMBER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Integer getPartNumber() {
    return partNumber;
  }


  @JsonProperty(JSON_PROPERTY_PART_NUMBER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPartNumber(Integer partNumber) {
    this.partNumber = partNumber;
  }

   /**
   * Get requestHeaders
   * @return requestHeaders
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_REQUEST_HEADERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<HttpHeader> getRequestHeaders() {
    return requestHeaders;
  }


  @JsonProperty(JSON_PROPERTY_REQUEST_HEADERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setRequestHeaders(List<HttpHeader> requestHeaders) {
    this.requestHeaders = requestHeaders;
  }

   /**
   * Get entityTag
   * @return entityTag
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ENTITY_TAG)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getEntityTag() {
    return entityTag;
  }


  @JsonProperty(JSON_PROPERTY_ENTITY_TAG)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setEntityTag(String entityTag) {
    this.entityTag = entityTag;
  }


  /**
   * Convert the instance into URL query string.
   *
   * @param prefix prefix of the query string
   * @return URL query string
   */
  public String toUrlQueryString(String prefix) {
    // With a null prefix every key is bare and headers get no index; with a prefix every key is
    // wrapped in brackets, so prefix "op" turns method into op[method]. The container strings are
    // used only for the header index.
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    if (prefix == null) {
      // style=form, explode=true, e.g. /pet?name=cat&type=manx
      prefix = "";
    } else {
      // deepObject style e.g. /pet?id[name]=cat&id[type]=manx
      prefix = prefix + "[";
      suffix = "]";
      containerSuffix = "]";
      containerPrefix = "[";
    }

    // Joins the pairs with '&'; if every field is null, nothing is added and the result is the
    // empty string.
    StringJoiner joiner = new StringJoiner("&");

    // add `method` to the URL query string
    if (getMethod() != null) {
      // URLEncoder turns spaces into '+', and the replace then makes them %20; a literal '+' in
      // the value is already encoded as %2B, so only spaces change. For example, method "PUT" with
      // no prefix yields method=PUT.
      joiner.add(String.format("%smethod%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getMethod()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `url` to the URL query string
    if (getUrl() != null) {
      joiner.add(String.format("%surl%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getUrl()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `length` to the URL query string
    if (getLength() != null) {
      // Numbers go through String.valueOf, so length 1048576 with prefix "op" yields
      // op[length]=1048576.
      joiner.add(String.format("%slength%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getLength()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `offset` to the URL query string
    if (getOffset() != null) {
      joiner.add(String.format("%soffset%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getOffset()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `partNumber` to the URL query string
    if (getPartNumber() != null) {
      joiner.add(String.format("%spartNumber%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getPartNumber()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // add `requestHeaders` to the URL query string
    if (getRequestHeaders() != null) {
      for (int i = 0; i < getRequestHeaders().size(); i++) {
        if (getRequestHeaders().get(i) != null) {
          // With a prefix, each header gets a prefix such as op[requestHeaders][2], where the
          // index is the list position, so a null entry leaves a gap in the indices. Without one,
          // the suffix is empty, the index is omitted, and every header receives the same prefix,
          // requestHeaders.
          joiner.add(getRequestHeaders().get(i).toUrlQueryString(String.format("%srequestHeaders%s%s", prefix, suffix,
              "".equals(suffix) ? "" : String.format("%s%d%s", containerPrefix, i, containerSuffix))));
        }
      }
    }

    // add `entityTag` to the URL query string
    if (getEntityTag() != null) {
      // The entity tag goes last, matching the declared property order.
      joiner.add(String.format("%sentityTag%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getEntityTag()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
    }

    // The result carries no leading '?' or '&'.
    return joiner.toString();
  }
}
