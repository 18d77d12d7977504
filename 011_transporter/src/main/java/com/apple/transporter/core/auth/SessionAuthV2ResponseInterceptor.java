/*
 * Feeds successful JSON-RPC 2 responses into the authentication state machine. Responses other
 * than 200 are ignored. For a 200, the operation name and the result map that the JSON-RPC 2
 * context holds for the call are passed to the injected processor, which updates its session
 * state.
 */
package com.apple.transporter.core.auth;

import com.apple.transporter.core.webservice.WebServiceResultProcessor;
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

/**
 * Registered as one shared instance. The two properties let consumers select it as the version 2
 * session response interceptor.
 */
@Component(scope = ServiceScope.SINGLETON,
    property = {"interceptor.name=SessionAuthResponseInterceptor", "session.version=2"})
public class SessionAuthV2ResponseInterceptor implements HttpResponseInterceptor {

  // Bound by the component runtime when the no-argument constructor is used. Otherwise the
  // constructor below assigns it, so AuthStateMachine must be a WebServiceResultProcessor.
  @Reference(target = "(processor.name=AuthStateMachine)")
  private WebServiceResultProcessor authStateMachine;

  public SessionAuthV2ResponseInterceptor(AuthStateMachine authStateMachine) {
    this.authStateMachine = authStateMachine;
  }

  public SessionAuthV2ResponseInterceptor() { }

  @Override
  public void process(HttpResponse response, HttpContext context)
      throws HttpException, IOException {
    if (response.getStatusLine().getStatusCode() != 200) {
      return;
    }

    JsonRpc2HttpContext clientContext = JsonRpc2HttpContext.adapt(context);
    String operationName = clientContext.getRPC2OperationName();
    Map<String, ?> resultMap = clientContext.getRPC2ResultMap();
    // A response without a parsed result map leaves the state untouched.
    if (null != resultMap) {
      authStateMachine.updateStateWithResults(response.getStatusLine(), operationName, resultMap);
    }
  }
}
