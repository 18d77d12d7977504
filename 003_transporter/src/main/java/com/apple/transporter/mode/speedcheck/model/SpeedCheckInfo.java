/*
 * Captures the context of one speed check for reporting: who ran it, which build and JVM ran it,
 * the launch arguments, and the file that was sent. Most values are read from system properties
 * once, when the object is built, and never change afterward. The file path and size come from the
 * constructor.
 */
package com.apple.transporter.mode.speedcheck.model;

import com.apple.transporter.core.util.SysProps;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.UUID;

import javax.annotation.Nonnull;

public class SpeedCheckInfo {

    /**
     * getFirstString takes the first of the listed property keys that is set; when none is, the
     * field holds the literal NOT FOUND rather than null.
     */
    private final String userName = SysProps.getFirstString("u", "apiKey", "user.name").orElse("NOT FOUND");
    private final String provider = SysProps.getFirstString("itc_provider", "asc_provider", "s", "apiIssuer", "providerPublicId").orElse("NOT FOUND");
    private final String arguments = SysProps.getString("transporter.launch.arguments").orElse("NOT FOUND");
    /**
     * A fresh random UUID per instance, so two reports built in the same launch get different ids.
     */
    private final String packageUUID = UUID.randomUUID().toString();
    private final String txCorrelationKey = SysProps.getString("transporter.correlation.uuid").orElse("NOT FOUND");
    private final String userAgent = SysProps.getString("http.agent").orElse("NOT FOUND");
    private final String txBuildVersion = SysProps.getFirstString("buildVersion", "itms-tx.base.install.version").orElse("NOT FOUND");
    private final String javaVmVersion = SysProps.getString("java.vm.version").orElse("NOT FOUND");
    private final String location;
    private final String comments; // CLI.COMMENTS/comments
    private final String filePath;
    private final Long fileSize;
    /**
     * Taken in UTC at construction and serialized by Jackson as a string with milliseconds and a
     * zone offset.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime startTime = ZonedDateTime.now(ZoneId.of("UTC"));

    public SpeedCheckInfo(@Nonnull String filePath, long fileSize) {
        // Unlike the fields initialized above, comments and location stay null when no matching
        // property is set.
        this.comments = SysProps.getFirstString("CLI.COMMENTS", "comments").orElse(null);
        this.location = SysProps.getFirstString("CLI.LOCATION", "location").orElse(null);
        this.filePath = filePath;
        // The primitive size is boxed into a Long, so getFileSize never returns null for an
        // instance built here.
        this.fileSize = fileSize;
    }

    public String getUserName() {
        return userName;
    }

    public String getProvider() {
        return provider;
    }

    public String getArguments() {
        return arguments;
    }

    public String getPackageUUID() {
        return packageUUID;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public String getTxCorrelationKey() {
        return txCorrelationKey;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getTxBuildVersion() {
        return txBuildVersion;
    }

    public String getJavaVmVersion() {
        return javaVmVersion;
    }

    public String getLocation() {
        return location;
    }

    public String getComments() {
        return comments;
    }

    public String getFilePath() {
        return filePath;
    }

    public Long getFileSize() {
        return fileSize;
    }
}
