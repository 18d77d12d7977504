/*
 * Adds to a description wrapper a way to fetch the content to stream for it.
 */
package com.apple.transporter.core.streaming;

import com.apple.jingle.leghorn.fileformat.DescriptionWrapper;
import com.apple.transporter.streaming.api.StreamableContent;

public interface StreamableDescriptionWrapper extends DescriptionWrapper {
    StreamableContent getStreamableContent();
}
