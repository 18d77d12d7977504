package com.talveno.mobilize.ddsclient.connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.SSLEngine;

public class Stream {

	// Agent protocol levels
	public static final int FRED_PC_PRTCL_RAW_MSGS = 9;
	public static final int FRED_PC_PRTCL_TOD_BANDWIDTH = 10;
	public static final int FRED_PC_PRTCL_CNCT_BRKR = 11;
	public static final int FRED_PC_PRTCL_RESTART_LIMITS = 12;
	public static final int FRED_PC_PRTCL_UDP_TRANSPORT = 13;
	public static final int FRED_PC_PRTCL_NEW_VARVALUES = 14;
	public static final int FRED_PC_PRTCL_NEW_UDP = 15;
	public static final int FRED_PC_PRTCL_STREAM_MANIFESTS = 16;
	public static final int FRED_PC_PRTCL_LOAD_BALANCING = 17;
	public static final int FRED_PC_PRTCL_WORK_FLOW = 18;
	public static final int FRED_PC_PRTCL_MULTIMANAGER = 19;
	public static final int FRED_PC_PRTCL_SLAVE_STATS = 20;
	public static final int FRED_PC_PRTCL_BIG_DES = 21;
	public static final int FRED_PC_PRTCL_COMPONENT_WAIT = 22;
	public static final int FRED_PC_PRTCL_COMPONENT_WAIT_FEEDBACK = 23;
	/**
	 * The newest agent protocol level; it equals the highest level above (23).
	 */
	public static final int FRED_PC_PRTCL_VERS = 23;

	/**
	 * 1 MiB (1048576 bytes). It is the default size of each stream buffer and the size of the
	 * segment buffer in formatMsg.
	 */
	public static final int MAX_AGENT_CMD_SIZE = 1024 * 1024;

	public static final String SIMPLEMSG = "_simpleMsg";

	/*
	 * Exception for unexpected response
	 */
	public static class UnexpectedResponseException extends IOException {

		private static final long serialVersionUID = 0;

		private String actual;
		private String expected;

		public UnexpectedResponseException(String actual, String expected) {
			super(actual);
			this.actual = actual;
			this.expected = expected;
		}

		public UnexpectedResponseException(String actual) {
			this(actual,"");
		}

		public UnexpectedResponseException() {
			this("Unexpected response","");
		}

		@Override
		public String toString() {
			return "Unexpected response [" + actual + "], expected [" + expected + "]";
		}

		public String getActual() {
			return actual;
		}

		public void setActual(String actual) {
			this.actual = actual;
		}

		public String getExpected() {
			return expected;
		}

		public void setExpected(String expected) {
			this.expected = expected;
		}

	}

	protected Logger logger;

	protected String logInstance;

	public Logger getLogger() {
		return logger;
	}

	/*
	 * Buffer for read data
	 */
	protected ByteBuffer in;
	/**
	 * Collects the bytes of one message across reads until a '\n' or 0 ends it, so a whole message
	 * must fit in bufferSize bytes.
	 */
	protected ByteBuffer inputLine;

	/*
	 * Buffer for output
	 */
	private ByteBuffer out;

	/*
	 * Encoder/decoder for text
	 */
	private CharsetEncoder encode;
	private CharsetDecoder decode;

	/*
	 * Underlying port
	 */
	private Port port;

	ByteBuffer putback;
	/*
	 * Set when the stream is being finished
	 */
	private boolean finished;

	/*
	 * Set when the stream is going to be shutdown
	 */
	private boolean shutdown;

	/*
	 * Set when waiting for data from the stream has timed out
	 */
	private boolean timedout;

	/*
	 * Retrieves next available data from the stream
	 */
	public ByteBuffer get() throws IOException, InterruptedException {
		if (shutdown) {
			throw new InterruptedException("Stream has been aborted");
		}
		// Reads into in from its current position, so the caller sets up in (clear or limit)
		// beforehand.
		int result = port.read(in);
		if ( result < 0) {
			throw new IOException("End of stream");
		}
		// Switches in to read mode so that callers see exactly the bytes just read.
		in.flip();
		return in;
	}

	/*
	 * Retrieves next available data from the stream, at most maxSize bytes
	 */
	public ByteBuffer get(int maxSize) throws IOException, InterruptedException {
		ByteBuffer retBuff;
		if (shutdown) {
			throw new InterruptedException("Stream has been aborted");
		}
		// The port is read only once every earlier byte has been handed out, so buffered data is
		// never overwritten.
		if (!in.hasRemaining()) {
			in.clear();
			// Caps this read at maxSize bytes; maxSize must not exceed the buffer capacity.
			in.limit(maxSize);
			int result = port.read(in);
			if ( result < 0) {
				throw new IOException("End of stream");
			}
			in.flip();
		}

		int remCount = in.remaining();
		if (remCount > maxSize) {
			remCount = maxSize;
		}

		// The slice shares its bytes with in, so its contents hold only until the next read
		// refills in.
		retBuff = in.slice();
		retBuff.limit(remCount);
		// Advances past the returned bytes. For example, with 100 bytes remaining and maxSize 40,
		// 40 bytes are returned and 60 wait for later calls.
		in.position(in.position() + remCount);

		return retBuff;
	}

	/*
	 * Puts data on the stream
	 */
	public void put(ByteBuffer buffer) throws Exception {
		put(buffer, null);
	}

	/*
	 * Puts data on the stream
	 */
	public void put( ByteBuffer buffer, AcknowledgeFeedback feedback ) throws Exception {
		port.write(buffer, feedback);
	}

	/*
	 * Shutdown the stream
	 */
	public void shutdownStream() {
		shutdown = true;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	/*
	 * Causes any IO to be retried after checking for things like timeouts
	 * or stream being marked as shutdown
	 */
	public void wakeup() {
		port.wakeup();
	}

	public String getLogInstance() {
		return logInstance;
	}

	/*
	 * Stream instances are bound to ports when they're created.
	 * This keeps track of those ports.
	 * Uses the default maximum command size
	 */
	public Stream (Port port, String logInstance) {
		this(port, logInstance, MAX_AGENT_CMD_SIZE);
	}

	/**
	 * @param port The port that the stream is bound to
	 */
	public Stream (Port port, String logInstance, int bufferSize) {
		this.logInstance = logInstance;
		// The "DCLogger" instance gets a logger with level OFF, so this stream logs nothing.
		if ("DCLogger".equals(logInstance)) {
			logger = Logger.getLogger(getClass().getPackage().getName() + "." + getClass().getSimpleName());
			logger.setLevel(Level.OFF);

		} else {
			String logBase = "com.talveno.interactivetransfer.engine";
			// logInstance is joined with no separator. For example, "A" gives
			// "com.talveno.interactivetransfer.engineA.Stream".
			logger = Logger.getLogger(logBase + logInstance + "." + getClass().getSimpleName());
		}
		this.port = port;
		in = ByteBuffer.wrap(new byte[bufferSize]);
		inputLine = ByteBuffer.wrap(new byte[bufferSize]);
		out = ByteBuffer.wrap(new byte[bufferSize]);
		// Flipping the empty buffer sets its limit to 0, so the first read finds nothing remaining
		// and goes to the port.
		in.flip();
		inputLine.clear();
		Charset ch = Charset.forName("utf8");
		encode = ch.newEncoder();
		decode = ch.newDecoder();
		// Malformed or unmappable input is dropped rather than raising an error.
		decode.onMalformedInput(CodingErrorAction.IGNORE);
		decode.onUnmappableCharacter(CodingErrorAction.IGNORE);
	}

	/*
	 * Substitution and bit permutation tables used by encrypt()
	 */
	private static byte[] sboxHi = {12, 15, 7, 10, 14, 13, 11, 0, 2, 6, 3, 1, 9, 4, 5, 8};
	private static byte[] sboxLo = {7, 2, 14, 9, 3, 11, 0, 4, 12, 13, 1, 10, 6, 15, 8, 5};
	private static byte[] bitShift = {5, 3, 2, 6, 7, 4, 1, 0};
	private static byte[] bitPerm = {1, 0, 4, 7, 6, 3, 5, 2};

	/*
	 *  Scrambles len bytes of buff in place, in blocks of 16 bytes, using the 16 byte key.
	 *  Each round mixes one half of the block into the other half.
	 *  Returns the number of bytes processed.
	 */	
	private int encrypt( byte[] buff, byte[] key,int len )
	{
		// Works in whole 16-byte blocks, so buff must hold len rounded up to 16 and key must hold
		// 16 bytes. For example, len 20 returns 32.
		int rlen = 0, bytex,k1 = 0,rnd, loout, shift, rshift, test;
		int bit, kbit, loz,hiz;
		int bytehiz,byteloz,bytek1;

		for( bytex = 0; bytex < len; bytex += 16)
		{
			rlen += 16;
			k1 = 0;
			for(rnd = 0; rnd < 16; rnd++)
			{
				loout = 0;
				// Even rounds read bytes 0-7 of the block and alter bytes 8-15; odd rounds do the
				// reverse.
				loz = ((rnd % 2)* 8);
				hiz = loz +bytex;				// index into next 'byte' worth of hi's to xor into result
				loz = (((rnd + 1)%2) * 8) + bytex;
				bytek1 = key[k1];
				bytehiz =0;
				byteloz = 0;
				for(shift = 0; shift < 8; shift++,hiz++,loz++)
				{
					// key bits of the round's first key byte select the s-box order
					rshift = 7 - shift;
					// Each bit of the round's first key byte, from high to low, picks which s-box
					// handles each nibble.
					test = bytek1 & (1 << rshift);
					if(test != 0)
					{
						bytehiz = buff[hiz] >>4;
						// Masking is needed because the signed byte is sign-extended by the shift.
						bytehiz &= 0xf;
						bytehiz = sboxLo[bytehiz];
						byteloz = buff[hiz] & 0xf;
						byteloz = sboxHi[byteloz];
						// make the 'loout' byte with the permutation
						loout = (bytehiz | (byteloz << 4)) ^ key[k1];
					}
					else
					{
						bytehiz = buff[hiz] >>4;
						bytehiz &= 0xf;
						bytehiz = sboxHi[bytehiz];
						byteloz = buff[hiz] & 0xf;
						byteloz = sboxLo[byteloz];
						// make the 'loout' byte with the permutation
						loout = ((bytehiz << 4) | byteloz) ^ key[k1];
					}
					// spread the bits over the other half, wrapping around its 8 bytes
					for(bit = 0; bit < 8; bit ++)
					{
						// loz has already moved on by shift, so target indexes past the half wrap
						// back by 8 and stay within the same 8 bytes.
						if(shift+ bit < 8)
						{
							kbit = bitPerm[bit];
							kbit = (loout >> kbit)&1;
							buff[loz+bit] ^= kbit << bitShift[bit];
						}
						else
						{
							kbit = bitPerm[bit];
							kbit = (loout >> kbit)&1;
							buff[loz+bit-8] ^= kbit << bitShift[bit];
						}
					}
					k1++;
					if(k1 > 15)
					{
						k1 = 0;
					}
				}
				// Eight steps forward and one back leave the key index 7 further on each round,
				// modulo 16. Round r starts at key byte 7r mod 16.
				k1--;
				if(k1 < 0)k1 = 15;
			}
		}
		return(rlen);
	}

	/**
	 * @param plainPassword the password, padded or cut to 16 characters
	 * @param user the username used as the key, padded or cut to 16 characters
	 * @return jumbled text with a length of 32
	 */
	protected String pwdEncrypt(String plainPassword, String user) {
		// Characters are cut to their low 8 bits. Both strings are padded with spaces or cut to 16
		// characters.
		byte pw_array[] = new byte[16];
		byte encrypt_pw_array[] = new byte[32];
		byte key_array[] = new byte[16];
		int  initial_len = plainPassword.length();
		char charArray[] = plainPassword.toCharArray(); 

		int i = 0, j = 0;
		for(i = 0; i < 16; i++) {
			if(i < initial_len) {
				pw_array[i] = (byte) charArray[i]; 
			} else {
				pw_array[i] = ' ';
			}
		}

		initial_len = user.length();	// 'user' is the username
		charArray = user.toCharArray();
		for(i = 0; i < 16; i++) 
		{
			if(i < initial_len)
			{
				key_array[i] = (byte) charArray[i];	
			}
			else
			{
				key_array[i] = ' ';
			}
		}

		encrypt(pw_array,key_array,16);
		// Each byte becomes two letters: the high nibble plus 'a' ('a'-'p') and the low nibble
		// plus 'k' ('k'-'z'). For example, 0x3C gives "dw".
		for(i = 0,j = 0; i < 16; i++,j += 2)
		{
			encrypt_pw_array[j] = (byte) ((pw_array[i] >> 4) & 0x0f);	/* extract the top half */
			encrypt_pw_array[j] += 'a';
			encrypt_pw_array[j+1] = (byte) (pw_array[i] & 0x0f);		/* extract the bottom half */
			encrypt_pw_array[j+1] += 'k';
		}

		return new String(encrypt_pw_array);
	}

	/**
	 * Returns the password scrambled with the username, for use when no public key is available.
	 * @param password
	 * @param user
	 * @return the scrambled password
	 * @throws IOException
	 */
	public String getUserData(char[] password, String user) throws IOException {
		String result = pwdEncrypt(new String (password),user);
		return result;
	}


	/**
	 * Returns the password encrypted with the agent's public key.	
	 * @param password
	 * @return Base64 encoded encrypted password
	 * @throws IOException
	 */
	public String getUserData(char[] password) throws IOException {
		// The public key exists only on a TLS channel, so a plain port is refused.
		SSLEngine engine = port.getSSLEngine();
		if (engine==null) {
			throw new IOException("Unable to encrypt password on unsecured channel.");
		} else {
			// Convert password to byte array
			ByteBuffer result = encode.encode(CharBuffer.wrap(password));

			byte[] context = result.array();

			// Get public key from agent's certificate			

			X509Certificate[] certs = (X509Certificate[]) engine.getSession().getPeerCertificates();
			// The peer's own certificate is first
			PublicKey key = certs[0].getPublicKey();

			// Encrypt data with public key
			byte[] bytes = null;
			try {
				// The whole encoded password goes through one RSA operation.
				Cipher encrypt = Cipher.getInstance("RSA");
				encrypt.init(Cipher.ENCRYPT_MODE, key);
						
				bytes = encrypt.doFinal(context);
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe(e.toString());
				}
			}
			// Convert encrypted data into format suitable for agent
			return Base64.encode(bytes);
		}
	}

	/*
	 * Returns the port that is bound to the stream
	 */
	public Port getPort() {
		return port;
	}

	/*
	 * Set the port that is bound to the stream
	 */
	protected void setPort(Port port) {
		this.port = port;
	}

	/*
	 * Finish the stream
	 */
	public synchronized void finish() {
		// Wakes the port so that a blocked read checks the stream state again.
		finished = true;
		wakeup();
	}

	/*
	 * Has stream been finished? 
	 */
	public synchronized boolean isFinished() {
		return finished;
	}

	protected boolean isReadAheadEmpty() {
		// Returns true while unread bytes remain in the read-ahead buffer.
		return in.hasRemaining();
	}

	/**
	 * Same as readMsg(timeout=60000) but with optional utf8 decoding
	 * @param useUtf8Decoding
	 * @return HashMap<String, String> key-values pairs representing a message as read from the agent
	 * @throws Exception
	 */
	public HashMap<String,String> readMsg(boolean useUtf8Decoding) throws Exception {
		return readMsg(60000, useUtf8Decoding);
	}

	/**
	 * Same as readMsg(timeout=60000)
	 * @return A key-values pair representation of the message.
	 * @throws Exception
	 */
	public HashMap<String,String> readMsg() throws Exception {
		return readMsg(60000, false);
	}

	/* Read messages from the input stream, a field at a time.
	 * A message which contains a single string is returned with the key _simpleMsg.
	 * Messages which are key-value pairs are returned in the HashMap which is returned
	 * Fields are separated by a -2 byte, the message ends with a newline or a 0.
	 * If the message is interrupted, null will be returned
	 * If time runs out, an exception will be thrown
	 *
	 * Timeout 0 == forever, in milliseconds
	 *
	 * Reads and assembles the agent command into strings
	 * Caller must take into account that simple messages have the command string as data tagged with _simpleMsg
	 */
	public HashMap<String,String> readMsg(long timeout) throws Exception {
		return readMsg(timeout, false);
	}

	/**
	 * @param timeout Maximum timeout in milliseconds
	 * @param useUtf8Decoding Force UTF8 decoding (useful with few DDS calls)
	 * @return HashMap<String, String> key-values pairs representing a message as read from the agent
	 * @throws Exception
	 */
	public HashMap<String,String> readMsg(long timeout, boolean useUtf8Decoding) throws Exception {
		Timer timer = null;
		if (timeout>0) {
			// The timer task sets timedout and wakes the port. The blocked read then throws
			// InterruptedException, which is reported as a timeout.
			timer = new Timer();
			TimerTask timertask = new TimerTask() {
				@Override
				public void run() {
					timedout = true;
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(" Waking up [" + port + "]");
					}
					port.wakeup();
				}
			};			
			timer.schedule(timertask,timeout);
		}
		//Catch InterruptedException, null return value means thread interrupted outside of this loop, OK for 
		//removing the timertask.
		while (true) {
			// New data is read only after every buffered byte has been parsed.
			if (!in.hasRemaining()) {
				in.clear();
				boolean readDone = false;
				try {
					get();
					readDone = true;
				} catch (InterruptedException discard) {
					if (timedout) {
						throw new IOException("Timeout waiting for a response");
					} else {
						return null;
					}
				} finally {
					// A timer is cancelled here only when the read failed. After a good read it
					// keeps running until a full message is parsed.
					if (!readDone && timer!=null) {
						timer.cancel();
						timer = null;
					}
				}
			}
			while (in.hasRemaining()) {
				byte c = in.get();
				if (c!='\n' && c!=0) {
					inputLine.put(c);
					continue;
				}
				// A 0 terminator is stored as '\n', so the last value handed to formatMsg ends
				// with '\n' in both cases.
				if (c==0) {
					c = '\n';
				}
				//Get last character		
				inputLine.put(c);
				// compact moves the unparsed bytes to the front and flip makes them readable
				// again, so the next call parses them first. For example, 100 bytes with the
				// message ending at byte 40 leave 60 bytes at 0-59.
				in.compact();
				in.flip();
				inputLine.flip();
				HashMap<String,String> formattedMsg = formatMsg(inputLine, useUtf8Decoding);
				inputLine.clear();
				if (timer!=null) {
					timer.cancel();
				}
				return formattedMsg;
			}
		}
	}

	/*
	 * Reads a string from the agent, skipping any messages, e.g. UDP status messages
	 */
	public String read() throws Exception {
		return read(60000,false); //1*60*1000
	}

	/*
	 * Reads a string from the agent 
	 *
	 * Timeout 0 == forever, otherwise milliseconds
	 */
	public String read(long timeout) throws Exception {
		return read(timeout,false);
	}
	/*
	 * Reads a string from the agent
	 *
	 * Timeout 0 == forever, otherwise milliseconds
	 */
	public String read(long timeout, boolean useUtf8Decoding) throws Exception {
		for (;;) {
			// Each call starts a new timeout, so while keyed messages keep arriving the total wait
			// can exceed timeout.
			HashMap<String,String> keyedMsg = readMsg(timeout, useUtf8Decoding);
			if (keyedMsg.containsKey(SIMPLEMSG)) {
				return keyedMsg.get(SIMPLEMSG);
			} else {
				handleMessage(keyedMsg);
			}
		}
	}

	/**
	 * Overrideable method for handling incoming agent messages
	 *
	 * @param data
	 * A HashMap of the key-value pairs read from the agent
	 *
	 * @throws Exception
	 */
	public void handleMessage(HashMap<String, String> data) throws Exception {

	}

	/*
	 * Splits a line at -2 bytes; key=value segments are stored by key,
	 * otherwise the text is stored under SIMPLEMSG
	 */
	protected HashMap<String,String> formatMsg(ByteBuffer data, boolean useUtf8Decode) throws UnsupportedEncodingException {
		// Segments end at a -2 byte. Once one is seen, every later segment is parsed as key=value,
		// split at the first '=', and segments without '=' are dropped. A later duplicate key
		// replaces the earlier one. For example, "dds_pc: a=1<-2>b=x=y\n" gives a="1", b="x=y\n".
		boolean structuredMsg = false;
		boolean firstSegment = true;
		String key;
		String message;
		int delim;

		HashMap<String,String> messageData = new HashMap<String,String>();
		// Allocates 1 MiB for every message parsed.
		byte[] msgSegmentArray = new byte[MAX_AGENT_CMD_SIZE];
		ByteBuffer msgSegment = ByteBuffer.wrap(msgSegmentArray);

		while (data.hasRemaining()) {
			msgSegment.clear();
			while (data.hasRemaining()) {
				byte c = data.get();
				if (c == -2) {
					structuredMsg = true;
					break;
				}
				msgSegment.put(c);
			}
			msgSegment.flip();
			message= new String(msgSegmentArray, 0, msgSegment.limit());
			// Otherwise the bytes are decoded with the platform default charset.
			if (useUtf8Decode || message.contains("s3-object-storage-access")) {
				message = utf8Decode(msgSegmentArray, msgSegment.limit());
			}
			if (structuredMsg) {
				delim = message.indexOf("=");
				if (delim >= 0) {
					key = message.substring(0, delim);
					// The "dds_pc: " prefix is removed only from the first stored key.
					if (firstSegment == true && key.startsWith("dds_pc: ")) {
						key = key.substring(8);
					}
					message = message.substring(delim+1);
					messageData.put(key, message);
					firstSegment = false;
				}
			} else {
				// With no -2 byte, the whole line is the single value stored under SIMPLEMSG.
				messageData.put(SIMPLEMSG, message);
			}
		}

		return messageData;
	}

	// Decodes the first size bytes as UTF-8
	private String utf8Decode (byte[] msgSegmentArray, int size) throws UnsupportedEncodingException {
		byte[] utf8ByteArray = new byte[size];

		for (int i=0;i<size;i++) {
			utf8ByteArray[i] = msgSegmentArray[i];
		}

		String messageUtf8Decode = new String(utf8ByteArray, "UTF-8");
		return messageUtf8Decode;
	}

	/**
	 * Read string and expect a specific response.
	 *
	 * @param value
	 * The regular expression to be matched to the next reply from the agent.
	 *
	 * @return The agent response that matched the given regular expression
	 *
	 * @throws IOException
	 * Thrown when the given regular expression does not match the next reply from
	 * the agent.
	 *
	 */
	public String expect(String value) throws Exception {
		String received = read();
		expectMatch(value,received);
		return received;
	}

	/**
	 * Check expected vs. received, throwing exception if they don't match
	 *
	 * @param expected
	 * The regular expression to be matched to the received string
	 *
	 * @param received
	 * The received string
	 *
	 * @throws Exception
	 * Thrown when the given regular expression does not match the received
	 * string.
	 *
	 */
	public void expectMatch(String expected, String received) throws Exception {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(Thread.currentThread().getName() + " [" + port + "] Looking for " + expected +
					" got " + received);
		}
		// The pattern must match the whole received string.
		if (! Pattern.matches(expected,received)) {
			throw new UnexpectedResponseException(received,expected);
		}
	}

	/**
	 * Send to the agent
	 *
	 * @param str
	 * The data to send verbatim.
	 */
	public void print(String str) throws Exception {
		String masked = null; 
		if (str.indexOf("password=")>=0) {
			// The masked copy is used only in log lines; str is sent unchanged.
			masked = str.replaceAll("password=.*$","password=********");
			if (logger.isLoggable(Level.FINE)) {		
				logger.fine(Thread.currentThread().getName() + " [" + port + "] Writing string-->" + masked);
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {		
				logger.fine(Thread.currentThread().getName() + " [" + port + "] Writing string-->" + str);
			}
		}
		// Writers share out, so each one fills and sends it under this lock.
		synchronized(out) {
			out.clear();
			// The UTF-8 bytes must fit within the capacity of out.
			out.put(str.getBytes("UTF-8"));
			out.flip();
			port.write(out);
			if (logger.isLoggable(Level.FINE)) {
				if( masked != null) {
				logger.fine(Thread.currentThread().getName() + " [" + port + "] Wrote string: " + masked);
				} else {
				logger.fine(Thread.currentThread().getName() + " [" + port + "] Wrote string: " + str);
				}
			}
		}
	}

	/**
	 * Send line to the agent
	 *
	 * @param str
	 * The line to send.  A '\n' is appended to str before it is sent.
	 */
	public void println(String str) throws Exception {
		print(str + '\n');
	}

	/**
	 * Send one or more lines to agent terminated by '\n'
	 */
	protected void sendMsgln(String str) throws Exception {
		StringBuffer msg = new StringBuffer();

		if (logger.isLoggable(Level.FINE)) {
			logger.fine(Thread.currentThread().getName() + " [" + port + "] Writing string: " + msg);
		}
		
		// Writers share the output buffer
		String[] lines = str.split("\n");
		// Lines after the first are preceded by a -1 byte in place of '\n', so the text goes out
		// as one message ended by a single '\n'. For example, "a\nb" is sent as 'a', -1, 'b',
		// '\n'.
		synchronized(out) {
			out.clear();
			boolean first = true;
			for (String line : lines) {
				if ( !first ) {
					out.put((byte)-1);
					msg.append("<nl>");
				}
				out.put( line.getBytes("UTF-8") );
				msg.append(line);
				first = false;
			}
			out.put((byte) '\n');
			out.flip();
			port.write(out);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine(Thread.currentThread().getName() + " [" + port + "] Wrote string: " + msg);
		}
	}

	public ByteBuffer getIn() {
		return in;
	}

	public ByteBuffer getOut() {
		return out;
	}

	public void resizeOut(int size) {
		synchronized(out) {
			out = ByteBuffer.wrap(new byte[size]);
		}
	}

	public ByteBuffer getInputLine() {
		return this.inputLine;
	}

}
