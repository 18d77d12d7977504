/*
 * Holds the list of files in an audiobook download, which Jackson reads and writes as the files
 * array.
 */
package com.apple.transporter.iris.corella.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * The files of an audiobook download.
 */
@JsonPropertyOrder({
  AudiobookDownloadAttributes.JSON_PROPERTY_FILES
})

public class AudiobookDownloadAttributes {
  public static final String JSON_PROPERTY_FILES = "files";
  private List<FileDownload> files;

   /**
   * Get files
   * @return files
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_FILES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<FileDownload> getFiles() {
    return files;
  }


  // Jackson passes the list it built from the files array; a missing key leaves the field null,
  // not empty, so check for null before iterating.
  @JsonProperty(JSON_PROPERTY_FILES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setFiles(List<FileDownload> files) {
    this.files = files;
  }
}
