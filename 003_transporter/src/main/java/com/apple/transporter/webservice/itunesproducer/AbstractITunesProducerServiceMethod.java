package com.apple.transporter.webservice.itunesproducer;

import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.webservice.AbstractWebServiceMethod;

/**
 * Base class for all methods communicating with the iTunes Producer web
 * service.
 *
 */
public abstract class AbstractITunesProducerServiceMethod extends AbstractWebServiceMethod {
    
    /**
     * Binds every subclass to the ITunesProducer endpoint; subclasses supply only the type id.
     */
    public AbstractITunesProducerServiceMethod( final String typeId ) {
        super( WebServiceEndpoint.ITunesProducer, typeId );
    } 
}
