package com.apple.transporter.metadata.api;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;

/**
 * A probe for media metadata.
 * <p>
 * This interface defines the contract to implement for probing media metadata.
 * A prober is given a media document for a specific media type and asked to
 * probe relevant data from it.
 */
public interface MetadataProber {

    /**
     * Tests whether or not this prober can probe the media in a file with the given
     * file name.
     * <p>
     * The implementation of this method must be able to analyze the name
     * of the file and decide whether or not it can probe it. For example, it can use
     * the file's extension to decide whether or not it knows about it.
     * 
     * @param fileName The name of the file to be tested
     * @return        True if this prober can probe this file type, {@code false}
     *                otherwise.
     */
    boolean canProbe(final @Nonnull String fileName);

    /**
     * Probes the document provided for some media content.
     * <p>
     * This method is responsible for probing the document provided for
     * media-related content and storing it in the map provided. It should
     * leave unchanged whatever preexisting content it was given in the map
     * that is not part of the probe.
     * 
     * @param document       The XML document to probe
     * @param xPath          The XPath object to use for the probe
     * @param destinationMap The map to store the results of the probe in.
     * @throws Exception     Thrown on a probe error
     */
    void probe(
               final @Nonnull Document document,
               final @Nonnull XPath xPath,
               final @Nonnull Map<String, Object> destinationMap)
            throws Exception;
}
