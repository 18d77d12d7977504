package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.annotation.Nullable;

/**
 * The error source given as the name of a query parameter.
 */
@JsonPropertyOrder({
        ErrorSourceParameter.JSON_PROPERTY_PARAMETER
})
public class ErrorSourceParameter {
    public static final String JSON_PROPERTY_PARAMETER = "parameter";
    private String parameter;

    public ErrorSourceParameter() {
    }

    /**
     * Get parameter
     * @return parameter
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_PARAMETER)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getParameter() {
        return parameter;
    }

    @JsonProperty(JSON_PROPERTY_PARAMETER)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

}
