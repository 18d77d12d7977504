package com.apple.transporter.softwaresupport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A simple file based lock.
 */
public class DirectoryLock implements AutoCloseable {
	public final File directory;
	public final File lockFile;
	private FileChannel channel;
	private FileLock lock;

	/**
	 * Create the DirectoryLock object.
	 */
	private DirectoryLock(File directory) {
		this.directory = directory;
		// The lock file sits beside the directory, not inside it, so the directory can be deleted,
		// moved or replaced by a symlink while the lock is held.
		this.lockFile = new File(directory.getParent(), ".lock-" + directory.getName());
	}

	private AutoCloseable lock() throws IOException {
		channel = new RandomAccessFile(lockFile, "rw").getChannel();
		// Blocks until no other process holds the lock on this file.
		lock = channel.lock();
		return this;
	}

	@Override
	public void close() throws Exception {
		// Release and close failures are only printed, and the fields are nulled either way, so a
		// second close does nothing.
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
	
	
	/**
	 * Lock the specified directory.
	 *
	 * @param directory The directory to lock
	 * @return A closable lock on the directory
	 * @throws IOException If the lock failed
	 */
	public static AutoCloseable lock(final File directory) throws IOException {
		return new DirectoryLock(directory).lock();
	}
}
