// Stand-in for DCLoggerWrapper of the Talveno DDS client library, which is not in the tree: the one
// logger a UDP session uses for all its log streams when its log instance is "DCLogger".
package com.talveno.mobilize.ddsclient.util;

import java.util.logging.Logger;

/**
 * A logger named "com.talveno.mobilize.ddsclient.DCLogger" whose records go to the handlers of the
 * "com.talveno.mobilize.ddsclient" logger.
 */
public class DCLoggerWrapper extends Logger
{
   private static final Logger parentLogger = Logger.getLogger("com.talveno.mobilize.ddsclient");

   public DCLoggerWrapper()
   {
      super("com.talveno.mobilize.ddsclient.DCLogger", null);
      setParent(parentLogger);
   }
}
