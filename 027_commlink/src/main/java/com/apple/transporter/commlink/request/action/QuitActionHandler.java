/*
 * Handles the quit action: it stops the TransporterConnectionService it was bound to and returns a
 * close response. The constructor is private, so registerWithName is the only way to create a
 * handler and bind it to a service.
 */
package com.apple.transporter.commlink.request.action;

import com.apple.transporter.commlink.TCSResponse;
import com.apple.transporter.commlink.api.TransporterConnectionService;

import java.util.Map;

/**
 * @file QuitActionHandler.java
 *
 * Handles "quit" action
 * 
 */
public class QuitActionHandler implements ActionHandler {

	private final TransporterConnectionService service;
	
	private QuitActionHandler(TransporterConnectionService tcs)
	{
		service = tcs;
	}
	
	@Override
	public TCSResponse perform(String identifier, Map<String, ?> arguments) 
	{
		// The Future returned by stop is not awaited, so the reply may go out while the service is
		// still stopping.
		service.stop();
		return TCSResponse.okCloseResponse();
	}
	
	/**
	 * The instance is passed in here because it carries the service.
	 */
	public static ActionHandlerRegistry.Factory getFactory(final QuitActionHandler sharedInstance)
	{
		return new ActionHandlerRegistry.Factory()
		{
			@Override public ActionHandler get() {
				return sharedInstance;
			}
		};
	}
	
	public static void registerWithName(String methodName, TransporterConnectionService service)
	{
		QuitActionHandler handler = new QuitActionHandler(service);
		ActionHandlerRegistry.registerFactoryWithName(getFactory(handler), methodName);
	}

}
