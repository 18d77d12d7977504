/*
 * HTTP response interceptor, registered as a singleton OSGi component, that reports each JSON-RPC
 * response to the data-center provider. The provider first decides from the status line and
 * context whether a fail-over happened. Only when the outcome is none of the three named cases
 * does it receive the operation name and result map that the JSON-RPC context holds for the call.
 */
package com.apple.transporter.core.webservice;

import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component( scope = ServiceScope.SINGLETON, property = "interceptor.name=DataCentersResponseInterceptor" )
public class DataCentersResponseInterceptor implements HttpResponseInterceptor {
    @Reference
    private DataCenterProvider dataCenterProvider;

    public DataCentersResponseInterceptor(DataCenterProvider dataCenterProvider) {
        this.dataCenterProvider = dataCenterProvider;
    }

    public DataCentersResponseInterceptor() {
    }

    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        JsonRpc2HttpContext clientContext = JsonRpc2HttpContext.adapt(context);
        DataCenterProvider.FailOverResult result = dataCenterProvider.didFailOver(response.getStatusLine(), context);
        switch(result) {
            case BAD_STATUS_CODE:
                return;
            case FAIL_OVER_DISABLED:
                return;
            case FAIL_OVER:
                // Only flags the context; for a failed-over response no result state is passed to
                // the provider.
                clientContext.setDidFailOver(true);
                return;
            default:
                String operationName = clientContext.getRPC2OperationName();
                Map<String, ?> resultMap = clientContext.getRPC2ResultMap();
                // When the context holds no result map, the provider is not updated.
                if(null != resultMap) {
                    this.dataCenterProvider.updateStateWithResults(response.getStatusLine(), operationName, resultMap);
                }

        }
    }
}
