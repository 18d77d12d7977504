/*
 * Analyzes one .aar asset pack file and builds a result map holding its path, size, UTI, digest
 * and asset pack ID. When AppleArchiveTool runs on this operating system, the map also gets
 * details of the pack's Manifest.json. analyze is the entry point and wraps analyzeAsset, which
 * first checks the extension through determineUTI. It then either extracts and parses the manifest
 * or falls back to the assetPackID system property. The class has no fields, so separate calls
 * share no state.
 */
package com.apple.transporter.software.assetpack.impl;

import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.Analyzer;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.archive.AppleArchiveTool;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;
import com.apple.transporter.software.assetpack.AssetPackAnalyzerExtensions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.osgi.service.component.annotations.Component;

@Component(name = "software.asset-pack.analyzer.aar")
public class DefaultAssetPackAnalyzer implements Analyzer, AssetPackAnalyzerExtensions {

  @Nonnull
  @Override
  public String name() {
    return "background-asset-pack";
  }

  @Override
  public boolean isStateless() {
    // There are no instance fields, so each result depends only on the file passed in and the
    // system property read during that call, and reset has nothing to clear.
    return true;
  }

  @Override
  public void reset() {
  }

  /**
   * Will be called to analyze the target {@link FileWrapper}
   *
   * @param fileWrapper (required) the {@link FileWrapper} to be analyzed
   * @return the result of analyze
   */
  @Nonnull
  @Override
  public Result<AnalyzerResult, AnalysisException> analyze(@Nonnull FileWrapper fileWrapper) {
    ParamCheck.requireNonNull(fileWrapper, "fileWrapper");
    try {
      // The pair's left side is the manifest path, which is null when the archive tool is
      // unsupported, and its right side is the result map; both go into the AnalyzerResult.
      AnalyzerResult result = Optional.of(analyzeAsset(fileWrapper))
        .map(a -> new AnalyzerResult(a.left, a.right))
        .orElseThrow(() -> new IllegalStateException("The asset pack ID must be supplied either via command line ('-assetPackId') or be found in the Manifest.json of the 'aar' file."));
      return result.intoResult();
    } catch (AnalysisException ae) {
      // An AnalysisException converts itself into a failed Result, while any other exception, such
      // as a JSON parse failure or a ClassCastException from the manifest, is wrapped by the
      // static AnalysisException.intoResult, so analyze reports failures through its return value.
      return ae.intoResult();
    } catch (Exception ex) {
      return AnalysisException.intoResult(ex);
    }
  }

  /**
   * Analyzes the asset pack.
   * @param fileWrapper Nonnull a {@link FileWrapper} to the asset pack file (.aar)
   * @return a {@link Pair} with the path to the manifest.json (null if the archive could not be read) and the
   * {@link JSONObject} holding the analysis results
   */
  @Nonnull
  private Pair<Path, Map<String, Object>> analyzeAsset(@Nonnull FileWrapper fileWrapper) throws Exception {
    // determineUTI runs first, so a file without an .aar extension fails before any digest or
    // archive work; the UTI is also stored on the wrapper itself.
    String uti = determineUTI(fileWrapper);
    fileWrapper.setUti(uti);
    Map<String, Object> jsonObject = new JSONObject();
    jsonObject.put("ASSET_FILE.PATH", fileWrapper.getPath());
    jsonObject.put("ASSET_FILE.SIZE", fileWrapper.getFileSize());
    jsonObject.put("ASSET_FILE.UTI", uti);
    jsonObject.put("ASSET_FILE.FILE_WRAPPER", fileWrapper);

    // check for a -assetPackId on the command line in case we are in an environment without
    // an Apple Archive Tool.  If this isn't present and the AA tool isn't supported by this OS
    // we will fail the analysis.
    Optional<String> assetPackIdFromCLI =
        SysProps.getTrimmedString("assetPackID").flatMap(s -> {
          // A property set to an empty value counts as not supplied, so it neither satisfies the
          // unsupported-OS requirement nor takes part in the mismatch check.
          if (s.isEmpty()) {
            return Optional.empty();
          }
          return Optional.of(s);
        });

    // HexFormat.of() produces lowercase hex, so digest bytes 0x0A, 0xFF become "0aff".
    jsonObject.put("ASSET_FILE.MD5", HexFormat.of().formatHex(fileWrapper.getDigest()));
    fileWrapper.getCompositeChecksum().ifPresent(cc -> jsonObject.put("ASSET_FILE.MD5_COMPOSITE_OBJECT", cc));
    if (AppleArchiveTool.isSupportedByOperatingSystem()) {
      AppleArchiveTool aaTool = new AppleArchiveTool(fileWrapper.getPath());
      try {
        List<JSONObject> contents = aaTool.listContents();
        Optional<String> manifest =
          contents.stream().map(jo -> (String) jo.get("PAT"))
          .filter(path -> path.startsWith("Manifest.json")).findFirst();
        if (manifest.isEmpty()) {
          throw new IOException("Could not find the Manifest.json in " + fileWrapper.getPath());
        }

        // Create a temporary directory to extract the Manifest.json
        Path tmpDir = Files.createTempDirectory("apple-asset-pack");
        Path manifestJsonPath = aaTool.extractFileToDirectory(manifest.get(), tmpDir);
        try (FileWrapper manifestFileWrapper = new FileWrapper(manifestJsonPath);
             BufferedReader manifestFileReader = new BufferedReader(new InputStreamReader(manifestFileWrapper.openInputStream()))) {
          manifestFileWrapper.setUti("public.json");
          JSONParser jsonParser = new JSONParser();
          // The parsed value is cast to a map, so a manifest whose top level is not a JSON object
          // fails here and ends as a failed result from analyze.
          Map<String, Object> manifestJsonObject = (Map<String, Object>) jsonParser.parse(manifestFileReader);
          jsonObject.put("MANIFEST_FILE.PATH", manifestJsonPath);
          jsonObject.put("MANIFEST_FILE.SIZE", manifestFileWrapper.getFileSize());
          jsonObject.put("MANIFEST_FILE.WRAPPER", manifestFileWrapper);

          Optional<String> assetPackIDFromManifest = Optional.ofNullable((String) manifestJsonObject.get("assetPackID"));
          // A manifest without an assetPackID fails the analysis even when the ID was supplied as
          // a system property.
          if (assetPackIDFromManifest.isEmpty()) {
            throw new AnalysisException("Could not find the assetPackID in " + fileWrapper.getPath());
          }
          // If both scenarios obtaining the asset pack id are present then put one from the manifest into the
          // results.
          if (assetPackIdFromCLI.isPresent()) {
            // Objects.equals compares the Optionals' contents, so property "pack1" with manifest
            // "pack1" passes, while property "pack1" with manifest "pack2" throws.
            if (!Objects.equals(assetPackIdFromCLI, assetPackIDFromManifest)) {
              throw new AnalysisException("The assetPackID in the  Manifest.json: " + assetPackIDFromManifest.get() + " does not match the one supplied on the command line: " + assetPackIdFromCLI.get());
            }
          }
          assetPackIDFromManifest.ifPresent(assetPackID -> jsonObject.put("assetPackID", assetPackID));
          jsonObject.put("MANIFEST.MAP", manifestJsonObject);
          jsonObject.put("MANIFEST_FILE.MD5", manifestFileWrapper.getChecksum());
          manifestFileWrapper.getCompositeChecksum().ifPresent(cc -> jsonObject.put("MANIFEST_FILE.MD5_COMPOSITE_OBJECT", cc.toString()));
        }
        return Pair.of(manifestJsonPath, jsonObject);
      } catch (IOException ex) {
        // Failures from listing, extraction or reading the manifest are rethrown as
        // AnalysisException with the original message and cause.
        throw new AnalysisException(ex.getMessage(), ex);
      }
    } else if (assetPackIdFromCLI.isEmpty()) {
      // Without the archive tool, the system property is the only source of the asset pack ID, so
      // its absence ends the analysis.
      throw new AnalysisException("The -assetPackId command line option is required, because the Apple Archive Tool is not supported by your operating system");
    }

    assetPackIdFromCLI.ifPresent(assetPackId -> jsonObject.put("assetPackID", assetPackId));

    // A null left side marks that no manifest was read and the ID came from the system property.
    return Pair.of(null, jsonObject);
  }

  @Nonnull
  private String determineUTI(@Nonnull FileWrapper fileWrapper) throws AnalysisException {
    String extension = FilenameUtils.getExtension(fileWrapper.getFileName());
    // The comparison ignores case: "pack.AAR" passes, while "pack.zip" or a name with no extension
    // (an empty extension) throws.
    if (extension.equalsIgnoreCase("aar")) {
      return "com.apple.archive";
    }
    throw new AnalysisException("asset pack analysis failed, the file is not an asset pack file, it does not have a '.aar' file extension.");
  }

}
