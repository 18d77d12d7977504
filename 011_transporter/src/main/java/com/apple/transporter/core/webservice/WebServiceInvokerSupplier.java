/*
 * Static accessor that cannot be instantiated and returns the shared default WebServiceInvoker
 * instance.
 */
package com.apple.transporter.core.webservice;

import com.apple.transporter.core.ws.impl.WebServiceInvokerDefaultImpl;

public class WebServiceInvokerSupplier {

    private WebServiceInvokerSupplier () {}

    public static WebServiceInvoker get() {
        return WebServiceInvokerDefaultImpl.sharedInstance();
    }
}
