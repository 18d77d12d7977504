/*
 * Specializes the Talveno transport for TCP. transportMode logs and selects TCP. numStreams reads
 * the numStreams system property on every call and parses its trimmed value. When that property is
 * absent, blank or unparsable, it falls back to defaultNumStreams, which is four.
 */
package com.apple.transporter.transport.talveno;

import com.apple.transporter.core.log.Logger;
import com.talveno.interactivetransfer.engine.Transport;

/** <p>Class Description:</p>
 *
 *  This class represents the concrete Talveno Transport Provider when using
 *  the TCP Transport mechanism for Talveno.
 *
 */
public class TalvenoTCPTransport extends TalvenoTransport {

  @Override
  protected Transport transportMode() {
    Logger.info("Using Talveno TCP transport");
    return Transport.TCP;
  }

  @Override
  protected int numStreams() {
    // The property is read on each call, so a change made while running affects later calls. For
    // example, " 8 " trims to "8" and returns 8.
    String numStreamsStr = System.getProperty("numStreams");
    int numStreams = defaultNumStreams();
    // Null and all-space values skip parsing and keep the default.
    if (numStreamsStr != null && numStreamsStr.trim().length() > 0) {
      try {
        numStreams = Integer.parseInt(numStreamsStr.trim());
      } catch (Throwable t) {
        // Parsing failed, for example on "eight". The default is reassigned here so the log
        // message reports the value actually returned, 4.
        numStreams = defaultNumStreams();
        Logger.error("An error occurred while getting the integer value for the numStreams value (" + numStreamsStr + ").  Using the default value of " + numStreams + ".", t);
      }
    }

    return numStreams;
  }

  @Override
  protected int defaultNumStreams() {
    return 4;
  }
}
