/*
 * Builds, for each execution context, a lazy lookup of the entity tag the server has recorded for
 * that context's upload part. The package name, reservation id and part number are captured when
 * apply runs. The web service call happens only when the returned supplier is invoked, each time
 * it is invoked, through the injected invoker.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.webservice.AbstractWebServiceMethod;
import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.core.webservice.WebServiceMethodInvoker;
import com.apple.transporter.transport.http.api.RemoteEtagSupplierFunction;
import com.apple.transporter.transport.http.ws.GetReservation;
import com.apple.transporter.transport.http.ws.Reservations;

import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Supplies a supplier of an etag loaded from a remote server.
 */
public class RemoteEtagSupplier implements RemoteEtagSupplierFunction {

  /**
   * Sends the reservation query and is shared by every supplier this instance creates.
   */
  private WebServiceMethodInvoker webServiceMethodInvoker;

  public RemoteEtagSupplier(final WebServiceMethodInvoker webServiceMethodInvoker) {
    this.webServiceMethodInvoker = webServiceMethodInvoker;
  }

  /**
   * Returns a supplier that looks up the etag for the part associated with the execution context.
   * @param execContext execution context
   * @return a supplier of the etag, empty if it could not be found
   */
  @Override
  public Supplier<Optional<String>> apply(ExecutionContext execContext) {
    // Copying into locals means the lambda never reads the context's fields when it is invoked.
    final String newPackageName = execContext.newPackageName;
    final String reservationId = execContext.reservation.id();
    final boolean hasOperation = execContext.operation != null;
    // A context without an operation gets part number 0, and its supplier returns empty without
    // calling the server. UploadContext builds such a context for a reservation whose parts are
    // all complete.
    final long partNumber = hasOperation ? execContext.operation.partNumber() : 0L;

    return () -> {
      if (!hasOperation) {
        return Optional.empty();
      }
      try {
        AbstractWebServiceMethod<GetReservation.Request, Reservations.Results> webMethod = GetReservation.serviceMethod(WebServiceEndpoint.basedOnOptionsProvided());
        GetReservation.Request request = webMethod.getRequest();

        request.newPackageName = newPackageName;
        request.reservations = Collections.singletonList(reservationId);

        Reservations.Results results = webServiceMethodInvoker.invoke(webMethod);
        if (results.didSucceed()) {
          // Takes the first operation, across all returned reservations, whose part number equals
          // the captured one. For example, part 3 matches only an operation with partNumber 3; if
          // none matches, the result is empty.
          return results.reservations().stream()
            .flatMap(r -> r.operations().stream())
            .filter(op -> op.partNumber() == partNumber)
            .map(op -> op.entityTag())
            .findFirst();
        }
      } catch (Throwable t) {
        // Any failure, including runtime errors, is logged and turned into an empty result rather
        // than thrown to the caller of get.
        Logger.error(t.getMessage(), t);
      }
      return Optional.empty();
    };
  }
}
