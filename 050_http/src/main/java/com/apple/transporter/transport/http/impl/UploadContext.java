/*
 * Holds the result of a reservation request for one package upload and turns it into the per-part
 * execution contexts that carry out the transfer. The constructor used decides whether the create
 * or the get request is present, and createExecutionContexts dispatches on it. Each context gets
 * the progress reporter and a remote etag supplier, reservations are recorded in the optional
 * reservation file, and that file is written afterwards. The create path requires a reservation
 * for every described file. The get path treats missing reservations and completed parts as
 * already transferred.
 */
package com.apple.transporter.transport.http.impl;

import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.transport.http.api.RemoteEtagSupplierFunction;
import com.apple.transporter.transport.http.api.TransportLogger;
import com.apple.transporter.transport.http.ws.CreateReservation;
import com.apple.transporter.transport.http.ws.GetReservation;
import com.apple.transporter.transport.http.ws.Reservations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Keeps all the data associated with an upload.
 */
public class UploadContext implements AutoCloseable {
  /**
   * Set only by the first constructor; Optional.of throws on a null request.
   */
  public final Optional<CreateReservation.Request> createRequest;
  public final Optional<GetReservation.Request> getRequest;
  /**
   * Server answer; its reservations are matched to files by file name.
   */
  public final Reservations.Results reservationResults;
  public final Optional<UploadReservationFile> uploadReservationFile;
  /**
   * Used only by the get path, which must account for every file, including files the server no
   * longer reports; the create path iterates the request's own descriptions instead.
   */
  private final List<Reservations.FileDescription> allFileDescriptions;

  public UploadContext(CreateReservation.Request createRequest,
      Reservations.Results reservationResults, UploadReservationFile uploadReservationFile,
      List<Reservations.FileDescription> allFileDescriptions) {
    this.createRequest = Optional.of(createRequest);
    this.getRequest = Optional.empty();
    this.reservationResults = reservationResults;
    // A null file means reservations are neither recorded nor written.
    this.uploadReservationFile = Optional.ofNullable(uploadReservationFile);
    this.allFileDescriptions = allFileDescriptions;
  }

  public UploadContext(GetReservation.Request getRequest,
      Reservations.Results reservationResults, UploadReservationFile uploadReservationFile,
      List<Reservations.FileDescription> allFileDescriptions) {
    this.createRequest = Optional.empty();
    this.getRequest = Optional.of(getRequest);
    this.reservationResults = reservationResults;
    this.uploadReservationFile = Optional.ofNullable(uploadReservationFile);
    this.allFileDescriptions = allFileDescriptions;
  }

  /**
   * The reservation file is written in the finally block whether building the contexts returns or
   * throws. A write failure is only logged, so the contexts are still returned.
   */
  public List<ExecutionContext> createExecutionContexts(TransportLogger logger,
      TransportPackageReporter reporter, RemoteEtagSupplierFunction remoteEtagSuppler) {
    try {
      if (createRequest.isPresent()) {
        return createExecutionContextsFromCreate(createRequest.get(), logger, reporter,
            remoteEtagSuppler);
      } else if (getRequest.isPresent()) {
        return createExecutionContextsFromGet(getRequest.get(), logger, reporter, remoteEtagSuppler);
      }
    } finally {
      if (uploadReservationFile.isPresent()) {
        try {
          this.uploadReservationFile.get().write();
        } catch (IOException iox) {
          logger.warn(TransportLogger.LogDest.ALL,
              "Could not write the reservation file, iTMSTransporter will try to continue.");
        }
      }
    }
    throw new IllegalStateException(
        "neither a createRequest or getRequest were available in the UploadContext");
  }

  @Override
  public void close() {

  }

  /**
   * Every file in the create request must have a reservation with the same file name, otherwise an
   * IllegalStateException aborts the whole build. Each operation of a reservation becomes one
   * context, so a reservation with 4 operations yields 4 contexts.
   */
  private List<ExecutionContext> createExecutionContextsFromCreate(CreateReservation.Request request,
      TransportLogger logger, TransportPackageReporter reporter,
      RemoteEtagSupplierFunction remoteEtagSupplerFunction) {
    List<File> filesToUpload = new LinkedList<>();
    final List<ExecutionContext> executionContexts;
    executionContexts = new ArrayList<>();

    for (Reservations.FileDescription fd : request.getFileDescriptions()) {
      Reservations.Reservation reservation =
          reservationResults.reservations().stream()
              .filter(r -> r.fileName().equals(fd.fileName)).findFirst()
              .orElseThrow(() -> new IllegalStateException(
                  "Could not find a matching file name in the reservations."));
      filesToUpload.add(fd.file);
      // Maps the reservation id to the file's checksum in the reservation file's current set.
      this.uploadReservationFile.ifPresent(ur -> ur.addReservation(reservation, fd));

      // The supplier is built from the very context it is then attached to, so it captures that
      // context's reservation and part; the raw Supplier cast bridges the generic types.
      reservation.operations().stream()
          .map(op -> new ExecutionContext(request.newPackageName, fd, reservation, op)
              .withProgressReporter(reporter))
          .map(ec -> ec.withRemoteEtagSupplier((Supplier) remoteEtagSupplerFunction.apply(ec)))
          .forEach(executionContexts::add);

      logger.info(TransportLogger.LogDest.ALL,
          "Reservation {} created for file: ({}), part count:({}), file size: ({})",
          reservation.id(), reservation.fileName(), reservation.operations()
              .size(), fd.fileSize);
    }
    // Called after the loop, so the reporter receives the full list of files in the package.
    reporter.startPackage(request.newPackageName, filesToUpload);
    return executionContexts;
  }

  /**
   * Rebuilds the remaining work from reused reservations the server still reports.
   */
  private List<ExecutionContext> createExecutionContextsFromGet(GetReservation.Request request,
      TransportLogger logger, TransportPackageReporter reporter,
      RemoteEtagSupplierFunction remoteEtagSupplerFunction) {

    final List<ExecutionContext> executionContexts = new ArrayList<>();
    List<File> allFiles =
        allFileDescriptions.stream().map(fd -> fd.file).collect(Collectors.toList());

    // Started before the loop, so every previouslyTransferred call below comes after the package
    // start.
    reporter.startPackage(request.newPackageName, allFiles);

    for (Reservations.FileDescription fd : allFileDescriptions) {

      Optional<Reservations.Reservation> optReservation =
          reservationResults.reservations().stream()
              .filter(r -> r.fileName().equals(fd.fileName)).findFirst();

      // A file with no matching reservation is reported as transferred from part 0 across its
      // whole size, and no context is created for it.
      if (!optReservation.isPresent()) {
        // assume everything is complete.
        reporter.previouslyTransferred(fd.file, 0L, fd.fileSize);
        continue;
      }

      Reservations.Reservation reservation = optReservation.get();

      this.uploadReservationFile.ifPresent(ur -> ur.addReservation(reservation, fd));

      // Completed parts are reported with their part number and length, and only incomplete parts
      // become contexts. For example, operations 1 and 2 complete with 3 pending give two
      // previouslyTransferred calls and one context.
      reservation.operations().stream()
          .filter(Reservations.Operation::isComplete)
          .forEach(op -> reporter.previouslyTransferred(fd.file, op.partNumber(), op.length()));

      List<ExecutionContext> executionContextOps =
          reservation.operations().stream()
              .filter(Reservations.Operation::isNotComplete)
              .map(op -> new ExecutionContext(request.newPackageName, fd, reservation, op)
                  .withProgressReporter(reporter))
              .map(ec -> ec.withRemoteEtagSupplier((Supplier) remoteEtagSupplerFunction.apply(ec)))
              .collect(Collectors.toList());

      // When every part is complete, one context with a null operation is still added so the
      // reservation can be committed; its etag supplier returns empty without a server call.
      if (executionContextOps.isEmpty()) {
        logger.info(TransportLogger.LogDest.ALL,
            "Reservation {} for file {} is already complete, will try to commit",
            reservation.id(),
            reservation.fileName());
        Optional.of(new ExecutionContext(request.newPackageName, fd, reservation, null))
            .map(ec -> ec.withProgressReporter(reporter))
            .map(ec -> ec.withRemoteEtagSupplier((Supplier) remoteEtagSupplerFunction.apply(ec)))
            .ifPresent(executionContexts::add);
      } else {
        executionContexts.addAll(executionContextOps);
        logger.info(TransportLogger.LogDest.ALL,
            "Reservation {} reused for file: ({}), part count:({}), file size: ({})",
            reservation.id(), reservation.fileName(), executionContextOps.size(), fd.fileSize);
      }
    }

    return executionContexts;
  }
}
