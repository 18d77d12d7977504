package com.talveno.interactivetransfer.engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This InvocationHandler implementation is used to wrap underlying service
 * implementations for the Transfer Engine.  If the requested method is to be logged,
 * the handler processes those requests, taking any log parameters appropriate for
 * a given method and writes a log entry.
 * 
 * This handler may exclude commands from being logged based on their command name.
 */
class MessageProxy implements InvocationHandler
{
    private Logger logger = null;

    /**
     * Generates a delegate for implementation of a log method.
     *
     * @param obj Object to be delegated.
     */
    public static Object newInstance(Object obj, Logger logger)
    {
        // The proxy implements only the interfaces declared directly by obj's own class, not those
        // of its superclasses.
        return Proxy.newProxyInstance( obj.getClass().getClassLoader(),
                        obj.getClass().getInterfaces(),
                        new MessageProxy(obj, logger));
    }

    /**
     * obj is not stored, so calls are never forwarded to the wrapped object.
     */
    private MessageProxy(Object obj, Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Logs calls to logCommand and logReply.
     *
     * @param proxy Unused
     * @param m Method being used
     * @param args Argument list of the invocation
     * @return null
     */
    public Object invoke(Object proxy, Method m, Object[] args)
        throws Throwable
    {
        if("logCommand".equals(m.getName()))
        {
            if (logger.isLoggable(Level.FINER))
                logger.finer(Thread.currentThread().getName() + ": WRITE " + args[0]);
        }

        if("logReply".equals(m.getName()))
        {
            if (logger.isLoggable(Level.FINER))
                logger.finer(Thread.currentThread().getName() + ": READ --> " + args[0]);
        }
        
        return null;
    }
}
