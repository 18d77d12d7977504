// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.fileformat;

import java.util.HashMap;
import java.util.Map;

/**
 * Container types known by their uniform type identifier.
 */
public class ContainerTypeFactory {
    private final Map<String, ContainerType> typesByUTI;

    public ContainerTypeFactory(Map<String, ContainerType> typesByUTI) {
        this.typesByUTI = new HashMap<>(typesByUTI);
    }

    /**
     * Null when no type is known for the UTI.
     */
    public ContainerType getTypeForUTI(String uti) {
        return typesByUTI.get(uti);
    }
}
