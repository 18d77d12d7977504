/*
 * Dispatches an action frame. The decoded payload map names a "command", ActionHandlerRegistry
 * supplies the handler for it, and that handler runs with the "id" header and the "arguments" map.
 * Casting and lookup failures become INVALID_ACTION_ARGUMENTS.
 */
package com.apple.transporter.commlink.request;

import com.apple.transporter.commlink.TCSError;
import com.apple.transporter.commlink.TCSException;
import com.apple.transporter.commlink.TCSRequest;
import com.apple.transporter.commlink.TCSResponse;
import com.apple.transporter.commlink.request.action.ActionHandler;
import com.apple.transporter.commlink.request.action.ActionHandlerRegistry;

import java.util.Map;

/**
 * Handles action request frame types.
 * This will use the per-action Handlers 
 * and pass on the arguments to them.
 * 
 */
public class PerformActionRequestHandler implements RequestHandler {

	@Override
	public TCSResponse perform(TCSRequest request) throws TCSException {
		Object obj = request.getPayloadObject();
		// The instanceof check also rejects a null payload object.
		if (!(obj instanceof Map)) {
			throw TCSError.INVALID_CONTENT_OBJECT.makeException("payload object was not a Map");
		}
		Map<String, ?> map = (Map<String, ?>)obj;

		try {
			String command = (String)map.get("command");
			// The lookup runs before the id check. An unknown or missing command therefore throws
			// IllegalArgumentException and is reported as INVALID_ACTION_ARGUMENTS, even when "id"
			// is also absent.
			ActionHandler handler = ActionHandlerRegistry.get(command);
			String identifier = request.headers.get("id");
			if (null == identifier) {
				throw TCSError.IDENTIFIER_MISSING.makeException();
			}

			// A non-map "arguments" value throws ClassCastException, which is caught below. A
			// missing one is passed as null, and each handler decides what that means.
			@SuppressWarnings("unchecked")
			Map<String, ?> arguments = (Map<String, ?>)map.get("arguments");

			TCSResponse response = handler.perform(identifier, arguments);
			// The id is set after the handler returns, so error responses produced by handlers
			// also carry it.
			response.setHeaderForKey(identifier, "id");
			return response;
		} catch (ClassCastException ccx) {
			throw TCSError.INVALID_ACTION_ARGUMENTS.makeException(ccx);
		} catch (IllegalArgumentException iax) {
			throw TCSError.INVALID_ACTION_ARGUMENTS.makeException(iax);
		}
	}

}
