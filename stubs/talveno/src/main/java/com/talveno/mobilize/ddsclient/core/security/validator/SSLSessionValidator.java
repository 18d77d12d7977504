// Stand-in for SSLSessionValidator of the Talveno DDS client library, which is not in the tree:
// the two checks Port.validateSSLSession makes on an agent's SSL session.
package com.talveno.mobilize.ddsclient.core.security.validator;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Validates the certificate an agent presented in an SSL session.
 */
public class SSLSessionValidator
{
   /**
    * The peer's own certificate (the first of the chain) must be valid at this moment.
    */
   public void validPeerCertificate(SSLSession session) throws CertificateInvalidException
   {
      try
      {
         peerCertificate(session).checkValidity();
      }
      catch (Exception e)
      {
         throw new CertificateInvalidException("Peer certificate is not valid: " + e.getMessage(), e);
      }
   }

   /**
    * The host must be one of the DNS names of the peer certificate, or its common name when it has
    * no DNS names. Names are compared without regard to case.
    */
   public void validPeer(String host, SSLSession session) throws InvalidPeerException
   {
      X509Certificate cert;
      try
      {
         cert = peerCertificate(session);
      }
      catch (SSLPeerUnverifiedException e)
      {
         throw new InvalidPeerException("No peer certificate for " + host);
      }

      boolean hasDnsNames = false;
      try
      {
         Collection<List<?>> alternativeNames = cert.getSubjectAlternativeNames();
         if (alternativeNames != null)
         {
            for (List<?> name : alternativeNames)
            {
               // Type 2 is a DNS name
               if (((Integer) name.get(0)) == 2)
               {
                  hasDnsNames = true;
                  if (host.equalsIgnoreCase((String) name.get(1))) return;
               }
            }
         }
      }
      catch (CertificateParsingException e)
      {
         throw new InvalidPeerException("Unreadable peer certificate names for " + host);
      }

      if (!hasDnsNames)
      {
         try
         {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
            {
               if (rdn.getType().equalsIgnoreCase("CN") && host.equalsIgnoreCase(rdn.getValue().toString())) return;
            }
         }
         catch (Exception e)
         {
            throw new InvalidPeerException("Unreadable peer certificate subject for " + host);
         }
      }
      throw new InvalidPeerException("Peer certificate does not name " + host);
   }

   private static X509Certificate peerCertificate(SSLSession session) throws SSLPeerUnverifiedException
   {
      Certificate[] chain = session.getPeerCertificates();
      return (X509Certificate) chain[0];
   }
}
