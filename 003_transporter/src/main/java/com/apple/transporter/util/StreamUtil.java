/*
 * Copies streams with optional progress callbacks, loads required classpath resources, and
 * converts between strings or bytes and base64-encoded gzip text. getResourceAsStream is the
 * single lookup path for the resource helpers; it throws rather than returning null. The gzip
 * helpers come in inverse pairs, and each logs the size before and after conversion.
 */
package com.apple.transporter.util;

import com.apple.transporter.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class StreamUtil
{
   public static byte[] readBytes(InputStream in, CopyListener listener) throws IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      copyStream(baos, in, listener);
      return baos.toByteArray();
   }

   public static void copyStream(OutputStream os, InputStream is) throws IOException
   {
      copyStream(os, is, null);
   }

   /**
    * Copies in 4096-byte chunks until end of stream, and neither stream is closed. The listener
    * receives each chunk's byte count, not a running total. Listener exceptions are logged and
    * swallowed so the copy continues.
    */
   public static void copyStream(OutputStream os, InputStream is, CopyListener listener) throws IOException
   {
      byte[] buf = new byte[4096];

      int c = 0;
      while ((c = is.read(buf)) >= 0)
      {
         os.write(buf, 0, c);

         if (listener != null)
         {
            try
            {
               listener.numberOfBytesCopied(c);
            }
            catch (Exception e)
            {
               Logger.error("An error occurred while notifying the listener of copy's progress.", e);
            }
         }
      }
   }

   public static InputStream getResourceAsStream(String resourceName)
   {
      // A missing resource is treated as a broken installation and raises IllegalStateException.
      InputStream resource = StreamUtil.class.getClassLoader().getResourceAsStream(resourceName);
      if (resource != null)
         return resource;

      String message = "An expected configuration file was not found.  Please reinstall Transporter.";
      Logger.error(message);
      throw new IllegalStateException(message);
   }

   public static String getResourceAsString(String resourceName) throws IOException
   {
      InputStream in = getResourceAsStream(resourceName);
      if (in != null)
         return IOUtils.toString(in);
      return null;
   }

   public static void copyResourceToFile(String resourceName, File file) throws IOException
   {
      // Opening the output first creates or truncates the target file before the resource is
      // looked up.
      OutputStream out = FileUtils.openOutputStream(file);
      InputStream in = getResourceAsStream(resourceName);
      if (in != null)
      {
         IOUtils.copy(in, out);
         IOUtils.closeQuietly(in);
      }
      IOUtils.closeQuietly(out);
   }

   public static String streamToString(InputStream in) throws IOException
   {
      return IOUtils.toString(in, "UTF-8");
   }

   public static String base64GzipToString(String base64Gzip) throws IOException
   {
      // Reverses stringToBase64Gzip: base64 decode, gunzip, then decode the text as UTF-8.
      byte[] decoded = Base64.decodeBase64(base64Gzip.getBytes("utf-8"));
      GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(decoded));
      String result = IOUtils.toString(gis, "UTF-8");
      IOUtils.closeQuietly(gis);
      Logger.extreme("Inflated " + base64Gzip.getBytes("utf-8").length + " bytes to " + result.getBytes("utf-8").length);
      return result;
   }

   public static boolean base64GzipToStream(String base64Gzip, OutputStream out) throws IOException
   {
      byte[] decoded = Base64.decodeBase64(base64Gzip.getBytes("utf-8"));
      GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(decoded));
      // IOUtils.copy returns -1 when more than Integer.MAX_VALUE bytes were copied. In that case
      // the data is still written but the method returns false.
      int count = IOUtils.copy(gis, out);
      IOUtils.closeQuietly(gis);
      Logger.extreme("Inflated " + base64Gzip.getBytes("utf-8").length + " bytes to " + count);
      return count != -1;
   }

   public static String bytesToBase64Gzip(byte[] bytes) throws IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream gos = new GZIPOutputStream(baos);
      IOUtils.write(bytes, gos);
      // Closing the gzip stream writes its trailer, so baos must not be read before this line.
      IOUtils.closeQuietly(gos);
      byte[] base64 = Base64.encodeBase64(baos.toByteArray());
      baos = null;
      Logger.extreme("Deflated " + bytes.length + " bytes to " + base64.length);
      return new String(base64);
   }

   public static String stringToBase64Gzip(String data) throws IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream gos = new GZIPOutputStream(baos);
      IOUtils.write(data, gos, "UTF-8");
      IOUtils.closeQuietly(gos);
      byte[] base64 = Base64.encodeBase64(baos.toByteArray());
      baos = null;
      Logger.extreme("Deflated " + data.getBytes("utf-8").length + " bytes to " + base64.length);
      // Base64 output is ASCII only, so the platform default charset decodes it correctly.
      return new String(base64);
   }
}
