/*
 * Contract for objects that write themselves into a web-service argument map. The default helper
 * appends streamable content to the list under the streaming-info key. It creates a new list when
 * the key is absent and puts the list back, so repeated calls collect into one list.
 */
package com.apple.transporter.core.webservice;

import com.apple.transporter.core.util.UncheckedConversion;
import com.apple.transporter.streaming.api.StreamableContent;
import com.apple.transporter.streaming.api.StreamingWebServiceKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public interface WebServiceArgument {
	void addToArgumentsMap(Map<String, Object> args);

    default void addStreamableContentToArgs(@Nonnull StreamableContent streamableContent, @Nonnull Map<String, Object> args) {
        Objects.requireNonNull(streamableContent, "streamableContent is required");
        Objects.requireNonNull(args, "args is required");

        Object obj = args.getOrDefault(StreamingWebServiceKey.STREAMING_INFO_LIST.getKey(), new ArrayList<StreamableContent>());
        // If the key holds something other than a List, the map is left unchanged and the content
        // is not added.
        if(obj instanceof List) {
            List<StreamableContent> streamableList = UncheckedConversion.castList(StreamableContent.class, (List<?>) obj);
            streamableList.add(streamableContent);
            args.put(StreamingWebServiceKey.STREAMING_INFO_LIST.getKey(), streamableList);
        }
    }
}
