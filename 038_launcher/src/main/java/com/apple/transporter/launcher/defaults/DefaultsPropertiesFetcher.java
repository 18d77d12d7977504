/*
 * Loads the remote or local defaults properties and merges them into the system properties. fetch
 * resolves the location from DEFAULTS_PATH and picks fetchHttp or fetchFile by protocol. Both end
 * in loadPropertiesThenUpdateDataCenter, which loads the stream, updates the data center from the
 * loaded values and then calls process. The HTTP request carries a correlation key, a derived
 * group id, version headers and any non-empty values of selected system properties. process copies
 * only keys that are not already set and then marks DEFAULTS_LOADED.
 */
package com.apple.transporter.launcher.defaults;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.util.CertUtils;
import com.apple.transporter.launcher.util.DataCenterUtil;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.PrintStreamLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class DefaultsPropertiesFetcher {

  private final Properties properties = new Properties();
  private final String setBy;
  private final Optional<Version> maxVersion;
  /**
   * The error logger is built enabled, unlike debugLogger, which follows the debugLauncher flag.
   */
  private final LaunchLogger logger = new PrintStreamLogger(true);
  private final LaunchLogger debugLogger;

  public DefaultsPropertiesFetcher(String setBy, Optional<Version> maxVersion) {
    Objects.requireNonNull(setBy);
    this.setBy = setBy;
    this.maxVersion = maxVersion;
    this.debugLogger = new PrintStreamLogger(Boolean.getBoolean("debugLauncher"));
  }

  public synchronized void fetch(DataCenterUtil dataCenterUtil) throws IOException {
    // process sets DEFAULTS_LOADED to true after a load, and this check then skips any further
    // reads.
    if (DefaultsProperties.DEFAULTS_LOADED.booleanValue()) {
      return;
    }

    URL url = DefaultsProperties.DEFAULTS_PATH.getURL(dataCenterUtil);

    String protocol = url.getProtocol();
    // This matches both http and https; any protocol other than these and file is ignored and
    // leaves nothing loaded.
    if (protocol.startsWith("http")) {
      fetchHttp(url, dataCenterUtil);
    } else if ("file".equalsIgnoreCase(protocol)) {
      fetchFile(url, dataCenterUtil);
    }
  }

  public synchronized void fetchHttp(URL url, DataCenterUtil dataCenterUtil) throws IOException {
    debugLogger.debug("retrieving Defaults.properties (" + setBy + ") from: " + url);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.addRequestProperty(CorrelationKey.HEADER_KEY, CorrelationKey.get());
    try {
      // A failure while deriving the group id is swallowed and simply leaves this header out.
      int asuGroupId = getAsuGroupId();
      // Folds the id into one byte's range: 300 gives 300 % 256 = 44, sent as 2c, and a digest
      // byte of -5 gives 5. Because Math.abs comes first, ids from the digest path land between 0
      // and 128.
      String hexGroupId = Integer.toHexString(Math.abs(asuGroupId) % 256);
      conn.addRequestProperty("x-apple-tx-asu-group-id", hexGroupId);
    } catch (IOException iox) {
    }

    //Send the base install version and the max version
    Optional.ofNullable(System.getProperty("itms-tx.base.install.version")).ifPresent(v -> conn.addRequestProperty("x-tx-base-install", v));
    maxVersion.map(Version::toString).ifPresent(v -> conn.addRequestProperty("x-tx-version", v));

    //Pass non-empty system properties through as headers of the same name
    Consumer<String> setHeaderForProperty = (key) -> {
      // Values are trimmed before sending; these keys match the ones ArgumentPropsSetter fills
      // from -sessionid, the provider flags and -updateChannel.
      Optional.ofNullable(System.getProperty(key)).map(String::trim).filter(v -> v.length() > 0).ifPresent(v -> conn.addRequestProperty(key, v));
    };
    setHeaderForProperty.accept("x-tx-session-id");
    setHeaderForProperty.accept("x-apple-tx-provider");
    setHeaderForProperty.accept("x-apple-tx-update-channel");

    // The body is staged in a temp file and read back only after the connection stream is closed,
    // so a non-2xx response never reaches the properties.
    Path defaultsPath = Files.createTempFile("Defaults", ".properties");
    try(InputStream is = new BufferedInputStream(conn.getInputStream())) {
      if (conn instanceof HttpsURLConnection) {
        //Show some debug info about the certificates
        CertUtils.debugCertificates((HttpsURLConnection) conn);
      }

      // Any status outside 200 to 299 becomes an IOException, and nothing is loaded.
      int responseCode = conn.getResponseCode();
      if (responseCode >= 200 && responseCode < 300) {
        // Copy the file
        Files.copy(is, defaultsPath, StandardCopyOption.REPLACE_EXISTING);
      } else {
        throw new IOException("Received an invalid response code of: " + responseCode + " from the server when retrieving Defaults.properties. Please retry your request later");
      }
    } catch (SSLHandshakeException iox) {
      //Log the information about the potential causes with links
      this.logger.error("A TLS handshake error has occurred.");
      this.logger.error("Please check https://www.apple.com/support/systemstatus/ for information about major outages.\"");
      this.logger.error("If there are no outages, please add the following to your command line, then re-run: '-Djavax.net.debug=\"ssl,handshake\"'");
      // Only handshake failures get this guidance; other IOExceptions, including the status error
      // above, propagate without being logged here.
      this.logger.logError(iox.getMessage(), iox);
      //Throw it so that it can be reported up the stack
      throw iox;
    }
    debugLogger.debug("Saved configuration to local path: " + defaultsPath);

    try (InputStream is = Files.newInputStream(defaultsPath)) {
      loadPropertiesThenUpdateDataCenter(is, dataCenterUtil);
    }
  }

  private void fetchFile(URL url, DataCenterUtil dataCenterUtil) throws IOException {
    try (InputStream is = url.openStream()) {
      loadPropertiesThenUpdateDataCenter(is, dataCenterUtil);
    }
  }

  /**
   * Order matters: the data center is set from the fresh properties before process copies them
   * into the system properties and marks them loaded.
   */
  private void loadPropertiesThenUpdateDataCenter(InputStream is, DataCenterUtil dataCenterUtil) throws IOException {
    properties.load(is);
    dataCenterUtil.setDataCenterFromDefaults(properties);
    process();
  }

  /**
  * Returns the value of asu.group.id if it is a valid integer. Otherwise derives a value
  * from the first byte of a SHA-256 digest over a UUID kept in a local ID file
  * (created when missing or empty) and the maxVersion, if present.
  */
  private int getAsuGroupId() throws IOException {
    //If we have an explicit ID, use it
    String asuGroupId = System.getProperty("asu.group.id");
    if (null != asuGroupId && asuGroupId.length() > 0) {
      try {
        return Integer.parseInt(asuGroupId);
      } catch (NumberFormatException nfe) {
        logger.warn("asu.group.id should be an integer, received: " + asuGroupId + ", ignoring value");
      }
    }

    //Our ID file will live in the localConfigHome
    File updateGroup = new File(FileUtil.localConfigHome(), "asu.uuid");
    // A zero-length file is also rewritten with a new UUID, so the group id stays stable across
    // runs once the file holds one.
    if (!updateGroup.exists() || updateGroup.length() == 0L) {
      UUID uuid = UUID.randomUUID();
      Files.write(updateGroup.toPath(), uuid.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }



    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");

      try (DigestInputStream dis = new DigestInputStream(Files.newInputStream(updateGroup.toPath(), StandardOpenOption.READ), digest)) {
        byte[] buff = new byte[4096];
        int bytesRead = 0;
        // Only one read of up to 4096 bytes is digested, and a UUID file fits well within that. If
        // the read finds no data, the file is removed and a random UUID is hashed instead, so the
        // id changes from run to run until a file is written again.
        if ((bytesRead = dis.read(buff)) < 0) {
          //No data existed in the file
          if (!updateGroup.delete()) {
            updateGroup.deleteOnExit();
          }
          logger.debug("No data exists in the ASU Group File: " + updateGroup);
          UUID uuid = UUID.randomUUID();
          digest.update(uuid.toString().getBytes());
        }
      }

      //Also include the maxVersion
      maxVersion.map(Version::toString).map(String::getBytes).ifPresent(digest::update);

      // The first digest byte is signed, so the result lies between -128 and 127.
      return digest.digest()[0];
    } catch (NoSuchAlgorithmException nsax) {
      throw new RuntimeException(nsax);
    }
  }

  private void process() {
    Properties sysProps = System.getProperties();

    //Update the system properties
    properties.forEach((key, value) -> {
      // putIfAbsent keeps existing system properties, such as command-line values. Only newly
      // added keys get a companion .setBy entry naming the loader.
      if (null == sysProps.putIfAbsent(key, value)) {
        String setByKey = key.toString()+".setBy";
        sysProps.put(setByKey, setBy);
      }
    });

    System.setProperties(sysProps);

    DefaultsProperties.DEFAULTS_LOADED.setOrClearValue(Boolean.TRUE.toString());
    DefaultsProperties.DEFAULTS_SET_BY.setOrClearValue(setBy);
  }

}
