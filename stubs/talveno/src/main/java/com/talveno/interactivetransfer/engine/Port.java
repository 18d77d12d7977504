// Stand-in for Port of the Talveno transfer engine package, which is not in the tree: older
// callers name the connection port and its SSL modes from this package. The engine's settings take
// com.talveno.mobilize.ddsclient.connection.Port.SSLMode, which this class inherits, so
// Port.SSLMode here is that same enum.
package com.talveno.interactivetransfer.engine;

/**
 * The connection port under the engine package's name.
 */
public abstract class Port extends com.talveno.mobilize.ddsclient.connection.Port
{
   protected Port(String logInstance)
   {
      super(logInstance);
   }
}
