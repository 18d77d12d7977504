package com.apple.transporter.core.api.impl;

import com.apple.transporter.core.api.EventLogger;
import com.apple.transporter.core.api.EventLoggerSupplier;
import com.apple.transporter.core.util.SysProps;

import java.nio.file.Paths;
import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON)
public class DefaultEventLoggerSupplier implements EventLoggerSupplier {
   private EventLogger logger;

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized EventLogger get() {
      if(null != logger) {
         return logger;
      }

      Optional<String> eventFile = SysProps.getString(EventLogger.EVENT_LOGGER_FILE_KEY);
      if (eventFile.isPresent()) {
         // Overwriting an existing event file is allowed.
         logger = new XMLEventLogger(Paths.get(eventFile.get()), true);
         return logger;
      }

      // With no event file configured, events are discarded but the start/write/close rules are
      // still enforced.
      logger = new DummyEventLogger();
      return logger;
   }

   /**
    * Forget the one and only instance of an EventLogger, so that the next call to
    * {@code get()} creates a new one.
    */
   synchronized void forgetInstance() {
      logger = null;
   }
}
