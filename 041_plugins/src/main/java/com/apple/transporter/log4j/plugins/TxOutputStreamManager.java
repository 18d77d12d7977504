/*
 * Wraps a caller-supplied output stream in a Log4j stream manager, so appenders can write
 * layout-formatted events to it.
 */
package com.apple.transporter.log4j.plugins;

import java.io.OutputStream;
import java.io.Serializable;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.OutputStreamManager;

public class TxOutputStreamManager extends OutputStreamManager {

   public TxOutputStreamManager(OutputStream os, String streamName, Layout<? extends Serializable> layout) {
      // Passing false means the layout's header is not written to the stream when the manager is
      // built.
      super(os, streamName, layout, false);
   }
}
