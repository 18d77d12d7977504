/*
 * Carries out the reservation lifecycle over JSON RPC web service calls: create requests
 * reservations for a list of files, get fetches existing ones by id, and commit finalises them.
 * Each call builds a fresh method for the endpoint chosen by
 * WebServiceEndpoint.basedOnOptionsProvided(). It then adds the shared transport-type header and
 * the package name to the request and runs it through the shared invoker. Transport errors and
 * unsuccessful replies in create and get both become ServiceException, while commit reports a
 * failed reply by returning false. Reservations in a successful reply are wrapped as
 * HttpReservationWrapper, resolved against the context's root path.
 */
package com.apple.transporter.transport.http.ws;

import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.core.webservice.AbstractWebServiceMethod;
import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.core.webservice.WebServiceException;
import com.apple.transporter.core.webservice.WebServiceMethodInvoker;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.transport.http.api.HttpPackageContext;
import com.apple.transporter.transport.http.api.HttpReservation;
import com.apple.transporter.transport.http.api.HttpReservationService;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.http.Header;

/**
 * JSON RPC based reservation service.
 */
public class JsonRpcReservationService implements HttpReservationService {

    /**
     * Shared by all three operations; each call hands it a newly built method object.
     */
    private final WebServiceMethodInvoker webServiceMethodInvoker;
    private final TransportLogger transportLogger;
    /**
     * Added to the request of every call this service makes.
     */
    private final org.apache.http.Header transportTypeHeader;

    public JsonRpcReservationService(@Nonnull WebServiceMethodInvoker webServiceMethodInvoker,
                                     @Nonnull TransportLogger transportLogger, @Nonnull org.apache.http.Header transportTypeHeader) {
        this.webServiceMethodInvoker = ParamCheck.requireNonNull(webServiceMethodInvoker, "webServiceMethodInvoker");
        this.transportLogger = ParamCheck.requireNonNull(transportLogger, "transportLogger");
        this.transportTypeHeader = ParamCheck.requireNonNull(transportTypeHeader, "transportTypeHeader");
    }

    /**
     * Returns false: get only looks reservations up by the ids the caller passes.
     */
    @Override
    public boolean canFindReservationsWithoutId() {
        return false;
    }

    @Nonnull
    @Override
    public List<HttpReservation> create(@Nonnull HttpPackageContext context, @Nonnull List<FileWrapper> files) throws ServiceException {

        // The context's diagnostic flag selects the test create operation.
        AbstractWebServiceMethod<CreateReservation.Request, Reservations.Results> webMethod =
                CreateReservation.serviceMethod(WebServiceEndpoint.basedOnOptionsProvided(), context.isDiagnostic());

        CreateReservation.Request request = webMethod.getRequest();
        request.addHeader(transportTypeHeader);
        request.newPackageName = context.getNewPackageName();

        Reservations.FileDescription fd;
        // Builds one FileDescription per file in list order. fileSize is read from disk now, and
        // File.length reports 0 for a missing file.
        for( FileWrapper fw : files ) {
            fd = new Reservations.FileDescription();
            fd.file = fw.getFile();
            fd.fileName = fd.file.getName();
            fd.fileSize = fw.getFile().length();
            fd.checksum = fw.getChecksum();
            fd.checksumAlgorithm = fw.getChecksumAlgorithm();
            fd.contentType = fw.getContentType();
            fd.uti = fw.getUTI();
            request.addFileDescription(fd);
        }

        Reservations.Results results;
        try {
            // A WebServiceException from the call is wrapped here; a reply that arrives but
            // reports failure is handled below instead.
            results = webServiceMethodInvoker.invoke(webMethod);
        } catch ( WebServiceException wse ) {
            throw new ServiceException("Could not create the reservations.", wse);
        }
        if( results.didSucceed() ) {
            // Each returned reservation becomes a wrapper whose operations are sorted by part
            // number and point at files under the root path; a reply with no reservation list
            // gives an empty result.
            return results.reservations().stream()
                          .map(r -> new Reservations.HttpReservationWrapper(r, context.getRootPath()))
                          .collect(Collectors.toList());
        } else {
            throw new ServiceException("Could not create reservations.", JsonRpcHelper.resultIntoServiceError(results));
        }
    }

    @Nonnull
    @Override
    public List<HttpReservation> get(@Nonnull HttpPackageContext context, @Nonnull List<ReservationIdentifiable> reservationIds) throws ServiceException {

        AbstractWebServiceMethod<GetReservation.Request, Reservations.Results> webMethod =
                GetReservation.serviceMethod(WebServiceEndpoint.basedOnOptionsProvided());

        GetReservation.Request request = webMethod.getRequest();
        request.addHeader(transportTypeHeader);
        request.newPackageName = context.getNewPackageName();
        // Only the ids are sent, in the order the caller passed them.
        request.reservations = reservationIds.stream().map(ReservationIdentifiable::getReservationId).collect(Collectors.toList());

        Reservations.Results results;
        try {
            results = webServiceMethodInvoker.invoke(webMethod);
        } catch (WebServiceException wex) {
            throw new ServiceException("get reservation failed", wex);
        }

        if (results.didSucceed()) {
            return results.reservations().stream()
                          .map(r -> new Reservations.HttpReservationWrapper(r, context.getRootPath()))
                          .collect(Collectors.toList());
        } else {
            throw new ServiceException("Could not get reservations.", JsonRpcHelper.resultIntoServiceError(results));
        }
    }

    @Override
    public boolean commit(@Nonnull HttpPackageContext context, @Nonnull List<HttpReservation> reservations) throws ServiceException {

        AbstractWebServiceMethod<CommitReservation.Request, CommitReservation.Results> webMethod =
                CommitReservation.serviceMethod(WebServiceEndpoint.basedOnOptionsProvided(), context.isDiagnostic());

        CommitReservation.Request request = webMethod.getRequest();
        request.addHeader(transportTypeHeader);
        request.newPackageName = context.getNewPackageName();

        // Reservations already committed are skipped, so a repeated commit only resends the
        // pending ones; e.g. three reservations with one already committed send two ids.
        List<String> reservationIds = reservations
            .stream()
            .filter(
                Predicate.not(HttpReservation::isCommitted)
            )
            .map(HttpReservation::getReservationId)
            .toList();
        // Nothing pending means no call is made and the commit counts as successful.
        if (reservationIds.isEmpty()) {
            return true;
        }
        request.reservations.addAll(reservationIds);

        CommitReservation.Results results;
        try {
            results = webServiceMethodInvoker.invoke(webMethod);
        } catch (WebServiceException wex) {
            throw new ServiceException("commit failed", wex);
        }

        // Status is set on every reservation passed in, including ones skipped as already
        // committed, and each is logged with its id and file name.
        if( results.didSucceed() ) {
            reservations.forEach(r -> {
                r.setCommitStatus(HttpReservation.CommitStatus.SUCCESSFUL);
                transportLogger.info(
                    TransportLogger.LogDest.ALL,
                    "Reservation committed: ({}) file: ({})",
                    r.getReservationId(),
                    r.getFileName()
                );
            });
            return true;
        }
        // On a failed reply every reservation passed in is marked FAILED and logged as an error,
        // and the method returns false instead of throwing.
        reservations.forEach(r -> {
            r.setCommitStatus(HttpReservation.CommitStatus.FAILED);
            transportLogger.error(
                TransportLogger.LogDest.ALL,
                "Commit failed for reservation: ({}) file: ({})",
                r.getReservationId(),
                r.getFileName()
            );
        });
        return false;
    }

}
