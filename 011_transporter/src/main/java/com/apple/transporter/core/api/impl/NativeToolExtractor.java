/*
 * Unpacks a native tool shipped inside an OSGi bundle and reports where its executable lands.
 * extract finds a bundle whose symbolic name contains a given fragment and that offers a named
 * capability. It loads an OS- and architecture-specific properties file from that bundle and uses
 * it to pick the destination folder, tarball and executable path. The extracted path is cached
 * across calls until cleanUp deletes the folder. The synchronized methods share this state, and
 * getExecutablePath needs a prior extract.
 */
package com.apple.transporter.core.api.impl;

import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.api.ToolExtractor;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.TarExtractorAndVerifier;
import com.apple.transporter.params.api.ParamCheck;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.BUNDLE, name = "native.tool.extractor")
public class NativeToolExtractor implements ToolExtractor {
   /**
    * The component runtime injects the bundle context on activation; findCapabilityBundle reads
    * it.
    */
   @Activate
   private BundleContext bundleContext;

   @Reference
   private OperatingSystemDetector osDetector;

   /**
    * destinationRoot and executablePath are written by extract and reset by cleanUp.
    */
   private Path destinationRoot;
   private Path executablePath;
   private Properties properties;

   protected Optional<Bundle> findCapabilityBundle(@Nonnull final String symbolicNameContains,
                                                   @Nonnull final String capabilityName) {
      ParamCheck.requireNonNullNonEmpty(symbolicNameContains, "symbolicNameContains");
      ParamCheck.requireNonNullNonEmpty(capabilityName, "capabilityName");
      List<BundleWiring> bundleWirings =
         Arrays.stream(bundleContext.getBundles())
            .filter(bundle -> bundle.getSymbolicName().contains(symbolicNameContains))
            .map(bundle -> bundle.adapt(BundleWiring.class))
            .collect(Collectors.toList());

      // The first matching bundle in getBundles order with at least one capability in the
      // namespace wins.
      for (BundleWiring wiring : bundleWirings) {
         List<BundleCapability> capability = wiring.getCapabilities(capabilityName);
         if (null != capability && !capability.isEmpty()) {
            Bundle bundle = wiring.getBundle();
            return Optional.of(bundle);
         }
      }

      return Optional.empty();
   }

   @Nonnull
   private String getPropertyFileName(@Nonnull final String capabilityName, @Nonnull final String tripleArchitecture) {
      ParamCheck.requireNonNullNonEmpty(capabilityName, "capabilityName");
      ParamCheck.requireNonNullNonEmpty(tripleArchitecture, "tripleArchitecture");
      String osName = osDetector.getOsFamilyName();
      // Example: capability foo, OS family linux and architecture x86_64 give
      // foo-linux-x86_64.properties.
      return capabilityName + "-" + osName + "-" + tripleArchitecture + ".properties";
   }

   private void loadProperties(@Nonnull final Bundle bundle,
                               @Nonnull final String propertyFileName) throws IOException {
      ParamCheck.requireNonNull(bundle, "bundle");
      ParamCheck.requireNonNullNonEmpty(propertyFileName, "propertyFileName");
      URL resourceURL = Optional.ofNullable(bundle.getResource(propertyFileName))
         .orElseThrow(
            () -> new FileNotFoundException(
               propertyFileName + " not found in bundle: " + bundle.getSymbolicName()));

      try (InputStream is = resourceURL.openStream()) {
         // Loads into the properties field, so extract must create a fresh Properties first.
         properties.load(is);
      }
   }

   @Override
   @Nonnull
   public synchronized Path extract(@Nonnull final String symbolicNameContains,
                                    @Nonnull final String capabilityName,
                                    @Nonnull final Path destinationPath) throws IOException {
      ParamCheck.requireNonNull(symbolicNameContains, "symbolicNameContains");
      ParamCheck.requireNonNull(capabilityName, "capabilityName");
      ParamCheck.requireNonNull(destinationPath, "destinationPath");

      // An earlier extracted file that is still executable short-circuits the call. The arguments
      // are not compared, so a call for another capability returns the cached path.
      if (null != executablePath && Files.isExecutable(executablePath)) {
         return executablePath;
      }

      String propertyFileName = getPropertyFileName(capabilityName, osDetector.getTripleArchitecture());
      Bundle bundle =
         findCapabilityBundle(symbolicNameContains, capabilityName).orElseThrow(
            () -> new IllegalArgumentException(
               "could not find a bundle that contains: " + symbolicNameContains + " and has capability: " + capabilityName));
      // A fresh set on each run, so keys from an earlier properties file do not linger.
      properties = new Properties();

      try {
         loadProperties(bundle, propertyFileName);
      } catch (IOException iox) {
         // Only macOS gets a second attempt, with the architecture replaced by universal. A
         // missing file on other systems, or a missing universal file, propagates.
         if (!osDetector.isMacOS()) {
            throw iox;
         }

         //  On macOS, fall back to the universal properties file.
         propertyFileName = getPropertyFileName(capabilityName, "universal");
         loadProperties(bundle, propertyFileName);
      }

      // The lambdas below need an effectively final variable, and propertyFileName may have been
      // reassigned above.
      final String realPropertyFileName = propertyFileName;
      String toolVersion = properties.getProperty("version");

      if (null != toolVersion) {
         // Example: capability tool with version 2.1 extracts under destinationPath/tool-2.1;
         // without a version property, under destinationPath/tool.
         destinationRoot = destinationPath.resolve(capabilityName + "-" + toolVersion);
      } else {
         destinationRoot = destinationPath.resolve(capabilityName);
      }

      if (Files.notExists(destinationRoot)) {
         Files.createDirectories(destinationRoot);
      }

      String tarballFileName = Optional.ofNullable(properties.getProperty("tarball.file.name"))
         .orElseThrow(
            () -> new IllegalStateException(
               "'tarball.file.name' property is missing from the properties file: " + realPropertyFileName));
      URL tarballURL = bundle.getResource(tarballFileName);
      // tarballURL is null when the bundle has no resource by that name, and it is passed on as
      // is.
      TarExtractorAndVerifier tarFileExtractor = new TarExtractorAndVerifier(destinationRoot, properties);
      tarFileExtractor.extract(tarballURL);
      String executable = Optional.ofNullable(properties.getProperty("executablePath"))
         .orElseThrow(
            () -> new IllegalStateException(
               "'executablePath' property is missing from the properties file: " + realPropertyFileName));
      // Resolved relative to the extraction root; for example, bin/tool becomes
      // destinationPath/tool-2.1/bin/tool.
      executablePath = destinationRoot.resolve(executable);
      return executablePath;
   }

   @Override
   @Nonnull
   public synchronized Path getExecutablePath() {
      return ParamCheck.requirePreviouslySet(executablePath, "executablePath");
   }

   @Override
   public synchronized void cleanUp() {
      try {
         if (null != destinationRoot) {
            // Deletion errors are only logged, so cleanUp never throws an IOException.
            CoreFileUtil.recursivelyDelete(destinationRoot, false);
         }
      } catch (IOException iox) {
         Logger.error(iox.getMessage());
      } finally {
         //  Forget the extracted tool even if deleting it failed.
         destinationRoot = null;
         executablePath = null;
      }
   }
}
