/*
 * Fixes the endpoint to WebServiceEndpoint.Software, so subclasses supply only an operation name,
 * as the bundle-id lookup does with lookupSoftwareForBundleId.
 */
package com.apple.transporter.webservice.software;

import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.webservice.AbstractWebServiceMethod;

/**
 * A {@link com.apple.transporter.core.webservice.WebServiceMethod Software Web Service Method}
 */
public abstract class AbstractSoftwareWebServiceMethod<RequestType, ResultType> extends AbstractWebServiceMethod<RequestType, ResultType> {
    public AbstractSoftwareWebServiceMethod(final String operationName) {
        super(WebServiceEndpoint.Software, operationName);
    }
}
