package com.talveno.mobilize.ddsclient.connection;

import com.talveno.interactivetransfer.engine.exceptions.SecurityManagerInitializationException;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.mobilize.ddsclient.core.security.validator.CertificateInvalidException;
import com.talveno.mobilize.ddsclient.core.security.validator.InvalidPeerException;
import com.talveno.mobilize.ddsclient.core.security.validator.SSLSessionValidator;
import com.talveno.mobilize.ddsclient.core.security.validator.SSLSessionValidatorFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

//**************************************************************************************************
/// <summary>
///   <para>A Port is a communication interface that relays data between a terminating system and the local party.</para>
///   <para>Port hides SSL details from the subclasses.</para>
/// </summary>
//**************************************************************************************************
public abstract class Port
{

   //Class logger
   protected Logger logger;

   /** Port communication type */
   public enum Type
   {
      /** TCP communication port */
      TCP,
      /** UDP communication port */
      UDP,
      /** HTTP communication port */
      HTTP,
      /** Plain communication port */
      Plain
   }

   /** SSL mode
    *  UNSIGNED - no encryption is used, jobs will not be signed
    *     NONE - no encryption is used, jobs will be signed
    *   STRONG - encryption is used, jobs will be signed */
   public enum SSLMode
   {
      UNSIGNED
      {
         public String toString() { return "no encryption - unsigned"; }
      },
      NONE
      {
         public String toString() { return "no encryption - signed"; }
      },
      STRONG
      {
         public String toString() { return "strong encryption"; }
      }
   }

   /**
    * Only these protocol versions may be negotiated, from the highest both sides allow.
    */
   private String[]         protocols = {"TLSv1.2", "TLSv1.1", "TLSv1"};

   protected Type           type;
   /** Store the host's address that the port is pointed to */
   protected InetSocketAddress        address;
   private SSLMode          sslmode;
   private SSLEngine        sslEngine;
   private ByteBuffer       in, out, unread;
   private AtomicLong		sfsent;		// bytes sent
   private AtomicLong		sfrecvd;	// bytes received
   private AtomicLong		nwsent;		// wrapped bytes sent
   private AtomicLong		nwrecvd;	// wrapped bytes received
   protected boolean		validateCertificate = false;

   public Port (String LogInstance)
   {
     String logBase = "com.talveno.interactivetransfer.engine";
	   
     // "DCLogger" gets a package-based logger that is switched off. Any other value is appended to
     // logBase with no separator, so ".x" gives
     // com.talveno.interactivetransfer.engine.x.<SimpleName>.
     if( "DCLogger".equals(LogInstance))
     {
    	 logger = Logger.getLogger(getClass().getPackage().getName() + "." + getClass().getSimpleName());
         // turn off the logger for the dclient action
         logger.setLevel(Level.OFF);
     }
     else
     {
    	 logger = Logger.getLogger(logBase + LogInstance + "." + getClass().getSimpleName());
     }
     initStats();
   }

   //-------------------------------------------------------initStats
   /**
    * Initialize the statistic objects
    *
    */
   private void initStats()
   {
      sfsent = new AtomicLong(0); 
      sfrecvd = new AtomicLong(0);     
      nwsent = new AtomicLong(0);     
      nwrecvd = new AtomicLong(0);     
   }

   //-------------------------------------------------------toString
   /**
    *   <summary>Returns a string representation of this Object.</summary>
    *   <returns>A string representation of this Object.</returns>
    */
   public String toString()
   {
      return "Port [type=" + type + " address=" + address + "]";
   }

   //-------------------------------------------------------getPortStatistics
   /**
    *   <summary>Gets the current statistics for the port</summary>
    *   <returns>A hashmap containing the non-zero byte counters of the port.</returns>
    */
   public HashMap<String, Long> getPortStatistics()
   {
	   HashMap<String, Long> stats = new HashMap<String, Long>();

      // Only non-zero counters go into the map, so a missing key means zero.
      if (sfsent.get() > 0)
      {
    	  stats.put("sfsent", new Long(sfsent.get()));
      }

      if (sfrecvd.get() > 0)
      {
    	  stats.put("sfrecvd", new Long(sfrecvd.get()));
      }

      if (nwsent.get() > 0)
      {
    	  stats.put("nwsent", new Long(nwsent.get()));
      }

      if (nwrecvd.get() > 0)
      {
    	  stats.put("nwrecvd", new Long(nwrecvd.get()));
      }

      return stats;
   }

   /**
    * Implementations fill dst from the network and return the byte count. The SSL paths pass a
    * buffer in fill mode and flip it afterwards.
    */
   protected abstract int readImpl(ByteBuffer dst) throws IOException, InterruptedException;
   /**
    * During the handshake feedback is null.
    */
   protected abstract int writeImpl(ByteBuffer dst, AcknowledgeFeedback feedback) throws IOException, InterruptedException;
   protected abstract void closeImpl() throws IOException;
   protected abstract void wakeupImpl();
   protected abstract InetAddress getLocalInetAddressImpl();

   //--------------------------------------------------------wakeup
   /**
    *   <summary>Wake up the port</summary>
    */
   public void wakeup()
   {
      if (logger.isLoggable(Level.FINE)) logger.fine(toString() + ": Waking up");
      wakeupImpl();
   }

   //--------------------------------------------------------getAddress
   /**
    *   <summary>Returns the address of the host that the port is pointed to</summary>
    *   <returns> The InetSocketAddress of the host that the port is pointed to</returns>
    */
   public InetSocketAddress getAddress()
   {
      return this.address;
   }

   //--------------------------------------------------------initializeSSLEngine
   /**
    *   <summary>
    *     Initializes the SSL engine with the specified <see>SSLContext</see> and
    *     performs the initial SSL handshake.
    *   </summary>
    *   <param name="host">Host used for the context</param>
    *   <param name="port">Port used for the context</param>
    *   <param name="ctxt">SSL context</param>
    * 
    *   <exception access="private">IOException</exception>
    */
   private void initializeSSLEngine(String host, int port, SSLContext ctxt) throws IOException, InterruptedException
   {
      sslEngine = ctxt.createSSLEngine(host, port);
      sslEngine.setUseClientMode(true);
      // Enable TLS protocols only
      sslEngine.setEnabledProtocols(this.protocols);

      // All three buffers share the packet buffer size, the largest record the session reports.
      int size = sslEngine.getSession().getPacketBufferSize();

      in = ByteBuffer.wrap(new byte[size]);
      out = ByteBuffer.wrap(new byte[size]);
      unread = ByteBuffer.wrap(new byte[size]);

      // Flipping a cleared buffer leaves it empty (limit 0). hasRemaining() is then false until
      // real data arrives, which is how handshake and read know to call readImpl. out stays in
      // fill mode.
      in.flip();
      unread.flip();

      // The handshake must finish before validation, since the peer certificate is only in the
      // session afterwards.
      handshake();

      // Validation runs only if setValidateCertificate(true) was called before initializeSSL.
      if(this.validateCertificate) {
	      try
	      {
	    	  validateSSLSession(host);
	      } catch(InvalidCertificateException ice) {
	    	  logger.severe("SSL Session validation " + ice.toString());
	    	  throw ice;
	      }
      }
   }
   
   /**
    * Confirms that certificate is valid and that it is for the correct host.
    * @throws InvalidCertificateException 
    */
   protected void validateSSLSession(String host) throws InvalidCertificateException {
	   
	  // With no engine, validation is skipped and nothing is thrown.
	  if(sslEngine != null){
		   
		  if (logger.isLoggable(Level.FINE)) logger.fine(toString() + ": Validate SSL Session with  " + host);

		   try {
			   SSLSession session = getSSLSession();
			   // Certificate validity is checked before the host name. Each validator failure maps
			   // to its own InvalidCertificateException message, and any other exception maps to a
			   // generic one. The host goes only to the log.
			   SSLSessionValidator validator = SSLSessionValidatorFactory.instance().getSSLSessionValidator();
			   validator.validPeerCertificate(session);
			   
			   validator.validPeer(host, session);
		   } catch(InvalidPeerException ipe) {
			   logger.severe("Validation error, agent name not found in agent certificate - " + host);
			   throw new InvalidCertificateException("Validation error, agent name not found in agent certificate");
		   } catch(CertificateInvalidException cie) {
			   logger.severe("Validation error, agent certificate expired or not yet valid - " + host);
			   throw new InvalidCertificateException("Validation error, agent certificate expired or not yet valid");
		   } catch(Exception e) {
			   logger.severe("Certificate validation error - " + host);
			   throw new InvalidCertificateException("Certificate validation error");
		   }   
	   }
   }
   
   /**
    * Return the SSL Session so that the user could look at the session and determine things about it.
    */
   protected SSLSession getSSLSession() {
	   // sslEngine is null before initializeSSL and after shutdownSSL, close or a CLOSED read, and
	   // calling this then throws NullPointerException.
	   return sslEngine.getSession();
   }

   //--------------------------------------------------------initializeSSL
   /**
    *   <summary>
    *     Initializes SSL for the client according to the specified SSL mode.
    *   </summary>
    *   <param name="host">Host used for the context</param>
    *   <param name="ctxt">SSL context</param>
    *   <param name="sslmode">SSL mode</param>
    */
   public void initializeSSL(String host, int port, SSLContext ctxt, SSLMode sslmode) throws Exception
   {
      // The mode must be stored before the engine is built, because handshake() reads it to choose
      // cipher suites.
      this.sslmode = sslmode;

      if (logger.isLoggable(Level.FINE)) logger.fine(toString() + ": Initializing SSL session with " + sslmode);

      initializeSSLEngine(host, port, ctxt);
   }

   //--------------------------------------------------------initializeSSL
   /**
    *   <summary>
    *     Initializes SSL for the client according to the specified SSL mode with
    *     the specified trusted certificate, performing the initial SSL handshake.
    *   </summary>
    *   <param name="cha">Trusted certificate</param>
    *   <param name="sslmode">SSL mode</param>
    * 
    *   <exception>IOException</exception>
    *   <exception>InterruptedException</exception>
    *   <exception>TransferException</exception>
    */
   public void initializeSSL(String host, int port, Certificate cha, SSLMode sslmode)
          throws IOException, InterruptedException, TransferException
   {
      // Stored first for the same reason as in the other overload: handshake() reads sslmode.
      this.sslmode = sslmode;

      if (logger.isLoggable(Level.FINE)) logger.fine(toString() + ": Initializing SSL session with " + sslmode);

      SSLContext ctxt;

      try
      {
         KeyStore ks;
         TrustManagerFactory tmf;

         // Loading with a null stream creates an empty key store. Its only entry is the given
         // certificate under alias "ca", so the resulting trust managers accept only peers whose
         // chain ends at cha.
         ks = KeyStore.getInstance(KeyStore.getDefaultType());
         ks.load(null, "talveno".toCharArray());

         KeyStore.TrustedCertificateEntry tce = new KeyStore.TrustedCertificateEntry(cha);
         ks.setEntry("ca", tce, null);

         tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(ks);

         ctxt = SSLContext.getInstance("SSL");
         // Null key managers mean no client certificate is presented. A null SecureRandom uses the
         // platform default.
         ctxt.init(null, tmf.getTrustManagers(), null);
      }
      catch (Throwable failure)
      {
         // Any Throwable while building the context, including Errors, is reported as a
         // SecurityManagerInitializationException.
         if (logger.isLoggable(Level.SEVERE)) logger.severe(toString() + ": Caught " + failure);

         SecurityManagerInitializationException e =
            new SecurityManagerInitializationException("Unable to initialize security manager for SSL connections", failure);
         e.initCause(failure);

         throw e;
      }

      initializeSSLEngine(host, port, ctxt);
   }

   //--------------------------------------------------------handshake
   /**
    *   <summary>
    *     Performs the initial SSL handshake according to the current SSL mode.
    *   </summary>
    * 
    *   <exception access="private">IOException</exception>
    *   <exception access="private">InterruptedException</exception>
    */
   private void handshake() throws IOException, InterruptedException
   {
      // in is emptied so the first NEED_UNWRAP reads from the network.
      in.clear();
      out.clear();
      in.flip();

      // For every mode except STRONG, only these two null-cipher suites are enabled. The handshake
      // still authenticates, but records are not encrypted. A JVM that does not know these names
      // makes setEnabledCipherSuites throw IllegalArgumentException.
      String[] noEncryptionCiphers = {"SSL_RSA_WITH_NULL_MD5","SSL_RSA_WITH_NULL_SHA" };

      if (sslmode != SSLMode.STRONG) sslEngine.setEnabledCipherSuites(noEncryptionCiphers);

      if (logger.isLoggable(Level.FINE)) logger.fine(toString() + ": Starting SSL handshake");

      sslEngine.beginHandshake();

      boolean finished = false;

      try
      {
         while (!finished)
         {
            SSLEngineResult result;

            switch (sslEngine.getHandshakeStatus())
            {
               case NEED_WRAP:
                  result = sslEngine.wrap(in, out);

                  if (result.getStatus() == SSLEngineResult.Status.OK && result.bytesProduced() > 0)
                  {
                     out.flip();

                     writeImpl(out, null);

                     out.clear();
                  }
                  else
                  {
                     // A wrap that produces nothing is only logged, and the loop continues with
                     // the engine's next status.
                     if (logger.isLoggable(Level.SEVERE)) logger.severe(toString() + ": SSL wrap failed: " + result + " Handshake status: " + sslEngine.getHandshakeStatus());
                  }
                  break;

               case NEED_UNWRAP:
                  // Read only when in is empty, since one network read can bring more than one
                  // record.
                  if (!in.hasRemaining())
                  {
                     in.clear();

                     readImpl(in);

                     in.flip();
                  }

                  result = sslEngine.unwrap(in, out);

                  // A partial record: compact keeps its bytes at the front and appends the next
                  // network read.
                  if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                  {
                     in.compact();

                     readImpl(in);

                     in.flip();
                  }
                  else if (result.getStatus() != SSLEngineResult.Status.OK)
                  {
                     if (logger.isLoggable(Level.SEVERE)) logger.severe(toString() + ": SSL unwrap failed: " + result + " Handshake status: " + sslEngine.getHandshakeStatus());

                     throw new SSLException("SSL error: " + result.toString() + result);
                  }
                  break;

               case NEED_TASK:
                  if (logger.isLoggable(Level.FINER)) logger.finer(toString() + ": Need SSL task");

                  // Delegated tasks run on the calling thread. The loop returns here while the
                  // status stays NEED_TASK.
                  sslEngine.getDelegatedTask().run();
                  break;

               // The loop ends only on one of these two statuses.
               case NOT_HANDSHAKING:
               case FINISHED:
                  finished = true;
                  break;
            }
         }
      }
      catch (SSLException e)
      {
    	  // Walk the cause chain to its deepest cause. The cause != oldCause check stops on a
    	  // cause that reports itself. For SSLException -> CertificateException ->
    	  // CertPathValidatorException, the last one's message is used. With no cause at all, the
    	  // SSLException's own message is used.
    	  Throwable cause = e.getCause();
    	  Throwable oldCause = null;
    	  
    	  while (cause != oldCause && cause != null) {
    		  if( logger.isLoggable(Level.WARNING)) {logger.warning(toString() + ": SSL error: " + cause.getMessage()); }
    		  oldCause = cause;
    		  cause = cause.getCause();
    	  }
    	  
    	  String errorMessage = (oldCause == null ? (cause == null ? e.getMessage() : cause.getMessage()) : oldCause.getMessage());
    	  
    	  // Every SSLException raised during the handshake, whatever its origin, reaches the
    	  // caller as an InvalidCertificateException.
    	  throw new InvalidCertificateException("CA certificate verification failed: " + errorMessage, e);
      }

      SSLSession session = getSSLSession();

      if (logger.isLoggable(Level.FINE)) logger.fine(toString() + ": Negotiated encryption using cipher: " + session.getCipherSuite());
   }

   //--------------------------------------------------------shutDownSSL
   /**
    *   <summary>Shuts down the SSL engine.</summary>
    * 
    *   <exception>IOException</exception>
    *   <exception>InterruptedException</exception>
    */
   public void shutdownSSL() throws IOException, InterruptedException
   {
      SSLEngineResult result;

      // For UNSIGNED, or when no engine exists, references are simply dropped with no TLS
      // exchange.
      if (sslmode == SSLMode.UNSIGNED || sslEngine == null)
      {
         sslEngine = null; in = null; out = null;
         return;
      }

      if (logger.isLoggable(Level.FINE)) logger.fine(toString() + ": Shutting down SSL");

      in.clear();
      out.clear();
      readImpl(in);                                             // Read pending data from the other side
      in.flip();                                                // before unwrapping until the close alert arrives

      // No close is started from this side. The loop unwraps incoming data until the engine
      // reports CLOSED.
      do
      {
         result = sslEngine.unwrap(in, out);

         if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
         {
            in.compact();
            // out is cleared on each underflow, so application data unwrapped before the close
            // alert is discarded.
            out.clear();

            readImpl(in);

            in.flip();
         }
      }
      while (result.getStatus() != SSLEngineResult.Status.CLOSED);

      // Bytes that follow the peer's close alert are no longer TLS data. They move to unread, and
      // read() hands them back before touching the network again. unread is not nulled below, so
      // they outlast the engine.
      if (in.hasRemaining())
      {
         unread.clear();
         unread.put(in);
         unread.flip();
      }

      sslEngine = null; in = null; out = null;

      if (logger.isLoggable(Level.FINE)) logger.fine(toString() + ": SSL shut down");
   }

   //--------------------------------------------------------read
   /**
    *   <summary>Read data from the Port.</summary>
    *   <param name="dst">The buffer to copy the data in.</param>
    *   <returns>The number of bytes read from the Port, possibly zero.</returns>
    * 
    *   <exception>IOException</exception>
    *   <exception>InterruptedException</exception>
    */
   public int read(ByteBuffer dst) throws IOException, InterruptedException
   {
      // If we already have data in the unread byte buffer for some reason
      if (unread != null && unread.hasRemaining())
      {
         // Find the smaller of the two
         int result = Math.min(unread.remaining(), dst.remaining());

         // Copy the lower of the two into dst
         for (int i = 0; i < result; i++) dst.put(unread.get());

         // Buffered bytes are served first, with no network read, even in SSL mode.
         if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Handing back remaining: " + result);

         // Increment the amount received and return result
         sfrecvd.addAndGet(result);

		   return result;
      }

      // If ssl is enabled and connection is not unsigned (meaning we have been passed an SSL Engine)
      if (sslEngine != null && sslmode != SSLMode.UNSIGNED)
      {
         int read;

         // Assure we have something in that buffer
         if (!in.hasRemaining())
         {
            in.clear();

            read = readImpl(in);

            // nwrecvd counts raw network bytes; sfrecvd counts bytes handed to the caller.
            nwrecvd.addAndGet(read);

            if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": No data, SSL read: " + read);

            in.flip();
         }

         // unread has no remaining bytes here (checked above), so clearing it loses nothing.
         unread.clear();

         // Now unwrap it
         SSLEngineResult result = sslEngine.unwrap(in, unread);

         boolean done = false;

         while (!done)
         {
            switch (result.getStatus())
            {
               // Once the engine reports CLOSED it is dropped, and later reads and writes take the
               // plain path. Network bytes left after the close alert are appended to unread as
               // plain data, behind whatever this unwrap produced.
               case CLOSED:
                  sslEngine = null;

                  if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Closed, holding on to " + in.remaining());

                  // If there is anything remaining in buffer so that it can be read later, save it
                  if (in.hasRemaining()) unread.put(in);

                  // Finish up in this function
                  done = true;

                  break;

               case OK:
                  // Unwrapping succeeded, finish up in this function
                  done = true;

                  break;

               // If we ran out of data, read some data from the connection
               case BUFFER_UNDERFLOW:
                  in.compact();

                  read = readImpl(in);

                  nwrecvd.addAndGet(read);

                  if(logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Underflow, SSL read: " + read);

                  in.flip();

                  // Try again
                  result = sslEngine.unwrap(in, unread);

                  break;

               // Found an unhandled SSLEngineResult
               default:
                  if (logger.isLoggable(Level.WARNING)) logger.warning(toString() + ": Unhandled SSL status: " + result.getStatus());

                  throw new IOException("Unhandled SSL result in Port.read: status = " + result.getStatus() + result);
            }
         }

         // Decrypted bytes that do not fit dst stay in unread for the next call. For example, if
         // unwrap yields 1000 bytes and dst has room for 400, this call returns 400 and the next
         // read returns the other 600 with no network read.
         unread.flip();

         // Calculate the lowest of the remaining data and the destination buffer
         int result2 = Math.min(unread.remaining(), dst.remaining());

         // Increment the amount of data we have received
         sfrecvd.addAndGet(result2);

         // Copy the data into the destination buffer
         for (int i = 0; i < result2; i++) dst.put(unread.get());

         if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": After SSL decrypt, read: " + result2);

         //Return the result
         return result2;
      }

      // Plain read without SSL
      int read = readImpl(dst);

      // On the plain path, raw and delivered byte counts are the same.
      sfrecvd.addAndGet(read);
      nwrecvd.addAndGet(read);

      if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Raw read: " + read);

      return read;
   }

   //--------------------------------------------------------write
   /**
    *   <summary>
    *     Writes data to the port either using the <see>SSLEngine</see>
    *     implementation, or through a raw socket connection.
    *   </summary>
    *   <param name="src">The buffer to retrieve data from.</param>
    *   <returns>The number of bytes written to the Port, possibly zero.</returns>
    * 
    *   <exception>IOException</exception>
    */
   public synchronized int write(ByteBuffer src) throws IOException
   {
     return write(src, null);
   }
   
   //--------------------------------------------------------write
   /**
    *   <summary>
    *     Writes data to the port either using the <see>SSLEngine</see>
    *     implementation, or through a raw socket connection.
    *   </summary>
    *   <param name="src">The buffer to retrieve data from.</param>
    *   <returns>The number of bytes written to the Port, possibly zero.</returns>
    * 
    *   <exception>IOException</exception>
    */
   public synchronized int write(ByteBuffer src, AcknowledgeFeedback feedback) throws IOException
   {
     int written = 0; 
     
     try {
       // Counts the bytes requested before any writing happens.
       sfsent.addAndGet(src.remaining());
	
	
	      // If ssl is enabled and the connection is not unsigned
	      if (sslEngine != null && sslmode != SSLMode.UNSIGNED)
	      {
	         if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Before SSL encrypt, write: " + src.remaining());
	
	         // Write until the source data no longer has anything to write
	         while (src.hasRemaining())
	         {
	            // out holds one wrapped record at a time and is reused for each pass.
	            out.clear();
	
	            // Encrypt the source data
	            sslEngine.wrap(src, out);
	
	            out.flip();
	
	            // Stop once wrap produces nothing, for instance after the engine has closed; any
	            // bytes still in src are left unconsumed. The return value counts wrapped bytes
	            // sent, not src bytes consumed. With record headers and MACs it is usually larger
	            // than the input.
	            if (out.remaining() == 0) break;
	
	            // Write the encrypted bytes
	            written += writeImpl(out, feedback);
	         }
	
	         nwsent.addAndGet(written);
	
	         if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": SSL wrapped write: " + written);
	
	      }
	      else
	      {
	         written = writeImpl(src, feedback);
	
	         nwsent.addAndGet(written);
	
	         if (logger.isLoggable(Level.FINEST)) logger.finest(toString() + ": Raw write: " + written);
	      }
	    } catch (InterruptedException e) {
	      
	    }

     return written;
   }

   //--------------------------------------------------------close
   /**
    *   <summary>Close the connection.</summary>
    * 
    *   <exception>IOException</exception>
    */
   public void close() throws IOException
   {
      // The engine is dropped with no TLS exchange; only the transport is closed.
      sslEngine = null;

      closeImpl();
   }

   //--------------------------------------------------------getLocalInetAddress
   /**
    *   <summary>Get the local address.</summary>
    *   <returns>The InetAddress used for communications.</returns>
    */
   public InetAddress getLocalInetAddress()
   {
      return getLocalInetAddressImpl();
   }

   //--------------------------------------------------------getType
   /**
    *   <summary>Returns the port type.</summary>
    *   <returns>The type of port.</returns>
    */
   public Type getType()
   {
      return type;
   }

   //--------------------------------------------------------getSSLEngine
   /**
    *   <summary>Returns the SSLEngine of the port.</summary>
    *   <returns>The SSLEngine of the port.</returns>
    */
   public SSLEngine getSSLEngine()
   {
      return sslEngine;
   }

   /**
    *   <summary>Returns whether or not the port will be verifying the incoming certificates to the host it is connecting too</summary>
    *   <returns> True, if it will check certificates</returns>
    */
	public boolean validateCertificate() {
		return validateCertificate;
	}
	
	/**
    *   <summary>When set to true, the port/connection will validate its certificate</summary>
    */
	public void setValidateCertificate(boolean validateCertificate) {
		this.validateCertificate = validateCertificate;
	}
}
