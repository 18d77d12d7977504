/*
 * Chooses the transport pod for an upload by building an ordered candidate list from a web service
 * response and walking it by index. The constructor runs init once; init keeps the preferred pods
 * of this policy's transport type and narrows them by the pod and host system properties. It adds
 * a pod built from the response when the server names one it cannot find, and drops types that
 * have a replacement. Callers step through candidates with hasMoreTransportPods and next. The
 * diagnostic, upload test and createTransportPod methods build a transport from the chosen pod and
 * configure it with a checksum-based seed and package data.
 */
package com.apple.transporter.transport;

import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.ServerConnectionException;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportPackageReporter;
import com.apple.transporter.core.transport.TransportPod;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportSelectionPolicy;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.util.CoreTransportUtil;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.log.NetworkStatusReporter;
import com.apple.transporter.params.api.ParamCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class TransportByPodPolicy implements TransportSelectionPolicy {
    /**
     * Read from the response in init. When it is null, createTransportPod refuses to build a
     * transport.
     */
    Boolean resumeFlag;
    /**
     * Derived from the response by TransportUtil; createTransportPod requires it and also sends it
     * with the pod assignment request.
     */
    String newPkgName;
    /**
     * Pod name from the response; when set, createTransportPod uses the pod with this name instead
     * of the one at the current index.
     */
    String podNameFromServer;
    /**
     * Candidates after type, option and replacement filtering, in response order; currentPodIndex
     * walks this list.
     */
    private List<TransportPod> podsToUse;
    /**
     * Pods of this transport type before the pod and host options are applied, minus replaced
     * types, so a server-named pod the options excluded can still be found.
     */
    private List<TransportPod> allPods;
    /**
     * Starts at 0 and only grows through next; nothing bounds it to the list size.
     */
    private int currentPodIndex;
    private final WebService service;
    private final TransportType transport;
    private final Map webServiceResponse;
    /**
     * Hex form of the service's last request checksum, or null. Diagnostic and upload test use it
     * as the decryption seed and fail without it.
     */
    private final String jsonhash;

    public TransportByPodPolicy(WebService service, TransportType transport, Map webServiceResponse) {
        this.service = service;
        this.transport = transport;
        this.webServiceResponse = webServiceResponse;
        // Computed once here, so later requests made through the service do not change the seed
        // this policy uses.
        this.jsonhash = service.getLastRequestChecksum() != null ? StringUtil.byteArrayToHexString(service.getLastRequestChecksum()) : null;
        // Must run after the fields above are assigned, because init reads transport and
        // webServiceResponse.
        this.init();
    }

    private synchronized TransportPod getCurrentPod() {
        try {
            // Any RuntimeException from the lookup, such as an index at or past the end, yields
            // null, which callers treat as no pod.
            return podsToUse.get(currentPodIndex);
        } catch (RuntimeException noMorePods) {
            return null;
        }
    }

    private synchronized TransportPod findCurrentPodWithName(String podName) {
        TransportPod current = this.getCurrentPod();
        // With no name, no current pod, or a matching name, the current pod is the answer.
        if (podName == null || current == null || podName.equals(current.getName()))
            return current;

        // Searches allPods rather than podsToUse for a pod with the current pod's type and the
        // requested name; null if none matches.
        for(TransportPod pod : allPods) {
            if (pod.getType().equals(current.getType()) && podName.equals(pod.getName()))
                return pod;
        }

        return null;
    }

    private void init() {
        // The response key itself comes from a system property, and the value is cast to Object[],
        // so a list or other collection here throws ClassCastException.
        Object[] preferredPods = (Object[])webServiceResponse.get(System.getProperty("preferredPodsKey"));
        if (preferredPods == null) {
            Logger.debug("PreferredPod list is not given");
        }

        String forcedHost = System.getProperty("host");
        String forcedPod = System.getProperty("pod");

        List<TransportPod> podList = new ArrayList<>();
        List<TransportPod> unfilteredPods = new ArrayList<>();

        if (preferredPods != null) {
            for(Object podDescription : preferredPods) {
                try {
                    // Each entry must be a Map. An unknown transport type makes createFromMap
                    // throw IllegalArgumentException, which the catch below turns into skipping
                    // just that entry.
                    TransportPod pod = TransportPod.createFromMap((Map)podDescription, this.webServiceResponse);
                    if (this.transport.equals(pod.getType())) {
                        // Added before the option checks so that allPods keeps pods the pod and
                        // host options exclude.
                        unfilteredPods.add(pod);

                        // An empty pod value counts as unset; otherwise only the pod with exactly
                        // that name stays a candidate.
                        if (forcedPod != null && forcedPod.length() != 0 && !forcedPod.equals(pod.getName())) {
                            Logger.extreme("ignoring pod (because of -pod option): " + pod);
                            continue;
                        }

                        if (forcedHost != null && forcedHost.length() != 0) {
                            List<String> hostNames = pod.getServerNames();
                            // A pod passes the host option only when its server name list contains
                            // that exact host; null or empty lists are excluded.
                            if (hostNames == null || hostNames.isEmpty() || !hostNames.contains(forcedHost)) {
                                Logger.extreme("ignoring pod (because of -host option): " + pod);
                                continue;
                            }
                        }

                        podList.add(pod);
                    }
                } catch (IllegalArgumentException unknownTransportType) {
                    Logger.extreme("ignoring pod with unknown transport type", unknownTransportType);
                }
            }
        }

        // A missing key gives null here, which later blocks createTransportPod.
        this.resumeFlag = (Boolean)this.webServiceResponse.get(System.getProperty("resumeFlagKey"));
        this.newPkgName = TransportUtil.newPackageNameFromAuthenticateReturnValue(this.webServiceResponse);

        this.podNameFromServer = (String)this.webServiceResponse.get(System.getProperty("transportPodKey"));
        if (this.podNameFromServer != null) {
            TransportPod pod = findCurrentPodWithName(this.podNameFromServer);
            // When no pod with the server's name is found, one is built from the response and
            // appended to both lists, so it becomes the last candidate.
            if (pod == null) {
                // We didn't find the pod in our collection; build a pod to add to the collection
                pod = TransportPod.createFromValidateAssetsResponse(this.transport, this.webServiceResponse);
                podList.add(pod);
                unfilteredPods.add(pod);
            }
        }

        // Removes pods with a null type, or with a type that has a replacement, warning once for
        // each such pod. Order is kept, so the response's preferred order decides which pod is
        // tried first.
        this.podsToUse = podList.stream().filter(pod -> {
            TransportType tt = pod.getType();
            if (null == tt)
                return false;

            Optional<TransportType> replacedBy = tt.replacedBy();
            if (replacedBy.isPresent()) {
                Logger.warn("The " + tt.name() + " transport is deprecated, using the " + replacedBy.get().name() + " transport instead.");
                return false;
            }

            return true;
        }).collect(Collectors.toList());

        // Same filter as above but without the warning, so each replaced pod is warned about only
        // once.
        this.allPods = unfilteredPods.stream().filter(pod -> {
            TransportType tt = pod.getType();
            if (null == tt)
                return false;

            return !tt.replacedBy().isPresent();
        }).collect(Collectors.toList());

        // An empty list is only logged; hasMatchingPods then returns false and getCurrentPod
        // returns null.
        if (podsToUse.isEmpty()) {
            Logger.info("PreferredPod list is empty for transport type: " + this.transport + ".");
        }
    }

    public TransportType getTransportType() {
        return this.transport;
    }

    public String getCurrentTransportPodName() {
        if (getCurrentPod() != null)
            return getCurrentPod().getName();
        else
            return null;
    }

    /**
     * Direct SAN move, HTTP and Talveno-with-relay pods need no checksum; any other type needs a
     * non-empty request checksum and a diagnostic path.
     */
    public boolean canPerformDiagnostic() {
        TransportPod pod = this.getCurrentPod();

        if (pod == null)
            return false;

        // The type's own veto comes first, before any of the shortcuts below.
        if (!pod.getType().canPerformDiagnostic()) {
            return false;
        }

        if (pod.getType().isDirectSANMove()) {
            return true;
        }

        if (pod.getType().isHTTP()) {
            return true;
        }

        // The relay property only has to be present; an empty value still enables this shortcut.
        if (pod.getType().isTalveno() && System.getProperty("relay") != null) {
            return true;
        }

        return this.jsonhash != null && this.jsonhash.length() != 0 && pod.getDiagnosticPath() != null;
    }

    /**
     * userInfo receives the transport type header as a side effect. Direct SAN move and Talveno
     * relay count as passed without running a test.
     */
    public boolean performDiagnostic(boolean strict, Map<String, Object> userInfo) {
        // Rejects a null userInfo even when there is no current pod.
        Objects.requireNonNull(userInfo, "userInfo cannot be null");
        TransportPod pod = this.getCurrentPod();
        if (pod == null) {
            return false;
        }

        // Unlike canPerformDiagnostic, this path has no HTTP shortcut, so HTTP pods still need the
        // checksum below.
        if (pod.getType().isDirectSANMove()) {
            Logger.info("DirectSANMove is being used; skipping transport diagnostic test");
            return true;
        }

        if (pod.getType().isTalveno() && System.getProperty("relay") != null) {
            Logger.info("Talveno relay is being used; skipping transport diagnostic test");
            return true;
        }

        if (this.jsonhash != null && !this.jsonhash.isEmpty()) {
            TransportInterface aTransportObj = null;

            boolean diagnosticPassed;
            try {
                aTransportObj = pod.createTransport();
                aTransportObj.setSharedDecryptionSeed(this.jsonhash);
                // Stored before the test runs, so userInfo holds the header even when the
                // diagnostic fails or throws.
                userInfo.put("TRANSPORT_TYPE_HEADER", aTransportObj.getTransportTypeHeader());
                diagnosticPassed = aTransportObj.performDiagnostic(strict);
                return diagnosticPassed;
            } finally {
                // Releases the transport on both return and exception; the null check covers
                // createTransport throwing before assignment.
                if (null != aTransportObj)
                    aTransportObj.releaseResourcesPriorToFinalization();
            }
        } else {
            Logger.error("The iTunes Store is experiencing an internal server error. Please retry the upload using a different transport.");
            return false;
        }
    }

    public TransportReturnValue performUploadTest(@Nonnull TransportablePackage transportablePackage, @Nonnull TransportPackageReporter progressReporter) {
        // The package must be non-null and marked as a test package, or the parameter checks
        // reject the call.
        ParamCheck.requireNonNull(transportablePackage, "transportablePackage");
        ParamCheck.requireTrue(transportablePackage.isTestPackage(), "performUploadTest requires the package be a test package");

        TransportPod pod = this.getCurrentPod();
        if (pod == null) {
            return CoreTransportUtil.transportReturnValue(false, false, null);
        }

        if (this.jsonhash != null && !this.jsonhash.isEmpty()) {

            TransportInterface aTransportObj = null;
            try {
                aTransportObj = pod.createTransport();

                aTransportObj.setSharedDecryptionSeed(this.jsonhash);
                aTransportObj.setTransportPackageReporter(progressReporter);
                // Resume and retry are forced off here, whereas createTransportPod takes the
                // resume flag from the response.
                aTransportObj.setResumeFlag(false);
                aTransportObj.setNewPackageName(transportablePackage.packageName());
                aTransportObj.setItmsPackage(transportablePackage);
                aTransportObj.setIsRetry(false);

                // Stub invocation: reachability is ignored and pod assignment yields an empty map,
                // so the test upload never asks the service to assign a pod.
                aTransportObj.setPodAssignmentInvocation(new WebServiceInvoker.Invocation<Map<String, Object>>() {
                    public void setNetworkIsReachable(boolean isReachable) {
                    }

                    public Map<String, Object> invoke() {
                        return new HashMap<>();
                    }
                });

                return aTransportObj.uploadPackage(true);
            } catch (ServerConnectionException e) {
                Logger.error(e.getMessage());
                return CoreTransportUtil.transportReturnValue(false, false, aTransportObj);
            } finally {
                if (null != aTransportObj)
                    aTransportObj.releaseResourcesPriorToFinalization();
            }
        } else {
            Logger.error("The iTunes Store is experiencing an internal server error. Please retry the upload using a different transport.");
            return CoreTransportUtil.transportReturnValue(false, false, null);
        }
    }

    public TransportInterface createTransportPod(TransportablePackage aPkg, String cpuToken, boolean isRetry) {
        // Package, resume flag and new package name must all be present; otherwise it logs and
        // returns null.
        if (aPkg != null && this.resumeFlag != null && this.newPkgName != null) {
            // A pod named by the server takes precedence over the pod at the current index.
            TransportPod pod = this.podForNameFallbackToValidateAssetsFields();
            if (pod == null) {
                Logger.error("The iTunes Store is experiencing an internal server error. Please retry the upload.");
                return null;
            } else {

                TransportInterface aTransportObj = pod.createTransport();

                // The seed here is the metadata checksum followed by the new package name, not the
                // request checksum used by the diagnostic and test paths.
                aTransportObj.setSharedDecryptionSeed(aPkg.metadataFileChecksum() + this.newPkgName);
                aTransportObj.setResumeFlag(this.resumeFlag);
                aTransportObj.setNewPackageName(this.newPkgName);
                aTransportObj.setCpuToken(cpuToken);
                aTransportObj.setItmsPackage(aPkg);
                aTransportObj.setIsRetry(isRetry);

                String forcedHost = System.getProperty("host");
                // A set host property wins even when empty, unlike in init; otherwise the pod's
                // first server name is used, and null is sent when there is neither.
                String serverName = forcedHost != null
                        ? forcedHost
                        : pod.getServerNames() != null && !pod.getServerNames().isEmpty()
                            ? pod.getServerNames().get(0)
                            : null;

                // Runs later, when the transport asks for pod assignment. The pod, cpuToken and
                // serverName are captured now, while newPkgName is read from this policy at invoke
                // time.
                aTransportObj.setPodAssignmentInvocation(new WebServiceInvoker.Invocation<Map<String, Object>>() {
                    // One reporter per invocation, used only to log reachability changes.
                    final NetworkStatusReporter netstat = new NetworkStatusReporter("Assigning transport pod to upload.");
                    public void setNetworkIsReachable(boolean isReachable) {
                        this.netstat.logReachability(isReachable);
                    }

                    public Map<String, Object> invoke() {
                        return TransportByPodPolicy.this.service.assignTransportPodToUpload(TransportByPodPolicy.this.newPkgName, cpuToken, pod.getType().name(), pod.getName(), serverName);
                    }
                });

                // This method does not release the transport's resources, unlike the diagnostic
                // and test paths; that is left to whoever uses the returned object.
                return aTransportObj;
            }
        } else {
            Logger.error("Some package information is missing. Transporter cannot run.");
            return null;
        }
    }

    private TransportPod podForNameFallbackToValidateAssetsFields() {
        // Falls back to the current pod; when the response named a pod, findCurrentPodWithName
        // decides, and it can return null.
        TransportPod pod = this.getCurrentPod();
        if (this.podNameFromServer != null)
            pod = findCurrentPodWithName(this.podNameFromServer);
        return pod;
    }

    @Override
    public synchronized boolean hasMatchingPods() {
        // True when at least one candidate survived filtering, whatever the current index.
        return this.podsToUse != null && this.podsToUse.size() > 0;
    }

    @Override
    public synchronized boolean hasMoreTransportPods() {
        // With two candidates, two calls to next leave the index at 2 and this returns false.
        return this.podsToUse != null && this.currentPodIndex < this.podsToUse.size();
    }

    @Override
    public synchronized void next() {
        // No upper bound; moving past the end only makes getCurrentPod return null.
        ++this.currentPodIndex;
    }

    public static boolean webServiceResponseHasPods(Map<String, Object> webServiceResponse) {
        // Lets a caller check a response before building a policy, using the same key lookup and
        // cast as init. A non-empty array may still hold no pod of the wanted transport type.
        Object[] preferredPods = (Object[])webServiceResponse.get(System.getProperty("preferredPodsKey"));
        return preferredPods != null && preferredPods.length != 0;
    }
}
