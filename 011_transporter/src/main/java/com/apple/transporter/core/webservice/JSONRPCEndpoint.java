/*
 * Maps each web-service endpoint to a JSON-RPC service address that system properties can
 * override. getServiceAddress tries three sources in order: the constant's own property key, then
 * the shared serviceAddress property, then the built-in default URL. Any value that is null or
 * only whitespace is skipped.
 */
package com.apple.transporter.core.webservice;

public enum JSONRPCEndpoint implements WebServiceAddressProvider {
    EncodingHouse("encodingHouseServiceAddress", "https://contentdelivery.itunes.apple.com/WebObjects/MZLabelService.woa/json/MZEncodingHouseService"),
    ITunesProducer("iTPServiceAddress", "https://contentdelivery.itunes.apple.com/WebObjects/MZLabelService.woa/json/MZITunesProducerService"),
    Software("softwareServiceAddress", "https://contentdelivery.itunes.apple.com/WebObjects/MZLabelService.woa/json/MZITunesSoftwareService");

    private final String propertyKey;
    private final String defaultURL;

    private JSONRPCEndpoint(String propertyKey, String defaultURL) {
        this.propertyKey = propertyKey;
        this.defaultURL = defaultURL;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    @Override
    public String getServiceAddress() {
        String serviceAddress = System.getProperty(this.propertyKey);
        // Example: a property set to "  " counts as unset, so lookup falls through to
        // serviceAddress. A non-blank value is returned untrimmed.
        if (serviceAddress == null || serviceAddress.trim().equals("")) {
            serviceAddress = System.getProperty("serviceAddress");
            if (serviceAddress == null || serviceAddress.trim().equals("")) {
                serviceAddress = this.defaultURL;
            }
        }

        return serviceAddress;
    }

    /**
     * One-to-one translation by constant; the default branch fires only for a WebServiceEndpoint
     * constant that has no case here.
     */
    public static JSONRPCEndpoint getEndpoint( WebServiceEndpoint endpoint) {
        switch(endpoint) {
            case EncodingHouse:
                return EncodingHouse;
            case ITunesProducer:
                return ITunesProducer;
            case Software:
                return Software;
            default:
                throw new IllegalStateException("Could not find a JSONRPCEndpoint for " + endpoint.name());
        }
    }
}
