package com.apple.transporter.transport.http.iris;

import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.ServiceError;
import com.apple.transporter.transport.http.api.HttpReservation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * This class provides default implementations of functionality contained within
 * the {@link HttpReservation} interface
 *
 * @param <T> the type of the file to upload
 *
 */
public abstract class AbstractHttpReservation<T> implements HttpReservation
{
    private final FileWrapper fileWrapper;
    private final T uploadFile;
    private final int maxCommitFailures;
    /**
     * Starts as NOT_ATTEMPTED; only setCommitStatus changes it, so a reservation never committed
     * reports that value.
     */
    private final AtomicReference<CommitStatus> commitStatusAtomicReference = new AtomicReference<>(CommitStatus.NOT_ATTEMPTED);
    /**
     * Counts every failed status ever reported and is never reset, so a success between failures
     * does not restore the retry budget.
     */
    private final AtomicInteger commitFailureCounter = new AtomicInteger(0);
    private final List<ServiceError> errors = new ArrayList<>();

    /**
     * Constructs a new instance given a {@link FileWrapper}, an upload file and the maximum number of commit failures
     *
     * @param fileWrapper the {@link FileWrapper} associated with the reservation
     * @param uploadFile the formatted upload file
     * @param maxCommitFailures the maximum number of commit failures that will be tolerated before the associated file will be considered failed
     */
    public AbstractHttpReservation(
            @Nonnull final FileWrapper fileWrapper,
            @Nonnull final T uploadFile,
            final int maxCommitFailures)
    {
        this.fileWrapper = ParamCheck.requireNonNull(fileWrapper, "fileWrapper");
        this.uploadFile = ParamCheck.requireNonNull(uploadFile, "uploadFile");
        this.maxCommitFailures = ParamCheck.requireGreaterThanZero(maxCommitFailures, "maxCommitFailures");
    }

    /**
     * Constructs a new instance given a {@link FileWrapper} and an upload file
     *
     * @param fileWrapper the {@link FileWrapper} associated with the reservation
     * @param uploadFile the formatted upload file
     */
    public AbstractHttpReservation(
            @Nonnull final FileWrapper fileWrapper,
            @Nonnull final T uploadFile)
    {
        // A limit of one means the first failed commit is final, with no retriable state.
        this(fileWrapper, uploadFile, 1);
    }

    /**
     * Gets the {@link FileWrapper} associated with this reservation
     *
     * @return the {@link FileWrapper} associated with this reservation
     */
    @Nonnull
    public FileWrapper getFileWrapper()
    {
        return fileWrapper;
    }

    /**
     * Gets the upload file associated with this reservation
     *
     * @return the upload file
     */
    @Nonnull
    public T getUploadFile()
    {
        return uploadFile;
    }

    @Nonnull
    @Override
    public Path getPath()
    {
        return fileWrapper.getPath();
    }

    /**
     * A failed status is never stored as given: it becomes FAILED_RETRIABLE until the failure
     * count reaches maxCommitFailures, then FAILED. With a limit of 3, failures one and two give
     * FAILED_RETRIABLE and the third gives FAILED.
     */
    @Override
    public void setCommitStatus(@Nonnull final CommitStatus commitStatus)
    {
        ParamCheck.requireNonNull(commitStatus, "commitStatus");
        if (commitStatus.isFailed())
        {
            // The increment and the comparison use one atomic read, so concurrent failures each
            // see a distinct count and exactly one reaches the limit first.
            if (commitFailureCounter.incrementAndGet() >= maxCommitFailures)
            {
                commitStatusAtomicReference.set(CommitStatus.FAILED);
            }
            else
            {
                commitStatusAtomicReference.set(CommitStatus.FAILED_RETRIABLE);
            }
        }
        else
        {
            commitStatusAtomicReference.set(commitStatus);
        }
    }

    @Nonnull
    @Override
    public CommitStatus getCommitStatus()
    {
        return commitStatusAtomicReference.get();
    }

    @Override
    public int getCommitFailureCount()
    {
        return commitFailureCounter.get();
    }

    @Override
    public int getMaxCommitFailures()
    {
        return maxCommitFailures;
    }

    public synchronized void addServiceError(@Nonnull final ServiceError serviceError)
    {
        errors.add(ParamCheck.requireNonNull(serviceError, "serviceError"));
    }

    @Nonnull
    public synchronized List<ServiceError> getServiceErrors()
    {
        // The view is wrapped inside the lock but reads the live list afterwards, so later
        // additions show through it and iterating it while another thread adds is not guarded.
        return Collections.unmodifiableList(errors);
    }
}
