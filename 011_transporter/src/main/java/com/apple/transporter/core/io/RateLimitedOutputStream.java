/*
 * Forwards writes to another stream after the calling thread, which must implement RateLimited,
 * acquires permits equal to the bytes written. Each acquire returns a sleep time, which is summed
 * along with the bytes sent. appendDebugInfo reports these totals and flags showing which write
 * overloads were used. flush and close pass straight through.
 */
package com.apple.transporter.core.io;

import com.apple.transporter.core.concurrent.RateLimited;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class RateLimitedOutputStream extends OutputStream {
  private final OutputStream os;
  private boolean usingSingleByteWrites = false;
  private boolean usingByteArrayWrites = false;
  private boolean usingByteArrayRangeWrites = false;
  private long totalBytesSent;
  private double totalSleepTime;

  public RateLimitedOutputStream(OutputStream os) {
    Objects.requireNonNull(os, "outputStream cannot be null");
    this.os = os;
  }

  public StringBuilder appendDebugInfo(StringBuilder sb) {
    // A null builder is replaced with a new one, so callers can pass null and use the result.
    if (null == sb) {
      sb = new StringBuilder();
    }
    return sb.append("RLOS{ ")
      .append("bytesWritten: ").append(totalBytesSent).append(", ")
      .append("sleepTime: ").append(totalSleepTime).append(", ")
      .append("usingSingleByteWrites: ").append(usingSingleByteWrites).append(", ")
      .append("usingByteArrayWrites: ").append(usingByteArrayWrites).append(", ")
      .append("usingByteArrayRangeWrites: ").append(usingByteArrayRangeWrites).append(", ")
      .append(" }");
  }

  @Override
  public void write(int b) throws IOException {
    usingSingleByteWrites = true;
    // The current thread is cast to RateLimited, so a write from any other thread fails with
    // ClassCastException before any byte reaches the wrapped stream.
    double sleepTime = ((RateLimited) Thread.currentThread()).acquire(1);
    this.totalSleepTime += sleepTime;
    this.os.write(b);
    this.totalBytesSent += 1;
  }

  @Override
  public void write(byte[] b) throws IOException {
    usingByteArrayWrites = true;
    double sleepTime = ((RateLimited) Thread.currentThread()).acquire(b.length);
    this.totalSleepTime += sleepTime;
    this.os.write(b);
    this.totalBytesSent += b.length;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    usingByteArrayRangeWrites = true;
    // Permits are requested for len only, not for the whole array; for example, writing 100 bytes
    // at offset 10 of a 4 KiB array acquires 100.
    double sleepTime = ((RateLimited) Thread.currentThread()).acquire(len);
    this.totalSleepTime += sleepTime;
    // The byte total is updated only after the wrapped write returns, so a failed write still
    // counts its sleep time but not its bytes.
    this.os.write(b, off, len);
    this.totalBytesSent += len;
  }

  @Override
  public void flush() throws IOException {
    this.os.flush();
  }

  @Override
  public void close() throws IOException {
    this.os.close();
  }
}
