package com.apple.transporter.core.io;

import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.annotation.Nonnull;

/**
 * Class to provide convenient read and seek access to
 * a framed section of a FileChannel. A frame is a section of a file
 * starting at an offset and with a maximum size.
 */
public class FramedFileChannel {

  /**
   * End-of-file return value -- matches value used elsewhere.
   */
  public static final int EOF = -1;

  /**
   * FileChannel from which to read. Given in construction.
   */
  private final FileChannel fileChannel;

  /**
   * Offset position from start of file. Given in construction.
   */
  private final long offset;

  /**
   * Maximum amount of the file to read. Given in construction.
   */
  private final long size;

  /**
   * Running count of bytes read from the file so far.
   */
  private long bytesRead;

  /**
   * Create a FramedFileChannel from a FileChannel, with a defined offset and size.
   *
   * @param fileChannel FileChannel for reading the frame.
   * @param offset      Offset from start of file.
   * @param size        Maximum size of file for reading.
   */
  public FramedFileChannel(@Nonnull FileChannel fileChannel, long offset, long size) {
    this.fileChannel = ParamCheck.requireNonNull(fileChannel, "fileChannel");
    this.offset = ParamCheck.requireNonNegative(offset, "offset");
    this.size = ParamCheck.requireNonNegative(size, "size");
  }

  /**
   * Reset the file channel to the offset position and
   * prepare to read the framed file channel from the beginning.
   * @throws IOException IO Error.
   */
  public void reset() throws IOException {
    fileChannel.position(offset);
    bytesRead = 0L;
  }

  /**
   * Read from the FramedFileChannel. This wraps a call to the FileChannel,
   * with adjustments for offset and limit.
   *
   * @param buffer Buffer to read data into.
   * @return int
   * @throws IOException IO Error.
   */
  public int read(@Nonnull ByteBuffer buffer) throws IOException {
    final int originalBufferPosition = buffer.position();
    final int currentBytesRead = fileChannel.read(buffer);
    // A zero-byte read is reported as EOF too, so a full buffer passed in looks like the end of
    // the frame.
    if (currentBytesRead == EOF || currentBytesRead == 0) {
      return EOF;
    }
    final long totalBytesRead = this.bytesRead + currentBytesRead;
    // The constructor rejects negative sizes, so this unbounded branch is reached only if that
    // check allows -1.
    if (size == -1) {
      // unbounded frame: read on until the end of the file
      this.bytesRead = totalBytesRead;
      return currentBytesRead;
    } else if (totalBytesRead >= size) {
      // Example: size 100, 90 already read, 20 just read gives backout 10 and 10 counted; the
      // limit hides the 10 extra bytes.
      final long backout = totalBytesRead - size;
      final int newBytesRead = currentBytesRead - (int) backout;
      this.bytesRead += newBytesRead;
      // The channel position has still moved past the frame end; reset() is needed before reading
      // the frame again.
      buffer.limit(originalBufferPosition + newBytesRead);
      // Zero means the frame was already full, so the frame reports end of data.
      if (newBytesRead == 0) {
        return EOF;
      } else {
        return newBytesRead;
      }
    } else {
      this.bytesRead = totalBytesRead;
      return currentBytesRead;
    }
  }

}
