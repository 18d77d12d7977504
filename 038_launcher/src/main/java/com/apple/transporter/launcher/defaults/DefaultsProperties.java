/*
 * Lists the launcher's settings for loading defaults, each with a system-property key, a fallback
 * value and a flag for command-line use. getURL turns a setting into the location of the defaults
 * file, resolving a path against the root URL or the data center. commandLineKeys lists the keys
 * allowed on the command line, and DEFAULTS_LOADED and DEFAULTS_SET_BY record whether and by whom
 * the defaults were applied.
 */
package com.apple.transporter.launcher.defaults;

import com.apple.transporter.launcher.util.DataCenterUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.PropertyEnum;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public enum DefaultsProperties implements PropertyEnum {
  DEFAULTS_ROOT_URL("com.apple.transporter.root.url", "https://contentdelivery.itunes.apple.com", true),
  DEFAULTS_PATH("com.apple.transporter.defaults.path", "/transporter/Defaults.properties", true),
  DEFAULTS_LOADED("com.apple.transporter.defaults.loaded", Boolean.FALSE.toString(), false),
  DEFAULTS_SET_BY("com.apple.transporter.defaults.setBy", "launcher", false);

  private final String key;
  private final String defaultValue;
  private final boolean canUseOnCommandLine;

  /**
   * A null key or default value makes enum initialisation fail, so the class cannot load.
   */
  private DefaultsProperties(String key, String defaultValue, boolean canUseOnCommandLine) {
    Objects.requireNonNull(key, "key cannot be null");
    Objects.requireNonNull(defaultValue, "defaultValue cannot be null");

    this.key = key;
    this.defaultValue = defaultValue;
    this.canUseOnCommandLine = canUseOnCommandLine;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String getDefaultValue() {
    return defaultValue;
  }

  @Override
  public boolean canUseOnCommandLine() {
    return canUseOnCommandLine;
  }

  /**
   * Keys ending in .url are parsed as they are, and keys ending in .path are joined to a root.
   * With no root value, the path uses the protocol, host and port of the data center's static
   * prefix. With a file root it becomes a file URL with no host. Otherwise it keeps the root's
   * protocol and port but takes the data center name as its host, so the root's own host is
   * dropped.
   */
  public URL getURL(DataCenterUtil dataCenterUtil) throws MalformedURLException {
    String value = getValue();
    if (key.endsWith(".url")) {
      return new URL(value);
    } else if (key.endsWith(".path")) {
      Pair<String, String> valuePair = DEFAULTS_ROOT_URL.getValuePair();
      if (null == valuePair.left) {
        //Default to the prefix of the dataCenter
        URL dataCenterRoot = new URL(dataCenterUtil.defaultStaticUrlPrefix());
        return new URL(dataCenterRoot.getProtocol(), dataCenterRoot.getHost(), dataCenterRoot.getPort(), value);
      } else {
        URL dataCenterRoot = new URL(valuePair.left);
        if ("file".equalsIgnoreCase(dataCenterRoot.getProtocol())) {
          return new URL(dataCenterRoot.getProtocol(), null, value);
        } else {
          return new URL(dataCenterRoot.getProtocol(), dataCenterUtil.getDataCenter(), dataCenterRoot.getPort(), value);
        }
      }
    } else {
      return new URL(value);
    }
  }

  /**
   * Only the root URL and defaults path entries pass the flag filter, so the set holds two keys.
   */
  public static Set<String> commandLineKeys() {
    return Arrays.stream(DefaultsProperties.values()).filter(DefaultsProperties::canUseOnCommandLine).map(DefaultsProperties::getKey).collect(Collectors.toSet());
  }

}
