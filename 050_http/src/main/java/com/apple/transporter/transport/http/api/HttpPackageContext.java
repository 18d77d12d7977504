/*
 * Tracks the reservation state of one package upload over HTTP. Files are first registered with
 * empty placeholders, then reservations are created for them (or, on a restart, fetched) through
 * the reservation service and recorded in an optional tracking file. Before committing, each
 * reservation is checked against the server's copy, comparing per-part entity tags and an
 * entity-tag-based parallel checksum. Commits are funnelled through a monitor and an injected
 * executor so that they run one at a time. After an upload, verifyUploads merges the map with the
 * tracking file, recommits reservations that finished but were never committed, and logs the files
 * that failed. The service, logger, host tracker, reporter and tracking file are supplied through
 * setters after construction, and close() closes only the tracking file.
 */
package com.apple.transporter.transport.http.api;

import com.apple.transporter.core.digest.CompositeChecksum;
import com.apple.transporter.core.digest.EtagParallelChecksummer;
import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.transport.TransportHostTracker;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.log.TransportLogger;
import com.apple.transporter.core.transport.log.TransportLogger.LogDest;
import com.apple.transporter.core.transport.reservations.ReservationIdentifiable;
import com.apple.transporter.core.transport.reservations.ReservationTrackingFile;
import com.apple.transporter.core.transport.reservations.TrackedReservation;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.ServiceErrorCollector;
import com.apple.transporter.results.api.ServiceException;
import com.apple.transporter.transport.http.HTTPTransportProperties;
import com.apple.transporter.transport.http.impl.DefaultPartOutcomeTracker;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds all of the context needed for an http file upload.  This context has a scope equal to a package upload.
 */
public class HttpPackageContext implements AutoCloseable {
    /**
     * Checked by ParamCheck as non-null, non-empty and trimmed before it is stored.
     */
    private final String newPackageName;
    private final Path rootPath;
    private final boolean isDiagnostic;
    /**
     * Always a DefaultPartOutcomeTracker created in the constructor; there is no setter, so every
     * context starts with a fresh tracker.
     */
    private final PartOutcomeTracker partOutcomeTracker;
    // a file wrapper is added to this map with a null value to indicate that we want a reservation made for it;
    // the value is filled in once the reservation has been created
    private final Map<FileWrapper, HttpReservation> reservationMap = new HashMap<>();
    /**
     * commitReservations submits its work here and then blocks on the result, so all commits for
     * this context pass through this executor.
     */
    private final ExecutorService singleThreadedExecutor;
    /**
     * This field and the ones below stay null until their setters are called; getters that use
     * requirePreviouslySet check for that, while getTransportLogger returns null.
     */
    private TransportHostTracker transportHostTracker;
    private TransportLogger transportLogger;
    private TransportPackageReporter transportPackageReporter;
    private MetricsAndLoggingService metricsAndLoggingService;
    private HttpReservationService reservationService;
    /**
     * When null, there is no restart detection, no persistence of reservations or completion
     * marks, and no tracking-file fallback for checksum checks.
     */
    private ReservationTrackingFile reservationTrackingFile;
    /**
     * Only ever switched from false to true by setHasCommitErrors; nothing here resets it, and
     * AtomicBoolean lets other threads set or read it.
     */
    private AtomicBoolean hasCommitErrors = new AtomicBoolean(false);

    /**
     * Primary constructor; the other three delegate here, defaulting isDiagnostic to false and the
     * executor to HttpUploader.makeWebServiceExecutor().
     */
    public HttpPackageContext(@Nonnull String newPackageName, @Nonnull Path rootPath,
                              boolean isDiagnostic,
                              @Nonnull ExecutorService singleThreadedExecutor) {
        this.newPackageName = ParamCheck.requireNonNullNonEmptyTrimmed(newPackageName, "newPackageName");
        this.rootPath = ParamCheck.requireNonNull(rootPath, "rootPath");
        this.isDiagnostic = isDiagnostic;
        this.singleThreadedExecutor = ParamCheck.requireNonNull(singleThreadedExecutor, "singleThreadedExecutor");
        this.partOutcomeTracker = new DefaultPartOutcomeTracker();
    }

    public HttpPackageContext(@Nonnull String newPackageName,
                              @Nonnull Path rootPath,
                              boolean isDiagnostic) {
        // Each context built this way gets its own executor from
        // HttpUploader.makeWebServiceExecutor().
        this(newPackageName, rootPath, isDiagnostic, HttpUploader.makeWebServiceExecutor());
    }

    public HttpPackageContext(@Nonnull String newPackageName,
                              @Nonnull Path rootPath,
                              @Nonnull ExecutorService singleThreadedExecutor) {
        this(newPackageName, rootPath, false, singleThreadedExecutor);
    }

    public HttpPackageContext(@Nonnull String newPackageName,
                              @Nonnull Path rootPath) {
        this(newPackageName, rootPath, false, HttpUploader.makeWebServiceExecutor());
    }

    @Nonnull
    public String getNewPackageName() {
        return this.newPackageName;
    }

    @Nonnull
    public Path getRootPath() {
        return this.rootPath;
    }

    public boolean isDiagnostic() {
        return this.isDiagnostic;
    }

    /**
     * A context without a tracking file is never treated as a restart; otherwise the tracking file
     * decides.
     */
    public boolean isRestart() {
        if (null == this.reservationTrackingFile) {
            return false;
        }
        return this.reservationTrackingFile.isRestart();
    }

    @Nonnull
    public ExecutorService getSingleThreadedExecutor() {
        // The constructor already rejected null, so this check can only fail if that changes.
        return ParamCheck.requirePreviouslySet(this.singleThreadedExecutor, "singleThreadedExecutor");
    }

    @Nonnull
    public Optional<MetricsAndLoggingService> getMetricsAndLoggingService() {
        // Empty until setMetricsAndLoggingService is called; callers must handle the absent case.
        return Optional.ofNullable(this.metricsAndLoggingService);
    }

    public void setMetricsAndLoggingService(@Nonnull MetricsAndLoggingService metricsAndLoggingService) {
        this.metricsAndLoggingService = ParamCheck.requireNonNull(metricsAndLoggingService, "metricsAndLoggingService");
    }

    @Nonnull
    public HttpReservationService getReservationService() {
        // Must be set before getReservations, verifyReservations or any commit, since those all go
        // through this getter.
        return ParamCheck.requirePreviouslySet(this.reservationService, "reservationService");
    }

    public void setReservationService(@Nonnull HttpReservationService value) {
        this.reservationService = ParamCheck.requireNonNull(value, "reservationService");
    }

    @Nonnull
    public PartOutcomeTracker getPartOutcomeTracker() {
        return ParamCheck.requirePreviouslySet(this.partOutcomeTracker, "partOutcomeTracker");
    }

    @Nonnull
    public TransportHostTracker getTransportHostTracker() {
        return ParamCheck.requirePreviouslySet(this.transportHostTracker, "hostTracker");
    }

    public void setTransportHostTracker(@Nonnull TransportHostTracker value) {
        this.transportHostTracker = ParamCheck.requireNonNull(value, "value");
    }

    @Nonnull
    public TransportPackageReporter getTransportPackageReporter() {
        return ParamCheck.requirePreviouslySet(this.transportPackageReporter, "packageReporter");
    }

    /**
     * Returns this so the setters with a context return type can be chained;
     * setTransportHostTracker and setReservationService return void.
     */
    public HttpPackageContext setTransportPackageReporter(@Nonnull TransportPackageReporter value) {
        this.transportPackageReporter = ParamCheck.requireNonNull(value, "value");
        return this;
    }

    /**
     * May return null; singleThreadedCommitReservations and verifyUploads log through the field
     * directly, so a logger must be set before their error paths run.
     */
    public TransportLogger getTransportLogger() {
        return transportLogger;
    }

    public HttpPackageContext setTransportLogger(TransportLogger transportLogger) {
        this.transportLogger = transportLogger;
        return this;
    }

    @Nonnull
    public Optional<ReservationTrackingFile> getReservationTrackingFile() {
        return Optional.ofNullable(this.reservationTrackingFile);
    }

    @Nonnull
    public HttpPackageContext setReservationTrackingFile(@Nonnull ReservationTrackingFile reservationTrackingFile) {
        this.reservationTrackingFile = ParamCheck.requireNonNull(reservationTrackingFile, "reservationTrackingFile");
        return this;
    }

    /**
     * Putting null on an existing key replaces any reservation already held for that file, so the
     * next getReservations creates a new one for it.
     */
    public void addFile(@Nonnull FileWrapper fileWrapper) {
        // add a null to the value because it is a placeholder, we don't yet have a valid reservation for it.
        this.reservationMap.put(fileWrapper, null);
    }

    @Nonnull
    public List<FileWrapper> getFiles() {
        // Returns a copy, so callers can change it freely; its order follows HashMap iteration,
        // not the order files were added.
        return new ArrayList<>(this.reservationMap.keySet());
    }

    @Nonnull
    public Optional<HttpReservation> getReservation(@Nullable FileWrapper fileWrapper) {
        // Empty for a null argument, for an unknown file, and for a file still holding its null
        // placeholder, because map() turns the null from get into empty.
        return Optional.ofNullable(fileWrapper).map(this.reservationMap::get);
    }

    /**
     * Returns only the reservations created by this call (or, on a restart, the service's list),
     * not those already in the map; e.g. with three files, one already reserved, two are created
     * and returned.
     */
    @Nonnull
    public List<HttpReservation> getReservations() throws ServiceException {
        if (this.reservationMap.isEmpty()) {
            return List.of();
        }

        // if this is a restart we will want to call the reservation service's get to get the list rather
        // than creating a new set
        if (this.isRestart()) {
            // On a restart the service's reservations are returned as they are and not written
            // into reservationMap, so the map keeps its placeholders.
            Optional<List<HttpReservation>> httpReservations = this.getReservationService()
                    .getReservations(this, this.reservationTrackingFile);

            if (httpReservations.isPresent()) {
                List<HttpReservation> r = httpReservations.get();
                if (!r.isEmpty()) {
                    return r;
                }
            }
        }

        // we do not yet have reservations so we must create them and then prepopulate them
        // into the reservation map.
        ArrayList<HttpReservation> reservations = new ArrayList<>();
        // put on a key that already exists is not a structural change to a HashMap, so updating
        // entries while iterating entrySet does not throw ConcurrentModificationException.
        for (Map.Entry<FileWrapper, HttpReservation> entry : this.reservationMap.entrySet()) {
            FileWrapper fileWrapper = entry.getKey();
            HttpReservation reservation = entry.getValue();

            if (null == reservation) {
                // The service is called once per placeholder with a single-element list, so each
                // file gets its own reservation.
                List<HttpReservation> httpReservations = this.getReservationService()
                        .create(this, List.of(fileWrapper));
                // An empty result from create is treated as a broken contract and raises
                // IllegalStateException instead of leaving the placeholder.
                reservation = httpReservations.stream().findFirst()
                        .orElseThrow(() -> new IllegalStateException("reservation service did not create a reservation (should have thrown an exception)."));
                reservations.add(reservation);
                this.reservationMap.put(fileWrapper, reservation);

                if (null != this.reservationTrackingFile) {
                    try {
                        TrackedReservation trackedReservation = TrackedReservation.from(fileWrapper, reservation);
                        // Records the largest part size among the operations; e.g. parts of 10, 10
                        // and 4 MB record 10 MB. With no operations, max() is empty and
                        // setPartSize is not called.
                        reservation.getOperations()
                                .stream()
                                .mapToLong((op) -> op.getFilePartInfo().getSize())
                                .max()
                                .ifPresent(trackedReservation::setPartSize);
                        this.reservationTrackingFile.addReservation(trackedReservation);
                    } catch (IOException iox) {
                        // Wraps the IOException with the file name; reservations created earlier
                        // in this loop stay in the map and the returned list is lost.
                        throw new ServiceException("could not add a tracked reservation for: " + fileWrapper.getFileName(), iox);
                    }
                }
            }
        }

        return reservations;
    }

    /**
     * Matches every local part (a) to a server part (b) by FilePartInfo.compareTo, checks their
     * entity tags, then recomputes a parallel checksum from the local tags. It returns
     * human-readable error strings, and an empty list means they agree.
     */
    private List<String> compareOperations(@Nonnull HttpReservation a, @Nonnull HttpReservation b) {

        // sort both operation lists and match every local part against the server's parts
        List<HttpOperation> aOps = a.getOperations().stream().sorted().toList();
        // Both lists are sorted by HttpOperation's natural order, so the local tags collected
        // below are in that order when they feed the checksum.
        List<HttpOperation> bOps = b.getOperations().stream().sorted().toList();

        ArrayList<String> etags = new ArrayList<>();
        ArrayList<String> errors = new ArrayList<>();

        for (HttpOperation opA : aOps) {
            Optional<HttpOperation> opB = bOps.stream()
                    .filter((op) -> op.getFilePartInfo().compareTo(opA.getFilePartInfo()) == 0)
                    .findFirst();

            // A local part with no server counterpart adds an error, and its tag is left out of
            // the checksum input.
            if (opB.isEmpty()) {
                errors.add("Could not find a matching server side operation for part: " +
                        opA.getFilePartInfo().getPartNumber());
            } else {
                final Optional<String> aTag = opA.getEntityTag();
                final Optional<String> bTag = opB.get().getEntityTag();
                // The local tag is collected whenever it exists and the part matched, even if the
                // server's tag is missing or different.
                aTag.ifPresent(etags::add);
                if (aTag.isPresent() && bTag.isPresent()) {
                    if (!aTag.get().equalsIgnoreCase(bTag.get())) {
                        errors.add("eTag mismatch for part: "
                                + opA.getFilePartInfo().getPartNumber()
                                + " local: "
                                + aTag.get()
                                + " server: "
                                + bTag.get()
                        );
                    }
                } else {
                    // When either side has no tag the part is reported as a mismatch; local shows
                    // its tag or NONE.
                    errors.add("eTag mismatch for part: "
                            + opA.getFilePartInfo().getPartNumber()
                            + " local: "
                            + aTag.orElse("NONE")
                            + " server: NONE"
                    );
                }
            }
        }

        // Looks up the file that owns this reservation by a case-insensitive id match, skipping
        // placeholder entries.
        final Optional<FileWrapper> originalFileWrapper = this.reservationMap
                .entrySet()
                .stream()
                .filter((entry) -> entry.getValue() != null)
                .filter((entry) -> entry.getValue().getReservationId().equalsIgnoreCase(a.getReservationId()))
                .map(Map.Entry::getKey)
                .findFirst();

        if (originalFileWrapper.isPresent()) {
            final FileWrapper fileWrapper = originalFileWrapper.get();
            Optional<CompositeChecksum> fileWrapperCompositeChecksum = fileWrapper.getCompositeChecksum();

            // Without a composite checksum on the file no checksum check is done, and only the
            // per-part errors are returned.
            if (fileWrapperCompositeChecksum.isPresent()) {
                CompositeChecksum compositeChecksum = fileWrapperCompositeChecksum.get();
                EtagParallelChecksummer etagChecksummer = new EtagParallelChecksummer(compositeChecksum.algorithm());
                // Combines the local tags with the composite checksum's algorithm and part size; a
                // case-insensitive mismatch with its string form means the file changed after the
                // upload began.
                String eTagParallelChecksum = etagChecksummer.compute(etags, compositeChecksum.partSize());

                // if ParallelChecksum doesn't match
                if (!eTagParallelChecksum.equalsIgnoreCase(compositeChecksum.toString())) {
                    errors.add("Parallel checksum mismatch, expected: " + compositeChecksum
                            + " computed: " + eTagParallelChecksum);
                    errors.add("The file has been modified after starting the upload.");
                }
            }
        } else {
            // check the tracking file for the original checksum
            if (null != this.reservationTrackingFile) {
                // Reached when the reservation is not in the map, such as on a restart where
                // getReservations returned the service's list; if the tracking file has no entry
                // for it, no checksum error is added.
                Optional<TrackedReservation> optTR = this.reservationTrackingFile.findReservation(a);
                if (optTR.isPresent()) {
                    final TrackedReservation tr = optTR.get();
                    final String trParallelChecksum = tr.getParallelChecksum();
                    final EtagParallelChecksummer etagChecksummer = new EtagParallelChecksummer(tr.getChecksumAlgorithm());
                    // Uses the algorithm and part size stored in the tracking file, which
                    // getReservations set from the largest operation size.
                    String eTagParallelChecksum = etagChecksummer.compute(etags, tr.getPartSize());

                    if (!trParallelChecksum.equalsIgnoreCase(eTagParallelChecksum)) {
                        errors.add("Parallel checksum mismatch (tracking file), expected: " + trParallelChecksum
                                + " computed: " + eTagParallelChecksum);
                        errors.add("The file has been modified after starting the upload.");
                    }
                }
            } else {
                // With neither source of an expected checksum, the reservation cannot be checked
                // and is reported as an error.
                errors.add("Could not find neither the original fileWrapper nor reservation tracking file for reservationId: " + a.getReservationId());
            }
        }

        return errors;
    }

    /**
     * Returns a pair of reservation and errors only for reservations that failed; an empty list
     * means every reservation checked out.
     */
    private List<Pair<HttpReservation, List<String>>> verifyReservations(@Nonnull List<HttpReservation> reservations) throws ServiceException {
        // verify reservations will fetch the server's reservations and tell you if they match our local reservations
        List<HttpReservation> localReservations = ParamCheck.requireNonNullNonEmpty(reservations, "reservations");
        // In diagnostic mode with verification disabled, finished operations are simply marked as
        // tag-verified and no server call is made.
        if (this.isDiagnostic && HTTPTransportProperties.verifyDiagnosticIsDisabled()) {
            for (HttpReservation reservation : reservations) {
                Optional.ofNullable(reservation.getOperations())
                        .ifPresent((operations) -> {
                            operations.stream()
                                    .filter(HttpOperation::isFinished)
                                    .forEach((op) -> op.setEtagVerified(true));
                        });
            }

            return List.of();
        }

        // Retypes the list to the element type that the service's get expects.
        List<ReservationIdentifiable> reservationIds = reservations.stream()
                .map((x) -> (ReservationIdentifiable) x)
                .collect(Collectors.toList());
        List<HttpReservation> serverReservations = this.getReservationService().get(this, reservationIds);
        ArrayList<Pair<HttpReservation, List<String>>> errorPairs = new ArrayList<>();

        for (HttpReservation localReservation : localReservations) {
            // Server reservations are paired with local ones by exact id equality through
            // Objects.equals.
            Optional<HttpReservation> serverReservation = serverReservations.stream()
                    .filter((r) -> Objects.equals(r.getReservationId(), localReservation.getReservationId()))
                    .findFirst();

            ArrayList<String> errors = new ArrayList<>();

            if (serverReservation.isEmpty()) {
                errors.add("Could not find a server reservation for id: " + localReservation.getReservationId());
            } else {
                errors.addAll(this.compareOperations(localReservation, serverReservation.get()));
            }

            if (!errors.isEmpty()) {
                errorPairs.add(Pair.of(localReservation, errors));
            }
        }

        return errorPairs;
    }

    /**
     * Holds this object's monitor while submitting to the executor and waiting, so concurrent
     * callers commit one after another. A ServiceException thrown by the task is rethrown as is;
     * any other failure, including interruption, is wrapped in RuntimeException.
     */
    public boolean commitReservations(@Nonnull List<HttpReservation> reservations) throws ServiceException {

        // The cast does nothing; the lock is simply this instance.
        synchronized ((HttpPackageContext) this) {
            final HttpPackageContext self = this;
            ExecutorService executor = this.getSingleThreadedExecutor();
            Callable<Boolean> callable = new Callable<>() {
                @Override
                public Boolean call() throws Exception {
                    return self.singleThreadedCommitReservations(reservations);
                }
            };
            Future<Boolean> future = executor.submit(callable);

            try {
                return future.get();
            } catch (ExecutionException | InterruptedException ex) {
                // ExecutionException carries the task's exception as its cause, which is how a
                // ServiceException from the task is surfaced here.
                if (ex.getCause() instanceof ServiceException) {
                    throw (ServiceException) ex.getCause();
                } else {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Steps run in order: verify against the server, drop reservations already committed, commit
     * the rest, mark matching map entries, then record completion in the tracking file. Returns
     * false on a verification failure or a refused commit, and true when there was nothing left to
     * commit.
     */
    private boolean singleThreadedCommitReservations(@Nonnull List<HttpReservation> reservations) throws ServiceException {
        // commit reservations will first verify that both our reservations and the ones on the server match,
        // it will then commit them
        // retry later if we cannot get them correct

        // verify reservations dont have errors
        ParamCheck.requireNonNullNonEmpty(reservations, "reservations");

        List<Pair<HttpReservation, List<String>>> verificationErrors = this.verifyReservations(reservations);
        if (!verificationErrors.isEmpty()) {
            // log the errors
            for (Pair<HttpReservation, List<String>> pair : verificationErrors) {
                // Each failing reservation is logged with its id, followed by one indented line
                // per error.
                this.transportLogger.error(LogDest.ALL, "Could not verify the reservation: "
                                + pair.left.getReservationId()
                                + " in order to commit it.");
                for (String err : pair.right) {
                    this.transportLogger.error(LogDest.ALL, "    " + err);
                }
            }

            return false;
        }

        // only commit the reservations that are not already committed
        final List<HttpReservation> filteredReservations = reservations.stream()
                .filter(Predicate.not(HttpReservation::isCommitted))
                .collect(Collectors.toList());
        // Every reservation was already committed, so the service is not called.
        if (filteredReservations.isEmpty()) {
            return true;
        }

        // attempt to commit all of the locally tracked reservations
        if (!this.getReservationService().commit(this, filteredReservations)) {
            return false;
        }

        // mark all reservations local and otherwise (same id) as committed
        for (HttpReservation reservation : filteredReservations) {
            final String reservationId = reservation.getReservationId();

            // Status is set on the map's own instances found by id; a passed-in reservation that
            // is a different object with the same id is not changed here.
            for (Map.Entry<FileWrapper, HttpReservation> entry : this.reservationMap.entrySet()) {
                Optional.ofNullable(entry.getValue())
                        .ifPresent((entryReservation) -> {
                            if (Objects.equals(reservationId, entryReservation.getReservationId())) {
                                entryReservation.setCommitStatus(HttpReservation.CommitStatus.SUCCESSFUL);
                            }
                        });
            }
        }

        // update the tracking file that yes these have been marked complete
        if (null != this.reservationTrackingFile) {
            for (HttpReservation reservation : filteredReservations) {
                try {
                    // An IOException stops the loop with a ServiceException after the service
                    // commit has already succeeded, so earlier reservations remain marked and
                    // later ones do not.
                    reservationTrackingFile.markReservationComplete(reservation);
                } catch (IOException ioException) {
                    throw new ServiceException("Could not commit reservation for: " + reservation.getFileName(), ioException);
                }
            }
        }

        return true;
    }

    /**
     * Goes through getReservations, so any placeholders get reservations created as a side effect
     * of asking for ids.
     */
    public List<String> getReservationIds() throws ServiceException {
        return this.getReservations().stream()
                .map(HttpReservation::getReservationId)
                .collect(Collectors.toList());
    }

    /**
     * Combines the reservations from getReservations with every filled map value; duplicates do
     * not change allMatch, and with no files at all the result is true because allMatch on an
     * empty stream is true.
     */
    public boolean isFinished() throws ServiceException {
        List<HttpReservation> reservations = new ArrayList<>(this.getReservations());
        this.reservationMap.values().stream().filter(Objects::nonNull).forEach(reservations::add);
        return reservations.stream().allMatch(HttpReservation::isCommitted);
    }

    /**
     * For each server reservation, finds its tracked entry by case-insensitive id and queues it
     * for commit only if every operation's tag matches the tag recorded for its part number,
     * marking matched operations verified and finished along the way.
     */
    private List<HttpReservation> reconcileTrackingFile(@Nonnull List<HttpReservation> reservations) {
        ParamCheck.requireNonNull(reservations, "reservations");

        // Without a tracking file nothing can be reconciled, so nothing is queued from here.
        if (null == this.reservationTrackingFile) {
            return List.of();
        }

        ArrayList<HttpReservation> reservationsToCommit = new ArrayList<>();
        for (HttpReservation reservation : reservations) {
            Optional<TrackedReservation> trackedReservation = this.reservationTrackingFile.getTrackedReservations()
                    .stream()
                    .filter((tr) -> tr.getReservationId().equalsIgnoreCase(reservation.getReservationId()))
                    .findFirst();

            if (trackedReservation.isEmpty()) {
                continue;
            }
            Map<Long, String> etagMap = trackedReservation.get().getEtagByPartNumber();
            if (null == etagMap) {
                continue;
            }

            // allMatch stops at the first failure; e.g. for parts 1, 2, 3 with tags recorded only
            // for 1 and 3, part 1 is marked, part 2 fails and part 3 is not checked. A reservation
            // with no operations passes and is queued.
            boolean shouldCommit = reservation.getOperations().stream()
                    .allMatch((op) -> {
                        FilePartInfo fpi = op.getFilePartInfo();
                        String eTag = etagMap.get(fpi.getPartNumber());
                        if (null != eTag) {
                            Boolean matched = op.getEntityTag()
                                    .map((opETag) -> opETag.equalsIgnoreCase(eTag))
                                    .orElse(false);
                            if (matched) {
                                op.setEtagVerified(true);
                                op.setFinished(true);
                            }
                            return matched;
                        }
                        return false;
                    });

            if (shouldCommit) {
                // Guards against the same reservation being queued twice.
                if (!reservationsToCommit.contains(reservation)) {
                    reservationsToCommit.add(reservation);
                }
            }
        }

        return reservationsToCommit;
    }

    /**
     * Diagnostic runs return the caller's claim unchanged. Otherwise, reservations that are not
     * yet committed are gathered from the map and the tracking file, fetched from the server,
     * recommitted when all their parts finished, and reported when not; the result is true only if
     * nothing failed.
     */
    public boolean verifyUploads(boolean claimsSuccess) throws ServiceException {
        if (this.isDiagnostic) {
            return claimsSuccess;
        }

        // lets look at all of the reservations, they are either completed (from the reservations map) or they are not completed and we must
        // get them from the tracking file.  so lets make the list in such a way that we can get it all out of the tracking file.
        HashSet<String> committedIds = new HashSet<>();
        HashMap<String, ReservationIdentifiable> reservationIdMap = new HashMap<>();
        // Map entries are collected first, so in the tracking-file loop putIfAbsent keeps the
        // map's reservation over a tracked entry with the same id.
        for (HttpReservation rsv : this.reservationMap.values()) {
            if (null != rsv) {
                if (rsv.isCommitted()) {
                    committedIds.add(rsv.getReservationId());
                } else {
                    reservationIdMap.put(rsv.getReservationId(), rsv);
                }
            }
        }

        if (null != this.reservationTrackingFile) {
            final List<TrackedReservation> trackedReservations = this.reservationTrackingFile.getTrackedReservations();
            for (TrackedReservation trackedReservation : trackedReservations) {
                if (trackedReservation.isComplete()) {
                    committedIds.add(trackedReservation.getReservationId());
                } else {
                    reservationIdMap.putIfAbsent(trackedReservation.getReservationId(), trackedReservation);
                }
            }
        }

        if (reservationIdMap.isEmpty()) {
            // With nothing pending, success is either something already committed or the caller's
            // claim; e.g. no files and no tracking file returns claimsSuccess.
            return !committedIds.isEmpty() || claimsSuccess;
        }

        final Collection<ReservationIdentifiable> reservationIds = reservationIdMap.values();
        // Reads the field directly rather than through getReservationService, so the service must
        // already be set here.
        final List<HttpReservation> reservations = this.reservationService.get(this, List.copyOf(reservationIds));

        ArrayList<HttpReservation> reservationsNeedingCommit = new ArrayList<>();
        ArrayList<Pair<HttpReservation, List<HttpOperation>>> failedReservations = new ArrayList<>();

        // lets reconcile the reservation tracking file, if we already have a reservation done, we don't have to queue it to be recommitted
        reservationsNeedingCommit.addAll(this.reconcileTrackingFile(reservations));

        // A Function returning Void so the lambda can be applied inline; a tracking-file
        // IOException is logged as a warning instead of ending verification.
        Function<ReservationIdentifiable, Void> updateTrackingFileNoThrow = (reservation) -> {
            if (null != this.reservationTrackingFile) {
                try {
                    reservationTrackingFile.markReservationComplete(reservation);
                } catch (IOException iox) {
                    this.transportLogger.warn(LogDest.ALL, "Could not mark the reservation complete {}", iox.getMessage());
                }
            }
            return null;
        };

        for (HttpReservation reservation : reservations) {
            // Refreshes the commit status first, so a reservation the server already reports as
            // committed is only marked complete.
            reservation.updateCommitStatusIfNecessary();

            if (reservation.isCommitted()) {
                updateTrackingFileNoThrow.apply(reservation); // need to flag it as complete in our tracking since it reached success
                continue;
            }

            final List<HttpOperation> operations = reservation.getOperations();
            // A reservation with no operations counts as complete and is marked so in the tracking
            // file.
            if (operations.isEmpty()) {
                // if there are no operations assume it is complete
                updateTrackingFileNoThrow.apply(reservation); // need to flag it as complete in our tracking
                continue;
            }

            final List<HttpOperation> failedUploadOperations = operations
                    .stream()
                    .filter((op) -> !op.isFinished())
                    .collect(Collectors.toList());
            // All parts finished: if not already queued by reconciliation, a reservation that
            // cannot commit is recorded as failed with an empty part list, and one that can is
            // queued.
            if (failedUploadOperations.isEmpty()) {
                if (!reservationsNeedingCommit.contains(reservation)) {
                    if (!reservation.canCommit()) {
                        failedReservations.add(Pair.of(reservation, failedUploadOperations));
                    } else {
                        reservationsNeedingCommit.add(reservation);
                    }
                }
            } else {
                failedReservations.add(Pair.of(reservation, failedUploadOperations));
            }
        }

        // Starts true when nothing needs committing; a ServiceException is logged and leaves it
        // false.
        boolean recommitSucceeded = reservationsNeedingCommit.isEmpty();
        if (!reservationsNeedingCommit.isEmpty()) {
            try {
                recommitSucceeded = this.commitReservations(reservationsNeedingCommit);
            } catch (ServiceException sx) {
                this.transportLogger.error(LogDest.ALL, "Could not commit reservations in reservations tracking", sx);
            }
        }

        // check the results of our two lists
        boolean recommitFailed = !recommitSucceeded;
        if (recommitFailed || !failedReservations.isEmpty()) {
            // Counts failed reservations plus, if the recommit failed, every queued one; e.g. 2
            // failed and 3 queued after a failed recommit gives 5.
            final int failureCount = failedReservations.size()
                    + (recommitFailed ? reservationsNeedingCommit.size() : 0);
            this.transportLogger.error(LogDest.ALL, "Could not upload {} file(s):", failureCount);
            if (recommitFailed) {
                for (HttpReservation reservation : reservationsNeedingCommit) {
                    this.transportLogger.error(LogDest.ALL, "Could not commit reservation for file: {}",
                            reservation.getFileName());
                }
            }

            for (Pair<HttpReservation, List<HttpOperation>> fail : failedReservations) {
                // Lists the unfinished part numbers, e.g. "3, 7"; a reservation that failed only
                // because canCommit was false shows 0 parts and an empty list.
                final String partNumbers = fail.right.stream()
                        .map((op) -> op.getFilePartInfo().getPartNumber())
                        .map(String::valueOf)
                        .collect(Collectors.joining(", "));

                this.transportLogger.error(LogDest.ALL, "Could not upload file: {} {} parts failed: [{}]",
                        fail.left.getFileName(),
                        fail.right.size(),
                        partNumbers);
            }

            this.transportLogger.error(LogDest.ALL, "Please retry your upload later.");
            return false;
        }

        return true;
    }

    @Nonnull
    public Set<HttpReservation> getFailedReservations() {
        // Collects filled map entries that report service errors, as an unmodifiable set;
        // placeholders are skipped.
        return this.reservationMap.values().stream()
                .filter(Objects::nonNull)
                .filter(ServiceErrorCollector::hasServiceErrors)
                .collect(Collectors.toUnmodifiableSet());
    }

    public boolean hasCommitErrors() {
        return this.hasCommitErrors.get();
    }

    public void setHasCommitErrors() {
        this.hasCommitErrors.set(true);
    }

    @Override
    public void close() throws Exception {
        if (null != this.reservationTrackingFile) {
            this.reservationTrackingFile.close();
        }
    }
}
