package com.apple.transporter.core.api.impl;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.util.SysProps;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * A {@link CorrelationKey} that gets its prefix from the System property
 * whose name is given by {@code CorrelationKey.Key} (default
 * {@code transporter.correlation.uuid}), if present, or generated using
 * {@link java.util.UUID#randomUUID()} if not.
 *
 * The key will then be {@code prefix-nnnn} where {@code nnnn} is
 * always-increasing from 1 and resets in a new process.
 *
 */
@Component(scope = ServiceScope.SINGLETON)
public class DefaultCorrelationKey implements CorrelationKey {
   private final String uuid;
   private final AtomicInteger suffix = new AtomicInteger(0);
   private String value = null;

   public DefaultCorrelationKey() {
      // The property name is itself configurable; key always has a value because a default is
      // supplied.
      Optional<String> key=SysProps.getString("CorrelationKey.Key", "transporter.correlation.uuid");
      Optional<String> current=SysProps.getFirstString(key.get());
      if(current.isPresent()) {
         uuid = current.get();
      } else {
         uuid = UUID.randomUUID().toString();
         // Publishing the generated prefix lets later instances in the same process reuse it
         // instead of making a new one.
         System.setProperty(key.get(), uuid);
      }

      //
      //  Call reset to get things primed.
      //
      reset();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String value() { return value; }

   @Override
   public void reset() {
      // The counter is padded to at least four digits, e.g. 7 becomes "0007"; past 9999 it simply
      // grows longer.
      String sfx = StringUtils.leftPad(String.valueOf(suffix.incrementAndGet()), 4, '0');
      value = uuid + "-" + sfx;
   }
}
