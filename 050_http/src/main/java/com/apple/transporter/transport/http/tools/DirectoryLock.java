package com.apple.transporter.transport.http.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * <p>
 * Provides directory locking using a Java NIO {@link FileLock} with the ability to be
 * used from within a try-with-resources block.
 * 
 * <p>
 * The lock operation creates (but does not lock) a file in the parent directory
 * of the specified directory object. That file is then locked using the blocking {@link FileChannel#lock()}
 * method that is associated with the file.
 * 
 * <p>
 * This file locking mechanism depends upon the host operating system's file locking strategy. For host
 * operating systems where Java does an underlying lock on the whole file then
 * Java file locking mechanics will be satisfied. For host operating systems where
 * the lock is advisory, meaning that the operating system simply provides a 
 * "lock file semaphore" so that cooperating process can query and respect that semaphore
 * then process coordination will work from a respect of semaphore point of view.
 * Depending upon your operating system's file locking policies, sharing
 * this file locking approach between a non-Java and Java based process may not
 * be reliable if your operating system is using a cooperating lock semaphore
 * strategy and the two processes can't agree on how the "lock file semaphore"
 * is maintained.
 * 
 * <p>
 * Usage: <br>
 * <code>
 * static void foo() throws Exception {<br>
 *      try (AutoCloseable lock = DirectoryLock.lock(new File("/tmp/FooProgram"))) {<br>
 *          // Do things when the "/tmp/FooProgram" directory is locked!<br>
 *      }<br>
 * }
 * </code>
 */
public class DirectoryLock implements AutoCloseable
{
    public final File directory;
    public final File lockFile;
    private FileChannel channel;
    private FileLock lock;

    private DirectoryLock(File directory)
    {
        this.directory = directory;
        // The lock file sits beside the directory, not inside it, so it can be held while the
        // directory itself is deleted, moved or replaced by a symlink. For "/tmp/FooProgram" it is
        // "/tmp/.lock-FooProgram".
        this.lockFile = new File(directory.getParent(), ".lock-" + directory.getName());
    }

    private AutoCloseable lock() throws IOException
    {
        // Opening in "rw" mode creates the lock file when absent; an exclusive channel lock needs
        // a writable channel.
        this.channel = new RandomAccessFile(this.lockFile, "rw").getChannel();
        // Blocks until no other process holds the lock. Channel locks are per process, so two
        // threads of one JVM cannot use this to exclude each other.
        this.lock = this.channel.lock();
        return this;
    }

    @Override
    public void close() throws Exception
    {
        // Release failures are only printed so the channel is still closed; each field is nulled
        // so a second close does nothing.
        if (null != this.lock)
        {
            try
            {
                this.lock.release();
            } catch (IOException iox)
            {
                iox.printStackTrace();
            } finally
            {
                this.lock = null;
            }
        }

        if (null != this.channel)
        {
            try
            {
                this.channel.close();
            } catch (IOException iox)
            {
                iox.printStackTrace();
            } finally
            {
                this.channel = null;
            }
        }
    }

    public static AutoCloseable lock(final File directory) throws IOException
    {
        return new DirectoryLock(directory).lock();
    }
}
