/*
 * Supplies Properties describing a network address, or the local runtime and operating system.
 */
package com.talveno.interactivetransfer.engine;

import java.net.InetAddress;
import java.util.Properties;

public interface JavaVersionedPropertyFetcher
{
    
    public Properties getProperties(InetAddress addr);
    public Properties getProperties();

}
