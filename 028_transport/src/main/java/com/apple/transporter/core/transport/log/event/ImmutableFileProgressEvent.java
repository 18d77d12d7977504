package com.apple.transporter.core.transport.log.event;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@Generated(from = "FileProgressEvent", generator = "Immutables")
@ParametersAreNonnullByDefault
@Immutable
public final class ImmutableFileProgressEvent
    implements FileProgressEvent {
  private final Instant timestamp;
  private final String packageName;
  private final String file;
  private final long previouslySent;
  private final long retransmitted;
  private final long sent;
  private final long size;
  private final double percentage;

  private ImmutableFileProgressEvent(Builder builder) {
    this.packageName = builder.packageName;
    this.file = builder.file;
    this.previouslySent = builder.previouslySent;
    this.retransmitted = builder.retransmitted;
    this.sent = builder.sent;
    this.size = builder.size;
    this.percentage = builder.percentage;
    if (builder.timestamp != null) {
      this.timestamp = builder.timestamp;
    } else {
      this.timestamp = Objects.requireNonNull(FileProgressEvent.super.timestamp(), "timestamp");
    }
  }

  private ImmutableFileProgressEvent(
      Instant timestamp,
      String packageName,
      String file,
      long previouslySent,
      long retransmitted,
      long sent,
      long size,
      double percentage) {
    this.timestamp = timestamp;
    this.packageName = packageName;
    this.file = file;
    this.previouslySent = previouslySent;
    this.retransmitted = retransmitted;
    this.sent = sent;
    this.size = size;
    this.percentage = percentage;
  }

  /**
   * @return The value of the {@code timestamp} attribute
   */
  @Override
  public Instant timestamp() {
    return timestamp;
  }

  /**
   * @return The value of the {@code packageName} attribute
   */
  @Override
  public String packageName() {
    return packageName;
  }

  /**
   * @return The value of the {@code file} attribute
   */
  @Override
  public String file() {
    return file;
  }

  /**
   * @return The value of the {@code previouslySent} attribute
   */
  @Override
  public long previouslySent() {
    return previouslySent;
  }

  /**
   * @return The value of the {@code retransmitted} attribute
   */
  @Override
  public long retransmitted() {
    return retransmitted;
  }

  /**
   * @return The value of the {@code sent} attribute
   */
  @Override
  public long sent() {
    return sent;
  }

  /**
   * @return The value of the {@code size} attribute
   */
  @Override
  public long size() {
    return size;
  }

  /**
   * @return The value of the {@code percentage} attribute
   */
  @Override
  public double percentage() {
    return percentage;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link FileProgressEvent#timestamp() timestamp} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for timestamp (can not be null)
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableFileProgressEvent withTimestamp(Instant value) {
    if (this.timestamp == value) return this;
    Instant newValue = Objects.requireNonNull(value, "timestamp");
    return new ImmutableFileProgressEvent(
        newValue,
        this.packageName,
        this.file,
        this.previouslySent,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link FileProgressEvent#packageName() packageName} attribute.
   * An equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for packageName (can not be null)
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableFileProgressEvent withPackageName(String value) {
    String newValue = Objects.requireNonNull(value, "packageName");
    if (this.packageName.equals(newValue)) return this;
    return new ImmutableFileProgressEvent(
        this.timestamp,
        newValue,
        this.file,
        this.previouslySent,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link FileProgressEvent#file() file} attribute.
   * An equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for file (can not be null)
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableFileProgressEvent withFile(String value) {
    String newValue = Objects.requireNonNull(value, "file");
    if (this.file.equals(newValue)) return this;
    return new ImmutableFileProgressEvent(
        this.timestamp,
        this.packageName,
        newValue,
        this.previouslySent,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link FileProgressEvent#previouslySent() previouslySent} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for previouslySent
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableFileProgressEvent withPreviouslySent(long value) {
    if (this.previouslySent == value) return this;
    return new ImmutableFileProgressEvent(
        this.timestamp,
        this.packageName,
        this.file,
        value,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link FileProgressEvent#retransmitted() retransmitted} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for retransmitted
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableFileProgressEvent withRetransmitted(long value) {
    if (this.retransmitted == value) return this;
    return new ImmutableFileProgressEvent(
        this.timestamp,
        this.packageName,
        this.file,
        this.previouslySent,
        value,
        this.sent,
        this.size,
        this.percentage);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link FileProgressEvent#sent() sent} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for sent
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableFileProgressEvent withSent(long value) {
    if (this.sent == value) return this;
    return new ImmutableFileProgressEvent(
        this.timestamp,
        this.packageName,
        this.file,
        this.previouslySent,
        this.retransmitted,
        value,
        this.size,
        this.percentage);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link FileProgressEvent#size() size} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for size
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableFileProgressEvent withSize(long value) {
    if (this.size == value) return this;
    return new ImmutableFileProgressEvent(
        this.timestamp,
        this.packageName,
        this.file,
        this.previouslySent,
        this.retransmitted,
        this.sent,
        value,
        this.percentage);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link FileProgressEvent#percentage() percentage} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for percentage
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableFileProgressEvent withPercentage(double value) {
    if (Double.doubleToLongBits(this.percentage) == Double.doubleToLongBits(value)) return this;
    return new ImmutableFileProgressEvent(
        this.timestamp,
        this.packageName,
        this.file,
        this.previouslySent,
        this.retransmitted,
        this.sent,
        this.size,
        value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableFileProgressEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableFileProgressEvent
        && equalTo(0, (ImmutableFileProgressEvent) another);
  }

  private boolean equalTo(int synthetic, ImmutableFileProgressEvent another) {
    return timestamp.equals(another.timestamp)
        && packageName.equals(another.packageName)
        && file.equals(another.file)
        && previouslySent == another.previouslySent
        && retransmitted == another.retransmitted
        && sent == another.sent
        && size == another.size
        && Double.doubleToLongBits(percentage) == Double.doubleToLongBits(another.percentage);
  }

  /**
   * Computes a hash code from attributes: {@code timestamp}, {@code packageName}, {@code file}, {@code previouslySent}, {@code retransmitted}, {@code sent}, {@code size}, {@code percentage}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + timestamp.hashCode();
    h += (h << 5) + packageName.hashCode();
    h += (h << 5) + file.hashCode();
    h += (h << 5) + Long.hashCode(previouslySent);
    h += (h << 5) + Long.hashCode(retransmitted);
    h += (h << 5) + Long.hashCode(sent);
    h += (h << 5) + Long.hashCode(size);
    h += (h << 5) + Double.hashCode(percentage);
    return h;
  }

  /**
   * Prints the immutable value {@code FileProgressEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "FileProgressEvent{"
        + "timestamp=" + timestamp
        + ", packageName=" + packageName
        + ", file=" + file
        + ", previouslySent=" + previouslySent
        + ", retransmitted=" + retransmitted
        + ", sent=" + sent
        + ", size=" + size
        + ", percentage=" + percentage
        + "}";
  }

  /**
   * Creates an immutable copy of a {@link FileProgressEvent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable FileProgressEvent instance
   */
  public static ImmutableFileProgressEvent copyOf(FileProgressEvent instance) {
    if (instance instanceof ImmutableFileProgressEvent) {
      return (ImmutableFileProgressEvent) instance;
    }
    return ImmutableFileProgressEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableFileProgressEvent ImmutableFileProgressEvent}.
   * <pre>
   * ImmutableFileProgressEvent.builder()
   *    .timestamp(java.time.Instant) // optional {@link FileProgressEvent#timestamp() timestamp}
   *    .packageName(String) // required {@link FileProgressEvent#packageName() packageName}
   *    .file(String) // required {@link FileProgressEvent#file() file}
   *    .previouslySent(long) // required {@link FileProgressEvent#previouslySent() previouslySent}
   *    .retransmitted(long) // required {@link FileProgressEvent#retransmitted() retransmitted}
   *    .sent(long) // required {@link FileProgressEvent#sent() sent}
   *    .size(long) // required {@link FileProgressEvent#size() size}
   *    .percentage(double) // required {@link FileProgressEvent#percentage() percentage}
   *    .build();
   * </pre>
   * @return A new ImmutableFileProgressEvent builder
   */
  public static ImmutableFileProgressEvent.Builder builder() {
    return new ImmutableFileProgressEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableFileProgressEvent ImmutableFileProgressEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "FileProgressEvent", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_PACKAGE_NAME = 0x1L;
    private static final long INIT_BIT_FILE = 0x2L;
    private static final long INIT_BIT_PREVIOUSLY_SENT = 0x4L;
    private static final long INIT_BIT_RETRANSMITTED = 0x8L;
    private static final long INIT_BIT_SENT = 0x10L;
    private static final long INIT_BIT_SIZE = 0x20L;
    private static final long INIT_BIT_PERCENTAGE = 0x40L;
    private long initBits = 0x7fL;

    private @Nullable Instant timestamp;
    private @Nullable String packageName;
    private @Nullable String file;
    private long previouslySent;
    private long retransmitted;
    private long sent;
    private long size;
    private double percentage;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code FileProgressEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(FileProgressEvent instance) {
      Objects.requireNonNull(instance, "instance");
      timestamp(instance.timestamp());
      packageName(instance.packageName());
      file(instance.file());
      previouslySent(instance.previouslySent());
      retransmitted(instance.retransmitted());
      sent(instance.sent());
      size(instance.size());
      percentage(instance.percentage());
      return this;
    }

    /**
     * Initializes the value for the {@link FileProgressEvent#timestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder timestamp(Instant timestamp) {
      this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
      return this;
    }

    /**
     * Initializes the value for the {@link FileProgressEvent#packageName() packageName} attribute.
     * @param packageName The value for packageName 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder packageName(String packageName) {
      this.packageName = Objects.requireNonNull(packageName, "packageName");
      initBits &= ~INIT_BIT_PACKAGE_NAME;
      return this;
    }

    /**
     * Initializes the value for the {@link FileProgressEvent#file() file} attribute.
     * @param file The value for file 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder file(String file) {
      this.file = Objects.requireNonNull(file, "file");
      initBits &= ~INIT_BIT_FILE;
      return this;
    }

    /**
     * Initializes the value for the {@link FileProgressEvent#previouslySent() previouslySent} attribute.
     * @param previouslySent The value for previouslySent 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder previouslySent(long previouslySent) {
      this.previouslySent = previouslySent;
      initBits &= ~INIT_BIT_PREVIOUSLY_SENT;
      return this;
    }

    /**
     * Initializes the value for the {@link FileProgressEvent#retransmitted() retransmitted} attribute.
     * @param retransmitted The value for retransmitted 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder retransmitted(long retransmitted) {
      this.retransmitted = retransmitted;
      initBits &= ~INIT_BIT_RETRANSMITTED;
      return this;
    }

    /**
     * Initializes the value for the {@link FileProgressEvent#sent() sent} attribute.
     * @param sent The value for sent 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder sent(long sent) {
      this.sent = sent;
      initBits &= ~INIT_BIT_SENT;
      return this;
    }

    /**
     * Initializes the value for the {@link FileProgressEvent#size() size} attribute.
     * @param size The value for size 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder size(long size) {
      this.size = size;
      initBits &= ~INIT_BIT_SIZE;
      return this;
    }

    /**
     * Initializes the value for the {@link FileProgressEvent#percentage() percentage} attribute.
     * @param percentage The value for percentage 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder percentage(double percentage) {
      this.percentage = percentage;
      initBits &= ~INIT_BIT_PERCENTAGE;
      return this;
    }

    /**
     * Builds a new {@link ImmutableFileProgressEvent ImmutableFileProgressEvent}.
     * @return An immutable instance of FileProgressEvent
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableFileProgressEvent build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableFileProgressEvent(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_PACKAGE_NAME) != 0) attributes.add("packageName");
      if ((initBits & INIT_BIT_FILE) != 0) attributes.add("file");
      if ((initBits & INIT_BIT_PREVIOUSLY_SENT) != 0) attributes.add("previouslySent");
      if ((initBits & INIT_BIT_RETRANSMITTED) != 0) attributes.add("retransmitted");
      if ((initBits & INIT_BIT_SENT) != 0) attributes.add("sent");
      if ((initBits & INIT_BIT_SIZE) != 0) attributes.add("size");
      if ((initBits & INIT_BIT_PERCENTAGE) != 0) attributes.add("percentage");
      return "Cannot build FileProgressEvent, some of required attributes are not set " + attributes;
    }
  }
}
