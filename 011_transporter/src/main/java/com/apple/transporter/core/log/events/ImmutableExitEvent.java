package com.apple.transporter.core.log.events;

import com.google.common.base.MoreObjects;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link ExitEvent}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableExitEvent.builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@org.immutables.value.Generated(from = "ExitEvent", generator = "Immutables")
@Immutable
public final class ImmutableExitEvent implements ExitEvent {
  private final Instant timestamp;
  private final int code;

  private ImmutableExitEvent(Builder builder) {
    this.code = builder.code;
    this.timestamp = builder.timestamp != null
        ? builder.timestamp
        : Objects.requireNonNull(ExitEvent.super.timestamp(), "timestamp");
  }

  private ImmutableExitEvent(
      Instant timestamp,
      int code) {
    this.timestamp = timestamp;
    this.code = code;
  }

  /**
   * @return The value of the {@code timestamp} attribute
   */
  @Override
  public Instant timestamp() {
    return timestamp;
  }

  /**
   * @return The value of the {@code code} attribute
   */
  @Override
  public int code() {
    return code;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link ExitEvent#timestamp() timestamp} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for timestamp
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableExitEvent withTimestamp(Instant value) {
    if (this.timestamp == value) return this;
    Instant newValue = Objects.requireNonNull(value, "timestamp");
    return new ImmutableExitEvent(newValue, this.code);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link ExitEvent#code() code} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for code
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableExitEvent withCode(int value) {
    if (this.code == value) return this;
    return new ImmutableExitEvent(this.timestamp, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableExitEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableExitEvent
        && equalTo(0, (ImmutableExitEvent) another);
  }

  private boolean equalTo(int synthetic, ImmutableExitEvent another) {
    return timestamp.equals(another.timestamp)
        && code == another.code;
  }

  /**
   * Computes a hash code from attributes: {@code timestamp}, {@code code}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + timestamp.hashCode();
    h += (h << 5) + code;
    return h;
  }

  /**
   * Prints the immutable value {@code ExitEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("ExitEvent")
        .omitNullValues()
        .add("timestamp", timestamp)
        .add("code", code)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link ExitEvent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable ExitEvent instance
   */
  public static ImmutableExitEvent copyOf(ExitEvent instance) {
    if (instance instanceof ImmutableExitEvent) {
      return (ImmutableExitEvent) instance;
    }
    return ImmutableExitEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableExitEvent ImmutableExitEvent}.
   * @return A new ImmutableExitEvent builder
   */
  public static ImmutableExitEvent.Builder builder() {
    return new ImmutableExitEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableExitEvent ImmutableExitEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "ExitEvent", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_CODE = 0x1L;
    private long initBits = 0x1L;

    private @Nullable Instant timestamp;
    private int code;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code ExitEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(ExitEvent instance) {
      Objects.requireNonNull(instance, "instance");
      timestamp(instance.timestamp());
      code(instance.code());
      return this;
    }

    /**
     * Initializes the value for the {@link ExitEvent#timestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder timestamp(Instant timestamp) {
      this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
      return this;
    }

    /**
     * Initializes the value for the {@link ExitEvent#code() code} attribute.
     * @param code The value for code 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder code(int code) {
      this.code = code;
      initBits &= ~INIT_BIT_CODE;
      return this;
    }

    /**
     * Builds a new {@link ImmutableExitEvent ImmutableExitEvent}.
     * @return An immutable instance of ExitEvent
     * @throws IllegalStateException if any required attributes are missing
     */
    public ImmutableExitEvent build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableExitEvent(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_CODE) != 0) attributes.add("code");
      return "Cannot build ExitEvent, some of required attributes are not set " + attributes;
    }
  }
}
