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

@ParametersAreNonnullByDefault
@Generated(from = "PackageProgressEvent", generator = "Immutables")
@Immutable
public final class ImmutablePackageProgressEvent implements PackageProgressEvent {
  private final Instant timestamp;
  private final String packageName;
  private final int fileCount;
  private final long retransmitted;
  private final long sent;
  private final long size;
  private final double percentage;
  private final double throughput;
  private final String throughputUnit;
  private final double seconds;

  private ImmutablePackageProgressEvent(ImmutablePackageProgressEvent.Builder builder) {
    this.packageName = builder.packageName;
    this.fileCount = builder.fileCount;
    this.retransmitted = builder.retransmitted;
    this.sent = builder.sent;
    this.size = builder.size;
    this.percentage = builder.percentage;
    this.throughput = builder.throughput;
    this.throughputUnit = builder.throughputUnit;
    this.seconds = builder.seconds;
    this.timestamp = builder.timestamp != null
        ? builder.timestamp
        : Objects.requireNonNull(PackageProgressEvent.super.timestamp(), "timestamp");
  }

  private ImmutablePackageProgressEvent(
      Instant timestamp,
      String packageName,
      int fileCount,
      long retransmitted,
      long sent,
      long size,
      double percentage,
      double throughput,
      String throughputUnit,
      double seconds) {
    this.timestamp = timestamp;
    this.packageName = packageName;
    this.fileCount = fileCount;
    this.retransmitted = retransmitted;
    this.sent = sent;
    this.size = size;
    this.percentage = percentage;
    this.throughput = throughput;
    this.throughputUnit = throughputUnit;
    this.seconds = seconds;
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
   * @return The value of the {@code fileCount} attribute
   */
  @Override
  public int fileCount() {
    return fileCount;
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
   * @return The value of the {@code throughput} attribute
   */
  @Override
  public double throughput() {
    return throughput;
  }

  /**
   * @return The value of the {@code throughputUnit} attribute
   */
  @Override
  public String throughputUnit() {
    return throughputUnit;
  }

  /**
   * @return The value of the {@code seconds} attribute
   */
  @Override
  public double seconds() {
    return seconds;
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#timestamp() timestamp} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for timestamp
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withTimestamp(Instant value) {
    if (this.timestamp == value) return this;
    Instant newValue = Objects.requireNonNull(value, "timestamp");
    return new ImmutablePackageProgressEvent(
        newValue,
        this.packageName,
        this.fileCount,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage,
        this.throughput,
        this.throughputUnit,
        this.seconds);
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#packageName() packageName} attribute.
   * A value strict equality used to compare attribute values.
   * @param value A new value for packageName
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withPackageName(String value) {
    String newValue = Objects.requireNonNull(value, "packageName");
    if (this.packageName.equals(newValue)) return this;
    return new ImmutablePackageProgressEvent(
        this.timestamp,
        newValue,
        this.fileCount,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage,
        this.throughput,
        this.throughputUnit,
        this.seconds);
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#fileCount() fileCount} attribute.
   * A value equality used to compare attribute values.
   * @param value A new value for fileCount
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withFileCount(int value) {
    if (this.fileCount == value) return this;
    return new ImmutablePackageProgressEvent(
        this.timestamp,
        this.packageName,
        value,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage,
        this.throughput,
        this.throughputUnit,
        this.seconds);
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#retransmitted() retransmitted} attribute.
   * A value equality used to compare attribute values.
   * @param value A new value for retransmitted
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withRetransmitted(long value) {
    if (this.retransmitted == value) return this;
    return new ImmutablePackageProgressEvent(
        this.timestamp,
        this.packageName,
        this.fileCount,
        value,
        this.sent,
        this.size,
        this.percentage,
        this.throughput,
        this.throughputUnit,
        this.seconds);
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#sent() sent} attribute.
   * A value equality used to compare attribute values.
   * @param value A new value for sent
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withSent(long value) {
    if (this.sent == value) return this;
    return new ImmutablePackageProgressEvent(
        this.timestamp,
        this.packageName,
        this.fileCount,
        this.retransmitted,
        value,
        this.size,
        this.percentage,
        this.throughput,
        this.throughputUnit,
        this.seconds);
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#size() size} attribute.
   * A value equality used to compare attribute values.
   * @param value A new value for size
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withSize(long value) {
    if (this.size == value) return this;
    return new ImmutablePackageProgressEvent(
        this.timestamp,
        this.packageName,
        this.fileCount,
        this.retransmitted,
        this.sent,
        value,
        this.percentage,
        this.throughput,
        this.throughputUnit,
        this.seconds);
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#percentage() percentage} attribute.
   * A value strict bits equality used to compare attribute values.
   * @param value A new value for percentage
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withPercentage(double value) {
    if (Double.doubleToLongBits(this.percentage) == Double.doubleToLongBits(value)) return this;
    return new ImmutablePackageProgressEvent(
        this.timestamp,
        this.packageName,
        this.fileCount,
        this.retransmitted,
        this.sent,
        this.size,
        value,
        this.throughput,
        this.throughputUnit,
        this.seconds);
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#throughput() throughput} attribute.
   * A value strict bits equality used to compare attribute values.
   * @param value A new value for throughput
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withThroughput(double value) {
    if (Double.doubleToLongBits(this.throughput) == Double.doubleToLongBits(value)) return this;
    return new ImmutablePackageProgressEvent(
        this.timestamp,
        this.packageName,
        this.fileCount,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage,
        value,
        this.throughputUnit,
        this.seconds);
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#throughputUnit() throughputUnit} attribute.
   * A value strict equality used to compare attribute values.
   * @param value A new value for throughputUnit
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withThroughputUnit(String value) {
    String newValue = Objects.requireNonNull(value, "throughputUnit");
    if (this.throughputUnit.equals(newValue)) return this;
    return new ImmutablePackageProgressEvent(
        this.timestamp,
        this.packageName,
        this.fileCount,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage,
        this.throughput,
        newValue,
        this.seconds);
  }

  /**
   * Copy current immutable object by setting a value for the {@link PackageProgressEvent#seconds() seconds} attribute.
   * A value strict bits equality used to compare attribute values.
   * @param value A new value for seconds
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePackageProgressEvent withSeconds(double value) {
    if (Double.doubleToLongBits(this.seconds) == Double.doubleToLongBits(value)) return this;
    return new ImmutablePackageProgressEvent(
        this.timestamp,
        this.packageName,
        this.fileCount,
        this.retransmitted,
        this.sent,
        this.size,
        this.percentage,
        this.throughput,
        this.throughputUnit,
        value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutablePackageProgressEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutablePackageProgressEvent
        && equalTo(0, (ImmutablePackageProgressEvent) another);
  }

  private boolean equalTo(int synthetic, ImmutablePackageProgressEvent another) {
    return timestamp.equals(another.timestamp)
        && packageName.equals(another.packageName)
        && fileCount == another.fileCount
        && retransmitted == another.retransmitted
        && sent == another.sent
        && size == another.size
        && Double.doubleToLongBits(percentage) == Double.doubleToLongBits(another.percentage)
        && Double.doubleToLongBits(throughput) == Double.doubleToLongBits(another.throughput)
        && throughputUnit.equals(another.throughputUnit)
        && Double.doubleToLongBits(seconds) == Double.doubleToLongBits(another.seconds);
  }

  /**
   * Computes a hash code from attributes: {@code timestamp}, {@code packageName}, {@code fileCount}, {@code retransmitted}, {@code sent}, {@code size}, {@code percentage}, {@code throughput}, {@code throughputUnit}, {@code seconds}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + timestamp.hashCode();
    h += (h << 5) + packageName.hashCode();
    h += (h << 5) + fileCount;
    h += (h << 5) + Long.hashCode(retransmitted);
    h += (h << 5) + Long.hashCode(sent);
    h += (h << 5) + Long.hashCode(size);
    h += (h << 5) + Double.hashCode(percentage);
    h += (h << 5) + Double.hashCode(throughput);
    h += (h << 5) + throughputUnit.hashCode();
    h += (h << 5) + Double.hashCode(seconds);
    return h;
  }

  /**
   * Prints the immutable value {@code PackageProgressEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "PackageProgressEvent{"
        + "timestamp=" + timestamp
        + ", packageName=" + packageName
        + ", fileCount=" + fileCount
        + ", retransmitted=" + retransmitted
        + ", sent=" + sent
        + ", size=" + size
        + ", percentage=" + percentage
        + ", throughput=" + throughput
        + ", throughputUnit=" + throughputUnit
        + ", seconds=" + seconds
        + "}";
  }

  /**
   * Construct a new immutable {@code PackageProgressEvent} instance.
   * @param instance The instance to copy
   * @return A copied immutable PackageProgressEvent instance
   */
  public static ImmutablePackageProgressEvent copyOf(PackageProgressEvent instance) {
    if (instance instanceof ImmutablePackageProgressEvent) {
      return (ImmutablePackageProgressEvent) instance;
    }
    return ImmutablePackageProgressEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutablePackageProgressEvent ImmutablePackageProgressEvent}.
   * @return A new ImmutablePackageProgressEvent builder
   */
  public static ImmutablePackageProgressEvent.Builder builder() {
    return new ImmutablePackageProgressEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutablePackageProgressEvent ImmutablePackageProgressEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "PackageProgressEvent", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_PACKAGE_NAME = 0x1L;
    private static final long INIT_BIT_FILE_COUNT = 0x2L;
    private static final long INIT_BIT_RETRANSMITTED = 0x4L;
    private static final long INIT_BIT_SENT = 0x8L;
    private static final long INIT_BIT_SIZE = 0x10L;
    private static final long INIT_BIT_PERCENTAGE = 0x20L;
    private static final long INIT_BIT_THROUGHPUT = 0x40L;
    private static final long INIT_BIT_THROUGHPUT_UNIT = 0x80L;
    private static final long INIT_BIT_SECONDS = 0x100L;
    private long initBits = 0x1ffL;

    private @Nullable Instant timestamp;
    private @Nullable String packageName;
    private int fileCount;
    private long retransmitted;
    private long sent;
    private long size;
    private double percentage;
    private double throughput;
    private @Nullable String throughputUnit;
    private double seconds;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code com.apple.transporter.core.transport.log.event.PackageProgressEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder from(PackageProgressEvent instance) {
      Objects.requireNonNull(instance, "instance");
      timestamp(instance.timestamp());
      packageName(instance.packageName());
      fileCount(instance.fileCount());
      retransmitted(instance.retransmitted());
      sent(instance.sent());
      size(instance.size());
      percentage(instance.percentage());
      throughput(instance.throughput());
      throughputUnit(instance.throughputUnit());
      seconds(instance.seconds());
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#timestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder timestamp(Instant timestamp) {
      this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#packageName() packageName} attribute.
     * @param packageName The value for packageName 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder packageName(String packageName) {
      this.packageName = Objects.requireNonNull(packageName, "packageName");
      initBits &= ~INIT_BIT_PACKAGE_NAME;
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#fileCount() fileCount} attribute.
     * @param fileCount The value for fileCount 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder fileCount(int fileCount) {
      this.fileCount = fileCount;
      initBits &= ~INIT_BIT_FILE_COUNT;
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#retransmitted() retransmitted} attribute.
     * @param retransmitted The value for retransmitted 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder retransmitted(long retransmitted) {
      this.retransmitted = retransmitted;
      initBits &= ~INIT_BIT_RETRANSMITTED;
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#sent() sent} attribute.
     * @param sent The value for sent 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder sent(long sent) {
      this.sent = sent;
      initBits &= ~INIT_BIT_SENT;
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#size() size} attribute.
     * @param size The value for size 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder size(long size) {
      this.size = size;
      initBits &= ~INIT_BIT_SIZE;
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#percentage() percentage} attribute.
     * @param percentage The value for percentage 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder percentage(double percentage) {
      this.percentage = percentage;
      initBits &= ~INIT_BIT_PERCENTAGE;
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#throughput() throughput} attribute.
     * @param throughput The value for throughput 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder throughput(double throughput) {
      this.throughput = throughput;
      initBits &= ~INIT_BIT_THROUGHPUT;
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#throughputUnit() throughputUnit} attribute.
     * @param throughputUnit The value for throughputUnit 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder throughputUnit(String throughputUnit) {
      this.throughputUnit = Objects.requireNonNull(throughputUnit, "throughputUnit");
      initBits &= ~INIT_BIT_THROUGHPUT_UNIT;
      return this;
    }

    /**
     * Initializes the value for the {@link PackageProgressEvent#seconds() seconds} attribute.
     * @param seconds The value for seconds 
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutablePackageProgressEvent.Builder seconds(double seconds) {
      this.seconds = seconds;
      initBits &= ~INIT_BIT_SECONDS;
      return this;
    }

    /**
     * Builds a new {@link ImmutablePackageProgressEvent ImmutablePackageProgressEvent}.
     * @return An immutable instance of PackageProgressEvent
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutablePackageProgressEvent build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutablePackageProgressEvent(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_PACKAGE_NAME) != 0) attributes.add("packageName");
      if ((initBits & INIT_BIT_FILE_COUNT) != 0) attributes.add("fileCount");
      if ((initBits & INIT_BIT_RETRANSMITTED) != 0) attributes.add("retransmitted");
      if ((initBits & INIT_BIT_SENT) != 0) attributes.add("sent");
      if ((initBits & INIT_BIT_SIZE) != 0) attributes.add("size");
      if ((initBits & INIT_BIT_PERCENTAGE) != 0) attributes.add("percentage");
      if ((initBits & INIT_BIT_THROUGHPUT) != 0) attributes.add("throughput");
      if ((initBits & INIT_BIT_THROUGHPUT_UNIT) != 0) attributes.add("throughputUnit");
      if ((initBits & INIT_BIT_SECONDS) != 0) attributes.add("seconds");
      return "Cannot build PackageProgressEvent, some of required attributes are not set " + attributes;
    }
  }
}
