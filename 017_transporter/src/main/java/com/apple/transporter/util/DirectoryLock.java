/*
 * Holds an exclusive file lock on a sibling lock file to guard a directory; lock() blocks until
 * the lock is granted, and close() releases the lock before closing its channel.
 */
package com.apple.transporter.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class DirectoryLock implements AutoCloseable {
    public final File                     directory;
    public final File                     lockFile;
    private FileChannel channel;
    private FileLock                              lock;

    public DirectoryLock(File directory) {
        this.directory = directory;
        // The lock file lives in the parent directory, not inside the guarded one; for /data/cache
        // it is /data/.lock-cache.
        this.lockFile = new File(directory.getParent(), ".lock-" + directory.getName());
    }

    public AutoCloseable lock() throws IOException {
        channel = new RandomAccessFile(lockFile, "rw").getChannel();
        // Blocks until no other holder keeps an overlapping lock; returning this lets callers put
        // lock() in a try-with-resources.
        lock = channel.lock();
        return this;
    }

    @Override
    public void close() throws Exception {
        if (null != lock) {
            try {
                lock.release();
            } catch (IOException iox) {
                iox.printStackTrace();
            } finally {
                // Clearing the fields makes a second close() do nothing.
                lock = null;
            }
        }

        if (null != channel) {
            try {
                channel.close();
            } catch (IOException iox) {
                iox.printStackTrace();
            } finally {
                channel = null;
            }
        }
    }
}
