/*
 * Names three JSON-RPC web services and resolves each one's address at call time from system
 * properties, falling back to a built-in default URL. getEndpoint translates a WebServiceEndpoint
 * value into the constant of the same name.
 */
package com.apple.transporter;

import com.apple.transporter.core.webservice.WebServiceAddressProvider;
import com.apple.transporter.core.webservice.WebServiceEndpoint;

public enum JSONRPCEndpoint implements WebServiceAddressProvider
{
    EncodingHouse("encodingHouseServiceAddress", "https://contentdelivery.itunes.apple.com/WebObjects/MZLabelService.woa/json/MZEncodingHouseService"),
    ITunesProducer("iTPServiceAddress", "https://contentdelivery.itunes.apple.com/WebObjects/MZLabelService.woa/json/MZITunesProducerService"),
    Software("softwareServiceAddress", "https://contentdelivery.itunes.apple.com/WebObjects/MZLabelService.woa/json/MZITunesSoftwareService");

    /**
     * Name of the system property that overrides this endpoint's address alone.
     */
    private final String propertyKey;
    private final String defaultURL;

    JSONRPCEndpoint(String propertyKey, String defaultURL)
    {
        this.propertyKey = propertyKey;
        this.defaultURL = defaultURL;
    }

    public String getPropertyKey()
    {
        return propertyKey;
    }

    /**
     * Lookup order is the endpoint's own property, then the shared serviceAddress property, then
     * defaultURL; an empty or whitespace-only value counts as unset. For example, with
     * iTPServiceAddress unset and serviceAddress set to "  ", ITunesProducer returns its default
     * URL. Properties are read on every call.
     */
    public String getServiceAddress()
    {
        String serviceAddress = System.getProperty(propertyKey);
        if (serviceAddress == null || serviceAddress.trim().equals(""))
        {
            serviceAddress = System.getProperty("serviceAddress");
            if (serviceAddress == null || serviceAddress.trim().equals(""))
            {
                serviceAddress = defaultURL;
            }
        }
        return serviceAddress;
    }

    /**
     * Maps by matching constant name, and any other WebServiceEndpoint constant throws
     * IllegalStateException. A null argument throws NullPointerException in the switch itself.
     */
    public static JSONRPCEndpoint getEndpoint(WebServiceEndpoint endpoint)
    {
        switch (endpoint)
        {
            case EncodingHouse:
                return JSONRPCEndpoint.EncodingHouse;
            case ITunesProducer:
                return JSONRPCEndpoint.ITunesProducer;
            case Software:
                return JSONRPCEndpoint.Software;
            default:
                throw new IllegalStateException("Could not find a JSONRPCEndpoint for " + endpoint.name());
        }
    }
}
