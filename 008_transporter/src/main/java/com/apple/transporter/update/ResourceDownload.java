package com.apple.transporter.update;

import com.apple.transporter.launcher.util.Pair;

import java.io.File;

import org.apache.felix.bundlerepository.Resource;

/**
 * A utility class that provides easy access to all of the necessary information in
 * one place after a successful download.
 */
public class ResourceDownload {
    public final Resource resource;
    public final File file;
    public final String md5;
    public final String sha256;

    public ResourceDownload(Resource resource, File file, String md5, String sha256) {
        this.resource = resource;
        this.file = file;
        this.md5 = md5;
        this.sha256 = sha256;
    }

    /**
     * The pair holds md5 on the left and sha256 on the right, the same order FileUtil returns them
     * in.
     */
    public Pair<String, String> checksumPair() {
        return Pair.of(md5, sha256);
    }

}
