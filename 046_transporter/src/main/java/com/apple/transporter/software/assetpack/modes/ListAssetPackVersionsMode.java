/*
 * Implements the listAssetPackVersions mode, which prints every version of one background asset of
 * an app. prepare configures the client and creates the AssetPackApiHelper. validate requires
 * apple_id and assetPackID and already resolves the app and background asset, so bad input or an
 * unknown asset fails before execute. execute fetches the versions and prints the app, the asset
 * and each version between double-line separators, to the log and standard output.
 */
package com.apple.transporter.software.assetpack.modes;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.mode.SimpleMode;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersion;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;
import com.apple.transporter.software.assetpack.common.AssetPackApiHelper;
import com.apple.transporter.software.assetpack.common.AssetPackContext;
import com.apple.transporter.software.assetpack.common.AssetPackTextOutputHelper;
import com.apple.transporter.software.common.ClientConfigurationException;
import com.apple.transporter.software.common.impl.AppStoreConnectClientConfiguration;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(name = "mode.software.listAssetPackVersions")
public class ListAssetPackVersionsMode implements SimpleMode<AssetPackContext, Exception> {

  @Reference(target = "(component.name=software.asc-client-configuration)")
  private AppStoreConnectClientConfiguration clientConfiguration;
  /**
   * Assigned only in prepare; validate refuses to run while it is unset.
   */
  private AssetPackApiHelper assetPackHelper;

  @Nonnull
  @Override
  public String modeName() {
    return "listAssetPackVersions";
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
      return Result.fail(context, e);
    }
  }

  @Nonnull
  @Override
  public Result<AssetPackContext, Exception> validate(@Nonnull AssetPackContext assetPackContext) {
    ParamCheck.requirePreviouslySet(assetPackHelper, "assetPackHelper");
    try {
      // map stores the value while keeping the Optional chain, so orElseThrow fires only when the
      // property is absent.
      SysProps.getTrimmedString("apple_id")
        .map(assetPackContext::setAppleId)
        .orElseThrow(() -> new IllegalArgumentException("The -apple_id command line option must be provided."));
      SysProps.getTrimmedString("assetPackID")
        .map(assetPackContext::setAssetPackID)
        .orElseThrow(() -> new IllegalArgumentException("The -assetPackId command line option must be provided."));
      assetPackHelper.getApp(assetPackContext);
      // An empty lookup result becomes an Exception naming the asset pack ID, which the catch
      // below reports as a failed Result.
      assetPackHelper.findBackgroundAsset(assetPackContext)
        .orElseThrow(() -> new Exception("Could not find the background asset with assetPackID: " +
          assetPackContext.assetPackID()));
      return Result.ok(assetPackContext);
    } catch (Exception e) {
      // This catch handles missing properties, API errors and the not-found case alike, logging
      // each before failing.
      Logger.error(e.getMessage());
      return Result.fail(assetPackContext, e);
    }
  }

  @Nonnull
  @Override
  public Result<AssetPackContext, Exception> execute(@Nonnull AssetPackContext assetPackContext) {
    Function<String, Void> logAndStdOut =
      (s) -> {
        Logger.info(s);
        System.out.println(s);
        return null;
      };
    AssetPackTextOutputHelper outputHelper = new AssetPackTextOutputHelper(logAndStdOut);
    try {
      // The versions are fetched before anything is printed, so an ApiException here produces no
      // header output.
      List<BackgroundAssetVersion> backgroundAssetVersions = assetPackHelper.findBackgroundAssetVersions(assetPackContext);
      outputHelper.printDoubleLine();
      outputHelper.printAppInfo(assetPackContext, assetPackContext.getApp());
      outputHelper.printBackgroundAsset(assetPackContext, assetPackContext.getAsset(), true);
      outputHelper.printDoubleLine();
      // With zero versions the mode prints "No background asset versions found." and one
      // separator; with three it prints "Found 3 background asset version(s)." followed by three
      // version blocks, each followed by a separator.
      if (backgroundAssetVersions.isEmpty()) {
        outputHelper.println("No background asset versions found.");
        outputHelper.printDoubleLine();
      } else {
        outputHelper.println("Found " + backgroundAssetVersions.size() + " background asset version(s).");
        outputHelper.printDoubleLine();
        // Versions print in the order the helper returns them; no sort is applied here.
        for (BackgroundAssetVersion backgroundAssetVersion : backgroundAssetVersions) {
          outputHelper.printBackgroundAssetVersion(assetPackContext, backgroundAssetVersion);
          outputHelper.printDoubleLine();
        }
      }
      return Result.ok(assetPackContext);
    } catch (ApiException e) {
      // Only ApiException is caught; any other exception leaves execute uncaught.
      Logger.error(e.getMessage());
      return Result.fail(assetPackContext, e);
    }
  }

  @Nonnull
  @Override
  public Result<AssetPackContext, Exception> complete(@Nonnull AssetPackContext assetPackContext) {
    return Result.ok(assetPackContext);
  }
}
