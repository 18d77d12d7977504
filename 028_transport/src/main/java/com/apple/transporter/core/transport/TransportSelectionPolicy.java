package com.apple.transporter.core.transport;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This policy enforces limitations on how a client may function with respect to the how a client performs a fallback.
 */
public interface TransportSelectionPolicy {
    /**
     * Identifies the TransportType to which this policy relates.
     *
     * @return the TransportType to which this policy relates.
     */
    TransportType getTransportType();

    /**
     * Retrieves the fixed name (not the assigned name) for this policy.
     *
     * @return the name of this TransportType.
     */
    String getCurrentTransportPodName();

    /**
     * Determines whether the this policy permits diagnostics for the TransportType to which this policy refers.
     *
     * @return {@code true} if the TransportType to which this policy refers permits diagnostics; otherwise, {@code
     * false}.
     */
    boolean canPerformDiagnostic();

    /**
     * Executes this policy's diagnostic that was requested.
     *
     * @param networkTest A flag indicating whether a network diagnostic is requested.
     * @param filter A {@link Map} containing the filter for the diagnostics run.
     * @return true if the diagnostic succeeded else false
     */
    boolean performDiagnostic(boolean networkTest, Map<String, Object> filter);

    /**
     * Executes the desired diagnostic test (upload) specified by the {@link TransportablePackage}.
     *
     * @param pkg A {@link TransportablePackage} to be uploaded in this diagnostic test.
     * @param reporter An optional {@link TransportPackageReporter} to be notified of events arising from this method.
     * @return A <code>TransportReturnValue</code> containing the upload results.
     */
    TransportReturnValue performUploadTest(@Nonnull TransportablePackage pkg, TransportPackageReporter reporter);

    /**
     * Creates a transport pod for the specified <tt>TransportEntity</tt> for a single use.
     *
     * @param entity The <code>TransportEntity</code> to be assigned to the transport pod.
     * @param retryCount A count of the number of retries to use to connect to the transport pod.
     * @param withDeviceGuid If set to <code>true</code>, sets the device GUID within the {@link CredentialDetails}.
     * @return The newly created transport pod, or {@code null} if there was an error creating the transport pod.
     */
    TransportInterface createTransportPod(TransportablePackage entity, String retryCount, boolean withDeviceGuid);

    /**
     * Tells whether any transport pod matches this policy; only the signature is given here, so
     * the match rule lies with each implementation.
     */
    boolean hasMatchingPods();

    /**
     * Tells whether another transport pod remains to fall back to; callers check this before
     * calling next().
     */
    boolean hasMoreTransportPods();

    /**
     * Moves this policy to its next transport pod, the step a client takes when falling back.
     */
    void next();
}
