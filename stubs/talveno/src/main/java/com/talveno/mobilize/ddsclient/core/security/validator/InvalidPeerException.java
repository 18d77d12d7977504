// Stand-in for InvalidPeerException of the Talveno DDS client library, which is not in the tree.
package com.talveno.mobilize.ddsclient.core.security.validator;

/**
 * The peer certificate does not name the host that was connected to.
 */
public class InvalidPeerException extends Exception
{
   private static final long serialVersionUID = 0L;

   public InvalidPeerException(String reason)
   {
      super(reason);
   }
}
