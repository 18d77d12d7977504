package com.apple.transporter.arg;

import com.apple.transporter.core.webservice.WebServiceArgument;
import com.apple.transporter.streaming.api.StreamableContent;
import com.apple.transporter.streaming.api.StreamingWebServiceKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asset descriptions as an argument for the web service request
 */
public class AssetDescriptions implements WebServiceArgument {
	/**
	 * May be null or hold null maps; both are skipped when arguments are built.
	 */
	private final Collection<Map<String, Object>> assetDescriptions;

	/**
	 * Creates a representation of an assetDescriptions argument for the provided asset descriptions
	 */
	public AssetDescriptions(final Collection<Map<String, Object>> assetDescriptions) {
		this.assetDescriptions = assetDescriptions;
	}

	/**
	 * Adds an assetDescriptions argument to the arguments map for the provided asset descriptions
	 * @param arguments the arguments map to add the assetDescriptions argument to
	 */
	@Override
	public void addToArgumentsMap(final Map<String, Object> arguments) {
		// With nothing to send, the AssetDescriptionsCompressed key is left out entirely rather
		// than sent as an empty list.
		if (null == assetDescriptions || assetDescriptions.isEmpty()) {
			return;
		}

		final List<Map<String, Object>> assetDescriptionsList = new ArrayList<>(assetDescriptions.size());
		for (final Map<String, Object> origDescMap : assetDescriptions) {
			if (null == origDescMap) {
				continue;
			}

			// Let's make a clone/copy of the request object so we don't modify the source object
			final Map<String, Object> descMap = shallowMapClone(origDescMap);

			// Check for and pull out the in memory StreamableContent. Only used when the
			// content is under the compression limits. Note that we're explicitly not
			// compressing the payload.
			final Object sc = descMap.remove(StreamingWebServiceKey.PRIVATE_STREAMABLE_ITEM.getKey());
			// Content at or above its maximum file size is not inlined, though its description is
			// still sent.
			if (sc instanceof StreamableContent streamableContent
					&& streamableContent.getUncompressedContentLength() < streamableContent.getMaximumFileSize()) {
				addStreamableContentToArgs(streamableContent, arguments);
			}

			assetDescriptionsList.add(descMap);
		}
		// This key is written even when every entry was null, giving an empty list.
		arguments.put("AssetDescriptionsCompressed", assetDescriptionsList);
	}

	/**
	 * Perform a shallow clone from the provided source map and return the results in a
	 * new map.
	 */
	private Map<String, Object> shallowMapClone(final Map<String, Object> srcMap) {
		if (null == srcMap) {
			return null;
		}

		final Map<String, Object> clone = new HashMap<>(srcMap.size());
		for (Map.Entry<String, Object> entry : srcMap.entrySet()) {
			clone.put(entry.getKey(), entry.getValue());
		}
		return clone;
	}
}
