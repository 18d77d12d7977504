/*
 * Runs one transfer stream on its own thread. It connects its port, either through UDP markers or
 * through an agent port-connect dialogue with SSL and login, and tells the controller it is ready.
 * Then, depending on the engine mode and whether it is the data channel, it sends or receives
 * files. The per-handle path uses an activate/send handshake per file and, when receiving, writes
 * work files with checkpoints. The data-channel path exchanges a manifest, uses a second thread to
 * read responses while sending, and can encrypt or decrypt file contents. The stream, the
 * controller and that helper thread share bufferSize, the progress updater in fpu, the acked flag
 * and a static directory lock.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.elements.Abort;
import com.talveno.interactivetransfer.engine.elements.AckAbort;
import com.talveno.interactivetransfer.engine.elements.ActivateManifest;
import com.talveno.interactivetransfer.engine.elements.DataElement;
import com.talveno.interactivetransfer.engine.elements.DataTerminator;
import com.talveno.interactivetransfer.engine.elements.ElementType;
import com.talveno.interactivetransfer.engine.elements.FileComplete;
import com.talveno.interactivetransfer.engine.elements.FileDescriptor;
import com.talveno.interactivetransfer.engine.elements.FileResponse;
import com.talveno.interactivetransfer.engine.elements.IndicateEOF;
import com.talveno.interactivetransfer.engine.elements.InvalidDataElement;
import com.talveno.interactivetransfer.engine.elements.KeepAlive;
import com.talveno.interactivetransfer.engine.elements.ManifestInfo;
import com.talveno.interactivetransfer.engine.elements.ManifestResponse;
import com.talveno.interactivetransfer.engine.elements.ManifestTerminator;
import com.talveno.interactivetransfer.engine.elements.Purge;
import com.talveno.interactivetransfer.engine.elements.SetLocation;
import com.talveno.interactivetransfer.engine.elements.StreamActivate;
import com.talveno.interactivetransfer.engine.elements.StreamData;
import com.talveno.interactivetransfer.engine.elements.StreamSend;
import com.talveno.interactivetransfer.engine.exceptions.CannotCreateDirectoryWarning;
import com.talveno.interactivetransfer.engine.exceptions.CannotOpenFileWarning;
import com.talveno.interactivetransfer.engine.exceptions.FileHasBeenMovedWarning;
import com.talveno.interactivetransfer.engine.exceptions.FreeDiskSpaceException;
import com.talveno.interactivetransfer.engine.exceptions.RemoteRequestedAbortException;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;
import com.talveno.interactivetransfer.engine.udp.exceptions.UdpSessionTerminatedException;
import com.talveno.mobilize.cryptoapi.CryptoService;
import com.talveno.mobilize.cryptoapi.CryptoServiceFactory;
import com.talveno.mobilize.cryptoapi.ProviderType;
import com.talveno.mobilize.cryptoapi.impl.AESCryptoServiceImpl;
import com.talveno.mobilize.ddsclient.connection.AcknowledgeFeedback;
import com.talveno.mobilize.ddsclient.connection.Port;
import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.connection.Udp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public class DataStream extends Stream implements Runnable
{
	/**
	 * Wraps whatever ended run() so the controller can be told through fireException; the message
	 * and cause come from the original throwable.
	 */
	public static class StreamException extends Exception
	{
		static final long serialVersionUID = 0L;	//	If your're compiling this code yourself, don't worry about serialization.
		
		public StreamException(String msg, Throwable e)
		{
			super(msg, e);
		}
	}
	
	/**
	 * Running total of acknowledged bytes across all files, added to by
	 * FileProgressUpdater.acknowledged; getDataStreamStatistics reports it only once it is above
	 * zero.
	 */
	private AtomicLong nwacked;
	private TransferEngine engine;
	private ControlStream controller;
	/**
	 * Handle written into elements on the per-handle path; the boolean constructor passes 0, and
	 * the data-channel methods write handle 1 literally instead.
	 */
	private byte handle;
	private int remotePort;
	/**
	 * Selects the manifest-based send and receive methods and the data-channel connect markers;
	 * only the boolean constructor sets it, after chaining.
	 */
	private boolean isDataChannel;
	/**
	 * Progress updater for the file currently being sent; it is replaced for each file and read by
	 * the buffer-send methods, so it must be set before they run.
	 */
	private FileProgressUpdater fpu;
	
	/**
	 * Links each data write to a send number, so that when the port reports an acknowledgement the
	 * byte count registered for that number is credited as file progress for ft.
	 */
	private class FileProgressUpdater implements AcknowledgeFeedback
	{
		/**
		 * Send number mapped to bytes awaiting acknowledgement; acknowledgedBytesLock lets
		 * registration and acknowledgement run on different threads.
		 */
		private HashMap<Integer, Integer> acknowledgedBytes = new HashMap<Integer, Integer>();
		private int sendNumber;
		private FileTransfer ft;
		private Object acknowledgedBytesLock = new Object();
		
		FileProgressUpdater(FileTransfer ft)
		{
			this.ft = ft;
		}
		
		/**
		 * The entry is removed, so each send number is credited at most once; an unknown or
		 * repeated number only logs. Progress uses the registered amount, while nwacked uses the
		 * amount passed in. Example: after registering 15800 as send 3, acknowledged(3, 15800)
		 * adds 15800 to both, and a second acknowledged(3, ...) logs severe and changes nothing.
		 */
		public void acknowledged(int sendNumber, int amountToAcknowledge)
		{
			Integer currentAckAmount;
			synchronized(acknowledgedBytesLock)
			{
				currentAckAmount = acknowledgedBytes.remove(sendNumber);
			}
			if (currentAckAmount == null)
				logger.severe(DataStream.this.toString() + ": " + this + ": Received ack of unregistered send number " + sendNumber);
			else
			{
				engine.fileProgress(ft, currentAckAmount);
				nwacked.addAndGet(amountToAcknowledge);
			}
				
		}
		
		public int getSendNumber()
		{
			return sendNumber;
		}
		
		/**
		 * Amounts of zero or less are neither stored nor counted. Otherwise sendNumber is
		 * incremented first, so the first registration is number 1 and getSendNumber returns the
		 * latest one. Example: a first call with 4096 stores {1: 4096}.
		 */
		public void setPendingAcknowledgementAmount(int amountToAcknowledge)
		{
			if (amountToAcknowledge <= 0)
				return;
			
			synchronized(acknowledgedBytesLock)
			{
				acknowledgedBytes.put(++sendNumber, amountToAcknowledge);
			}
			if (logger.isLoggable(FINEST))
				logger.finest(DataStream.this.toString() + ": " + this + ": Scheduled ack for send number " + sendNumber);
		}
	}
	
	/**
	 * Handle is fixed at 0; isDataChannel is assigned after chaining because the other constructor
	 * resets it to false.
	 */
	public DataStream(TransferEngine engine, ControlStream controller, boolean channel, int remotePort) throws Exception
	{
		this(engine, controller, (byte) 0x0, remotePort);
		isDataChannel = channel;
	}
			
	public DataStream(TransferEngine engine, ControlStream controller, byte handle, int remotePort) throws Exception
	{
		// The port comes from controller.newDataPort before any field is set, so a failure there
		// throws out of the constructor.
		super(controller.newDataPort(handle, remotePort), engine.getLogInstance());
		this.engine = engine;
		this.controller = controller;
		this.handle = handle;
		this.remotePort = remotePort;
		this.isDataChannel = false;
		this.nwacked = new AtomicLong(0);
	}
	
	public String toString()
	{
		return "Data Stream " + handle + " (" + remotePort + ")";
	}
	
	public HashMap<String, Long> getDataStreamStatistics()
	{
		HashMap<String, Long> stats = new HashMap<String, Long>();
		if (nwacked.get() > 0)
			stats.put("nwacked", new Long(nwacked.get()));
		return stats;
	}
	
	public void wakeup()
	{
		super.wakeup();
	}

	/**
	 * Steps run in a fixed order: connect, controller.streamInitialized, then the send or receive
	 * loop chosen by mode and channel type. Any other mode does nothing beyond connecting.
	 */
	public void run()
	{
		Thread.currentThread().setName(toString());
		if (logger.isLoggable(FINE))
			logger.fine(toString() + ": Data stream started");
		
		try
		{
			if (controller.getInstance().isUdpTransfer()) {
				udpPortConnect();
			} else {
				portConnect();
			}
			controller.streamInitialized(this);
			if (logger.isLoggable(FINE))
				logger.fine(toString() + ": Stream initialized");
			
			switch (engine.getMode())
			{
				case SEND:
					if (isDataChannel) 
						sendManifestAndFiles();
					else
						sendFiles();
					break;

				case RECEIVE:
					if (isDataChannel)
						receiveManifestAndFiles();
					else
						receiveFiles();
					break;
			}
		}
		catch (UdpSessionTerminatedException e) {
			if (logger.isLoggable(FINE))
				logger.fine(toString() + ": UDP Session terminated " + e.getReason());
		}
		catch (InterruptedException ie)
		{
			if (logger.isLoggable(FINE))
				logger.fine(toString() + ": Stream interrupted");
		}
		catch (Throwable t)
		{
			// Failures that arrive after the stream is finished are ignored.
			if (!isFinished())
			{
				if (logger.isLoggable(WARNING))
					logger.warning(toString() + ": Caught exception: " + t.toString());
				boolean freeSpaceCheckException = false;
				FreeDiskSpaceException fe = null;
				StreamException se = null;
				// An IOException whose message contains either of two disk-full texts becomes a
				// FreeDiskSpaceException. Anything else, including an IOException with a null
				// message, becomes a StreamException.
				if ( t instanceof IOException && t.getMessage() != null &&
					(t.getMessage().contains("There is not enough space on the disk") || 
					t.getMessage().contains("No space left on device")))
				{
					 freeSpaceCheckException = true;
						
					 fe = new FreeDiskSpaceException("There is not enough space on the disk");
				}
				else 
				{
					freeSpaceCheckException = false;
					se = new StreamException(t.getMessage(),t);
					// The original stack trace is copied so the wrapper points at where the
					// failure happened, not at this handler.
					se.setStackTrace(t.getStackTrace());
				}
				
				try
				{
					// Pauses 1.5 seconds before reporting; an interrupt during the pause is
					// ignored and reporting still goes ahead.
					Thread.sleep(1500);
				}
				catch (InterruptedException ie1) {}
				if (freeSpaceCheckException)
				{
					controller.fireException(fe);
				}
				else
				{
					controller.fireException(se);
				}
				
				if (logger.isLoggable(FINER))
				{
					StringBuffer b = new StringBuffer();
					for (StackTraceElement ste : t.getStackTrace())
						b.append(ste + "\n");
					if (logger.isLoggable(FINER))logger.finer("Post stream exception: " + b.toString());
				}
				
				if (freeSpaceCheckException)
					fe.printStackTrace();
				else
					se.printStackTrace();
			}
		}
		// Reached on every exit path, normal or failed, so the controller re-checks completion;
		// its exceptions and those from closing the port are swallowed.
		try
		{
			controller.checkTransferFinished();
		}
		catch (Exception e) {}
		if (logger.isLoggable(FINE))
			logger.fine(toString() + ": Stream shut down");
		try { getPort().close(); } catch (Exception e) {}
	}
	
	public byte getHandle()
	{
		return handle;
	}
	
	/**
	 * Waits for the UDP stream to connect, performing the SSL handshake
	 * unless the encryption mode is unsigned.
	 * 
	 * @throws Exception
	 */
	private void udpPortConnect() throws Exception
	{
		if (logger.isLoggable(FINE))
			logger.fine(toString() + ": UDP stream waiting for connection");
		
		// Data channels and plain streams wait for different marker lines.
		String connected = isDataChannel ? "#data_channel_connected" : "#stream_connected";
		String started = isDataChannel ? "#data_channel_started" : "#stream_started";
		
		// Unless the mode is UNSIGNED, SSL starts between the connected and started markers, using
		// the agent port rather than this port's own remote port.
		if (engine.getEncryption() != Port.SSLMode.UNSIGNED) 
		{
			expect(connected + "\n");
			getPort().initializeSSL(
				controller.getInstance().getAgentAddress().getHostName(),
				controller.getInstance().getAgentPort(),
				engine.getCert(),
				engine.getEncryption());
			expect(started + "\n");
		} 
		else 
		{
			expect(connected + "\n");
			expect(started + "\n");
		}
		
		if (logger.isLoggable(FINE))
			logger.fine(toString() + ": UDP stream connected");
	}
	
	
	/**
	 * Requests a stream from the agent, authenticates and connects it to the remote port.
	 * 
	 * @throws Exception
	 */
	private void portConnect() throws Exception
	{
		// Runs a fixed dialogue: connect command, optional SSL, user and version exchange,
		// parameter lines, userdata, agent_portconnect, SSL restart, then the started marker. Each
		// reply must arrive in order or an exception ends the stream.
		if (logger.isLoggable(FINE))
			logger.fine(toString() + ": " + getPort().getType() + " stream connecting");
		
		//	Request a data or interactive stream
		println("connect " + controller.getInstance().getAgentAddress().getHostName() + " itc" + (engine.getEncryption() == Port.SSLMode.UNSIGNED ? " off" : ""));

		//  If we are using certificates then we handshake first
		if (!engine.isCertificateless()) 
		{		
			expect("initiateSSLhandshake\n");

			//	Initialize the SSL session
			getPort().initializeSSL(
				controller.getInstance().getAgentAddress().getHostName(),
				getPort().getAddress().getPort(),
				engine.getCert(),
				engine.getEncryption());
		}

		println("user \"" + engine.getUser() + "\" version=" + controller.getAgentProtocolVersionNumber());
		// These three replies must follow in this order.
		expect("version=.*\n");
		expect("user=.*\n");
		expect("domain=.*\n");

		// The engine properties are merged with the per-instance ones, so an instance value wins
		// for a key present in both.
		Properties transferProperties = engine.getProperties();
		transferProperties.putAll(controller.getInstanceProperties(this));

		StringBuffer buf = new StringBuffer();
		for (Object property : transferProperties.keySet()) 
		{
			// Each property value is cast to String, so values must be strings.
			String value = (String) transferProperties.get(property);
			if (value.indexOf('\n') >= 0) 
			{
				String [] list = value.split("\n");
				StringBuffer concat = new StringBuffer();
				
				for (String v : list) 
				{
					if (v.length()>0) 
						concat.append(v.substring(0, v.length() - 1)); 
					concat.append("\\\\n");
				}
				
				//	Need to send this as a single line, so we send it as a long string with 
				//  escaped \n
				value = concat.toString();
			}
			// Each entry ends with a literal backslash and n, not a real newline, so the whole set
			// stays on one line of text.
			String line = property + "=" + value + "\\n";
			buf.append(line);
			
			// The accumulated text is sent in 1900-character itc_param lines, and the rest waits
			// for the next property or the final send. Example: 4000 characters go out as 1900 and
			// 1900, leaving 200 in buf. A cut can split one entry across two lines.
			while (buf.length() > 1900) 
			{
				println("itc_param " + buf.toString().substring(0, 1900));
				buf = new StringBuffer(buf.toString().substring(1900, buf.length()));
			}
		}

		if (buf.length() > 0) 
			println("itc_param " + buf);

		// In the certificate less case execute the modified userdata command
		println("userdata " + (engine.isCertificateless() ? getUserData(engine.getPassword(), 
										engine.getUser()) : getUserData(engine.getPassword())));
		String received = read();
		// Any itc_param lines that arrive before userdata-ok are skipped; any other reply throws.
		while (!received.equals("userdata-ok\n")) 
		{
			if (!received.startsWith("itc_param")) 
				throw new UnexpectedResponseException(received, "userdata-ok\n");
			
			received = read();
		}

		println("agent_portconnect " + remotePort);
		
		if (!engine.isCertificateless())
			getPort().shutdownSSL();
		
		received = read();
		// With SSL in use, reinitializeSSL and portconnect-ok may arrive in either order, but both
		// are needed before SSL restarts. Otherwise only portconnect-ok is accepted.
		if ((engine.getEncryption() != Port.SSLMode.UNSIGNED) && !engine.isCertificateless())
		{
			if (Pattern.matches("portconnect-ok\n", received))
			{
				expect("reinitializeSSL\n");
			}
			else if (Pattern.matches("reinitializeSSL\n", received))
			{
				expect("portconnect-ok\n");	
			}
			else
			{
				throw new UnexpectedResponseException(received, "reinitializeSSL\n");
			}
			//	Initialize the SSL session
			getPort().initializeSSL(
				controller.getInstance().getAgentAddress().getHostName(),
				getPort().getAddress().getPort(),
				engine.getCert(),
				engine.getEncryption());
		} else if (!Pattern.matches("portconnect-ok\n", received))
			throw new UnexpectedResponseException(received, "protconnect-ok\n");
		
		// The final marker depends on the channel type, as in the UDP path.
		if (isDataChannel)
			expect("#data_channel_started\n");
		else
			expect("#stream_started\n");
	}
	
	/**
	 * Per-handle send loop. For each file it sends StreamActivate, waits for StreamSend with a
	 * resume offset, streams the bytes, sends DataTerminator and waits for FileComplete.
	 * IndicateEOF follows only when the loop ends without cancel or shutdown.
	 */
	private void sendFiles() throws Exception
	{
		ByteBuffer inputBuffer = ByteBuffer.wrap(new byte[bufferSize]);
		while (!isFinished())
		{
			FileTransfer ft;
			
			try
			{
				// An interrupt while waiting just re-checks isFinished; the Finished marker ends
				// the loop.
				ft = controller.getNextFile();
			}
			catch (InterruptedException e)
			{
				continue;
			}
			if (ft instanceof FileTransfer.Finished)
				break;
			
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": Processing " + ft);
			
			engine.preFile(ft);
			
			//	If the bandwidth is throttled to less than the buffer, use the specified bandwidth as the buffer size
			if ((engine.getBandwidthThrottle() > 0) && (engine.getBandwidthThrottle()) < bufferSize)
				bufferSize = (int) engine.getBandwidthThrottle();
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": Buffer size " + bufferSize);
			
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": Activate " + ft);
			StreamActivate.write(this, handle, ft.getSequence());
			
			// The StreamSend reply carries the position at which the receiver wants the data to
			// start.
			StreamSend send = (StreamSend)DataElement.expect(this, ElementType.STREAM_SEND);
			FileChannel file;
			try
			{
				file = new FileInputStream(ft.getFile()).getChannel();
			}
			catch (Exception e)
			{
				// Open failures always end with an Abort and a wait for ACKABORT. A missing file
				// gets FileHasBeenMovedWarning and setError. Otherwise failedAttempt records the
				// error, and a TransferException it throws replaces the warning as the reason.
				Exception reason;
				if (!ft.getFile().exists())
				{
					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": File does not exist");
					
					reason = new FileHasBeenMovedWarning("Can no longer find file: " + ft.getFileString(), ft);
					
					ft.setError(e);
				}
				else
				{
					try
					{
						if (logger.isLoggable(FINEST))
							logger.finest(toString() + ": Caught " + e);
						
						//	Record the failed attempt; this throws once the retries are exhausted
						ft.failedAttempt(e);
						
						//	If that didn't abandon the file for us, we will be trying again.
						reason = new CannotOpenFileWarning("Unable to open source file '" + ft.getFileString() + "': " + e.getMessage(), ft, e);
					}
					catch (TransferException re)
					{
						if (logger.isLoggable(FINEST))
							logger.finest(toString() + ": Caught " + re);
						
						reason = re;
					}
				}
				
				if (logger.isLoggable(WARNING))
					logger.warning(toString() + ": " + reason);
				engine.addWarning(reason);
				Abort.write(this, handle, reason.getMessage());
				
				DataElement.expect(this, ElementType.ACKABORT);
				
				// Files not in ERROR state go back to the controller for another attempt; files in
				// ERROR are finished, abandoned and counted toward completion.
				if (ft.getState() != FileTransfer.State.ERROR)
				{
					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": Putting back " + ft);
					
					controller.putBackFile(ft);
					
					continue;
				}
				else
				{
					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": Abandoning " + ft);
					
					engine.postFile(ft);
					controller.abandonFile(ft);
					controller.checkTransferFinished();
					continue;
				}
			}
			
			// A positive position means the receiver already holds that prefix, so the channel
			// seeks past it and SetLocation announces the offset.
			long position = send.getPosition();
			if (position > 0)
			{
				engine.filePosition(ft, position);
				file.position(position);
				SetLocation.write(this, handle, position);
			}
			
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": Seek to " + position + " of " + ft);


			long sent = 0;
			// fpu must exist before sendFilesRaw, because each buffer send registers its
			// acknowledgement on it.
			fpu = new FileProgressUpdater(ft);
			sent = sendFilesRaw(inputBuffer,file);
			
			file.close();
			// On cancel the loop breaks right after closing the file: no DataTerminator is sent
			// and fpu is left set.
			if (engine.isCancelled())
				break;
			fpu = null;
			
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": Completed " + ft);
			// The count covers only this attempt's bytes. Example: resuming at 1,000,000 of a
			// 1,500,000-byte file sends 500,000.
			DataTerminator.write(this, handle, sent);
			
			try
			{
				// FILE_COMPLETE marks the file transferred. An ABORT records a failed attempt
				// instead, and any other wrong element is rethrown. postFile runs in both handled
				// cases.
				DataElement.expect(this, ElementType.FILE_COMPLETE);
				ft.setTransferred();
			}
			catch (InvalidDataElement ide)
			{
				if (logger.isLoggable(WARNING))
					logger.warning(toString() + ": Caught " + ide);
				
				if (ElementType.ABORT != ide.getWrongElementType())
					throw ide;
				
				ft.failedAttempt(new RemoteRequestedAbortException("Low level network error: " + ide));
			}
			engine.postFile(ft);
			
			try
			{
				controller.checkTransferFinished();
			}
			catch (Exception e){}
		}
		if (!engine.isCancelled() && !isShutdown())
			IndicateEOF.write(this,handle);
	}
	
	/**
	 * Throttles, then registers the pending acknowledgement before writing, so the acknowledgement
	 * can find its send number.
	 */
	private void sendFilesBuffer(ByteBuffer outputBuffer, int encryptedAmt) throws Exception
	{
		engine.throttle(encryptedAmt);
		fpu.setPendingAcknowledgementAmount(encryptedAmt);
		StreamData.write(this, handle, outputBuffer, fpu);
	}

	/**
	 * Reads until the channel returns 0 or -1, sending each chunk with the count just read. Cancel
	 * is checked after each send, so a cancel takes effect only after the chunk in progress has
	 * gone. Returns the total bytes read.
	 */
	protected long sendFilesRaw(ByteBuffer inputBuffer, FileChannel file) throws Exception
	{
		int amt;
		long sent = 0;
		
		// Raw send without encryption
		amt = file.read(inputBuffer);
		while (amt > 0)
		{
			sendFilesBuffer(inputBuffer, amt);
			sent += amt;
			if (engine.isCancelled())
				break;
			inputBuffer.clear();
			amt = file.read(inputBuffer);
		}
		return sent;
	}
	
	/**
	 * activated tells whether ActivateManifest has opened the current manifest; manifestInfo
	 * collects its descriptors; acked is shared with the controller thread for abort
	 * acknowledgements.
	 */
	boolean activated = false;
	ManifestInfo manifestInfo;
	AtomicBoolean acked;
	
	/**
	 * Adds a single file header to the manifest.  If the first call in a sequence, sends an activate manifest element first.
	 * @param ft
	 * @throws Exception
	 */
	void addFileHeader(FileTransfer ft) throws Exception
	{
		if (!activated)
		{
			ActivateManifest.write(this, handle);
			activated = true;
			manifestInfo = new ManifestInfo(this, handle);
		}
		manifestInfo.addDescriptor(new FileDescriptor(ft));			
	}
	
	/**
	 * Writes ActivateManifest even when no header was added, so an empty manifest is still opened.
	 * Pending descriptors are flushed, activated is reset so the next addFileHeader opens a new
	 * manifest, and ManifestTerminator closes it.
	 */
	void fileGenerationComplete() throws Exception
	{
		if (!activated)
		{
			ActivateManifest.write(this, handle);
		}
		
		if (manifestInfo != null)
			manifestInfo.flush();
		
		activated = false;
		
		ManifestTerminator done = new ManifestTerminator(handle);
		done.write(this);
	}
	
	/**
	 * Data-channel send. The helper thread reads every incoming element and puts files marked
	 * PENDING into controller.pushFiles. This thread takes files from controller.getNextFile and
	 * writes their data on handle 1, optionally encrypted. The two threads coordinate aborts
	 * through acked.
	 */
	private void sendManifestAndFiles() throws Exception
	{
		acked = new AtomicBoolean(false);

		FileTransfer ft = null;

		final Thread dataChannelController =
			new Thread("Data Channel Controller")
			{
				public void run()
				{
					try
					{
						FileResponse fresp = null;
						// The loop returns when the stream is finished, or when
						// checkTransferFinished reports true after a completion, denial, skip or
						// abort.
						for ( ; ; )
						{
							if (isFinished())
								return;
							boolean needToCheckIfFinished;
							// A null element matches no branch and is ignored.
							DataElement de = DataElement.read(DataStream.this);
							needToCheckIfFinished = false;
							if (de instanceof FileComplete)
							{
								FileTransfer ft = controller.getFile(((FileComplete)de).getSequence());
								ft.sendCommit();
								needToCheckIfFinished = true;
							}
							else if (de instanceof KeepAlive)
							{
								//	No action.  This will have reset the timer
							}
							else if (de instanceof ManifestTerminator)
							{
								if (logger.isLoggable(FINEST))
									logger.finest("Manifest complete");
							}
							else if (de instanceof ManifestResponse)
							{
								ManifestResponse mresp = (ManifestResponse)de;
								// Responses can arrive split across several ManifestResponse
								// elements, so they accumulate in one FileResponse, and
								// getNextResponse walks the complete entries.
								if (fresp == null)
									fresp = new FileResponse(mresp);
								else
									fresp.append(mresp);
								while (fresp.getNextResponse())
								{
									FileTransfer ft = controller.getFile(fresp.getSequence());
									// ERROR abandons the file as denied; SKIPPED_EXISTS skips it;
									// PENDING records the receiver's checkpoint offset and queues
									// the file for sending; any other disposition is ignored.
									switch (fresp.getDispositionType())
									{
										case ERROR:
											controller.abandonFile(ft);
											ft.skippedDenied();
											needToCheckIfFinished = true;
											break;
										case SKIPPED_EXISTS:
											engine.skipFile(ft);
											ft.skippedFileExists();
											needToCheckIfFinished = true;
											break;
										case PENDING:
											ft.setCheckpointPosition(fresp.getCheckpointOffest());
											if (logger.isLoggable(FINEST))
												logger.finest("Enqueuing: " + ft);
											controller.pushFiles.put(ft);
											break;
										default:
									}
								}
							}
							else if (de instanceof Abort)
							{
								if (logger.isLoggable(SEVERE))
									logger.severe("Abort: " + ((Abort)de).getReason());
								// A remote Abort puts the named file back for another attempt
								// after recording it through sendAbort.
								FileTransfer ft = controller.getFile(((Abort)de).getSequence());
								ft.sendAbort(new RemoteRequestedAbortException("Abort: " + ((Abort)de).getReason()));
								
								controller.putBackFile(ft);
								needToCheckIfFinished = true;
							}
							else if (de instanceof AckAbort)
							{
								// Sets the flag under acked's monitor and wakes the sending thread
								// waiting for an abort acknowledgement.
								synchronized(acked)
								{
									acked.set(true);
									acked.notify();
								}
							}
							else if (de != null)
								throw new InvalidDataElement(de.getType());
							if (needToCheckIfFinished)
							{
								if (controller.checkTransferFinished())
									return;
							}
						}
					}
					catch (Exception e)
					{
						// Errors after the stream has finished are dropped; earlier ones are
						// reported through engine.addError.
						if (!isFinished())
						{
							if( engine.getTransferInstance().isUdpTransfer() ) {
								@SuppressWarnings("unused")
								Udp port = (Udp)getPort();
							}
							engine.addError(e);
						}
					}
				}
			};
		dataChannelController.start();
		
		// The throttle shrinks bufferSize only when file encryption is off.
		if (!engine.isFileEncryptionEnabled() && (engine.getBandwidthThrottle() > 0) && (engine.getBandwidthThrottle()) < bufferSize)
			bufferSize = (int) engine.getBandwidthThrottle();
		if (logger.isLoggable(FINEST))
			logger.finest(toString() + ": Buffer size " + bufferSize);
				
		ByteBuffer inputBuffer = ByteBuffer.wrap(new byte[bufferSize]);
		ByteBuffer outputBuffer = null;
		CryptoService cryptoService = null;
		
		if (engine.isFileEncryptionEnabled()) {
		// Create the encrypted buffer. A size of more than the padding would allows suffice the needs
	    // In this case I chose bufferSize + 1000 which is over the padding size by far
		cryptoService = new AESCryptoServiceImpl();
		cryptoService.initEncryption(engine.getFileEncryptionPassword());
		outputBuffer = ByteBuffer.wrap(new byte[bufferSize + 1000]);
		}
				
		// Null or Finished results loop back instead of breaking, so this loop ends only when the
		// stream finishes or a cancel breaks it.
		while (!isFinished())
		{
			try
			{
				ft = controller.getNextFile();
			}
			catch (InterruptedException e)
			{
				ft = null;
			}
			if ((ft == null) || (ft instanceof FileTransfer.Finished))
				continue;
			
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": Processing " + ft);

			inputBuffer.clear();
			// The data channel always writes handle 1, and passes true as an extra flag to
			// StreamActivate.
			StreamActivate.write(this, (byte)1, ft.getSequence(), true);
			
			try
			{
				// If activation fails and the file is not in ERROR state, an Abort is sent and
				// this thread waits for AckAbort. acked is cleared and the Abort written while
				// holding its monitor, and the helper thread needs that monitor to set the flag.
				// So the acknowledgement cannot slip in before wait() releases it. Files in ERROR
				// are abandoned and purged instead, and both cases add a warning.
				ft.sendActivate();
			}
			catch (Exception activateException)
			{
				if (logger.isLoggable(WARNING))
					logger.warning(toString() + ": " + activateException);
				if (ft.getState() != FileTransfer.State.ERROR)
				{
					synchronized(acked)
					{
						acked.set(false);
						Abort.write(this, (byte) 1, ft.getSequence() + " " + activateException.getMessage());
						if (!acked.get())
							acked.wait();
						acked.set(false);
					}
					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": Putting back " + ft);
					controller.putBackFile(ft);
				}
				else
				{
					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": Abandoning " + ft);
					engine.postFile(ft);
					controller.abandonFile(ft);
					Purge.write(this, (byte)1, ft.getSequence() + " " + activateException.getMessage());
					controller.checkTransferFinished();
				}
				engine.addWarning(activateException);
				continue;
			}
			
			// Resumes from the offset the receiver reported in its PENDING response.
			if (ft.getCheckpointPosition() > 0)
				SetLocation.write(this, (byte) 1, ft.getCheckpointPosition());
			
			fpu = new FileProgressUpdater(ft);
			long sent = 0;
			
			// Encryption applies only when it is enabled and the file's absolute path is included.
			if (engine.isFileEncryptionEnabled() && engine.isFileIncludedForEncryption(ft.getFile().getAbsolutePath()) )
				sent = sendManifestAndFilesEncrypted(inputBuffer, outputBuffer, ft, cryptoService);	
			else
				sent = sendManifestAndFilesRaw(inputBuffer, ft);
			
			// On cancel, neither DataTerminator nor sendComplete is sent for this file.
			if (engine.isCancelled())
				break;
			
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": Completed " + ft);
			// For encrypted files, sent counts ciphertext bytes, padding included.
			DataTerminator.write(this, (byte) 1, sent);
			ft.sendComplete();
		}
	}
	
	/**
	 * Every chunk passes through one CryptoService, so finalizeBuffer at the end emits what
	 * remains of the cipher. On resume, adjustEncrytedCheckpointPosition returns how far into the
	 * first buffer the checkpoint lies. The first chunk is encrypted whole, and that many
	 * ciphertext bytes are dropped from its front. Example: an offset of 300 with 15808 encrypted
	 * bytes sends 15508 bytes starting at byte 300.
	 */
	protected long sendManifestAndFilesEncrypted(ByteBuffer inputBuffer, ByteBuffer outputBuffer, FileTransfer ft, CryptoService cryptoService) throws Exception
	{
		int amt = 0;
		long sent = 0;
		int encryptedAmt = 0;
		int offsetIn1stBuffer = 0;
		byte[] outputDataArray;
		
		if (logger.isLoggable(FINEST))
			logger.finest(toString() + ": Transferring file with package encryption enabled");
		
    	// if we are restarting, we need to bump back the checkpoint to the nearest boundary of encryption blocks
		if ( ft.getCheckpointPosition() > 0 ) {
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": This is a resume operation, checkpoint at " + ft.getCheckpointPosition());

			offsetIn1stBuffer = ft.adjustEncrytedCheckpointPosition(bufferSize);
			
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": adjusted initial file offset to encryption blocks boundary by " + offsetIn1stBuffer);		
			
			amt = ft.sendData(inputBuffer);
			
		    if (amt > 0) {
		    	//flip the read buffer for encryption
		    	inputBuffer.flip();
		    	encryptedAmt = cryptoService.encryptBuffer(inputBuffer, outputBuffer);
		    	outputBuffer.flip(); // prepare for reading
			    
		    	//quickly adjust the encrypted buffer to send from the checkpoint block
		    	encryptedAmt = encryptedAmt - offsetIn1stBuffer;
		    	sent += encryptedAmt;

		    	// The data starts mid-buffer, so it is copied into its own array to send from
		    	// index 0.
		    	outputDataArray = new byte[encryptedAmt];
		    	System.arraycopy(outputBuffer.array(), offsetIn1stBuffer, outputDataArray, 0, encryptedAmt);
		    	
		    	ByteBuffer tmpOutputBuffer = ByteBuffer.wrap(outputDataArray);
		    	sendManifestAndFileBuffer(tmpOutputBuffer, encryptedAmt);		
				inputBuffer.clear(); // Prepare buffer for being filled
				outputBuffer.clear();
				amt = ft.sendData(inputBuffer);
		    }
		}
		else amt = ft.sendData(inputBuffer);
		
		while (amt > 0)
		{
		    //flip the read buffer
			inputBuffer.flip();
			
		    // Do the encryption
		    encryptedAmt = cryptoService.encryptBuffer(inputBuffer, outputBuffer);

		    // Flip the output buffer so that it can be read and sent
		    outputBuffer.flip();
		    
			sent += encryptedAmt;
			
			sendManifestAndFileBuffer(outputBuffer, encryptedAmt);
			if (engine.isCancelled())
					break;
			inputBuffer.clear(); // Prepare buffer for being filled
			outputBuffer.clear();
			amt = ft.sendData(inputBuffer);
		}
		
		// Finalization runs only when not cancelled; its output, if any, is sent and counted in
		// sent.
		if (!engine.isCancelled())
		{
	       	// End of file reached
		    // Finalize encryption and get the results
		    encryptedAmt = cryptoService.finalizeBuffer(outputBuffer);	
		    if (encryptedAmt > 0 ) 
		    {
		    	sent += encryptedAmt;
		    	outputBuffer.flip(); // prepare for reading
		    	sendManifestAndFileBuffer(outputBuffer, encryptedAmt);
		    }
		}
	
		return sent;
	}
	
	/**
	 * Same as sendFilesBuffer, but writes on the data channel's handle 1.
	 */
	protected void sendManifestAndFileBuffer(ByteBuffer outputBuffer, int encryptedAmt) throws Exception
	{
		engine.throttle(encryptedAmt);
		fpu.setPendingAcknowledgementAmount(encryptedAmt);
		StreamData.write(this, (byte)1, outputBuffer, fpu);
	}


	/**
	 * Sends each chunk as ft.sendData filled it, adding its size to sent before the write; a count
	 * of 0 or less ends the loop.
	 */
	protected long sendManifestAndFilesRaw(ByteBuffer inputBuffer, FileTransfer ft) throws Exception
	{
		int amt;
		long sent = 0;
		
		// Raw send without encryption
		amt = ft.sendData(inputBuffer);
		
		while (amt > 0)
		{
			sent += amt;
							
			sendManifestAndFileBuffer(inputBuffer, amt);
			if (engine.isCancelled())
				break;
			inputBuffer.clear();
			amt = ft.sendData(inputBuffer);
		}

		return sent;
	}
	
	
	/**
	 * Data-channel receive loop, one element at a time. Incoming data collects in a 1 MiB holding
	 * buffer. Raw data is written to the current file once 512 KiB is held; encrypted data is
	 * decrypted once at least bufferSize bytes are held. Manifest elements register files and
	 * build the response, and DataTerminator drains the buffer and commits the file.
	 */
	private void receiveManifestAndFiles() throws Exception
	{
		ManifestResponse mresp = null;
		FileDescriptor fdesc = null;
		ByteBuffer outputBuffer = null;
		ByteBuffer holdingBuffer = null;
		holdingBuffer = ByteBuffer.wrap(new byte[1048576]);
		holdingBuffer.clear();
		CryptoService cryptoService = null;
		boolean isPackageEncryptionEnabled = engine.isFileEncryptionEnabled();
		
		if(isPackageEncryptionEnabled) {
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": Preparing cipher for decryption of downloaded files");
			// Decryption uses the JCE provider with the same file password, and an output buffer
			// 1000 bytes larger than bufferSize.
			cryptoService=CryptoServiceFactory.GetInstance().getCryptoService(ProviderType.JCE);
			cryptoService.initEncryption(engine.getFileEncryptionPassword());
			outputBuffer = ByteBuffer.wrap(new byte[bufferSize + 1000]);
		}

		FileTransfer currentFileTransfer = null;

		while (!isFinished())
		{
			try
			{
				DataElement de = DataElement.read(this);
				if (de instanceof StreamData)
				{
					StreamData data = (StreamData)de;

					holdingBuffer.put(data.getData());
					
					boolean performEncryption = false;
					
					if(isPackageEncryptionEnabled){					
						if(currentFileTransfer.isIncludedForEncryption())
							performEncryption = true;
					}
					
					if(performEncryption )
					{
					    if (holdingBuffer.position() >= bufferSize ){
					    	  decryptReceivedBuffer(outputBuffer, holdingBuffer, cryptoService, currentFileTransfer, false);	
					    }
					 }
					else {// Raw receive
						// Example: 34 chunks of 15800 bytes hold 537,200 bytes, at least 524,288,
						// so they are written and the buffer is cleared.
						if (holdingBuffer.position() >= 512*1024)
						{
							if (logger.isLoggable(FINEST))
								logger.finest(toString() + ": Flushing holding buffer, current size: " + holdingBuffer.position());
							holdingBuffer.flip();
							currentFileTransfer.receiveData(holdingBuffer);
							holdingBuffer.clear();
						}
					}
				}
				else if (de instanceof StreamActivate)
				{
					StreamActivate sa = (StreamActivate) de;
					// The activated sequence becomes the current file for all data until the next
					// DataTerminator; receiveActivate receives the shared directory lock.
					currentFileTransfer = controller.getFile(sa.getFile());
					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": Processing " + currentFileTransfer);
					currentFileTransfer.receiveActivate(mkdirsLock);
				}
				else if (de instanceof ManifestInfo)
				{
					// Descriptors, like responses on the send side, can span several ManifestInfo
					// elements, so they accumulate in one FileDescriptor.
					if (fdesc == null)
						fdesc = new FileDescriptor((ManifestInfo)de);
					else
						fdesc.append((ManifestInfo)de);
					
					while (fdesc.getNextDescriptor())
					{
						String filename = fdesc.getName();
						
						filename = verifyFilePathForWindows(filename);
						
						// A name that is absolute or resolves outside the destination throws,
						// which ends the stream.
						if (!isWithinDestination(filename))
							throw new IOException("Invalid file name in manifest: " + filename);
						
						boolean performEncryption = false;
						
						if(isPackageEncryptionEnabled)
						{
							// Inclusion is decided on the path the file will have under the
							// destination.
							String absolutePath = engine.getDestination() + "/" + filename;
							performEncryption = engine.isFileIncludedForEncryption(absolutePath);
						}						
							
						if (logger.isLoggable(FINEST))
							logger.finest(toString() + ": File - " + filename + " to be included for encrytion - " 
								 + performEncryption);
						
						// Each accepted file gets a response added to mresp, which exists only
						// once an ActivateManifest has arrived.
						FileTransfer ft = controller.addFileToTransfer(fdesc.getSequence(), filename, fdesc.getMode(), fdesc.getSize(), fdesc.getMtime(), 
								fdesc.getChkp_candidate() == 1, performEncryption);
						mresp.addResponse(new FileResponse(ft));
					}
				}
				else if (de instanceof ManifestTerminator)
				{
					// Flushes the queued responses and echoes a terminator on this stream's
					// handle.
					mresp.flush();
					ManifestTerminator done = new ManifestTerminator(handle);
					done.write(this);
				}
				else if (de instanceof DataTerminator)
				{
					// FileComplete is written before the remaining held bytes are drained and the
					// file is committed.
					FileComplete.write(this, (byte)de.getHandle(), currentFileTransfer.getSequence(), currentFileTransfer.getSize());

					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": Processing remaining holding buffer: " + holdingBuffer.position());
					
					if (holdingBuffer.position() > 0)
					{
						
						boolean isIncludedForEncryption = currentFileTransfer.isIncludedForEncryption();
						
						if (isPackageEncryptionEnabled && isIncludedForEncryption)
						{

							// The final call passes true, so any trailing partial chunk is
							// decrypted as well.
							decryptReceivedBuffer(outputBuffer, holdingBuffer, cryptoService, currentFileTransfer, true);
								
							holdingBuffer.clear();
						}
						else // Raw receive
						{
							holdingBuffer.flip();
							currentFileTransfer.receiveData(holdingBuffer);
							holdingBuffer.clear();
						}
					}
					currentFileTransfer.receiveCommit();
					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": Completed " + currentFileTransfer);
					try
					{
						controller.checkTransferFinished();
					}
					catch (Exception e) {}
				}
				else if (de instanceof ActivateManifest)
				{
					mresp = new ManifestResponse(this, handle);
				}
				else if (de instanceof KeepAlive)
				{
					//	Do nothing, we got something off the network, 
					//  that is all that matters 
					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": Received a data channel keepalive");
				}
			}
			catch (InterruptedException e) {}
			catch (Exception e)
			{
				// On failure, an open channel of the current file is closed before the exception
				// is rethrown; the same close runs after a normal loop exit.
				if (currentFileTransfer != null)
					if (currentFileTransfer.fileChannel != null)
						if(currentFileTransfer.fileChannel.isOpen())
							currentFileTransfer.fileChannel.close();
				throw e;
			}
		}
		
		if (currentFileTransfer != null)
			if (currentFileTransfer.fileChannel != null)
				if(currentFileTransfer.fileChannel.isOpen())
					currentFileTransfer.fileChannel.close();
	}

	/**
	 * Backslashes become forward slashes only when the controller variable remote_system_type is
	 * "windows". Example: dir\a.txt becomes dir/a.txt.
	 */
	private String verifyFilePathForWindows(String filename)
	{
		String safeFilename = filename;
		if ("windows".equals(controller.getVariable("remote_system_type")))
			safeFilename = filename.replaceAll("\\\\", "/"); // replace each backslash with a forward slash.
		return safeFilename; 
	}

	/**
	 * Rejects null, absolute and slash-led names, then requires the normalized path to lie
	 * strictly inside the destination. Example: "../x" escapes and gives false, "a/../b" gives
	 * true, and "." normalizes to the destination itself and gives false.
	 */
	private boolean isWithinDestination(String filename)
	{
		if (filename == null || new java.io.File(filename).isAbsolute() || filename.startsWith("/"))
			return false;
		Path base = Paths.get(String.valueOf(engine.getDestination())).toAbsolutePath().normalize();
		Path target = base.resolve(filename).normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Expects holdingBuffer in write mode, with its position equal to the bytes held. Full
	 * bufferSize chunks are decrypted and written; when finalizing, the remainder is decrypted
	 * too, and compact keeps any leftover for the next call. Example: 40000 held with bufferSize
	 * 15800 decrypts two chunks (31600) and keeps 8400, which a finalizing call also decrypts.
	 */
	protected void decryptReceivedBuffer(ByteBuffer outputBuffer,
			ByteBuffer holdingBuffer, CryptoService cryptoService,
			FileTransfer currentFileTransfer, Boolean finalizeBuffer)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException, IOException {

		if (logger.isLoggable(FINEST))
			logger.finest(toString() + ": decrypting holding buffer:  " +  holdingBuffer.position() + " bytes");
       	
       	// Both callers arrive with data held, so the flip normally runs.
       	if (holdingBuffer.position() > 0 ) holdingBuffer.flip(); // flip the holding buffer
       	       		
       	while ((holdingBuffer.limit() - holdingBuffer.position()) >= bufferSize) {
       		if (logger.isLoggable(FINEST))
       			logger.finest(toString() + ": decryption processing buffer from  " + holdingBuffer.position() +  " to " + (holdingBuffer.position() + bufferSize));
			
       		int length = cryptoService.decryptBuffer(holdingBuffer, holdingBuffer.position(), bufferSize, outputBuffer);
       		
       		holdingBuffer.position(holdingBuffer.position() + bufferSize);

       		if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": decrypted to size: " + length);

       		outputBuffer.flip();
       		currentFileTransfer.receiveData(outputBuffer);
       		outputBuffer.clear();
       	}

       	if (finalizeBuffer && (holdingBuffer.limit() > holdingBuffer.position())) {
       		int lenToProcess = holdingBuffer.limit() - holdingBuffer.position();
			if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": decrypting last block from  " + holdingBuffer.position() +  " to " + (holdingBuffer.limit()));
			
       		int length = cryptoService.decryptBuffer(holdingBuffer, holdingBuffer.position(), lenToProcess, outputBuffer);
       		
       		holdingBuffer.position(holdingBuffer.position() + lenToProcess);
			
       		if (logger.isLoggable(FINEST))
				logger.finest(toString() + ": decrypted last block to size: " + length);
       		
       		outputBuffer.flip();
       		currentFileTransfer.receiveData(outputBuffer);
       		outputBuffer.clear();
       	}
       	
       	// keep the unprocessed bytes and prepare the holding buffer for more data
       	holdingBuffer.compact();
		if (logger.isLoggable(FINEST))
			logger.finest(toString() + ":holding buffer left over bytes: " +  holdingBuffer.position());
       }
	
	/**
	 * Per-handle receive loop. For each StreamActivate it ensures the directory exists, works out
	 * the resume offset from the checkpoint file and writes the data to the work file. The
	 * checkpoint is refreshed after each 1 MiB. On DataTerminator the work file is moved into
	 * place.
	 */
	private void receiveFiles() throws Exception
	{
		while (!isFinished())
		{
			try
			{
				DataElement de = DataElement.read(this);
				if (de instanceof StreamActivate)
				{
					StreamActivate sa = (StreamActivate)de;
					FileTransfer ft = controller.getFile(sa.getFile());
					engine.preFile(ft);

					if (logger.isLoggable(FINEST))
						logger.finest(toString() + ": Processing " + ft);

					//	We always need to make sure that the directory exists
					String destinationDir = ft.getFile().getParentFile().getAbsolutePath();
					java.io.File destdir = new java.io.File(destinationDir);
					// The lock is static, so directory creation is serialized across all streams;
					// a failed mkdirs is accepted if the directory exists afterwards.
					synchronized(mkdirsLock)
					{
						if (!destdir.exists())
							if (!destdir.mkdirs() && !destdir.exists())	
								throw new CannotCreateDirectoryWarning("Cannot create directory: " + destinationDir, destinationDir);
					}
					
					String filename = destinationDir + "/" + ft.getFileString();
					String workFilename = ft.getWorkFilename();
					String checkpointFilename = ft.getCheckpointFilename();

					java.io.File checkpoint = new java.io.File(checkpointFilename);
					java.io.File workfile = new java.io.File(workFilename);
					OutputStream file;
					
					long checkpointPosition=0;
					// Fast mode truncates the work file and skips the StreamSend handshake, the
					// checkpoint resume and the FileComplete reply.
					if (sa.isFastMode())
					{
						file = new BufferedOutputStream(new FileOutputStream(workFilename, false));
						de = null;
					}
					else
					{
						// The checkpoint holds two lines: bytes written and expected file size. A
						// size mismatch, a work file of a different length or an unparsable line
						// discards both files and restarts at 0.
						if (checkpoint.exists() && workfile.exists())
						{
							if (logger.isLoggable(FINEST))
								logger.finest(toString() + ": Checkpoint and workfile exist: " + checkpointFilename + " " + workFilename);
							BufferedReader in = new BufferedReader(new FileReader(checkpointFilename));
							try
							{
								checkpointPosition = Long.parseLong(in.readLine());
								long filesize = Long.parseLong(in.readLine());
								in.close();
								if (filesize != ft.getSize() || checkpointPosition != workfile.length())
								{
									if (logger.isLoggable(FINEST))
										logger.finest(toString() + ": Checkpoint does not match workfile: " + filesize + " <> " + ft.getSize() + " or " + checkpointPosition + " <> " + workfile.length());
									checkpointPosition = 0;
									checkpoint.delete();
									workfile.delete();
								}
							}
							catch (NumberFormatException  discard)
							{
								in.close();
								if (logger.isLoggable(WARNING))
									logger.warning(toString() + ": Checkpoint corrupt: " + discard);
								checkpointPosition = 0;
								checkpoint.delete();
								workfile.delete();
							}
						}

						// Tells the sender where to start; 0 means a fresh transfer.
						StreamSend.write(this, handle, checkpointPosition);
						de = null;
						if (checkpointPosition > 0)
						{
							// Keep-alives are skipped, and the first other element is expected
							// to be SetLocation. If anything else comes, the data is
							// treated as starting at 0.
							do
							{
								de = DataElement.read(this);
							}
							while (de instanceof KeepAlive);
							if (de instanceof SetLocation)
							{
								if (checkpointPosition != ((SetLocation)de).getLocation())
									;
								de = null;
								engine.filePosition(ft, checkpointPosition);
							}
							else
							{
								checkpointPosition = 0;
							}
						}
						if (logger.isLoggable(FINEST))
							logger.finest(toString() + ": Seek to " + checkpointPosition + " of " + ft);

						// Appends when resuming, otherwise truncates; when SetLocation was
						// missing, the offset was reset to 0 above, so the file starts over.
						file = new BufferedOutputStream(new FileOutputStream(workFilename, checkpointPosition > 0));
					}
					ByteBuffer holding = ByteBuffer.wrap(new byte[1081344]);	//	1M + 32K
					holding.clear();
					
					long totalRead = 0;
					
					if (de == null)
						de = DataElement.read(this);
					// Keep-alives between data elements are skipped; the first element that is
					// neither ends the data.
					while (de instanceof StreamData || de instanceof KeepAlive)
					{
						if (de instanceof StreamData)
						{
						
							StreamData data = (StreamData)de;

							int amt = data.getData().remaining();
	
							holding.put(data.getData());
							engine.fileProgress(ft, amt);
							// Each 1 MiB flush writes the data and rewrites the checkpoint with
							// the absolute offset. Example: resuming at 2,097,152, the first flush
							// of 1,048,576 bytes records 3,145,728.
							if (holding.position() >= 1024 * 1024)
							{
								int length = holding.position();
								holding.flip();
	
								PrintWriter checkpointWriter = new PrintWriter(checkpointFilename);
	
								file.write(holding.array(), 0, length);
								file.flush();
								totalRead += length;
								checkpointWriter.println(totalRead + checkpointPosition);
								checkpointWriter.println(ft.getSize());
								checkpointWriter.close();
	
								holding.clear();
							}
						}
						de = DataElement.read(this);
					}
					// If anything other than DataTerminator ends the data, the work file and
					// checkpoint stay in place and the file is not marked transferred.
					if (de instanceof DataTerminator)
					{
						int length = holding.position();
						holding.flip();

						file.write(holding.array(), 0, length);
						file.close();
						
						totalRead += length;
						holding.clear();
	
						if (!sa.isFastMode())
							FileComplete.write(this, handle, ft.getSequence());
						if (logger.isLoggable(FINEST))
							logger.finest(toString() + ": Completed " + ft);
						// The checkpoint is removed and any existing target deleted before the
						// rename.
						checkpoint.delete();
						java.io.File newname = new java.io.File(filename);
						if (newname.exists())
						{
							if (logger.isLoggable(FINEST))
								logger.finest(toString() + ": Deleting existing file " + newname.getAbsolutePath());
							newname.delete();
						}
						// If the rename fails, the work file is copied instead. If the copy cannot
						// open its streams, a warning is added and the file still counts as
						// transferred. continue then skips the modification time and the
						// completion check for this element.
						if (!workfile.renameTo(newname))
						{
			    			if (logger.isLoggable(FINEST))
			    				logger.finest(toString() + ": Could not rename " + workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());
			    			FileInputStream fis;
			    			FileOutputStream fos;
			    			try
			    			{
			    				fis = new FileInputStream(workfile);
			    				fos = new FileOutputStream (newname);
			    			}
			    			catch (IOException ie)
			    			{
			    				if (logger.isLoggable(WARNING))
			    					logger.warning(toString() + ": Could not copy " + workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());
			    				engine.addWarning(new TransferWarning("Could not rename '" + workfile.getAbsolutePath() + "' to '" + newname.getAbsolutePath() + "': " + ie.getMessage()));
			    				ft.setTransferred();
			    				engine.postFile(ft);
			    				continue;
			    			}
			    			if (logger.isLoggable(FINEST))
			    				logger.finest(toString() + ": Copying " + workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());
			    			byte[] inbuf = new byte[8192];
			    			int n;
			    		    while((n = fis.read(inbuf)) != -1)
			    				fos.write(inbuf, 0, n);
			    		    fis.close();
			    		    fos.close();
			    		    if (!workfile.delete())
			    		    {
			    		    	if (logger.isLoggable(WARNING))
			    		    		logger.warning(toString() + ": Could not delete " + workfile.getAbsolutePath());
			    		    	engine.addWarning(new TransferWarning("Could not remove workfile '" + workfile.getAbsolutePath() + "'"));
			    		    }
						}
		    			if (logger.isLoggable(FINEST))
		    				logger.finest(toString() + ": Setting last modified time of " + newname.getAbsolutePath() + " to " + new Date(ft.getLastModifiedAt()));
		    			// The stored time is multiplied by 1000 because setLastModified takes
		    			// milliseconds.
		    			newname.setLastModified(ft.getLastModifiedAt() * 1000);
					}
					holding = null;
					
					if (de instanceof DataTerminator)
					{
						ft.setTransferred();
						engine.postFile(ft);
					}
				}
			}
			catch (InterruptedException e2) {}
			// Runs after each handled element unless skipped above; its exceptions are swallowed.
			try
			{
				controller.checkTransferFinished();
			}
			catch (Exception e) {}
		}
	}
	
	public void handleMessage(HashMap<String, String>data) throws Exception
	{
		controller.handleMessage(data);
	}

	/**
	 * Changes the chunk size used for later sends, for decryption and for the buffer-flush
	 * thresholds.
	 */
	protected void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * Default chunk size in bytes; the send paths may lower it to the bandwidth throttle.
	 */
	protected int bufferSize = 15800;
	/**
	 * Static, so it is shared by every DataStream in the process.
	 */
	private static Object mkdirsLock = new Object();
}
