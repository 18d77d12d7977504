package com.apple.transporter.core.webservice;

import com.apple.transporter.core.api.OptionName;

/**
 * The web services a call can target.
 */
public enum WebServiceEndpoint {
	EncodingHouse,
	ITunesProducer,
	Software;

    /**
     * Determines the endpoint based on the options provided.
     * If an Encoding house provider option is present,
     * EncodingHouse endpoint is returned. Otherwise, ItunesProducer endpoint is returned.
     */
    public static WebServiceEndpoint basedOnOptionsProvided() {
        // Either the short or the long form of the EH provider option selects EncodingHouse.
        final boolean isEncodingHouseProviderPresent =
                OptionName.EHProvider_Short.getPropertyValue().isPresent() ||
                        OptionName.EHProvider_Long.getPropertyValue().isPresent();


        return isEncodingHouseProviderPresent ? EncodingHouse : ITunesProducer;
    }
}
