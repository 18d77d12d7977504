/*
 * Handles the notify action: it builds a Notification from the "name" argument and the optional
 * "object" and "userInfo" arguments, posts it to the default NotificationCenter, and replies OK.
 * Missing arguments or a missing name give an error response. The registered factory always
 * returns one shared instance.
 */
package com.apple.transporter.commlink.request.action;

import com.apple.transporter.commlink.TCSError;
import com.apple.transporter.commlink.TCSResponse;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;

import java.util.Map;

/**
 * @file NotifyActionHandler.java
 *
 * Handles "notify" action
 * 
 */
public class NotifyActionHandler implements ActionHandler {

	@Override
	public TCSResponse perform(String identifier, Map<String, ?> arguments) 
	{
		
		/* determine notification to post  */
		if (null == arguments) {
			return TCSResponse.errorResponse(TCSError.INVALID_ACTION_ARGUMENTS.makeException("arguments parameter is null"));
		}
		// The name must be a String, and other types throw ClassCastException in the caller.
		// "object" and "userInfo" are passed on as decoded JSON values and may be null.
		String name = (String) arguments.get("name");
		if (null == name) {
			return TCSResponse.errorResponse(TCSError.INVALID_ACTION_ARGUMENTS.makeException("notification name parameter is null"));
		}
		
		/* obtain object if provided */
		Object object = arguments.get("object");
		
		/* obtain user info if provided */
		Object userInfo = arguments.get("userInfo");
		
		/* form notification and post */
		Notification notification = new Notification(name, object, userInfo);
		// OK is returned only after postNotification returns.
		NotificationCenter.defaultCenter().postNotification(notification);
		
		return TCSResponse.okResponse();
	}
	
	/**
	 * The handler has no fields, so one instance is shared across all requests.
	 */
	private static final NotifyActionHandler sharedInstance = new NotifyActionHandler();
	
	public static ActionHandlerRegistry.Factory getFactory()
	{
		return new ActionHandlerRegistry.Factory()
		{

			@Override
			public ActionHandler get() 
			{
				return sharedInstance;
			}
			
		};
	}
	
	public static void registerWithName(String methodName)
	{
		ActionHandlerRegistry.registerFactoryWithName(getFactory(), methodName);
	}
}
