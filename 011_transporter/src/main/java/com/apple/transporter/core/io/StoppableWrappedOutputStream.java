package com.apple.transporter.core.io;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * A wrapped output stream whose writes can be stopped/canceled; once {@link #stop()} has been called, write calls
 * have no effect.
 */
public class StoppableWrappedOutputStream<T extends OutputStream> extends OutputStream {
    /** The wrapped stream.  It is okay for this to be locked for the stop(...) call. */
    private T wrappedStream;
    /** If true, write(...) calls will pass through.  If false, write(...) calls will have no effect. */
    private volatile boolean shouldWrite = true;
    /** A function that will perform a terminating function when this stream is stopped/canceled. */
    private final Consumer<T> stopFunction;
    
    /**
     * Constructor
     * @param wrappedStream the stream to output data.
     * @param stopFunction the function that will be invoked when the {@link #stop()} method is called.
     * @throws NullPointerException if &lt;wrappedStream&gt; or &lt;stopFunction&gt; is null.
     * @throws IllegalArgumentException if &lt;wrappedStream&gt; is an instance of {@link StoppableWrappedOutputStream}.
     */
    public StoppableWrappedOutputStream(@Nonnull T wrappedStream, @Nonnull Consumer<T> stopFunction) {
        // Nesting one stoppable wrapper inside another is rejected, so a single stop() call
        // reaches the real stream and not a second flag.
        if(wrappedStream instanceof StoppableWrappedOutputStream<?>) { throw new IllegalArgumentException("out is a StoppableWrappedOutputStream this should never happen"); }
        this.wrappedStream = ParamCheck.requireNonNull(wrappedStream, "wrappedStream");
        this.stopFunction = ParamCheck.requireNonNull(stopFunction, "stopFunction");
    }
    
    /**
     * Constructor
     * @param wrappedStream the stream to output data.
     * @throws NullPointerException if &lt;wrappedStream&gt; is null.
     * @throws IllegalArgumentException if &lt;wrappedStream&gt; is an instance of {@link StoppableWrappedOutputStream}.
     */
    public StoppableWrappedOutputStream(T wrappedStream) {
        // With the no-op stop function, stop() only clears the flag and does nothing to the
        // wrapped stream.
        this(wrappedStream, ws -> {});
    }
    
    /**
     * All write calls will be ignored after this method is called
     */
    public synchronized void stop() {
        // The flag is cleared before the stop function runs, so concurrent writes that read the
        // volatile flag afterward become no-ops even while the stop function is still running.
        shouldWrite = false;
        stopFunction.accept(wrappedStream);
    }
    
    /**
     * @return the wrapped stream
     */
    public T wrappedStream() { return wrappedStream; }
    
    /**
     * closes the stream once {@link #stop()} has been invoked and it is guaranteed high level writes have stopped.
     */
    public void closeWrappedStream() {
        // Closing while writes can still pass through would let a write reach a closed or null
        // stream; the flag must already be false.
        if(shouldWrite) { throw new IllegalStateException("stop should be called prior to closeWrappedStream"); }
        try {
            wrappedStream.close();
        } catch(IOException iox) {
            Logger.error("Unexpected exception while closing wrapped stream");
        } finally {
            // After this, flush() and close() skip the null stream. A write would never reach the
            // null stream, because the flag stays false once stop() has run.
            wrappedStream = null;
        }
    }
    
    /*(non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException { if(shouldWrite) { wrappedStream.write(b); } }
    /*(non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(@Nonnull byte[] b) throws IOException { if(shouldWrite) { wrappedStream.write(b); } }
    /*(non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(@Nonnull byte[] b, int off, int len) throws IOException { if(shouldWrite) { wrappedStream.write(b, off, len); } }
    /*(non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException { if(null != wrappedStream) { wrappedStream.flush(); } }
    /*(non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException { if(null != wrappedStream) { wrappedStream.close(); } }
}
