/*
 * Describes one pod, meaning a transport type with its hosts, port, path, user, area, certificate
 * data and tokens, and turns it into a configured TransportInterface. Both factories read response
 * maps whose key names are themselves held in system properties. createFromValidateAssetsResponse
 * pulls most fields from a single response through TransportUtil. createFromMap reads a pod
 * description and resolves its certificate and token keys through a map taken from discovery
 * results. The private constructor replaces missing server lists and maps with empty ones, and
 * createTransport copies the fields into a new transport instance.
 */
package com.apple.transporter.core.transport;

import com.apple.transporter.core.transport.impl.DefaultCertificateSupplier;
import com.apple.transporter.core.transport.util.TransportUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Model representing a pod
 */
public class TransportPod {
    private final TransportType type;
    private final String name;
    private final String area;
    private final String user;
    private final Number port;
    private final List<String> serverNames;
    private final String certificate;
    private final List<String> certificateKeyList;
    private final Map<String, String> hostsToCertKeyMap;
    private final Map<String, String> certsAndTokensMap;
    private final String token;
    private final String path;
    private final String logLevel;
    private final String decryptionKey;
    private final String diagnosticPath;

    @Override
    public String toString() {
        // Gives e.g. "pod1 (Aspera)" when the pod has a name, otherwise only the type.
        if ( name != null ) {
            return this.name + " (" + this.type + ")";
        }

        return this.type.toString();
    }

    public static TransportPod createFromValidateAssetsResponse(TransportType transport, Map<String,Object> validateAssetsResponse) {
        String name = (String)validateAssetsResponse.get(System.getProperty("transportPodKey"));
        String area = TransportUtil.transportAreaFromAuthenticateReturnValue(validateAssetsResponse);
        String user = TransportUtil.transportUserFromAuthenticateReturnValue(validateAssetsResponse);
        // Only the Talveno check picks the Talveno log-level key; every other type uses the
        // Aspera key.
        String logLevel = (String)validateAssetsResponse.get(System.getProperty(transport.isTalveno() ? "talvenoLoggingLevelKey" : "asperaLoggingLevelKey"));
        Number port = TransportUtil.transportPortFromAuthenticateReturnValue(validateAssetsResponse);
        List<String> serverNames = TransportUtil.serverNamesFromAuthenticateReturnValue(validateAssetsResponse, transport);
        String path = TransportUtil.folderPathFromAuthenticateReturnValue(validateAssetsResponse, transport);
        String certificate = TransportUtil.transportCertificateFromAuthenticateReturnValue(validateAssetsResponse);
        String token = TransportUtil.transportTokenFromAuthenticateReturnValue(validateAssetsResponse);
        String decryptionKey = (String)validateAssetsResponse.get(System.getProperty("transportDecryptionKey"));
        String diagnosticPath = (String)validateAssetsResponse.get(System.getProperty("transportDiagnosticPathKey"));

        // Fall back to the pod given as a system property
        if ( name == null ) {
            name = System.getProperty("pod");
        }

        // Here the certificate key list, host-to-key map and certificate/token map all come from
        // the same response; createFromMap takes the first two from the pod description and the
        // third from the discovery results.
        List<String> certificateKeyList = TransportUtil.certificateKeyListFromTransportPodDescription(validateAssetsResponse);
        Map<String,String> hostsToCertKeyMap = TransportUtil.hostToCertKeyMapFromTransportPodDescription(validateAssetsResponse);
        Map<String,String> certsAndTokens = TransportUtil.certsAndTokensMapFromTransportPodDescription(validateAssetsResponse);

        // Needed because toArray is called next; the constructor turns the array back into a list.
        if ( null == serverNames ) {
            serverNames = Collections.<String>emptyList();
        }
		return new TransportPod(transport, name, serverNames.toArray(new String[] {}), port, hostsToCertKeyMap, path, area, user, logLevel, certsAndTokens, certificateKeyList, certificate, token, decryptionKey, diagnosticPath);
    }

    public static TransportPod createFromMap(Map<String,Object> podDescription, Map<String,Object> transportDiscoveryResults) {
		
        String mapType = (String)podDescription.get(System.getProperty("transportTypeKey"));
        // valueOf throws IllegalArgumentException when the name matches no TransportType constant,
        // and NullPointerException when the type entry is missing.
        TransportType type = TransportType.valueOf(mapType);
        String name = (String)podDescription.get(System.getProperty("transportPodNameKey"));
        String area = (String)podDescription.get(System.getProperty("transportAreaKey"));
        String user = (String)podDescription.get(System.getProperty("transportUserKey"));
        // Here the wider Talveno-family check chooses the key, unlike
        // createFromValidateAssetsResponse.
        String logLevel = (String)transportDiscoveryResults.get(System.getProperty(type.isTalvenoFamily() ? "talvenoLoggingLevelKey" : "asperaLoggingLevelKey"));
        Number port = (Number)podDescription.get(System.getProperty("transportPortKey"));
        String diagnosticPath = (String)podDescription.get(System.getProperty("transportDiagnosticPathKey"));
        String path;
        String[] serverNames;
        String decryptionKey = null;
        // DAV pods name exactly one server under their own key, so the array always has one
        // element, which is null if that entry is absent.
        if ( type.isDAV ()) {
            path = (String)podDescription.get(System.getProperty("webDavFolderPathKey"));
            serverNames = new String[]{(String) podDescription.get(System.getProperty("webDavServerNameKey"))};

            // Default the diagnostic path to "/" when none was sent
            if ( diagnosticPath == null) {
                diagnosticPath = "/";
            }
        } else {
            path = (String) podDescription.get(System.getProperty("transportPathKey"));
            // The hosts entry must be an Object array, or the cast throws ClassCastException;
            // non-String elements are dropped, so {"a", 5, "b"} gives {"a", "b"}.
            Object names[] = (Object[])podDescription.get(System.getProperty("transportHostsKey"));
            if(names!=null) {
				// use streams to filter elements that are not Strings in the names array
				serverNames= Arrays.stream(names)
						.filter(elem -> elem instanceof String)
						.map(elem -> (String)elem)
						.toArray(String[]::new);
			} else {
            	serverNames = null;
			}
            // Only non-DAV pods read a decryption key; DAV pods keep null.
            decryptionKey = (String)podDescription.get(System.getProperty("transportDecryptionKey"));
        }
        // The pod description holds only key names; the actual certificate and token are looked up
        // in this map, e.g. a certificate key "k1" yields the value stored under "k1", and an
        // unknown key leaves the field null.
        Map<String,String> certsAndTokens = TransportUtil.certsAndTokensMapFromTransportPodDescription(transportDiscoveryResults);
        String certificate = null;
        String certificateKey = (String)podDescription.get(System.getProperty("transportCertificiateKey"));
        if ( certificateKey != null ) {
            certificate = certsAndTokens.get(certificateKey);
        }

        String token = null;
        String tokenKey = (String)podDescription.get(System.getProperty("transportTokenKey"));
        if ( tokenKey != null ) {
            token = certsAndTokens.get(tokenKey);
        }

        List<String> certificateKeyList = TransportUtil.certificateKeyListFromTransportPodDescription(podDescription);
        Map<String,String> hostsToCertKeyMap = TransportUtil.hostToCertKeyMapFromTransportPodDescription(podDescription);

		return new TransportPod(type, name, serverNames, port, hostsToCertKeyMap, path, area, user, logLevel, certsAndTokens, certificateKeyList, certificate, token, decryptionKey, diagnosticPath);
    }

    /**
     * The parameter named encryptionKey receives the decryption key from both factories.
     */
    private TransportPod(TransportType type, String name, String[] serverNames, Number port, Map<String, String> hostsToCertKeyMap,  String path, String area, String user, String logLevel, Map<String, String> certsAndTokensMap, List<String> certificateKeyList, String certificate, String token, String encryptionKey, String diagnosticPath) {
        this.type = type;
        this.name = name;
        // Arrays.asList gives a fixed-size list backed by the array, so later add or remove calls
        // on getServerNames fail.
        this.serverNames = serverNames != null ? Arrays.asList(serverNames) : Collections.<String>emptyList();
        this.hostsToCertKeyMap = hostsToCertKeyMap != null ? hostsToCertKeyMap : Collections.<String,String>emptyMap();
        this.port = port;
        this.path = path;
        this.area = area;
        this.user = user;
        this.logLevel = logLevel;
        // Unlike the server list and the two maps, this list is stored as given and may be null.
        this.certificateKeyList = certificateKeyList;
        // A null map becomes an empty mutable HashMap, while the other null fields above get
        // immutable empty collections.
        this.certsAndTokensMap = certsAndTokensMap != null ? certsAndTokensMap : new HashMap<String, String>();
        this.certificate = certificate;
        this.token = token;
        decryptionKey = encryptionKey;
        this.diagnosticPath = diagnosticPath;
    }

    public TransportType getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

     public List<String> getServerNames() {
        return serverNames;
    }

    public Number getPort() {
    	return port;
    }

    public String getDiagnosticPath() {
    	return diagnosticPath;
    }

    public TransportInterface createTransport() {
        TransportType transType = this.getType();
        // An empty Optional from the type means no transport can be built for it, which is
        // reported as IllegalStateException naming the type.
        TransportInterface response = (TransportInterface) transType.createTransport().orElseThrow(() -> new IllegalStateException("Could not create a Transport of type: " + transType.name()));

        response.setFolderPath(path);
        if ( serverNames != null ) {
        	// If the "host" system property names one of this pod's servers, only that server is
        	// used; e.g. servers [a, b] with host=b give [b], while a name not in the list keeps
        	// both.
        	String forcedHost = System.getProperty("host");
        	if (serverNames.contains(forcedHost)) {
        		response.setServerNames(List.of(forcedHost));
        	} else {
				response.setServerNames(serverNames);
			}
        } else {
        	response.setServerNames(Collections.emptyList());
		}

        // The supplier gets all certificate data: the certificate/token map, the chosen
        // certificate, the key list and the host-to-key map.
        CertificateSupplier certificateSupplier = new DefaultCertificateSupplier(certsAndTokensMap, certificate, certificateKeyList, hostsToCertKeyMap);
        response.setCertificateSupplier(certificateSupplier);
        response.setTransportPodToken(token);
        response.setDecryptionKey(decryptionKey);
        response.setDefaultLoggingLevel(logLevel);
        response.setDiagnosticPath(diagnosticPath);

        // Port and user are only applied for the types listed; for Aspera and Talveno the port
        // must be non-null, or intValue throws a NullPointerException.
        switch(transType) {
            case Aspera:
                response.setUsername(user);
                response.setTransportPort(port.intValue());
                break;
            case Talveno:
            case TalvenoTCP:
                response.setUsername(user);
                response.setTransportPort(port.intValue());
                break;

            // DirectSANMove receives user and area but no port.
            case DirectSANMove:
                response.setUsername(user);
                response.setTransportArea(area);
                break;

            // Every other type receives neither user, port nor area.
            default:
                break;
        }

        return response;
    }
}
