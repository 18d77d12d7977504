package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * The delivery notifications linked to a build, by type and id.
 */
@JsonPropertyOrder({
  BuildDeliveryNotificationsLinkagesResponse.JSON_PROPERTY_DATA
})

public class BuildDeliveryNotificationsLinkagesResponse {
  public static final String JSON_PROPERTY_DATA = "data";
  private List<BuildDeliveryNotificationsLinkagesRequestDataInner> data;

   /**
   * Get data
   * @return data
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<BuildDeliveryNotificationsLinkagesRequestDataInner> getData() {
    return data;
  }


  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setData(List<BuildDeliveryNotificationsLinkagesRequestDataInner> data) {
    this.data = data;
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class BuildDeliveryNotificationsLinkagesResponse {\n");
    sb.append("    data: ").append(toIndentedString(data)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
