/*
 * Handles the echo action: it logs the "message" argument through Logger at the level named by
 * "logLevel" and replies OK. Bad input produces an error response rather than an exception. The
 * factory stored by registerWithName always returns one shared instance.
 */
package com.apple.transporter.commlink.request.action;

import com.apple.transporter.commlink.TCSError;
import com.apple.transporter.commlink.TCSResponse;
import com.apple.transporter.core.log.Logger;

import java.util.Map;

/**
 * @file EchoActionHandler.java
 *
 * Handles "echo" action
 * 
 */
public class EchoActionHandler implements ActionHandler {

	@Override
	public TCSResponse perform(String identifier, Map<String, ?> arguments) 
	{
		
		/* determine message to echo  */
		if (null == arguments) {
			return TCSResponse.errorResponse(TCSError.INVALID_ACTION_ARGUMENTS.makeException("arguments parameter is null"));
		}
		// A non-String message throws ClassCastException, which PerformActionRequestHandler maps
		// to INVALID_ACTION_ARGUMENTS.
		String message = (String) arguments.get("message");
		if (null == message) {
			return TCSResponse.errorResponse(TCSError.INVALID_ACTION_ARGUMENTS.makeException("message parameter is null"));
		}
		
		/* derive logLevel, defaulting to info */
		String logLevel = (String) arguments.get("logLevel");
		// Level names are matched case-sensitively: "debug" is accepted, but "DEBUG" falls through
		// to the error branch.
		if (null == logLevel) {
			// Default log level, if not provided.
			Logger.info(message);
		} else if (logLevel.equals("debug")) {
			Logger.debug(message);
		} else if (logLevel.equals("warn")) {
			Logger.warn(message);
		} else if (logLevel.equals("error")) {
			Logger.error(message);
		} else if (logLevel.equals("essential")) {
			Logger.essential(message);
		} else if (logLevel.equals("extreme")) {
			Logger.extreme(message);
		} else if (logLevel.equals("fatal")) {
			Logger.fatal(message);
		} else {
			// An unknown level returns before any logging, so nothing is written.
			return TCSResponse.errorResponse(TCSError.INVALID_ACTION_ARGUMENTS.makeException("invalid log level "+logLevel));
		}
		
		return TCSResponse.okResponse();
	}
	
	/**
	 * The handler holds no fields, so one instance serves every lookup.
	 */
	private static final EchoActionHandler sharedInstance = new EchoActionHandler();
	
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
