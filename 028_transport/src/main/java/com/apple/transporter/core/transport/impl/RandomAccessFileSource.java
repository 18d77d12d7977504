package com.apple.transporter.core.transport.impl;

import com.apple.transporter.core.transport.ChunkedFileSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A {@link ChunkedFileSource} read straight from a file: seek, length, readFully and close are
 * those of a read-only {@link RandomAccessFile}.
 */
public class RandomAccessFileSource extends RandomAccessFile implements ChunkedFileSource {

    public RandomAccessFileSource(File file) throws FileNotFoundException {
        super(file, "r");
    }
}
