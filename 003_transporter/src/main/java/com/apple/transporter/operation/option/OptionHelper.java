/*
 * Builds shared option sets and option groups, so each operation registers its authentication,
 * provider and identifier options the same way. The authentication helpers add options straight
 * into an Options instance. The group builders return OptionGroup objects, and commons-cli allows
 * only one member of a group on a command line. Hidden options are added only when the caller asks
 * for them.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.StringUtil;

import java.util.Optional;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class OptionHelper {

  public static void addUsernameAndPasswordAuthenticationOptions(
      Options options, boolean usernameIsRequired, boolean includeHidden) {
    // Username
    AuthenticationOption.required(usernameIsRequired);
    options.addOption(new UsernameOption());
    // Password
    options.addOption(new PasswordOption());
    // API Issuer
    options.addOption(new APIIssuerOption());
    // API Key
    options.addOption(new APIKeyOption());
    // API Key Type
    options.addOption(new APIKeyTypeOption());
    // JSON Web token
    options.addOption(new JSONWebTokenOption());
    // DS_TOKEN
    if (includeHidden) {
      // The token, header, session-id and shared-secret options are registered only when
      // includeHidden is true; otherwise they are not part of the option set.
      options.addOption(new DSTokenOption());
      // HSA2 headers
      options.addOption(new Hsa2HeadersOption());
    }
    // AuthSessionId
    if (includeHidden) {
      options.addOption(new AuthSessionIdOption());
    }
    // Shared Secret
    if (includeHidden) {
      options.addOption(new AuthSharedSecretOption());
    }
  }

  public static void addAuthenticationOptions(
      Options options, boolean providerIsRequired, boolean usernameIsRequired, boolean includeHidden) {
    
    // When the provider is required, one required -s option is added. Otherwise a group of -s and
    // its two alternative forms is added, which is not required, so at most one of them may
    // appear.
    addUsernameAndPasswordAuthenticationOptions(options, usernameIsRequired, includeHidden);
    // Provider Name
    if (providerIsRequired) {
        options.addOption(new ProviderNameOption(ProviderNameOption.Variant.Short, providerIsRequired));
    } else {
        options.addOptionGroup(allProviderOptionsGroup(false));
    }
  }

  public static void addAuthenticationOptions(
      Options options, boolean providerIsRequired, boolean includeHidden) {
    // Shortcut that always treats the username as required.
    addAuthenticationOptions(options, providerIsRequired, true, includeHidden);
  }

  public static OptionGroup allProviderOptionsGroup(boolean required) {
    return allProviderOptionsGroup(required, true, true);
  }

  public static OptionGroup allProviderOptionsGroup(boolean required,
      boolean includeITC, boolean includeASC) {
    // At least one alternative must be included. If assertions are disabled and both flags are
    // false, the group holds only -s.
    assert includeITC || includeASC;
    OptionGroup group = new OptionGroup();
    group.setRequired(required);
    group.addOption(new ProviderNameOption(ProviderNameOption.Variant.Short, false));
    
    if (includeITC) {
        group.addOption(new ItcProviderNameOption());
    }
    if (includeASC) {
        group.addOption(new AscProviderNameOption());
    }
    
    return group;
  }

  /**
   * Holds the same two alternatives as the full group, but without the -s short form.
   */
  public static OptionGroup iTCProviderNameVariantsGroup(boolean required) {

    OptionGroup group = new OptionGroup();
    group.setRequired(required);

    group.addOption(new ItcProviderNameOption());
    group.addOption(new AscProviderNameOption());

    return group;
  }

  /**
   * Passes the first alternative's value to StringUtil.coalesce ahead of the second.
   */
  public static Optional<String> itcProviderName() {
    return StringUtil.coalesce(
        ItcProviderNameOption.itcProviderName(), AscProviderNameOption.ascProviderName());
  }

  public static OptionGroup appleIdOrVendorIdOptionGroup(boolean required,
      AppleIdOption.Variant appleIdVariant, VendorIdOption.Variant vendorIdVariant) {
    OptionGroup group = new OptionGroup();
    group.setRequired(required);
    group.addOption(new AppleIdOption(appleIdVariant));
    group.addOption(new VendorIdOption(vendorIdVariant));
    return group;
  }

  public static OptionGroup appleIdOrVendorIdOptionGroup(AppleIdOption.Variant appleIdVariant,
      VendorIdOption.Variant vendorIdVariant) {
    // Makes the group required and adds the two multiple-identifier variants, so exactly one of
    // four options must be given.
    OptionGroup group = appleIdOrVendorIdOptionGroup(true, appleIdVariant, vendorIdVariant);
    group.addOption(new MultipleIdOption(MultipleIdOption.Variant.AppleIdentifiers));
    group.addOption(new MultipleIdOption(MultipleIdOption.Variant.VendorIdentifiers));
    return group;
  }
}
