/*
 * Builds Properties describing a network interface and the running platform. getProperties(addr)
 * always reports the MAC address as "unknown" and fills in the address and canonical host name. A
 * null address is replaced by the local host, then by the IPv4 loopback address; if both fail, the
 * address keys are set to "unknown". getProperties() copies four standard system properties for
 * the Java version and the operating system's name, architecture and version.
 */
package com.talveno.interactivetransfer.engine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class Java_15_PropertyFetcher implements JavaVersionedPropertyFetcher
{

    public Properties getProperties( InetAddress addr )
    {
        Properties props = new Properties();
        props.put("com.talveno.interactivetransfer.connection.interface.mac_address", "unknown");
        if( addr == null )
        {
            try
            {
                addr = InetAddress.getLocalHost();
            }
            catch( UnknownHostException e )
            {
                try
                {
                    // The loopback address is built from raw bytes, so no name lookup is needed.
                    addr = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
                }
                catch( UnknownHostException ex )
                {
                    props.put("com.talveno.interactivetransfer.connection.interface.inet_address", "unknown");
                    props.put("com.talveno.interactivetransfer.connection.interface.inet_host_name", "unknown");
                    return props;
                }
            }
        }
        
        props.put("com.talveno.interactivetransfer.connection.interface.inet_address", addr.getHostAddress());
        // getCanonicalHostName may do a reverse lookup, and it returns the textual address when
        // that lookup fails.
        props.put("com.talveno.interactivetransfer.connection.interface.inet_host_name", addr.getCanonicalHostName());
            
        return props;
    }
    
    public Properties getProperties()
    {
        Properties props = new Properties();
        props.put("java.version", System.getProperty("java.version"));
        props.put("os.name", System.getProperty("os.name"));
        props.put("os.arch", System.getProperty("os.arch"));
        props.put("os.version", System.getProperty("os.version"));
        return props;
    }

}
