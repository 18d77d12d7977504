package com.apple.transporter.commlink.request.action;

import com.apple.transporter.commlink.TCSResponse;

import java.util.Map;

/**
 * Handles all action frame payloads.
 * An implementation is present for each action type.
 *
 */
public interface ActionHandler {

	/**
	 * Action performer
	 * 
	 * @param identifier
	 * @param arguments
	 * @return {@link TCSResponse}
	 */
	TCSResponse perform(String identifier, Map<String, ?> arguments);
}
