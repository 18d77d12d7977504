/*
 * Implements the listAssetPacks mode, which prints all background assets of one app. prepare
 * configures the client and builds the AssetPackApiHelper. validate stores apple_id and resolves
 * the app. execute fetches the assets, sorts them and prints each between double-line separators,
 * to the log and standard output.
 */
package com.apple.transporter.software.assetpack.modes;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.mode.SimpleMode;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAsset;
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

@Component(name = "mode.software.listAssetPacks")
public class ListAssetPacksMode implements SimpleMode<AssetPackContext, Exception> {

  @Reference(target = "(component.name=software.asc-client-configuration)")
  private AppStoreConnectClientConfiguration clientConfiguration;
  /**
   * Assigned only in prepare; validate checks that it was set first.
   */
  private AssetPackApiHelper assetPackHelper;

  @Nonnull
  @Override
  public String modeName() {
    return "listAssetPacks";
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
      // A missing apple_id throws IllegalArgumentException, which the catch below does not handle
      // because it covers only ApiException, so validate ends with a thrown exception rather than
      // a failed Result.
      SysProps.getTrimmedString("apple_id")
        .map(assetPackContext::setAppleId)
        .orElseThrow(() -> new IllegalArgumentException("The -apple_id command option must be provided."));
      // Resolving the app here makes an unknown apple_id fail during validation, before any output
      // is printed.
      assetPackHelper.getApp(assetPackContext);
      return Result.ok(assetPackContext);
    } catch (ApiException e) {
      Logger.error(e.getMessage());
      return Result.fail(assetPackContext, e);
    }
  }

  @Nonnull
  @Override
  public Result<AssetPackContext, Exception> execute(@Nonnull AssetPackContext assetPackContext) {
    Function<String, Void> logAndStdOut =
      (s)-> {
        Logger.info(s);
        System.out.println(s);
        return null;
      };
    AssetPackTextOutputHelper outputHelper = new AssetPackTextOutputHelper(logAndStdOut);
    try {
      // The assets are fetched before printing, so an ApiException leaves no partial output.
      List<BackgroundAsset> backgroundAssets = assetPackHelper.findBackgroundAssets(assetPackContext);
      outputHelper.printDoubleLine();
      outputHelper.printAppInfo(assetPackContext, assetPackContext.getApp());
      outputHelper.printDoubleLine();
      // With no assets the mode prints "No background assets found." and one separator; with two
      // it prints "Found 2 background asset(s)." followed by two blocks, each followed by a
      // separator.
      if (backgroundAssets.isEmpty()) {
        outputHelper.println("No background assets found.");
        outputHelper.printDoubleLine();
      } else {
        outputHelper.println("Found " + backgroundAssets.size() + " background asset(s).");
        outputHelper.printDoubleLine();
        // The sort reorders the returned list in place, so that list must be mutable; the order
        // comes from the helper's comparator.
        backgroundAssets.sort(AssetPackApiHelper.getBackgroundAssetComparator());
        for (BackgroundAsset backgroundAsset : backgroundAssets) {
          outputHelper.printBackgroundAsset(assetPackContext, backgroundAsset, true);
          outputHelper.printDoubleLine();
        }
      }
      return Result.ok(assetPackContext);
    } catch (ApiException e) {
      Logger.error(e.getMessage());
      return Result.fail(assetPackContext, e);
    }
  }

  @Nonnull
  @Override
  public Result<AssetPackContext, Exception> complete(@Nonnull AssetPackContext assetPackContext) {
    // There is nothing to finish, so the context is returned unchanged.
    return Result.ok(assetPackContext);
  }
}
