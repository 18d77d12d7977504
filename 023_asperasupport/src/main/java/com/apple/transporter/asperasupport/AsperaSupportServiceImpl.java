/*
 * Unpacks the Aspera transfer binaries and configuration files, which are packaged as bundle
 * resources, into a local configuration directory, and hands out their paths. Each public path
 * getter first calls setup. On its first call, setup loads asperasupport.properties and picks the
 * resource folder for the detected operating system. It then checks every listed file against a
 * packaged MD5 and extracts the file again when it is missing or differs. The loaded properties
 * and the refresh flag are shared state that the path getters read later.
 */
package com.apple.transporter.asperasupport;

import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.transport.api.AsperaSupportService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * With singleton scope, all consumers share one hasSetup flag and one loaded Properties object.
 */
@Component(scope = ServiceScope.SINGLETON)
public class AsperaSupportServiceImpl implements AsperaSupportService {
  private BundleContext bundleContext;
  /**
   * Holds three states: null until the first validation reads the system property, or true when
   * getPathPrefix finds an override directory, which skips every check and extraction.
   */
  private Boolean disableRefresh;

  private OperatingSystemDetector osDetector;
  /**
   * This field is static and public, so it holds the version of the most recently activated bundle
   * for every instance.
   */
  public static String version;

  private boolean hasSetup = false;

  /**
   * Filled once by setup; the keys read are bin.prefix, etc.prefix, etc.files and
   * bin.<architecture>.files.
   */
  private final Properties props = new Properties();

  @Reference
  protected void setOperatingSystemDetector(OperatingSystemDetector osDetector) {
    this.osDetector = osDetector;
  }

  @Activate
  protected void activate(ComponentContext componentContext) {
    bundleContext = componentContext.getBundleContext();
    version = bundleContext.getBundle().getVersion().toString();
  }

  private synchronized void setup() {
    if (hasSetup) {
      return;
    }

    // The flag is set before the work because getBinPath and getEtcPath below call setup again.
    // The synchronized lock is reentrant, so the flag makes that nested call return at once
    // instead of recursing.
    hasSetup = true;

    // Load the properties file
    try {
      final URL url =
          this.bundleContext.getBundle().getEntry("asperasupport.properties");

      try (InputStream propsStream = url.openStream()) {
        props.load(propsStream);
      }

      // Process all the binary files.
      final String binDirPath = getBinPath();
      final File binDir = new File(binDirPath);
      binDir.mkdirs();

      // mkdirs returns false when the directory already exists, so the code checks existence
      // rather than that result.
      if (!binDir.exists()) {
        throw new AsperaSupportException(
            "Could not create path for Aspera binaries: " + binDirPath);
      }

      final String[] binFiles =
          props.getProperty("bin." + this.getArchitecturePathElement() + ".files").split(",");

      for (String binFileName : binFiles) {
        // Resource paths inside the bundle always use '/', while the destination uses the platform
        // separator. For example, a name ascp on macOS maps to <bin.prefix>/mac-universal/ascp.
        String binFileResourcePath =
            props.getProperty("bin.prefix") + "/" + getArchitecturePathElement() + "/" + binFileName;
        File binFile = new File(binDirPath + File.separator + binFileName);
        this.validateFileOnFileSystem(binFileResourcePath, binFile);
      }

      // Process all the etc files.
      final String etcDirPath = getEtcPath();
      final File etcDir = new File(etcDirPath);
      etcDir.mkdirs();

      if (!etcDir.exists()) {
        throw new AsperaSupportException(
            "Could not create path for Aspera configuration: " + etcDirPath);
      }

      // The etc files are the same for every platform, so neither their key nor their path has an
      // architecture element.
      final String[] etcFiles = props.getProperty("etc.files").split(",");

      for (String etcFileName : etcFiles) {
        String etcFileResourcePath =
            props.getProperty("etc.prefix") + "/" + etcFileName;
        File etcFile = new File(etcDirPath + File.separator + etcFileName);
        this.validateFileOnFileSystem(etcFileResourcePath, etcFile);
      }

    } catch (IOException exc) {
      throw new AsperaSupportException("Could not configure Aspera transport.",
          exc);
    }
  }

  /**
   * Validates that the required binary file exists on the local file system, or is the correct
   * version
   * 
   * @throws IOException if a problem occurs
   */
  private void validateFileOnFileSystem(String sourceFileResourcePath,
      File destinationFile) throws IOException {
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case. The
    // result is cached after the first call.
    if (null == this.disableRefresh) {
      this.disableRefresh = Boolean
          .getBoolean("com.apple.transporter.asperasupport.disableRefresh");
    }

    // With refresh disabled, files are neither checked nor extracted, and the ascp permission step
    // below is skipped as well.
    if (this.disableRefresh) {
      return;
    }

    try {
      // Each packaged resource has a sibling resource with .md5 appended that holds its expected
      // hex digest. trim drops surrounding whitespace such as a trailing newline.
      String md5ResourcePath = sourceFileResourcePath + ".md5";
      String expectedMD5 = StreamUtil
          .getResourceAsString(this.bundleContext.getBundle(), md5ResourcePath)
          .trim();

      
      if (destinationFile.exists()) {
        String actualMD5 = CoreFileUtil.md5Hex(destinationFile);

        // Hex letter case may differ between the packaged digest and the computed one, hence the
        // case-insensitive compare.
        if (!expectedMD5.equalsIgnoreCase(actualMD5)) {
          // File exists but not equal to packaged version, delete it so
          // we can extract.
          destinationFile.delete();
        }
      }
      
      // Reached both for a file that never existed and for one just deleted because of a digest
      // mismatch.
      if (!destinationFile.exists()) {
        try {
          // The digest returned by the copy is compared with the packaged one, and a mismatch
          // aborts with an exception.
          String actualMD5 = StreamUtil.copyResourceToFile(
              this.bundleContext.getBundle(), sourceFileResourcePath,
              destinationFile, "MD5");
          
         if (!expectedMD5.equalsIgnoreCase(actualMD5)) {
            throw new AsperaSupportException(
                "Could not successfully extract binary to path: "
                    + destinationFile.getPath());
          }
        } catch (Exception ex) {
          // Any failure, including the mismatch thrown just above, removes the partly written file
          // so that a later validation does not find a possibly corrupt copy.
          if (destinationFile.exists()) {
            // Make sure this gets cleaned up, because it may be corrupt.
            destinationFile.delete();
          }

          throw ex;
        }
      }
    } catch (NoSuchAlgorithmException e) {
      throw new AsperaSupportException("MD5 is not available", e);
    }

    // On systems other than Windows, any file whose lower-cased name contains ascp gets rwxr-xr-x.
    // This happens whether the file was just extracted or already matched.
    if (destinationFile.getName().toLowerCase().indexOf("ascp") != -1 &&
        !osDetector.isWindows()) {
      final Set<PosixFilePermission> perms =
          PosixFilePermissions.fromString("rwxr-xr-x");

      Files.setPosixFilePermissions(destinationFile.toPath(), perms);
    }
  }

  /**
   * Checked in the order Linux, macOS, Windows. The returned name is both the resource folder and
   * the last element of the bin path. Other systems get an IllegalStateException, which setup does
   * not wrap.
   */
  private String getArchitecturePathElement() {
    if (osDetector.isLinux()) {
      return "linux-32";
    } else if (osDetector.isMacOS()) {
      return "mac-universal";
    } else if (osDetector.isWindows()) {
      return "windows-32";
    } else {
      throw new IllegalStateException("Aspera transporter cannot be used on "
          + "unsupported operating system and/or hardware.");
    }
  }

  /**
   * Returns a directory path ending in a separator. When the aspera folder under the override home
   * exists, it takes precedence over the normal config home.
   */
  private String getPathPrefix() {
    File override = CoreFileUtil.localConfigHomeOverride();
    File overrideAspera = new File(override, "aspera");
    if (overrideAspera.exists()) {
      // an override directory is used as is, so extraction is turned off
      disableRefresh = true;
      return overrideAspera.getAbsolutePath() + File.separator;
    } else {
      return CoreFileUtil.localConfigHome() + File.separator + "aspera"
          + File.separator;
    }
  }

  /**
   * Example: prefix H/aspera/, bin.prefix B and Linux give H/aspera/B/linux-32, using platform
   * separators.
   */
  public String getBinPath() {
    this.setup();

    return this.getPathPrefix() + props.getProperty("bin.prefix")
        + File.separator + this.getArchitecturePathElement();
  }

  /**
   * Windows needs the .exe suffix. Elsewhere the plain ascp name matches the file that validation
   * made executable.
   */
  public String getAscpPath() {
    this.setup();

    return this.getBinPath() + File.separator
        + (osDetector.isWindows() ? "ascp.exe" : "ascp");
  }

  public String getEtcPath() {
    this.setup();

    // No separator is inserted because getPathPrefix already ends with one.
    return this.getPathPrefix() + props.getProperty("etc.prefix");
  }

  public String getConfPath() {
    this.setup();

    return this.getEtcPath() + File.separator + "aspera.conf";
  }
}
