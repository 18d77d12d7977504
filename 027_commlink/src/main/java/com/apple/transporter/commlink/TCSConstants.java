package com.apple.transporter.commlink;

/**
 * A set of constants that are internal to the TCS module.
 *  
 */
public interface TCSConstants {
    /////////////////////////////////////////////////////////////////////////////////////////////
    //////// Server keys within the payload for an Action
    /////////////////////////////////////////////////////////////////////////////////////////////
    String ActionCommandKey = "command";
    /**
     * Key names are matched exactly against decoded header keys, so they must stay lowercase.
     */
    String ActionArgumentsKey = "arguments";
    /////////////////////////////////////////////////////////////////////////////////////////////
    //////// Header keys and values
    /////////////////////////////////////////////////////////////////////////////////////////////
    String ConnectionHeaderKey = "connection";
    /**
     * Value for the connection header on responses that ask the client to close the connection.
     */
    String ConnectionCloseHeaderValue = "close";
    String ContentLengthHeaderKey = "content-length";
    String ContentTypeHeaderKey = "content-type";
    String JSONContentTypeHeaderValue = "application/json";
    /**
     * Client-chosen request id, echoed back on error responses.
     */
    String IdentifierHeaderKey = "id";
    String VersionHeaderKey = "version";
    // When reporting errors back to the client, this is the domain.
    String ErrorDomain = "iTMSTransporterConnectionDomain";
    
}
