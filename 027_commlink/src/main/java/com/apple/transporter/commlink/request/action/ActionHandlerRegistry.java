package com.apple.transporter.commlink.request.action;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of ActionHandler factories, keyed by method name.
 * 
 */
public class ActionHandlerRegistry 
{
	public interface Factory
	{
		ActionHandler get();
	}

	private static final ConcurrentHashMap<String, Factory> factories = new ConcurrentHashMap<>();

	public static void registerFactoryWithName(Factory factory, String methodName)
	{
		// Registering an existing name replaces the previous factory.
		factories.put(methodName, factory);
	}

	public static ActionHandler get(String methodName)
	{
		/* ConcurrentHashMap rejects null keys, so a missing name is looked up as not found */
		Factory f = (null == methodName) ? null : factories.get(methodName);
		if (null == f) {
			throw new IllegalArgumentException("Action Handler Not found for method: "+methodName);
		}
		return f.get();
	}

}
