package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionAbortedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.TimedOutException;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileWriter;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpSession {

  // Payload size requested for the session
  private int  requestedPayloadSize;

  // time to sleep on each cycle of park() 
  private long finestParkNanos = 0L;

  // time to sleep on each cycle of sleep() 
  private long finestSleepNanos = 0L;
  
  // Flag to use thread.sleep versus locksupport.parkNanos
  private boolean useLockSupport = false;

  // Sync object used to control access to the buffers
  private final Object bufferLock = new Object();

  // This is the complete set of possible values for the UdpSession state variable.
  enum State {
      IDLE,                       // Completely reset, needs connect operation
      CONNECTING,
      CONNECT_CMPLT_WAIT,
      ACCEPTING,
      ACCEPT_CMPLT_WAIT,
      PMTU_DETERMINATION_SERVER,
      PMTU_DETERMINATION_CLIENT,
      PMTU_RESULT_WAIT_CLIENT,
      CONNECTED,
      CLOSE_PENDING,
      CLOSING,
      CLOSE_WAIT,
      TERMINATING   // Session is being terminated
  };

  UdpTrace          traceCtx;

  ReentrantLock lock;
  Condition event;

  IOException lastError;

  InetSocketAddress remoteAddress;
  InetSocketAddress relayAddress;

  DatagramSocket socket;
  DatagramChannel channel;

  // Fields protected by the mutex
  State state;

  // Terminating flag, set by the terminate() routine
  boolean udpTerminating;

  // Table of connections multiplexed over this session
  UdpConnection [] connectionTable;

  // Thread used for handling udp data.
  UdpThread udpThread;

  // Session level logging mechanism
  Logger sessionLog;

  int    udpAggressiveness;

  long   udpMinBandwidth;

  long   udpMaxBandwidth;

  // Tickle settings
  int    tickleInterval;
  double tickleThreshold;
  
  // Port number (and port range)to which the udp socket should bind
  int    localUdpPortNumber;
  int    localUdpPortRange;

  //---------------------------------------------------------------------
  // The following members are CONNECTION PROTOCOL level data
  //---------------------------------------------------------------------

  // These are initialized by connect()
  int    protocolVersion;
  int    payloadSize;
  int    curr_ack_seq;
  int    curr_cnct_seq;
  int    last_ack_seq;

  // Following are used for tracking overall recv connection statistics
  long   cpktsReceived;
  long   cpktBytesReceived;

  // Following are used for tracking overall send connection statistics
  long   cpktsSent;
  long   cpktBytesSent;
  long   cpktsResent;
  long   cpktBytesResent;

  // Following are used for tracking overall acked counters
  long   cpktsAcked;
  long   cpktBytesAcked;

  // Following are used for tracking overall rejected packet counters
  long   cpktsRejectedDuplicate;
  long   cpktsRejectedLeft;
  long   cpktsRejectedRight;

  //-------------------------------------------------------------------
  // These values make up the INBOUND PACKET PROCESSING WINDOW
  //-------------------------------------------------------------------
  // High water mark of the entire connection recv side's packet queues
  int  recvWindowHighWaterMark;

  DatagramBuffer [] recvWindow;

  // Current receive sequence
  int  recvCurrentSeq;
  // The last ACK packet acknowleged by the sender
  int  lastAckAcknowlegedSeq;
  // Next sequence expected from the sender
  int  nextSenderSeq;

  //-------------------------------------------------------------------
  // These values make up the OUTBOUND PACKET SEND WINDOW
  //-------------------------------------------------------------------
  // High water mark of the entire connection send side's packet queues
  int  sendWindowHighWaterMark;
  // Keeps track of how many times the send window gets filled up
  int  sendWindowFilledCount;

  // This is the actual send window from which packets are accessed
  //  for checking
  DatagramBuffer [] sendWindow;

  // Left edge sequence of the send window
  int  sendWindowLeftSeq;
  // Initial value of the send window starting sequence
  int  sendInitialSeq;
  // Sequence number to use on the next frame for sending
  int  sendCurrentSeq;

  // Time at which the next frame may be sent
  long nextSendTime;

  // Maximum interval between sending packets.
  long maxSendInterval;
  // Minimum interval between sending packets.
  long minSendInterval;

  // Number of shutdown attempts left
  int    shutdownAttemptCount;

  //-------------------------------------------------------------------
  // These values make up the DYNAMIC BANDWIDTH MANAGEMENT system
  //-------------------------------------------------------------------

  // Current smoothed average round-trip-time
  int    averageRoundTripTime;

  // Send rate info
  protected send_rate_info [] sri_array;

  // burst_quantum specifies how often we should add a delay when sending packets
  int    burstQuantum;

  // The following contain info needed to calculate average round trip time
  rtt_info [] rtt_info_array;

  // Resizable buffer handler
  Buffers buffers;

  // Microsecond timer
  MicrosecondTimer usTimer;

  // Support for change events
  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  //---------------------------------------------------------------------------
  // Name....: dumpTrace
  // Desc....: Dump the trace records to the given writer
  //---------------------------------------------------------------------------
  public void dumpTrace(FileWriter fileWriter, String idTag) {
    try {
      traceCtx.udp_trace_print(payloadSize, idTag, fileWriter);
    }
    catch (IOException ioe) {
      // Nothing to do if trace isn't written
    }
  }

  /* Averages the timing samples, ignoring the samples that lie at or above
   * one standard deviation over the mean, so that spurious long waits do
   * not distort the result.
   */
  private long getStatisticallyValidAverageTime(long [] sample) {
    long sum = 0;
    long squaredSum = 0;
    
    // Get the key values
    int sampleSize = sample.length;
    for(int i = 0 ; i < sampleSize ; i++) {
      sum += sample[i];
      squaredSum += (sample[i] * sample[i]);
    }
    // An empty array throws ArithmeticException here, so callers must pass at least one sample.
    // The variance uses integer division. For example, samples 10,10,10,50 give average 20,
    // squaredSum/4 = 700, dev 700-400 = 300, stdDev 17 and a cutoff of 37. The three 10s are kept
    // and the result is 10.
    long average = sum / sampleSize;
    double dev = (squaredSum /sampleSize) - (average * average);
    long stdDev = (long) Math.sqrt(dev);

    int validSamples = 0;
    sum = 0;
    squaredSum = 0;
    for(int i = 0 ; i < sampleSize ; i++) {
      // The test is strict, so if every sample is equal, stdDev is 0 and nothing passes. The
      // overall average is then returned unchanged.
      if (sample[i] < (average + stdDev)) {
        sum += sample[i];
        squaredSum += (sample[i] * sample[i]);
        validSamples++;
      }
    }
    if (validSamples > 0) {
      average = sum/validSamples;
    }
    return(average);
  }

  //---------------------------------------------------------------------------
  // Name....: connect
  //---------------------------------------------------------------------------
  public void connect (InetSocketAddress address, int timeout) 
    throws IOException {

    int i;
    
    try {
      lock();

      if (state != State.IDLE)
        throw new IOException ("Session has already been connected.");

      remoteAddress = address;
      
      // remoteAddress keeps the agent's own address, while the socket is connected to the relay
      // when one is set.
      if (relayAddress != null)
        address = relayAddress;

      try {
        // Open a channel and connect to address
        channel = DatagramChannel.open();
        channel.connect (address);
        socket = channel.socket();

        // Figure out a local binding port, if one was specified
        if (localUdpPortNumber > 0) {
          // When one is specified, disconnect, close, then reopen
          //  and try binding to specific ports
          channel.disconnect();
          // A closed socket cannot be bound again, so a fresh channel is opened before binding to
          // a chosen port.
          socket.close();

          channel = DatagramChannel.open();
          socket = channel.socket();

          // Get the local address that will be bound to the port
          InetAddress localAddress = socket.getLocalAddress();

          // Remote addresses search the configured port range; local
          //  addresses get an ephemeral port
          if (!isThisMyIpAddress(address.getAddress())) {
            // Increment the local port number until a free port is found
            //  starting with the base and working up to the max range specified
            //
            for (i = localUdpPortNumber; ; i++) {
              try {
                sessionLog.finer("Trying to bind to " + localAddress.getHostAddress() + ":" + i);
                socket.setReuseAddress(false);
                socket.bind(new InetSocketAddress(localAddress, i));
                channel.connect (address);
                sessionLog.finer("Bound to " + i);
                break;
              }
              catch (BindException e) {
                socket.close();
                // Ports localUdpPortNumber through localUdpPortNumber + localUdpPortRange are
                // tried, both ends included. For example, base 5000 with range 10 tries 5000 to
                // 5010.
                if ((i + 1) > (localUdpPortNumber + localUdpPortRange))
                    throw new IOException ("Cannot find a free UDP port in the range " + localUdpPortNumber + "-" + (localUdpPortNumber + localUdpPortRange));

                // The failed socket was closed above, so each retry needs a new channel.
                channel = DatagramChannel.open();
                socket = channel.socket();
              }
            }
          }
          else {
            // Bind to a new ephemeral port
            //
            try {
              sessionLog.finer("Trying to bind to " + localAddress.getHostAddress() + ":0");
              socket.setReuseAddress (false);
              socket.bind(new InetSocketAddress(localAddress, 0));
              channel.connect (address);
              sessionLog.finer("Bound to " + socket.getLocalPort());
            }
            catch (BindException e) {
              socket.close();
              throw new IOException("Cannot bind to a free UDP ephemeral port");
            }
          }
        }
        // Non-blocking mode is set only after every bind path has succeeded.
        channel.configureBlocking (false);
      }
      catch (IOException e) {
        // Cleanup on any setup failure, so no half-open socket is left before the error is
        // rethrown.
        if (socket != null && !socket.isClosed())
          socket.close();
        if (channel != null && channel.isOpen())
          channel.close();

        sessionLog.severe ("Unable to initialize datagram socket:  " + e.getMessage()); 
        throw e;
      }

      // Calculate the timing to be input into the wait routine
      int sampleSize = 20;
      long [] samples = new long[sampleSize];
      long lockSupportTime = 0;
      long sleepTime = 0;
      long start;
      long end;
      // Measure the time to park
      for (i = 0 ; i < sampleSize ; i++) {
        // usTimer counts microseconds, so each sample is in microseconds. The factor of 1000 below
        // converts the averages to nanoseconds.
        start = usTimer.get();
        LockSupport.parkNanos(1000);
        end = usTimer.get();
        samples[i] = end - start;
      }
      lockSupportTime = getStatisticallyValidAverageTime(samples);
      
      // Measure the time to sleep
      for (i = 0 ; i < sampleSize ; i++) {
        start = usTimer.get();
        try {
           Thread.sleep(1);
        } catch (InterruptedException ex) {
          // Ignored, the sample is still taken
        }
        end = usTimer.get();
        samples[i] = end - start;
      }
      sleepTime = getStatisticallyValidAverageTime(samples);

      // Determine which timing method has a lower floor
      if (sleepTime < lockSupportTime) {
        this.finestParkNanos = sleepTime * 1000L;
        this.useLockSupport = false;
      }
      else {
        this.finestParkNanos = lockSupportTime * 1000L;
        this.useLockSupport = true;
      }
      this.finestSleepNanos = sleepTime * 1000L;
      // Put these values in the trace file for reference
      traceCtx.udp_trace (UdpTrace.TRACE_RECORD_TYPES.JAVA_WAIT_METHOD, 
                          (this.useLockSupport ? (short) 0 : (short) 1), (short) -1, (short) -1, 
                          this.finestParkNanos, 0, 0);


      // Start the udp thread
      udpThread = new UdpThread();
      // The UDP thread is started before the sequence and window values below are set. Those
      // values are still assigned while this thread holds the session lock.
      udpThread.start();

      // Derive a non-zero initial sequence from the timer
      //
      while (sendInitialSeq == 0) {
        // Keeps only the low 8 bits of the microsecond timer and scales them by 2^22 (0x40000000
        // >> 8), so the seed is 0 to 255 * 4194304 and always fits in a positive int. For example,
        // a low byte of 3 gives 12582912. A low byte of 0 gives 0, so the loop reads the timer
        // again until it gets a non-zero seed.
        long currTime = usTimer.get();	
        sendInitialSeq = ((int)(((currTime&0xff) * 0x40000000L) >> 8));
      }

      sendCurrentSeq = sendInitialSeq;
      sendWindowLeftSeq = sendInitialSeq;

      // Init the receive and ack sequence values
      recvCurrentSeq = -1;
      nextSenderSeq = -1;
      lastAckAcknowlegedSeq = -1;
      curr_ack_seq = 0;
      last_ack_seq = -1;

      // Set the current protocol version and payload size
      protocolVersion = 6;
      payloadSize = this.requestedPayloadSize;

      // Initial window sizes
      setRecvWindowSize(128, (short)UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT.ordinal());
      setSendWindowSize(128, (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_CONNECT.ordinal());

      // Init send time so that first frame goes out at once
      nextSendTime = usTimer.get();

      // Clear out the open/close sequence numbers
      curr_cnct_seq = 0;

      // Try to send a CONNECT message.
      //
      lastError = null;
      setState(State.CONNECTING);
      enable_udp_send();

      // Now wait for the connection to instantiate
      if (timeout != 0) {
        try {

          if (timeout < 0) {
           event.await();
          }
          else {
            if(!event.await(timeout, TimeUnit.MICROSECONDS))
              { 
                // The session is reset to IDLE before the timeout is raised, so connect may be
                // called again.
                reset();
                throw new TimedOutException(); 
              }
          }
        }
        catch (InterruptedException ex) {
        }

        // If the state isn't 'connected', throw the appropriate exception
        //  in order to give the user a reason why
        if (state != State.CONNECTED && lastError != null) {
          // reset() may clear lastError, so the error is saved first.
          IOException savedError = lastError;
          reset();
          throw savedError;
        }
      }
    }
    finally {
      // The exception is swallowed so that an unlock failure never hides the exception already in
      // flight from the try block.
      try {
        unlock();
      }
      catch (IllegalMonitorStateException spe) { /* Ignore */ }
    }
  }

  //--------------------------------------------------------------------------
  // Name....: finishConnect
  //--------------------------------------------------------------------------

  public void finishConnect (int timeout)  
    throws IOException {
    try {
      lock();

      // IDLE is rejected first; the switch then waits only while a connect is still in progress.
      if (state == State.IDLE)
        throw new IOException ("The session is not in the correct state.");

      switch (state) {
        case CONNECTING:
        case CONNECT_CMPLT_WAIT:

        try {
          if (timeout < 0)
            event.await();
          else
            if(!event.await(timeout, TimeUnit.MICROSECONDS))
              throw new TimedOutException();
        }
        catch (InterruptedException ex) {
        }

        break;

        case CONNECTED:
          // An already-connected session returns at once and clears any stale error.
          lastError = null;
          break;

        default:
          // Any state past CONNECTED, or inside PMTU or accept handling, counts as an aborted
          // connect.
          throw new ConnectionAbortedException();
      }
    }
    finally {
      unlock();
    }
  }

  public InetSocketAddress getAgentAddress() {
    lock ();
    InetSocketAddress tmp = remoteAddress;
    unlock();
    return tmp;
  }

  public int getMaximumBandwidth() {
    int bw = 0;
    lock();
    if (udpMaxBandwidth != 0) {
      // udpMaxBandwidth times payloadSize, with no limit set, reports 1,000,000 packets per second
      // times payloadSize.
      bw = (int) (udpMaxBandwidth * payloadSize);
    }
    else {
      bw = (int) Math.ceil(1000000 * (double) payloadSize / 1.0);
    }
    unlock();
    return bw;
  }

  public void setMaximumBandwidth(long intCmdArg) {
    lock();
    // Zero or a negative value removes the maximum limit.
    if (intCmdArg <= 0)
      udpMaxBandwidth = 0;
    else {
      // payloadSize must be non-zero here. The packet count worked out in these lines is replaced
      // by the clamped byte value assigned below.
      udpMaxBandwidth = (long) (intCmdArg / payloadSize);
      if (udpMaxBandwidth < 1) udpMaxBandwidth = 1;
      if (udpMaxBandwidth > 100000) udpMaxBandwidth = 100000;
      if (udpMaxBandwidth < udpMinBandwidth) udpMinBandwidth = udpMaxBandwidth;

      // The value is clamped to the range 7400 to 1.48E09.
      int maxBW = (int) Math.ceil(1.48E09);
      int minBW = (int) Math.ceil(7400.0);

      if (intCmdArg < 0)
        intCmdArg = 0;
      else if (intCmdArg > maxBW)
        intCmdArg = maxBW;
      else if (intCmdArg < minBW)
        intCmdArg = minBW;

      udpMaxBandwidth = intCmdArg;
      // The minimum is pulled down whenever it would exceed the new maximum, so min <= max holds
      // while both are non-zero.
      if (intCmdArg != 0 && udpMinBandwidth != 0 && udpMaxBandwidth < udpMinBandwidth)
        udpMinBandwidth = udpMaxBandwidth;

      // Must redo the max and min send intervals
      minSendInterval = 0;
    }
    recompute_send_interval_limits();
    unlock();
  }

  public long getMinimumBandwidth() {
    int bw = 0;
    lock();
    if (udpMinBandwidth != 0) {
      bw = (int) (udpMinBandwidth * payloadSize);
    }
    else {
      // With no minimum set, this reports payloadSize * 5, which is 1,000,000 / 200,000 packets
      // per second.
      bw = (int) Math.ceil(1000000 * (double) payloadSize / 200000.0);
    }
    unlock();
    return bw;
  }

  public void setMinimumBandwidth(long intCmdArg) {
    lock();

    int minBW;
    int maxBW;
    minBW = (int) Math.ceil(100.0 * 74 / 1);
    maxBW = (int) Math.ceil(1.48E09);

    // Negative values become 0, meaning no minimum. Values from 0 up to 7400 become 7400, and
    // values above 1.48E09 are capped.
    if (intCmdArg < 0)
      intCmdArg = 0;
    else if (intCmdArg < minBW)
      intCmdArg = minBW;
    else if (intCmdArg > maxBW)
      intCmdArg = maxBW;

    udpMinBandwidth = intCmdArg;
    // The maximum is raised so that it never falls below the new minimum.
    if (intCmdArg != 0 && udpMaxBandwidth != 0 && udpMinBandwidth > udpMaxBandwidth)
      udpMaxBandwidth = udpMinBandwidth;

    // Must redo the max and min send intervals
    maxSendInterval = 0;
    recompute_send_interval_limits();
    unlock();
  }

  /**
   * These two values are read only by connect(), so they must be set before it runs to take
   * effect.
   */
  public void setLocalUdpPortNumber (int portNumber) {
    localUdpPortNumber = portNumber;
  }

  public void setLocalUdpPortRange (int portRange) {
    localUdpPortRange = portRange;
  }

  public int getAggressiveness() {
    lock();
    int tmp = udpAggressiveness;
    unlock();
    return tmp;
  }

  public void setAggressiveness(int intCmdArg) {
    lock();
    udpAggressiveness = intCmdArg;
    // The value is clamped to the range 0 to 2.
    if (udpAggressiveness < 0) 
      udpAggressiveness = 0;
    else if (udpAggressiveness > 2) 
      udpAggressiveness = 2;

    unlock();
  }

  public int getTickleInterval() {
    lock();
    int tmp = tickleInterval;
    unlock();
    return tmp;
  }

  public void setTickleInterval(int intCmdArg) {
    lock();
    tickleInterval = intCmdArg;
    // The value is clamped to the range 5 to 60.
    if (tickleInterval < 5) 
      tickleInterval = 5;
    else if (tickleInterval > 60) 
      tickleInterval = 60;

    unlock();
  }

  public double getTickleThreshold() {
    lock();
    double tmp = tickleThreshold;
    unlock();
    return tmp;
  }

  public void setTickleThreshold(int intCmdArg) {
    lock();
    tickleThreshold = intCmdArg;
    // The value is clamped to the range 1 to 10000.
    if (tickleThreshold < 1) 
      tickleThreshold = 1;
    else if (tickleThreshold > 10000) 
      tickleThreshold = 10000;

    unlock();
  }

  public int getBurstQuantum() {
    lock();
    int tmp = burstQuantum;
    unlock();
    return tmp;
  }

  public void setBurstQuantum(int intCmdArg) {
    lock();
    // A negative value falls back to 2000 rather than to the bound. Values above 10000 are capped
    // at 10000.
    if (intCmdArg < 0)
      burstQuantum = 2000;
    else if (intCmdArg > 10000) 
      burstQuantum = 10000;
    else 
      burstQuantum = intCmdArg;

    unlock();
  }

  public InetSocketAddress getRelay () {
    lock();
    InetSocketAddress tmp = relayAddress;
    unlock();
    return tmp;
  }

  public void setRelay (InetSocketAddress address) {
    lock ();
    relayAddress = address;
    unlock();
  }

  public UdpConnection create (byte handle) 
    throws IOException {

    UdpConnection cnp = null;
    try {
      lock.lock();

      // Connections may be created from the first connecting state up to CONNECTED, following enum
      // order. Closing and terminating states are refused.
      if (state == State.IDLE || state.ordinal() > State.CONNECTED.ordinal())
        throw new IOException ("Session has not been established yet.");

      // Find a free connection for the handle
      cnp = find_free_connection (handle);
      // find_free_connection is called with the session lock held, so no two callers can claim the
      // same slot.
      cnp.setState(UdpConnection.State.INITIALIZING);
    }
    finally {
      lock.unlock();
    }
    return (cnp);
  }

  //--------------------------------------------------------------------------
  // Name....: getStatistics
  //--------------------------------------------------------------------------

  public SessionStatistics getStatistics () {

    lock();

    // Copy connection-level statistics
    SessionStatistics stats = new SessionStatistics ();

    stats.pkts_received = cpktsReceived;
    stats.pkts_rejected_dup = cpktsRejectedDuplicate;
    stats.pkts_rejected_left = cpktsRejectedLeft;
    stats.pkts_rejected_right = cpktsRejectedRight;

    stats.pkts_resent = cpktsResent;
    stats.pkts_sent = cpktsSent;
    stats.pkts_acked = cpktsAcked;

    stats.send_window_filled_count = sendWindowFilledCount;
    stats.recv_window_hwm = recvWindowHighWaterMark;
    stats.send_window_hwm = sendWindowHighWaterMark;

    stats.bytes_received = cpktBytesReceived;
    stats.bytes_sent = cpktBytesSent;
    stats.bytes_resent = cpktBytesResent;
    stats.bytes_acked = cpktBytesAcked;

    unlock();
    return (stats);
  }

  //--------------------------------------------------------------------------
  // Name....: disconnect
  //--------------------------------------------------------------------------

  public void disconnect (int timeout) throws IOException {

    try {
      lock();

      // Set the shutdown attempts from the total timeout and the round trip time
      if (timeout < 0) {
        shutdownAttemptCount = 10;
      }
      else {
        // Attempts are spread across the timeout in milliseconds, each allowed the round-trip time
        // plus 20000 µs. For example, timeout 200 with a round-trip time of 0 gives 200000 / 20000
        // = 10 attempts. A result below 1 becomes 2, and a result above 10 becomes 10.
        shutdownAttemptCount = (int) (timeout * 1000L / (averageRoundTripTime + 20000L));
        if (shutdownAttemptCount < 1)
          shutdownAttemptCount = 2;
        else if (shutdownAttemptCount > 10)
          shutdownAttemptCount = 10;
      }

      switch (state) {
        case IDLE:
          throw new IOException ("Session not connected.");

        case CONNECTING:
        case CLOSE_WAIT:
        case CONNECT_CMPLT_WAIT:
        case CONNECTED:
          lastError = null;
          shutdown();

          // Wait while the shutdown is in progress
          try {
            // Each wait lasts 10000 µs. A wake with no signal ends the wait with
            // TimedOutException, and reset() is then not reached.
            while (state == State.CLOSE_PENDING || state == State.CLOSING) {
              if(!event.await(10000L, TimeUnit.MICROSECONDS)) {
                lastError = new TimedOutException();
                throw lastError;
              }
            }
          }
          catch (InterruptedException ex) {
          }

          reset();
        break;

        default:
          // States already closing, or still inside PMTU or accept handling, are left untouched.
          break;
      }

    }
    finally {
      unlock();
    }
  }

  //--------------------------------------------------------------------------
  // Name....: terminate
  // Desc....: Terminates a session without notifying anyone
  //--------------------------------------------------------------------------

  public void terminate () throws IOException {

    // getAgentAddress takes the lock itself, so it is called before the lock below is acquired.
    if(sessionLog.isLoggable(Level.FINEST)) {
        sessionLog.finest("Invoked UdpSession 'terminate()' method for address: " + getAgentAddress());
    }
    try {
      lock();
      udpTerminating = true;
      if (udpThread != null && udpThread.isAlive())
          reset();
    }
    finally {
      // The unlock happens only when this thread still holds the lock, which keeps the finally
      // block from throwing IllegalMonitorStateException.
      if( lock.isHeldByCurrentThread() ) {
        unlock();
      }
    }

    // abort runs outside the session lock, before the connections are torn down.
    abort(null);

    // Kill off all the connections
    if (connectionTable != null) {
      for (int i = 0; i < connectionTable.length; i++) {
        UdpConnection cnp = connectionTable [i];
        if (cnp != null && cnp.state != UdpConnection.State.IDLE) {
          // Ensure that any waiters blocked on the receive event
          // get immediately aborted
          cnp.post_recv_event();
          cnp.destroy();
        }
      }
    }

    // Buffers are drained before the windows are cleared. Window entries are released one by one
    // and set to null, so a second pass skips them.
    drainBuffers();

    // Clear out the connection arrays and other stuff
    rtt_info_array = null;
    connectionTable = null;

    // Release all send & recv buffers in window
    for (int i = 0; i < sendWindow.length; i++)
      if (sendWindow[i] != null) {
        sendWindow[i].release();
        sendWindow[i] = null;
      }

    for (int i = 0; i < recvWindow.length; i++)
      if (recvWindow[i] != null) {
        recvWindow[i].release();
        recvWindow[i] = null;
      }

    // Close errors are ignored so that terminate always completes.
    try {
      channel.disconnect();
    }
    catch (Exception e) { /* Ignore */ }
    try {
      socket.close();
    }
    catch (Exception e) { /* Ignore */ }

    // Try to encourage the garbage collector to run
    System.gc();

  }

  protected void drainBuffers() {

    // Release the buffers under the buffer lock
    synchronized (bufferLock) {
      // buffers is set to null under bufferLock, so a second drain does nothing.
      if (buffers != null) {
        buffers.drain();
        buffers = null;
      }
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    pcs.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    pcs.removePropertyChangeListener(l);
  }

  protected send_rate_info[] getSendRateInfoArray() {
    return sri_array;
  }

  public Logger getSessionLog() {
      return sessionLog;
  }

}
