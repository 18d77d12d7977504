/*
 * Fields shared by the request argument classes that extend this one, serialized by Jackson under
 * the JsonProperty names shown. Every field carries a Log level, with the correlation key and its
 * source marked invisible. Extra HTTP headers gathered through addHeader are held apart from the
 * JSON fields.
 */
package com.apple.transporter.core.ws.dto.requests;

import com.apple.transporter.core.util.Log;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public abstract class BaseArguments {

	@JsonProperty("RequestUUID")
	@Log
    public String requestUUID;

    @JsonProperty("Application")
    @Log
    public String application;

    @JsonProperty("BaseVersion")
    @Log
    public String baseVersion;

    @JsonProperty("Version")
    @Log
    public String version;

    @JsonProperty("AppPlatform")
    @Log
    public String appPlatform;

    @JsonProperty("Client")
    @Log
    public String client;

    @JsonProperty("ClientVersion")
    @Log
    public String clientVersion;

    @JsonProperty("EncodingHouse")
    @Log
    public String encodingHouse;

    @JsonProperty("ItcProviderName")
    @Log
    public String itcProviderName;

    @JsonProperty("iTMSTransporterMode")
    @Log
    public String transporterMode;

    @JsonProperty("TransporterOSContainerType")
    @Log
    public String osContainerType;

    @JsonProperty("OSIdentifier")
    @Log
    public String osIdentifier;

    @JsonProperty("ProviderName")
    @Log
    public String providerName;

    @JsonProperty("TransporterArguments")
    @Log
    public String commandLineArguments;

    @JsonProperty("correlationKey")
    @Log(Log.Loggability.INVISIBLE)
    public String correlationKey;

    @JsonProperty("correlationKeySource")
	@Log(Log.Loggability.INVISIBLE)
	public String correlationKeySource;

    /**
     * Null until the first addHeader call, so getHeaders returns null rather than an empty list
     * when nothing was added.
     */
    @JsonIgnore
    private List<Header> headers;

    @JsonIgnore
	public List<Header> getHeaders() {
		return headers;
	}

	/**
	 * Creates the list lazily and appends, keeping insertion order and allowing repeated headers
	 * of the same name.
	 */
	public void addHeader(Header header) {
    	if (null == headers) {
    		headers = new ArrayList<>();
    	}
		headers.add(header);
	}
}
