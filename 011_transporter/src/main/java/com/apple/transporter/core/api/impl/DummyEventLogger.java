package com.apple.transporter.core.api.impl;

import com.apple.transporter.core.api.EventLogger;

import java.io.IOException;

/**
 * EventLogger that discards every event but still enforces the lifecycle: start once, then write
 * until close.
 */
public class DummyEventLogger implements EventLogger {
   private boolean isStarted = false;
   private boolean isClosed = false;

   /**
    * {@inheritDoc}
    */
   @Override
   public void start() throws IllegalStateException, IOException {
      // A second start fails, with a distinct message if close has already run.
      if (isStarted) {
         if (isClosed) {
            throw new IllegalStateException("DummyEventLogger was closed");
         }

         throw new IllegalStateException("DummyEventLogger has already been started");
      }

      isStarted = true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void write(Event event) throws IllegalStateException, IOException {
      if (!isStarted) {
         throw new IllegalStateException("DummyEventLogger has not been started");
      }

      if (isClosed) {
         throw new IllegalStateException("DummyEventLogger was closed");
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void close() throws IOException {
      // Closing needs no prior start; afterwards write always throws, even if start is called
      // later.
      isClosed = true;
   }
}
