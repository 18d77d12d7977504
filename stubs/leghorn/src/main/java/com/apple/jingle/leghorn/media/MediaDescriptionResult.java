// Stand-in for the maker's leghorn media library (com.apple.jingle.leghorn), which cannot be had:
// only the members the transporter calls.
package com.apple.jingle.leghorn.media;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of describing one asset: the tool that described it, the asset, and either the
 * description (inline text or a file) or the exceptions that stopped it.
 */
public class MediaDescriptionResult {
    private final String toolName;
    private final String toolVersion;
    private final Asset asset;
    private final String description;
    private final File descriptionFile;
    private final List<Exception> exceptions = new ArrayList<>();
    private boolean mediaDescriptionNotSent;

    public MediaDescriptionResult(String toolName, String toolVersion, Asset asset) {
        this(toolName, toolVersion, asset, null, null);
    }

    public MediaDescriptionResult(String toolName, String toolVersion, Asset asset, String description) {
        this(toolName, toolVersion, asset, description, null);
    }

    public MediaDescriptionResult(String toolName, String toolVersion, Asset asset, File descriptionFile) {
        this(toolName, toolVersion, asset, null, descriptionFile);
    }

    private MediaDescriptionResult(String toolName, String toolVersion, Asset asset, String description, File descriptionFile) {
        this.toolName = toolName;
        this.toolVersion = toolVersion;
        this.asset = asset;
        this.description = description;
        this.descriptionFile = descriptionFile;
    }

    public String getToolName() {
        return toolName;
    }

    public String getToolVersion() {
        return toolVersion;
    }

    public Asset getAsset() {
        return asset;
    }

    public String getDescription() {
        return description;
    }

    public File getDescriptionFile() {
        return descriptionFile;
    }

    public List<Exception> getExceptions() {
        return Collections.unmodifiableList(exceptions);
    }

    public void addException(Exception exception) {
        exceptions.add(exception);
    }

    public boolean isMediaDescriptionNotSent() {
        return mediaDescriptionNotSent;
    }

    public void setMediaDescriptionNotSent(boolean mediaDescriptionNotSent) {
        this.mediaDescriptionNotSent = mediaDescriptionNotSent;
    }

    /**
     * The described file: its name as shown, its type identifier and its role in the package.
     */
    public static class Asset {
        private final String file;
        private final String uti;
        private final String role;

        public Asset(String file, String uti, String role) {
            this.file = file;
            this.uti = uti;
            this.role = role;
        }

        public String getFile() {
            return file;
        }

        public String getUti() {
            return uti;
        }

        public String getRole() {
            return role;
        }
    }
}
