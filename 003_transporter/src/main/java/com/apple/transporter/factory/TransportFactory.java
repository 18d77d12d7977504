/*
 * Builds and configures the transport object for an upload, and tracks which transport type is
 * current. A static list of preferred type names is fetched once from a web service on first use.
 * A static index into that list picks the current type: nextTransport advances it to fall back to
 * the next type, and resetTransports rewinds it. transportObject reads package, server and
 * credential details from the authenticate result map, checks them and the current type, then
 * builds the matching transport and sets its fields.
 */
package com.apple.transporter.factory;

import com.apple.transporter.log.Logger;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.transport.AsperaTransport;
import com.apple.transporter.transport.DirectSANMoveTransport;
import com.apple.transporter.transport.TalvenoTransport;
import com.apple.transporter.transport.TransportInterface;
import com.apple.transporter.transport.WebDAVTransport;
import com.apple.transporter.util.TransportUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransportFactory {
	public static final String asperaArgValue = "Aspera";
	public static final String talvenoArgValue = "Talveno";
	public static final String directSANMoveArgValue = "DirectSANMove";
	public static final String davArgValue = "DAV";
	public static final String autoArgValue = "Auto";

	/**
	 * Holds the four concrete type strings; autoArgValue is not among them, so a check against
	 * this collection rejects it.
	 */
	public static final Collection<String> allArgValues = Arrays.asList(asperaArgValue, talvenoArgValue, directSANMoveArgValue, davArgValue);

	/**
	 * The chainable order is Talveno, Aspera, then DAV; DirectSANMove never chains.
	 */
	public static final Collection<String> chainableArgValues = Arrays.asList(talvenoArgValue, asperaArgValue, davArgValue);

	/**
	 * Constant names spell the same strings as the arg values, which lets transportName turn the
	 * current type string into a constant with Name.valueOf.
	 */
	public enum Name {
		/**
		 * Only Aspera and Talveno are throttle capable.
		 */
		Aspera(true), Talveno(true), DirectSANMove(false), DAV(false), Auto(false);

		public boolean throttleCapable = false;

		Name(boolean throttleCapable) {
			this.throttleCapable = throttleCapable;
		}
	}

	public static final Collection<Name> chainableTransports = Arrays.asList(Name.Talveno, Name.Aspera, Name.DAV);

	/**
	 * Null until the first call that needs it; once loaded it is never reloaded, and it is shared
	 * as static state by every caller.
	 */
	public static List<String> preferredOrderTransports;
	/**
	 * Stays -1 until the list is loaded, then runs from 0 up to the list size; a value equal to
	 * the size means every preferred type has been used up.
	 */
	static private int currentTransportIndex = -1;

	/**
	 * Create a transport object based on the transport type
	 */
	public static TransportInterface transportObject(Map authenticateReturnValue, ITMSPackage aPkg, boolean isRetry) {
		// Package specific info - resume flag, new package name
		Boolean resumeFlag = (Boolean) authenticateReturnValue.get(System.getProperty("resumeFlagKey"));
		// All values are read from the map before any check, so the extraction helpers run even
		// when a check below then rejects the request.
		String newPkgName = TransportUtil.newPackageNameFromAuthenticateReturnValue(authenticateReturnValue);

		// Transport environment info - server name and folder path
		List<String> serverNames = TransportUtil.serverNamesFromAuthenticateReturnValue(authenticateReturnValue);
		String folderPath = TransportUtil.folderPathFromAuthenticateReturnValue(authenticateReturnValue);

		// Transport credentials - aspera and DirectSANMove specific
		int transportPort = TransportUtil.transportPortFromAuthenticateReturnValue(authenticateReturnValue);
		String transportArea = TransportUtil.transportAreaFromAuthenticateReturnValue(authenticateReturnValue);
		String transportUser = TransportUtil.transportUserFromAuthenticateReturnValue(authenticateReturnValue);

		// Transport credentials - certificate and token
		String transportCertificate = TransportUtil.transportCertificateFromAuthenticateReturnValue(authenticateReturnValue);
		String transportToken = TransportUtil.transportTokenFromAuthenticateReturnValue(authenticateReturnValue);

		// resumeFlag is checked here because it is a Boolean taken straight from the map and is
		// null when the key is absent.
		if ((aPkg == null) || (resumeFlag == null) || (newPkgName == null)) {
			Logger.error("Some package information is missing. Transporter cannot run.");
			return null;
		}

		// Fails once the preferred list is exhausted, since transportType then returns null and
		// none of the type checks match.
		if (!isTransportTypeValid()) {
			Logger.error("The specified transport mechanism is not currently supported.");
			return null;
		}

		// A folder path made only of whitespace counts as missing.
		if ((serverNames == null) || (serverNames.size() == 0) || (folderPath == null) || (folderPath.trim().length() == 0)) {
			Logger.error("Transport needs a valid server and folder path to run");
			return null;
		}

		TransportInterface aTransportObj = null;

		// Because the type was validated above, the final else branch is reached only for the DAV
		// type.
		if(isAsperaTransportType()) {
			aTransportObj = new AsperaTransport();
		} else if (isTalvenoTransportType()) {
			aTransportObj = new TalvenoTransport();
		} else if (isDirectSANMoveTransportType()) {
			aTransportObj = new DirectSANMoveTransport();
		} else {	// Can only be WebDAV
			aTransportObj = new WebDAVTransport();
		}

		// Set transport specific parameters
		aTransportObj.setResumeFlag(resumeFlag);
		aTransportObj.setNewPackageName(newPkgName);
		aTransportObj.setFolderPath(folderPath);
		aTransportObj.setServerNames(serverNames);
		aTransportObj.setCertificate(transportCertificate);
		aTransportObj.setToken(transportToken);

		//Direct SAN move
		if (isDirectSANMoveTransportType()) {
			// Only this type also gets a transport area; it uses an empty password and takes its
			// user and port from the authenticate result.
			aTransportObj.setPassword("");
			aTransportObj.setUsername(transportUser);
			aTransportObj.setTransportPort(transportPort);
			aTransportObj.setTransportArea(transportArea);
		}
		// Aspera
		else if (isAsperaTransportType()) {
			aTransportObj.setUsername(transportUser);
			aTransportObj.setTransportPort(transportPort);
		}
        // Talveno
        else if (isTalvenoTransportType()) {
            aTransportObj.setPassword("<TALVENO_PASSWORD>");
            aTransportObj.setUsername("monk3y");
            aTransportObj.setTransportPort(transportPort);

            // The name of the map key comes from a system property; the logging level is null if
            // the map has no entry for it.
            String loggingLevel = (String) authenticateReturnValue.get(System.getProperty("talvenoLoggingLevelKey"));
            ((TalvenoTransport) aTransportObj).setDefaultTalvenoLoggingLevel(loggingLevel);
        } else {	// WebDAV
			// WebDAV credentials come from the system properties u and p, not from the
			// authenticate result.
			aTransportObj.setUsername(System.getProperty("u"));
			aTransportObj.setPassword(System.getProperty("p"));
		}

		// Set the package on the transport object
		aTransportObj.setItmsPackage(aPkg);
		aTransportObj.setIsRetry(isRetry);

		return aTransportObj;
	}

    private static void initializePreferredOrderTransports() {
        if (preferredOrderTransports == null) {
            // The web service is contacted only here, so the preferred order stays fixed for the
            // rest of the run.
            preferredOrderTransports = Arrays.asList(TransportUtil.getPreferredTransports(WebServiceFactory.instance().createWebService()));
            currentTransportIndex = 0;
        }
    }

	public static String transportType() {
        if (preferredOrderTransports == null) initializePreferredOrderTransports();
        // Returns null once the index has passed the last entry, for example with list [Talveno,
        // DAV] and index 2.
        if (currentTransportIndex < preferredOrderTransports.size()) {
            return preferredOrderTransports.get(currentTransportIndex);
        } else {
            return null;
        }
	}

	public static Iterator<String> preferredTransportIterator() {
        if (preferredOrderTransports == null) initializePreferredOrderTransports();
        // Copies the list, so the caller's iterator walks every preferred type from the start,
        // independent of currentTransportIndex.
        return new ArrayList<String>(preferredOrderTransports).iterator();
    }

    public static Name transportName() {
		// Name.valueOf throws NullPointerException on null, so call this only while transportType
		// is non-null.
		return Name.valueOf(transportType());
	}

    public static boolean nextTransport() {
        // A first call only loads the list and leaves the index at 0 without advancing. Trace with
        // [Talveno, DAV]: later calls move 0 to 1 and return true, then 1 to 2 and return false.
        // Further calls keep the index at 2 and keep returning false.
        if (preferredOrderTransports == null) {
            initializePreferredOrderTransports();
        }
        else if (currentTransportIndex < preferredOrderTransports.size()) {
            currentTransportIndex++;
        }
        return currentTransportIndex < preferredOrderTransports.size();
    }

    public static void resetTransports() {
        // Does not load the list; if it was never loaded, the next lookup loads it and sets the
        // index to 0 anyway.
        currentTransportIndex = 0;
    }

    /**
     * Each check calls transportType, which loads the preferred list on first use.
     */
    public static boolean isTransportTypeValid() {
		if (isAsperaTransportType())
			return true;

		else if (isTalvenoTransportType())
			return true;
		else if (isDirectSANMoveTransportType())
			return true;
		else if (isWebDAVTransportType())
			return true;

		// Currently no other types supported
		return false;

	}

	/**
	 * Compares the current type exactly and case-sensitively with the arg value, and a null type
	 * gives false; the three checks below follow the same pattern.
	 */
	public static boolean isAsperaTransportType() {
		if (transportType() != null && transportType().equals(asperaArgValue)) {
			return true;
		}

		return false;
	}

	public static boolean isDirectSANMoveTransportType() {
		if (transportType() != null && transportType().equals(directSANMoveArgValue)) {
			return true;
		}

		return false;
	}

	public static boolean isWebDAVTransportType() {
		if (transportType() != null && transportType().equals(davArgValue)) {
			return true;
		}

		return false;
	}

	public static boolean isTalvenoTransportType() {
		if (transportType() != null && transportType().equals(talvenoArgValue)) {
			return true;
		}

		return false;
	}
}
