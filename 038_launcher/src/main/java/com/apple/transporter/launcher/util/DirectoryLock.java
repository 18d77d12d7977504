/*
 * Claims a directory for one process by holding an exclusive OS file lock on a sibling lock file
 * and writing the holder's pid into it as 8 bytes, so a refused caller can name the owner. Callers
 * construct it, call lock, then close; close empties and deletes the lock file and drops the
 * channel and lock.
 */
package com.apple.transporter.launcher.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class DirectoryLock implements AutoCloseable {

    /**
     * Raised when the lock file is held elsewhere; the pid is null when the owner could not be
     * read.
     */
    public static class DirectoryLockException extends IOException {
        final Path directory;
        final Long pid;

        DirectoryLockException(final Path directory, final Long pid, final String msg) {
            super(msg);
            this.directory = directory;
            this.pid = pid;
        }

        public Path getDirectory() {
            return this.directory;
        }

        public Optional<Long> getPid() {
            return Optional.ofNullable(this.pid);
        }

        public static DirectoryLockException make(final Path directory, final Optional<Long> pid) {
            if (!pid.isPresent()) {
                final String msg = String.format("The directory: %s, is currently locked by another unknown process",
                        directory);
                return new DirectoryLockException(directory, null, msg);
            }
            final String msg = String.format("The directory: %s, is currently locked by another process: %d",
                    directory, pid.get());
            return new DirectoryLockException(directory, pid.get(), msg);
        }
    }

    public final File directory;
    public final File lockFile;
    private FileChannel channel;
    private FileLock lock;

    public DirectoryLock(final File directory) {
        this.directory = directory;
        // The lock file sits beside the directory, not inside it: /data/cache gives
        // /data/.lock-cache.
        this.lockFile = new File(directory.getParent(), ".lock-" + directory.getName());
    }

    public AutoCloseable lock() throws IOException {
        final long myPid = ProcessInfo.pid();
        final ByteBuffer bb = ByteBuffer.allocate(48);
        this.channel = new RandomAccessFile(this.lockFile, "rw").getChannel();
        // tryLock returns null without waiting when another process holds the lock.
        this.lock = this.channel.tryLock();
        if (null == this.lock) {
            // Check if the pid is a match
            final int bytesRead = this.channel.read(bb);
            // Fewer than 8 bytes, such as an empty file whose owner has not yet written its pid,
            // leads to the unknown-owner exception.
            if (bytesRead >= 8) {
                bb.flip();
                final long owningPid = bb.getLong();
                // When the stored pid equals this process's pid, control falls through to the
                // unknown-owner exception below.
                if (myPid != owningPid) {
                    throw DirectoryLockException.make(this.directory.toPath(), Optional.of(owningPid));
                }
            }
            throw DirectoryLockException.make(this.directory.toPath(), Optional.empty());
        }
        // Buffer view keeps the calls binary compatible across Java versions
        final Buffer buffer = bb;
        buffer.clear();
        // The pid is written big-endian at offset 0 and overwrites the first 8 bytes of any
        // earlier content.
        bb.putLong(myPid);
        buffer.flip();
        try {
            this.channel.write(bb, 0);
        }
        catch (IOException iox) {
            try {
                // A failed write closes everything, releasing the lock and removing the file,
                // before the original error is rethrown.
                this.close();
            } catch (Exception ignore) {  }
            throw iox;
        }
        // Returning this lets callers hold the lock in try-with-resources.
        return this;
    }

    @Override
    public void close() {
        if (null != this.channel) {
            try {
                try {
                    this.channel.truncate(0);
                } catch (final IOException ignore) {
                }
                this.channel.close();
            } catch (final IOException iox) {
                iox.printStackTrace();
            } finally {
                if (null != this.lockFile) {
                    try {
                        // Deletion sits in finally, so the file is removed even when closing the
                        // channel failed.
                        Files.deleteIfExists(this.lockFile.toPath());
                    } catch (final IOException ignore) { }
                }
                this.channel = null;
            }
        }
        if (null != this.lock) {
            try {
                // Closing the channel above already invalidated the lock, so this check normally
                // skips an explicit close that would fail on a closed channel.
                if (this.lock.isValid()) {
                    this.lock.close();
                }
            } catch (final IOException iox) {
                iox.printStackTrace();
            } finally {
                this.lock = null;
            }
        }
    }
}
