// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.fileformat;

/**
 * A kind of media container and the describer that reads it (null when there is none).
 */
public class ContainerType {
    private final ContainerDescriber containerDescriber;

    public ContainerType(ContainerDescriber containerDescriber) {
        this.containerDescriber = containerDescriber;
    }

    public ContainerDescriber getContainerDescriber() {
        return containerDescriber;
    }
}
