/*
 * Carries the description of one file to fetch as a mutable Jackson bean: seven nullable
 * properties, each with a getter and a setter bound to the same JSON name through its constant.
 * Jackson fills the fields through the setters when reading and writes them through the getters in
 * the order fixed by the class-level property order. No method checks the values or links them to
 * one another.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * One file to download: where from, with which headers, and the key and checksums to decrypt and verify it.
 */
@JsonPropertyOrder({
  // Fixes the order in which Jackson writes the properties. The entries refer to the constants
  // below, so the names cannot drift from the ones on the getters and setters.
  FileDownload.JSON_PROPERTY_FILE_NAME,
  FileDownload.JSON_PROPERTY_FILE_SIZE,
  FileDownload.JSON_PROPERTY_URL,
  FileDownload.JSON_PROPERTY_REQUEST_HEADERS,
  FileDownload.JSON_PROPERTY_ENCRYPTED_KEY,
  FileDownload.JSON_PROPERTY_ENCRYPTED_FILE_CHECKSUM,
  FileDownload.JSON_PROPERTY_UNENCRYPTED_FILE_CHECKSUM
})

public class FileDownload {
  public static final String JSON_PROPERTY_FILE_NAME = "fileName";
  private String fileName;

  public static final String JSON_PROPERTY_FILE_SIZE = "fileSize";
  // Boxed, so a size missing from the JSON stays null rather than becoming 0. Callers that unbox
  // it must check for null first.
  private Long fileSize;

  public static final String JSON_PROPERTY_URL = "url";
  private String url;

  public static final String JSON_PROPERTY_REQUEST_HEADERS = "requestHeaders";
  // Held by reference: the setter stores the given list and the getter hands back that same list,
  // so changes made through either side are seen by both.
  private List<HttpHeader> requestHeaders;

  public static final String JSON_PROPERTY_ENCRYPTED_KEY = "encryptedKey";
  private String encryptedKey;

  public static final String JSON_PROPERTY_ENCRYPTED_FILE_CHECKSUM = "encryptedFileChecksum";
  // The two checksums are separate Checksum values, one named for the encrypted file and one for
  // the unencrypted file. This class stores both without comparing them.
  private Checksum encryptedFileChecksum;

  public static final String JSON_PROPERTY_UNENCRYPTED_FILE_CHECKSUM = "unencryptedFileChecksum";
  private Checksum unencryptedFileChecksum;

   /**
   * Get fileName
   * @return fileName
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getFileName() {
    // Null when the property was absent from the JSON or was never set.
    return fileName;
  }


  // Carries the same JsonProperty name as the getter, so Jackson uses this setter when reading the
  // fileName member. The value is stored as given, with no trimming or checks.
  @JsonProperty(JSON_PROPERTY_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

   /**
   * Get fileSize
   * @return fileSize
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_FILE_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Long getFileSize() {
    return fileSize;
  }


  @JsonProperty(JSON_PROPERTY_FILE_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setFileSize(Long fileSize) {
    this.fileSize = fileSize;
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
   * Get encryptedKey
   * @return encryptedKey
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ENCRYPTED_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getEncryptedKey() {
    return encryptedKey;
  }


  @JsonProperty(JSON_PROPERTY_ENCRYPTED_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setEncryptedKey(String encryptedKey) {
    this.encryptedKey = encryptedKey;
  }

   /**
   * Get encryptedFileChecksum
   * @return encryptedFileChecksum
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ENCRYPTED_FILE_CHECKSUM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Checksum getEncryptedFileChecksum() {
    return encryptedFileChecksum;
  }


  @JsonProperty(JSON_PROPERTY_ENCRYPTED_FILE_CHECKSUM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setEncryptedFileChecksum(Checksum encryptedFileChecksum) {
    this.encryptedFileChecksum = encryptedFileChecksum;
  }

   /**
   * Get unencryptedFileChecksum
   * @return unencryptedFileChecksum
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_UNENCRYPTED_FILE_CHECKSUM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Checksum getUnencryptedFileChecksum() {
    return unencryptedFileChecksum;
  }


  @JsonProperty(JSON_PROPERTY_UNENCRYPTED_FILE_CHECKSUM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setUnencryptedFileChecksum(Checksum unencryptedFileChecksum) {
    this.unencryptedFileChecksum = unencryptedFileChecksum;
  }
}
