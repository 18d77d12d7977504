/*
 * Port for HTTP connections that forwards each close, read, write, wakeup and local-address call
 * to a tunnel object built by reflection. The constructor records the address and the HTTP type
 * before loading the tunnel class by name.
 */
package com.talveno.mobilize.ddsclient.connection;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class Http extends Port
{
    protected Port      httpImpl;
        
    public Http(InetSocketAddress address, String logInstance) throws Exception
    {
        super(logInstance);

        this.address = address;
        type = Type.HTTP;

        // HTTP connections are made over a web-based tunnel
        // Create a reference to the tunnel class and use it to
        // create the connection
        Class<?> httpTunnelClass = Class.forName("com.talveno.interactivetransfer.engine.HttpTunnel");
        // getConstructor needs an exact match on the runtime classes of the address and the log
        // instance; a missing class or constructor leaves this constructor with an exception.
        Constructor<?> constructor = httpTunnelClass.getConstructor(address.getClass(), logInstance.getClass());
        // The tunnel must be a Port, or this cast throws ClassCastException.
        httpImpl = (Port) constructor.newInstance(address, logInstance);
    }
        
    @Override
    protected void closeImpl() throws IOException
    {
        httpImpl.closeImpl();
    }

    @Override
    protected int readImpl(ByteBuffer buffer) throws IOException, InterruptedException
    {
        return httpImpl.readImpl(buffer);
    }

    @Override
    protected void wakeupImpl()
    {
        httpImpl.wakeupImpl();
    }
        
    @Override
    protected int writeImpl(ByteBuffer buffer, AcknowledgeFeedback feedback) throws IOException, InterruptedException
    {
        return httpImpl.writeImpl(buffer, feedback);
    }

    @Override
    public InetAddress getLocalInetAddressImpl()
    {
        return httpImpl.getLocalInetAddressImpl();
    }

}
