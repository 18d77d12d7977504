/*
 * Defines the software-update settings. Each setting has a key, a default that is either a literal
 * or another property whose value stands in, and a flag for whether it may be given on the command
 * line. getURI turns a value into a URI: .url keys are parsed as they stand. Other path-style
 * values are joined with the scheme, host and port of ASU_CHANNELS_ROOT_URL after
 * @asu.channel.selected is replaced by the selected channel. Legacy entries are first reduced to
 * their path. The enum also builds the set of command-line keys and a predicate that marks
 * versions as obsolete.
 */
package com.apple.transporter.launcher.asu;

import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.osgi.VersionRange;
import com.apple.transporter.launcher.util.PropertyEnum;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public enum SoftwareUpdateProperties implements PropertyEnum {

  ASU_CHANNELS_ROOT_URL("asu.channels.root.url", "https://updates.example", true),
  ASU_CHANNELS_DEFAULT("asu.channels.default", "latest", false),
  /**
   * This constant has no literal default and refers to ASU_CHANNELS_DEFAULT instead, so its
   * defaultValue field stays null.
   */
  ASU_CHANNELS_AVAILABLE("asu.channels.available", ASU_CHANNELS_DEFAULT, false),
  ASU_CHANNEL_SELECTED("asu.channel.selected", ASU_CHANNELS_DEFAULT, true),
  ASU_BOOTSTRAPPER_P12_PATH(
      "asu.bootstrapper.p12.path",
      "/transporter/asu/@asu.channel.selected/osgibootstrapper.p12",
      true),
  ASU_BOOTSTRAPPER_JAR_PATH(
      "asu.bootstrapper.jar.path",
      "/transporter/asu/@asu.channel.selected/lib/osgibootstrapper.jar",
      true),
  ASU_REPO_XML_PATH(
      "asu.repo.xml.path", "/transporter/asu/@asu.channel.selected/repository.xml", true),
  /**
   * The $GENERATED$ sentinel is what isGenerated checks for.
   */
  ASU_GROUP_ID("asu.group.id", "$GENERATED$", true),
  ASU_OBSOLETE_VERSIONS("asu.obsolete.versions", "1.9.4", false),
  /**
   * The range is written in the bracket notation that VersionRange.parse reads; parentheses
   * exclude both ends.
   */
  ASU_OBSOLETE_VERSION_RANGE("asu.obsolete.versionRange", "(0,1.9.3)", false),
  /**
   * This key ends in "Url", not ".url", so the legacy processing uses its value directly as a
   * path.
   */
  LEGACY_BOOTSTRAPPER_JAR_PATH(
      "com.apple.transporter.FrameworkLoader.osgiBootstrapperJarUrl",
      "/transporter/lib/osgibootstrapper-@asu.channel.selected.jar",
      true),
  /**
   * This key is the same as LEGACY_LATEST_REPO_XML_PATH's key, so both read one setting and differ
   * only in their defaults.
   */
  LEGACY_REPO_XML_PATH(
      "com.apple.transporter.updater.repository.url",
      "https://updates.example/transporter/repositories/j2se8/@asu.channel.selected/repository.xml",
      true),
  LEGACY_LATEST_REPO_XML_PATH(
      "com.apple.transporter.updater.repository.url",
      "/transporter/repositories/j2se8/latest/repository.xml",
      true);

  private String key;
  private String defaultValue;
  private PropertyEnum reference;
  private boolean canUseOnCommandLine;

  SoftwareUpdateProperties(final String key, String defaultValue, boolean canUseOnCommandLine) {
    Objects.requireNonNull(key, "key cannot be null");
    Objects.requireNonNull(defaultValue, "defaultValue cannot be null");
    this.key = key;
    this.defaultValue = defaultValue;
    this.canUseOnCommandLine = canUseOnCommandLine;
  }

  /**
   * Used by constants whose default comes from another property; defaultValue stays null.
   */
  SoftwareUpdateProperties(
      final String key, PropertyEnum reference, boolean canUseOnCommandLine) {
    Objects.requireNonNull(key, "key cannot be null");
    Objects.requireNonNull(reference, "reference cannot be null");
    this.key = key;
    this.reference = reference;
    this.canUseOnCommandLine = canUseOnCommandLine;
  }

  /* (non-Javadoc)
   * @see com.apple.transporter.launcher.util.PropertyEnum#getKey()
   */
  @Override
  public String getKey() {
    return key;
  }

  /* (non-Javadoc)
   * @see com.apple.transporter.launcher.util.PropertyEnum#getDefaultValue()
   */
  @Override
  public String getDefaultValue() {
    return defaultValue;
  }

  public boolean isGenerated() {
    return defaultValue.equals("$GENERATED$");
  }

  /* (non-Javadoc)
   * @see com.apple.transporter.launcher.util.PropertyEnum#canUseOnCommandLine()
   */
  @Override
  public boolean canUseOnCommandLine() {
    return canUseOnCommandLine;
  }

  /* (non-Javadoc)
   * @see com.apple.transporter.launcher.util.PropertyEnum#getReference()
   */
  @Override
  public PropertyEnum getReference() {
    return reference;
  }

  private URI processLegacyProperty(String value) throws URISyntaxException {
    final String asuChannel = ASU_CHANNEL_SELECTED.getValue();
    value = value.replace("@asu.channel.selected", asuChannel);
    // A full URL keeps only its path; only the host, scheme and port of the channels root are used
    // in the result.
    if (key.endsWith(".url")) {
      URI tmp = URI.create(value);
      value = tmp.getPath();
    }
    URI asuRoot = ASU_CHANNELS_ROOT_URL.getURI();
    // With a scheme and host given, the URI constructor needs a path that starts with "/" and
    // otherwise throws URISyntaxException; user info, query and fragment are left empty.
    return new URI(
        asuRoot.getScheme(),
        null,
        asuRoot.getHost(),
        asuRoot.getPort(),
        value,
        null,
        null);
  }

  /**
   * Returns the URI after all token replacements.
   *
   * @return the uri
   */
  public URI getURI() throws URISyntaxException {
    String value = getValue();
    switch (this) {
      case LEGACY_BOOTSTRAPPER_JAR_PATH:
      case LEGACY_REPO_XML_PATH:
      case LEGACY_LATEST_REPO_XML_PATH:
        return processLegacyProperty(value);
      default:
        // URI.create reports bad syntax as IllegalArgumentException, not URISyntaxException.
        if (key.endsWith(".url")) {
          return URI.create(value);
        } else if (key.endsWith(".path")) {
          // If the selected channel is "latest", ASU_REPO_XML_PATH becomes
          // /transporter/asu/latest/repository.xml on the root's scheme, host and port.
          URI asuRoot = ASU_CHANNELS_ROOT_URL.getURI();
          final String asuChannel = ASU_CHANNEL_SELECTED.getValue();
          value = value.replace("@asu.channel.selected", asuChannel);
          return new URI(
              asuRoot.getScheme(),
              null,
              asuRoot.getHost(),
              asuRoot.getPort(),
              value,
              null,
              null);
        } else {
          return URI.create(value);
        }
    }
  }

  /**
   * Because the set holds strings, the two legacy repository entries that share one key add it
   * only once.
   */
  public static Set<String> commandLineKeys() {
    return Arrays.asList(values())
        .stream()
        .filter(SoftwareUpdateProperties::canUseOnCommandLine)
        .map(SoftwareUpdateProperties::getKey)
        .collect(Collectors.toSet());
  }

  public static Predicate<String> obsoleteVersionPredicate() {
    // Splits on commas, trims each entry and drops empty ones, so "1.9.4, ,2.0" gives [1.9.4,
    // 2.0]. Values are read once, when the predicate is built.
    final List<String> obsoleteVersions =
        Arrays.stream(ASU_OBSOLETE_VERSIONS.getValue().split(","))
            .map(String::trim)
            .filter(s -> s.length() > 0)
            .collect(Collectors.toList());
    final Optional<VersionRange> obsoleteRange =
        Optional.ofNullable(ASU_OBSOLETE_VERSION_RANGE.getValue()).map(VersionRange::parse);
    return value -> {
      // An exact string match is tried first, then the range test. A value that does not parse as
      // a version counts as not obsolete.
      if (obsoleteVersions.contains(value)) {
        return true;
      }
      if (obsoleteRange.isPresent()) {
        final VersionRange range = obsoleteRange.get();
        try {
          Version version = Version.parseVersion(value);
          return range.isInRange(version);
        } catch (Exception ex) {
          // ignored
        }
      }
      return false;
    };
  }
}
