// Stand-in for SSLSessionValidatorFactory of the Talveno DDS client library, which is not in the tree.
package com.talveno.mobilize.ddsclient.core.security.validator;

/**
 * Hands out the SSL session validator; one factory per JVM.
 */
public class SSLSessionValidatorFactory
{
   private static final SSLSessionValidatorFactory instance = new SSLSessionValidatorFactory();

   private final SSLSessionValidator validator = new SSLSessionValidator();

   public static SSLSessionValidatorFactory instance()
   {
      return instance;
   }

   public SSLSessionValidator getSSLSessionValidator()
   {
      return validator;
   }
}
