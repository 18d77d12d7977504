package com.apple.transporter.transport.http.osgi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A class for attempting to get an exclusive lock on a directory between JREs.
 */
public class DirectoryLock implements AutoCloseable {
    /**
     * Directory to lock.
     */
    public final File directory;

    /**
     * Directory lock file.
     */
    public final File lockFile;

    /**
     * File channel to the directory lock file.
     */
    private FileChannel channel;

    /**
     * File lock for the directory.
     */
    private FileLock lock;

    /**
     * The lock file sits beside the directory, not inside it, so it survives the directory being
     * deleted, moved or replaced by a symlink; e.g. /x/vbtx locks via /x/.lock-vbtx.
     */
    private DirectoryLock(File directory) {
        this.directory = directory;
        this.lockFile = new File(directory.getParent(), ".lock-"+ directory.getName());
    }

    private AutoCloseable lock() throws IOException {
        channel = new RandomAccessFile(lockFile, "rw").getChannel();
        // Blocks until no other process holds the lock, then holds it until close.
        lock = channel.lock();
        return this;
    }

    @Override
    public void close() throws Exception {
        // Release comes before closing the channel, and each field is nulled even on failure so a
        // second close does nothing.
        if(null != lock) {
            try {
                lock.release();
            } catch(IOException iox) {
                iox.printStackTrace();
            } finally {
                lock = null;
            }
        }
        if(null != channel) {
            try {
                channel.close();
            } catch(IOException iox) {
                iox.printStackTrace();
            } finally {
                channel = null;
            }
        }
    }

    public static AutoCloseable lock(File directory) throws IOException {
        return new DirectoryLock(directory).lock();
    }
}
