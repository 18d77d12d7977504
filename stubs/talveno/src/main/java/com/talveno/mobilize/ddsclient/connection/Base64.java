// Stand-in for Base64 of the Talveno DDS client library, which is not in the tree: the encoder
// the connection and crypto classes call, done with java.util.Base64.
package com.talveno.mobilize.ddsclient.connection;

/**
 * Base64 text encoding of binary data.
 */
public class Base64
{
   /**
    * @param data the bytes to encode
    * @return the standard Base64 text of the bytes, with padding and no line breaks
    */
   public static String encode(byte[] data)
   {
      return java.util.Base64.getEncoder().encodeToString(data);
   }
}
