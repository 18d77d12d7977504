/*
 * Contract for choosing among candidate transport pods: step through them with
 * hasMoreTransportPods and next, then build a transport for a package.
 */
package com.apple.transporter.transport;

import com.apple.transporter.model.ITMSPackage;

public interface TransportSelectionPolicy {

	public TransportType getTransportType();
	public String getCurrentTransportPodName();
	public boolean canPerformDiagnostic();
	public boolean performDiagnostic(boolean strict);
	public TransportInterface createTransportPod(ITMSPackage aPkg, String cpuToken, boolean retry);
	public boolean hasMoreTransportPods();
	public void next();
}
