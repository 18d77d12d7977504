// Stand-in for CertificateInvalidException of the Talveno DDS client library, which is not in the tree.
package com.talveno.mobilize.ddsclient.core.security.validator;

/**
 * The peer certificate is expired, not yet valid, or missing.
 */
public class CertificateInvalidException extends Exception
{
   private static final long serialVersionUID = 0L;

   public CertificateInvalidException(String reason, Throwable cause)
   {
      super(reason, cause);
   }
}
