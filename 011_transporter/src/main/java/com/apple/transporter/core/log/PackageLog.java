/*
 * Mirrors everything written to the log4j root logger into one log file per package. It does this
 * by attaching a single OutputStreamAppender whose target is a swappable stream; between packages
 * the target is a null stream that discards output. startPackage creates or truncates "<package
 * file name>.log" in the destination directory and swaps it in. stopPackage swaps the null stream
 * back, closes the file and deletes it if the package succeeded, so only logs of failed packages
 * remain. close stops the current package without deleting its log.
 */
package com.apple.transporter.core.log;

import com.apple.transporter.core.io.SwappableWrappedOutputStream;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class PackageLog implements AutoCloseable {
   private final SwappableWrappedOutputStream<OutputStream> swappableOutputStream;
   private final String appenderName;
   /**
    * Ensures the appender is installed at most once per instance.
    */
   private final AtomicBoolean initialized = new AtomicBoolean(false);
   private final Function<Configuration, PatternLayout> layoutBuilder;
   private Path logFilePath;

   public PackageLog(@Nonnull String appenderName, @Nonnull Function<Configuration, PatternLayout> layoutBuilder) {
      this.appenderName = (String)ParamCheck.requireNonNullNonEmpty(appenderName, "appenderName");
      this.layoutBuilder = (Function)ParamCheck.requireNonNull(layoutBuilder, "layoutBuilder");
      // The appender needs a target before any package starts; the null stream discards that
      // output.
      this.swappableOutputStream = new SwappableWrappedOutputStream(NullOutputStream.nullOutputStream());
   }

   /**
    * compareAndSet lets exactly one caller install the appender. The appender is added to the
    * configuration, the root logger and the root LoggerConfig while holding the configuration
    * lock, and updateLoggers then applies the change. Immediate flush keeps the file current, and
    * ignored exceptions keep write failures from reaching logging callers.
    */
   private void initialize() {
      if (this.initialized.compareAndSet(false, true)) {
         LoggerContext context = (LoggerContext)LogManager.getContext(false);
         Configuration config = context.getConfiguration();
         synchronized(config) {
            org.apache.logging.log4j.core.Logger rootLogger = context.getRootLogger();
            LoggerConfig rootLoggerConfig = config.getRootLogger();
            OutputStreamAppender appender = ((OutputStreamAppender.Builder)((OutputStreamAppender.Builder)((OutputStreamAppender.Builder)((OutputStreamAppender.Builder)OutputStreamAppender.newBuilder().setName(this.appenderName)).setLayout(this.layoutBuilder.apply(config))).setTarget(this.swappableOutputStream).setImmediateFlush(true)).setFollow(false).setIgnoreExceptions(true)).build();
            appender.start();
            config.addAppender(appender);
            config.addLoggerAppender(rootLogger, appender);
            rootLoggerConfig.addAppender(appender, null, null);
            context.updateLoggers(config);
         }
      }
   }

   public void startPackage(@Nonnull File packageFile, @Nonnull File destinationDir) throws IllegalStateException {
      ParamCheck.requireNonNull(packageFile, "packageFile");
      ParamCheck.requireNonNull(destinationDir, "destinationDir");
      this.initialize();
      // Checked before the swap, but the swap still happens, and the exception is raised only
      // afterwards. For example, startPackage(a.zip) then startPackage(b.zip) with no stop closes
      // and keeps a.zip.log, makes b.zip.log current, then throws.
      boolean wasNotStopped = null != this.logFilePath;
      // A package file "upload.zip" gives "upload.zip.log".
      String logName = packageFile.getName() + ".log";
      Path logPath = destinationDir.toPath().resolve(logName).toAbsolutePath();

      try {         
        OutputStream replacementStream = Files.newOutputStream(logPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        OutputStream oldStream = this.swappableOutputStream.swapStream(replacementStream);

        IOUtils.closeQuietly(oldStream);
        this.logFilePath = logPath;
      } catch (IOException e) {
         // On failure the previous stream stays in place and logFilePath is unchanged.
         Logger.error("unable to create per-upload log file: " + e.getMessage());
      }

      if (wasNotStopped) {
         throw new IllegalStateException("The package log was not stopped previously.");
      }
   }

   public void stopPackage(boolean wasSuccessful) {
      // Does nothing if no package was ever started or the current one has already been stopped.
      if (this.initialized.get() && null != this.logFilePath) {
         OutputStream previousStream = this.swappableOutputStream.swapStream(NullOutputStream.nullOutputStream());

         IOUtils.closeQuietly(previousStream);

         try {
            // Only a successful package's log is deleted; when deleteIfExists reports nothing
            // deleted, deletion is requested again at JVM exit.
            if (wasSuccessful && this.logFilePath != null && !Files.deleteIfExists(this.logFilePath)) {
               this.logFilePath.toFile().deleteOnExit();
            }
         } catch (IOException e) {
            Logger.error("unable to delete per-upload log file: " + e.getMessage());
         } finally {
            // Cleared in every case, so the next startPackage does not treat this package as still
            // running.
            this.logFilePath = null;
         }

      }
   }

   /**
    * Passes false, so the current package's file is kept.
    */
   public void close() {
      this.stopPackage(false);
   }

   /**
    * Null when no package log is active.
    */
   @Nullable
   public Path getLogFilePath() {
      return this.logFilePath;
   }
}
