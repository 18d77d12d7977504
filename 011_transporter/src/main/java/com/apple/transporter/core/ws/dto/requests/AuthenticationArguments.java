/*
 * Adds credential fields to the common request arguments; the Log annotations mark the password,
 * token and header string invisible, unlike the username.
 */
package com.apple.transporter.core.ws.dto.requests;

import com.apple.transporter.core.util.Log;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationArguments extends BaseArguments {

	@JsonProperty("Username")
	@Log
	public String username;

	@JsonProperty("Password")
	@Log(Log.Loggability.INVISIBLE)
	public String password;

	@JsonProperty("DSToken")
	@Log(Log.Loggability.INVISIBLE)
	public String dsToken;

	@JsonProperty("HttpHeaders")
	@Log(Log.Loggability.INVISIBLE)
	public String hsa2Headers;

    /**
     * JsonIgnore on the field and both accessors keeps this flag out of JSON in both directions;
     * it stays false until set.
     */
    @JsonIgnore
    private boolean requiresPasswordAuthentication;

    @JsonIgnore
    public boolean getRequiresPasswordAuthentication() {
		return requiresPasswordAuthentication;
	}

    @JsonIgnore
    public void setRequiresPasswordAuthentication(boolean requiresPasswordAuthentication) {
		this.requiresPasswordAuthentication = requiresPasswordAuthentication;
	}
}
