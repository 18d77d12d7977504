// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.fileformat;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.apple.jingle.leghorn.fileformat.exceptions.DescriberNotFoundException;

/**
 * Describes files with the describer of their container type.
 */
public class Verifier {
    private static final Map<String, Verifier> INSTALLED = new ConcurrentHashMap<>();
    private final ContainerTypeFactory containerTypeFactory;

    public Verifier(ContainerTypeFactory containerTypeFactory) {
        this.containerTypeFactory = containerTypeFactory;
    }

    /**
     * The verifier with the describers this library holds itself; the stand-in holds none, so
     * every file is reported as having no describer.
     */
    public static Verifier getDefaultVerifier() {
        return new Verifier(new ContainerTypeFactory(Map.of()));
    }

    /**
     * The verifier of the named describer family; "default" is the library's own, other families
     * (such as "mudhorn") are those their libraries installed with setVerifier.
     */
    public static Verifier getVerifier(String name) throws DescriberNotFoundException {
        if ("default".equals(name)) {
            return getDefaultVerifier();
        }
        Verifier verifier = INSTALLED.get(name);
        if (verifier == null) {
            throw new DescriberNotFoundException("No verifier named: " + name);
        }
        return verifier;
    }

    /**
     * Installs the verifier of a describer family another library provides; null removes it.
     */
    public static void setVerifier(String name, Verifier verifier) {
        if (verifier == null) {
            INSTALLED.remove(name);
        } else {
            INSTALLED.put(name, verifier);
        }
    }

    public ContainerTypeFactory getContainerTypeFactory() {
        return containerTypeFactory;
    }

    /**
     * Throws DescriberNotFoundException when the type is unknown or has no describer.
     */
    public ContainerDescription describe(File file, ContainerType containerType) throws Exception {
        if (containerType == null || containerType.getContainerDescriber() == null) {
            throw new DescriberNotFoundException("No describer found for file: " + file);
        }
        return containerType.getContainerDescriber().describe(file);
    }
}
