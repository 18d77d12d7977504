/*
 * Adds to DescriptionWrapper a single accessor returning the StreamableContent tied to the wrapped
 * description.
 */
package com.apple.transporter.streaming;

import com.apple.jingle.leghorn.fileformat.DescriptionWrapper;
import com.apple.transporter.streaming.api.StreamableContent;

public interface StreamableDescriptionWrapper
    extends DescriptionWrapper
{
    public StreamableContent getStreamableContent();
}
