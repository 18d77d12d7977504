/*
 * Guards a directory through an exclusive lock on a sibling file named ".lock-" plus the directory
 * name, taken by lock() and dropped by close(). lock() must run first; close() releases the lock
 * before closing the channel and nulls both, so a second close does nothing.
 */
package com.apple.transporter.launcher.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class DirectoryLock implements AutoCloseable {
  public final File directory;
  public final File lockFile;
  private FileChannel channel;
  private FileLock lock;

  public DirectoryLock(final File directory) {
    this.directory = directory;
    lockFile = new File(directory.getParent(), ".lock-" + directory.getName());
  }

  public AutoCloseable lock() throws IOException {
    channel = new RandomAccessFile(lockFile, "rw").getChannel();
    // Blocks until no other process holds the lock.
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
