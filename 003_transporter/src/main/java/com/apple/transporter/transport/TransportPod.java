/*
 * Holds the settings for one transport endpoint and turns them into a configured
 * TransportInterface. Two static factories build a pod: one from a validate-assets response
 * through TransportUtil helpers, the other from a pod-information map plus discovery results that
 * supply the logging level and the certificates and tokens. Every map key is read from a system
 * property rather than written as a literal, so those properties must be set before either factory
 * runs. All fields are final, and createTransport copies them onto a new transport made by the
 * pod's type.
 */
package com.apple.transporter.transport;

import com.apple.transporter.util.TransportUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TransportPod {

	@Override
	public String toString() {
		String response;
		
		if (null != this.name) {
			response = this.name + " (" + this.type + ")";
		} else {
			response = this.type.toString();
		}
		
		return response;
	}
	
	/**
	 * The logging-level key depends on the transport: Talveno reads the key named by
	 * talvenoLoggingLevelKey, and every other type reads the one named by asperaLoggingLevelKey.
	 */
	public static TransportPod createFromValidateAssetsResponse(TransportType transport, Map validateAssetsResponse) {
		final String name = (String) validateAssetsResponse.get(System.getProperty("transportPodKey"));
		final String area = TransportUtil.transportAreaFromAuthenticateReturnValue(validateAssetsResponse);
		final String user = TransportUtil.transportUserFromAuthenticateReturnValue(validateAssetsResponse);
		final String logLevel = (String) validateAssetsResponse.get(System.getProperty(transport.isTalveno() ? "talvenoLoggingLevelKey" : "asperaLoggingLevelKey"));
		final Number port = TransportUtil.transportPortFromAuthenticateReturnValue(validateAssetsResponse);
		final List<String> serverNames = TransportUtil.serverNamesFromAuthenticateReturnValue(validateAssetsResponse, transport);
		final String path = TransportUtil.folderPathFromAuthenticateReturnValue(validateAssetsResponse, transport);
		final String certificate = TransportUtil.transportCertificateFromAuthenticateReturnValue(validateAssetsResponse);
		final String token = TransportUtil.transportTokenFromAuthenticateReturnValue(validateAssetsResponse);
		final String decryptionKey = (String) validateAssetsResponse.get(System.getProperty("transportDecryptionKey"));
		final String diagnosticPath = (String) validateAssetsResponse.get(System.getProperty("transportDiagnosticPathKey"));
		  
		// A response without a pod name falls back to the "pod" system property; a null server
		// list from TransportUtil would throw at toArray.
		return new TransportPod(transport, name != null ? name : System.getProperty("pod"), serverNames.toArray(new String[serverNames.size()]), port, path, area, user, logLevel, certificate, token, decryptionKey, diagnosticPath);
	}
	
	public static TransportPod createFromMap(Map<String, ?> somePodInformation, Map<String, ?> transportDiscoveryResults) {
		  // valueOf needs the exact constant name, so an unknown type string throws
		  // IllegalArgumentException and a missing one throws NullPointerException.
		  TransportType type = TransportType.valueOf((String) somePodInformation.get(System.getProperty("transportTypeKey")));
		  final String name = (String) somePodInformation.get(System.getProperty("transportPodNameKey"));
		  final String area = (String) somePodInformation.get(System.getProperty("transportAreaKey"));
		  final String user = (String) somePodInformation.get(System.getProperty("transportUserKey"));
		  final String logLevel = ((String) transportDiscoveryResults.get(System.getProperty(type.isTalveno() ? "talvenoLoggingLevelKey" : "asperaLoggingLevelKey")));
		  final Number port = (Number) somePodInformation.get(System.getProperty("transportPortKey"));
		  String diagnosticPath = (String) somePodInformation.get(System.getProperty("transportDiagnosticPathKey"));
	
		  final String path;
		  final String[] serverNames;
		  String decryptionKey = null;
		  // DAV pods have one server and no decryption key, and their diagnostic path defaults to
		  // "/" when the map gives none.
		  if (type.isDAV()) {
		        path = (String) somePodInformation.get(System.getProperty("webDavFolderPathKey"));
		        serverNames = new String[] {(String) somePodInformation.get(System.getProperty("webDavServerNameKey"))};
		        if (diagnosticPath == null) {
		          diagnosticPath = "/";
		        }
		  } else {
		        path = (String) somePodInformation.get(System.getProperty("transportPathKey"));
		        // The hosts arrive as an Object array; arraycopy moves them into a String array
		        // and throws ArrayStoreException if any element is not a String. Missing hosts
		        // leave serverNames null, which createTransport skips.
		        Object[] names = (Object[]) somePodInformation.get(System.getProperty("transportHostsKey"));
		        if (names != null) {
		          serverNames = new String[names.length];
		          System.arraycopy(names, 0, serverNames, 0, names.length);
		        } else {
		          serverNames = null;
		        }
		        decryptionKey = (String) somePodInformation.get(System.getProperty("transportDecryptionKey"));
		    	  
		  }
	
		  @SuppressWarnings("unchecked")
		  Map<String, String> certsAndTokens = (Map<String, String>) transportDiscoveryResults.get(System.getProperty("transportCertsAndTokensKey"));
		  String certificate = null;
		  // The pod map holds only a lookup key; the certificate itself comes from the discovery
		  // results' certsAndTokens map, which must be present whenever a certificate or token key
		  // is given.
		  final String certificateKey = (String) somePodInformation.get(System.getProperty("transportCertificiateKey"));
		  if (certificateKey != null) {
			  certificate = certsAndTokens.get(certificateKey);
		  }
	
		  String token = null;
		  final String tokenKey = (String) somePodInformation.get(System.getProperty("transportTokenKey"));
		  if (tokenKey != null) {
			  token = certsAndTokens.get(tokenKey);
		  }
	
		  return new TransportPod(type, name, serverNames, port, path, area, user, logLevel, certificate, token, decryptionKey, diagnosticPath);
	}

	private final TransportType type;
	private final String name;
	private final String area;
	private final String user;
	private final Number port;
	private final List<String> serverNames;
	private final String certificate;
	private final String token;
	private final String path;
	private final String logLevel;
	private final String decryptionKey;
    private final String diagnosticPath;
    
	/**
	 * Arrays.asList wraps the array without copying it, so the list is fixed-size and shares the
	 * caller's array; a null array leaves serverNames null.
	 */
	private TransportPod(TransportType type, String name, String[] allAddresses, Number port, String path, String area, String user, String logLevel, String certificate, String token, String encryptionKey, String diagnosticPath) {
		this.type = type;
		this.name = name;
		this.serverNames = allAddresses != null ? Arrays.asList(allAddresses) : null;

		this.port = port;
		this.path = path;
		this.area = area;
		this.user = user;
		this.logLevel = logLevel;
		this.certificate = certificate;
		this.token = token;
		this.decryptionKey = encryptionKey;
		this.diagnosticPath = diagnosticPath;
	}
	
	public TransportType getType() {
		return this.type;
	}
	
	public String getName() {
		return this.name;
	}
	
	public List<String> getServerNames() {
		return this.serverNames;
	}
	
	public Number getPort() {
		return this.port;
	}
	
	public String getDiagnosticPath() {
		return this.diagnosticPath;
	}
	
	/**
	 * Each call builds a new transport from the type's factory and then applies the stored
	 * settings.
	 */
	public TransportInterface createTransport() {
		final TransportInterface response  = getType().createTransport();
		
		response.setFolderPath(path);
		// If the "host" system property names one of this pod's servers, only that server is used,
		// e.g. servers [a, b] with host b gives [b]; otherwise the full list is passed on.
		if (serverNames != null) {
			String host = System.getProperty("host");
			if (serverNames.contains(host)) {
				response.setServerNames(Arrays.asList(new String[] {host}));
			} else {
				response.setServerNames(serverNames);
			}
		}
		response.setCertificate(certificate);
		response.setToken(token);
		response.setDecryptionKey(decryptionKey);
		response.setDefaultLoggingLevel(logLevel);
		response.setDiagnosticPath(diagnosticPath);
		
		switch (getType()) {
		case Aspera:
			response.setUsername(user);
			// Aspera and Talveno need a port, so a null port throws a NullPointerException here.
			// DAV gets neither user nor port from the pod.
			response.setTransportPort(port.intValue());
			break;
		case Talveno:
			response.setUsername(user);
			response.setTransportPort(port.intValue());
			break;
		// DirectSANMove takes the area instead of a port, and is the only type that reads the area
		// field.
		case DirectSANMove:
			response.setUsername(user);
			response.setTransportArea(area);
			break;
		}
		return response;
	}
}
