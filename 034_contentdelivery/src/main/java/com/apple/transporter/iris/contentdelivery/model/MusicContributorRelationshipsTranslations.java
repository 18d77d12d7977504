package com.apple.transporter.iris.contentdelivery.model;

import java.util.StringJoiner;

/**
 * A relationship of a resource.
 */
public class MusicContributorRelationshipsTranslations {
  /**
   * Convert the instance into URL query string.
   *
   * @param prefix prefix of the query string
   * @return URL query string
   */
  public String toUrlQueryString(String prefix) {
    // No fields are written, so this always returns an empty string whatever the prefix. The
    // bracket setup has no effect on the output.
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

    StringJoiner joiner = new StringJoiner("&");

    return joiner.toString();
  }
}
