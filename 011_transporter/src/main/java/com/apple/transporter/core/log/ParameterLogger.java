/*
 * Logs an object's annotated fields one per line at extreme level, reading them through
 * reflection. For each runtime class the first call builds a descriptor list and caches it, so
 * later calls only read values. Fields from the class and every superclass below Object are
 * gathered; only those carrying the Log annotation with a loggability other than INVISIBLE are
 * kept. Each is named by a non-blank JsonProperty value or by the field name, and the list is
 * sorted by name ignoring case.
 */
package com.apple.transporter.core.log;

import com.apple.transporter.core.util.Log;
import com.apple.transporter.core.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.http.util.Args;

public class ParameterLogger {
   /**
    * Keyed by concrete runtime class; if two threads build the same class's list at once, the
    * later put wins and both lists are equivalent.
    */
   private static ConcurrentHashMap<Class<?>, List<ParameterLogger.ParameterDescriptor>> PARAMETER_DESCRIPTORS = new ConcurrentHashMap();

   /**
    * sb is scratch space: it is emptied before and after each field, so whatever the caller had in
    * it is lost.
    */
   public static void log(@Nonnull Object obj, @Nonnull StringBuilder sb) {
      Args.notNull(obj, "obj");
      Args.notNull(sb, "sb");
      List<ParameterLogger.ParameterDescriptor> descriptors = (List)PARAMETER_DESCRIPTORS.get(obj.getClass());
      if (null == descriptors) {
         List<Field> fields = new ArrayList();

         for(Class klass = obj.getClass(); klass != Object.class; klass = klass.getSuperclass()) {
            Field[] declaredFields = klass.getDeclaredFields();
            Stream.of(declaredFields).forEach(fields::add);
         }

         descriptors = new ArrayList();
         fields.stream().map((f) -> {
            // Opened so private fields can be read later by descriptor.log.
            f.setAccessible(true);
            ParameterLogger.ParameterDescriptor descriptor = new ParameterLogger.ParameterDescriptor();
            descriptor.field = f;
            JsonProperty json = (JsonProperty)f.getAnnotation(JsonProperty.class);
            // A blank value such as "  " falls back to the field name; the untrimmed value is
            // stored when it is used.
            if (null != json && !StringUtil.stringIsNullOrEmpty(json.value().trim())) {
               descriptor.name = json.value();
            } else {
               descriptor.name = f.getName();
            }

            com.apple.transporter.core.util.Log log = (com.apple.transporter.core.util.Log)f.getAnnotation(com.apple.transporter.core.util.Log.class);
            if (null != log) {
               descriptor.loggability = log.value();
               descriptor.objectType = log.objectType();
            } else {
               descriptor.loggability = Log.Loggability.INVISIBLE;
            }

            return descriptor;
         }).filter((d) -> {
            return d.loggability != Log.Loggability.INVISIBLE;
         }).forEach(descriptors::add);
         // For example, names "Name", "apiKey" and "bundle" come out as apiKey, bundle, Name.
         Collections.sort(descriptors, (d1, d2) -> {
            return d1.name.compareToIgnoreCase(d2.name);
         });
         PARAMETER_DESCRIPTORS.put(obj.getClass(), descriptors);
      }

      sb.setLength(0);
      // Each field produces its own log line, and a field whose loggability yields nothing
      // produces none.
      descriptors.forEach((d) -> {
         try {
            d.log(obj, sb);
            if (sb.length() > 0) {
               com.apple.transporter.core.log.Logger.extreme(sb.toString());
            }
         } catch (IllegalAccessException e) {
            // inaccessible fields are skipped
         } finally {
            sb.setLength(0);
         }

      });
   }

   /**
    * Describes one loggable field: where it is read from, the name it is shown under and the rule
    * that decides what value appears.
    */
   private static class ParameterDescriptor {
      public Field field;
      public String name;
      public Log.Loggability loggability;
      public String objectType;

      /**
       * The loggability decides, from the raw value and the object type, whether anything is shown
       * and in what form; a field named "version" whose value comes out as 3 appends "  parameter
       * version = 3".
       */
      public void log(Object obj, StringBuilder sb) throws IllegalAccessException {
         Object val = this.field.get(obj);
         java.util.Optional<?> logVal = this.loggability.value(val, this.objectType);
         if (logVal.isPresent()) {
            sb.append("  parameter ").append(this.name).append(" = ").append(logVal.get());
         }

      }
   }
}
