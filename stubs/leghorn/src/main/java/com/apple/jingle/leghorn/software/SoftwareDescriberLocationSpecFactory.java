// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.software;

import java.net.URI;

/**
 * Makes the location spec for the software file at a URI.
 */
public interface SoftwareDescriberLocationSpecFactory {
    SoftwareDescriberLocationSpec createLocationSpec(URI uri);
}
