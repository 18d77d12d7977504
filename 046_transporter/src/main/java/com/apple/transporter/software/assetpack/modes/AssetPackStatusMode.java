/*
 * Implements the assetPackStatus mode, which reports one background asset version. prepare
 * configures the client and builds the AssetPackApiHelper that validate and execute need, so
 * prepare must run first. validate copies system properties into the AssetPackContext. execute
 * looks up the version either directly by version ID or through the app, asset and version number,
 * and prints each result to the log and to standard output.
 */
package com.apple.transporter.software.assetpack.modes;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.mode.SimpleMode;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;
import com.apple.transporter.software.assetpack.common.AssetPackApiHelper;
import com.apple.transporter.software.assetpack.common.AssetPackContext;
import com.apple.transporter.software.assetpack.common.AssetPackTextOutputHelper;
import com.apple.transporter.software.common.ClientConfigurationException;
import com.apple.transporter.software.common.impl.AppStoreConnectClientConfiguration;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(name = "mode.software.assetPackStatus")
public class AssetPackStatusMode implements SimpleMode<AssetPackContext, Exception> {

  @Reference(target = "(component.name=software.asc-client-configuration)")
  private AppStoreConnectClientConfiguration clientConfiguration;
  /**
   * Only prepare assigns this field; validate checks that it is set, and execute then uses it
   * without a check.
   */
  private AssetPackApiHelper assetPackHelper;

  @Nonnull
  @Override
  public String modeName() {
    return "assetPackStatus";
  }

  @Override
  public boolean requiresAuthentication() {
    return true;
  }

  @Nonnull
  @Override
  public Result<AssetPackContext, Exception> prepare() {
    AssetPackContext context = new AssetPackContext();
    try {
      clientConfiguration.configure();
      assetPackHelper = new AssetPackApiHelper(clientConfiguration);
      return Result.ok(context);
    } catch (ClientConfigurationException e) {
      Logger.error(e.getMessage());
      // On a configuration failure, the still-empty context is returned inside a failed Result
      // instead of being thrown.
      return Result.fail(context, e);
    }
  }

  @Nonnull
  @Override
  public Result<AssetPackContext, Exception> validate(@Nonnull AssetPackContext assetPackContext) {
    ParamCheck.requirePreviouslySet(assetPackHelper, "assetPackHelper");
    try {
      // Each property overwrites its context field only when present, so absent properties leave
      // the field as it was.
      SysProps.getTrimmedString("apple_id").ifPresent(assetPackContext::setAppleId);
      SysProps.getTrimmedString("assetPackID").ifPresent(assetPackContext::setAssetPackID);
      SysProps.getTrimmedString("assetPackVersionNumber").ifPresent(assetPackContext::setSearchVersionNumber);
      SysProps.getTrimmedString("assetPackVersionId").ifPresent(assetPackContext::setSearchVersionId);
      // If the assetPackVersionId is present then we can skip the validation.
      if (assetPackContext.searchVersionId().isPresent()) {
        return Result.ok(assetPackContext);
      }
      // Each missing required value throws, and the catch below turns it into a failed Result
      // whose message names the missing option.
      Optional.ofNullable(assetPackContext.appleId())
        .orElseThrow(() -> new IllegalArgumentException("The -apple_id command line option must be provided."));
      Optional.ofNullable(assetPackContext.assetPackID())
        .orElseThrow(() -> new IllegalArgumentException("The -assetPackId command line option must be provided."));
      assetPackContext.searchVersionNumber()
        .orElseThrow(() -> new IllegalArgumentException("The -assetPackVersionNumber command line option must be provided."));
      return Result.ok(assetPackContext);
    } catch (Exception e) {
      Logger.error(e.getMessage());
      return Result.fail(assetPackContext, e);
    }
  }

  @Nonnull
  @Override
  public Result<AssetPackContext, Exception> execute(@Nonnull AssetPackContext assetPackContext) {
    // Every output line goes both to the log and to standard output; returning null only satisfies
    // the Function type.
    Function<String, Void> logAndStdOut =
      (s) -> {
        Logger.info(s);
        System.out.println(s);
        return null;
      };
    AssetPackTextOutputHelper outputHelper = new AssetPackTextOutputHelper(logAndStdOut);
    try {
      Optional<String> optVersionId = assetPackContext.searchVersionId();
      // The ID path prints only the version. The number path calls getApp, findBackgroundAsset and
      // findBackgroundAssetVersionByNumber in turn, then prints the app and asset read back from
      // the context before the version.
      if (optVersionId.isPresent()) {
        assetPackHelper.findBackgroundAssetVersionById(assetPackContext);
      } else {
        assetPackHelper.getApp(assetPackContext);
        assetPackHelper.findBackgroundAsset(assetPackContext);
        assetPackHelper.findBackgroundAssetVersionByNumber(assetPackContext);
        outputHelper.printDoubleLine();
        outputHelper.printAppInfo(assetPackContext, assetPackContext.getApp());
        outputHelper.printBackgroundAsset(assetPackContext, assetPackContext.getAsset(), false);
      }
      outputHelper.printDoubleLine();
      outputHelper.printBackgroundAssetVersion(assetPackContext, assetPackContext.getVersion());
      outputHelper.printDoubleLine();
      return Result.ok(assetPackContext);
    } catch (ApiException e) {
      // Only ApiException becomes a failed Result here; any other exception leaves execute
      // uncaught.
      Logger.error(e.getMessage());
      return Result.fail(assetPackContext, e);
    }
  }

  @Nonnull
  @Override
  public Result<AssetPackContext, Exception> complete(@Nonnull AssetPackContext assetPackContext) {
    // There is nothing to finish, so the context passes through unchanged.
    return Result.ok(assetPackContext);
  }
}
