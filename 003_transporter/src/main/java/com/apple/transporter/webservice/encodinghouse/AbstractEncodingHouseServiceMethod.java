package com.apple.transporter.webservice.encodinghouse;

import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.webservice.AbstractWebServiceMethod;

/**
 * Base class for all service methods to the Encoding House.
 * 
 *
 */
public abstract class AbstractEncodingHouseServiceMethod extends AbstractWebServiceMethod {
    
    /**
     * Binds every subclass to the EncodingHouse endpoint; subclasses supply only the type id.
     */
    public AbstractEncodingHouseServiceMethod( final String typeId ) {
        super( WebServiceEndpoint.EncodingHouse, typeId );
    } 
}
