/*
 * Acts as the HTTP client's retry hook for JSON-RPC calls. On each I/O failure it records the
 * execution count, the exception and a no-retry flag in the JSON-RPC context. It then asks the
 * data center provider to fail over for the operation, and flags the context if it did.
 */
package com.apple.transporter;

import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.ws.jsonrpc2.JsonRpc2HttpContext;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class JSONServiceRetryHandler extends DefaultHttpRequestRetryHandler {
  public JSONServiceRetryHandler() {
    // Zero retries, and requests already sent are not retried.
    super(0, false);
    }

  public boolean retryRequest(IOException exception, int execCount, HttpContext context) {
    JsonRpc2HttpContext rpc2Context = JsonRpc2HttpContext.adapt(context);
    rpc2Context.setExecutionCount(execCount);
    rpc2Context.setRetry(false);
    rpc2Context.setFailure(exception);
    try{
      DataCenterProvider.FailOverResult result = Application.getDataCenterProvider().tryToFailOver(rpc2Context.getRPC2OperationName());
      if(result == DataCenterProvider.FailOverResult.FAIL_OVER) {
          rpc2Context.setDidFailOver(true);
      }
    }
    catch(Exception e) {
      // Logs the original I/O failure, not the failover error, before rethrowing the latter.
      Logger.error(exception.getMessage(), exception);
      throw e;
    }
    // Never asks the client to retry.
    return false;
  }
}
