/*
 * Decides whether files are split into chunks and how large the chunks are, and opens a chunk
 * source over a file. The enabled flag and the chunk size are each read from system properties on
 * first use and cached in static fields. Later changes to those properties therefore have no
 * effect.
 */
package com.apple.transporter.core.transport.util;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.ChunkedFileSource;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.impl.RandomAccessFileSource;

import java.io.File;
import java.io.FileNotFoundException;

public class FileChunkUtil {

    /**
     * Null means not yet computed. The first call's transport type fixes the answer for all later
     * calls, whatever type they pass.
     */
    private static Boolean isChunkingEnabled = null;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private final static int CHUNK_SIZE_DEFAULT = 10 * 1024 * 1024;
    
    private static Long chunkSize = null;

        public static boolean isChunkingEnabled(TransportType transportType) {
            // Only do this computation the first time
            if (isChunkingEnabled == null) {
                // Has our chunking been manually turned off by the system properties?
                if ("false".equalsIgnoreCase(System.getProperty("fileChunking"))) {
                    Logger.info("File chunking manually turned off");
                    isChunkingEnabled = false;
                // Are we using Aspera
                } else if (transportType.isAspera()) {
                    Logger.info("File chunking disable for Aspera Transport");
                    isChunkingEnabled = false;
                // Otherwise, chunk happily
                } else {
                    isChunkingEnabled = true;
                }
        }
        return isChunkingEnabled;
    }

    public static boolean shouldFileBeChunked(long fileSize) {
        // The comparison is strict, so a file exactly chunkSize bytes long is not chunked.
        return fileSize > chunkSize();
    }

    public static Long chunkSize() {

        if (chunkSize != null) {
            return chunkSize;
        }

        int tempChunkSize;
        try {
            if (System.getProperty("chunkSize") != null) {
                // The property is parsed as an int. Non-numeric text or a value beyond int range
                // throws NumberFormatException and falls back to the default. For example,
                // chunkSize=5242880 yields 5 MiB chunks.
                tempChunkSize = Integer.parseInt(System.getProperty("chunkSize"));
            } else {
                tempChunkSize = CHUNK_SIZE_DEFAULT;
            }
        } catch (NumberFormatException nfe) {
            Logger.error("The specified chunk size is invalid, using default");
            tempChunkSize = CHUNK_SIZE_DEFAULT;
        }

        chunkSize = (long) tempChunkSize;
        
        return chunkSize;
    }

    public static ChunkedFileSource randomAccessFileSource(File aFile) throws FileNotFoundException {
        // FileNotFoundException from opening the file propagates to the caller.
        return new RandomAccessFileSource(aFile);
    }

}
