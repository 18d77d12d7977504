package com.apple.transporter.metadata.api;

import java.io.File;
import java.util.Map;

/**
 * An interface defining a probe registry.
 * <p>
 * A probe registry manages {@link MetadataProber}s and is able to select the one
 * most appropriate for a given file, out of which it will probe for metadata about
 * a media file. The standard use of a probe registry is for a client who has a media
 * file to call {@link #probe(File)} on it and receive relevant metadata about it.
 * <p>
 * Ultimately, a registry is simply a collection of probes plus the logic to determine
 * which of them is the most appropriate.
 */
public interface MetadataProberRegistry {

    /**
     * Adds a new prober to the collection of {@link MetadataProber} managed by
     * this registry.
     *
     * @param mediaProber The prober to add to the registry.
     */
    void addMetadataProber(final MetadataProber mediaProber);

    /**
     * Probe the file provided and return a map with all collected metadata.
     * 
     * @param file  The file to probe for metadata.
     * @return      a map containing all the meta-data collected.
     * @throws Exception Thrown if an error occurs while reading the file or probing it
     *              for metadata.
     */
    Map<String, Object> probe(File file) throws Exception;
}
