package com.apple.transporter.core.log.events;

import com.google.common.base.MoreObjects;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link PhaseChangeEvent}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutablePhaseChangeEvent.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutablePhaseChangeEvent.copyOf()}.
 */
@Generated(from = "PhaseChangeEvent", generator = "Immutables")
@ParametersAreNonnullByDefault
@Immutable
public final class ImmutablePhaseChangeEvent implements PhaseChangeEvent {
  private final Instant timestamp;
  private final String name;
  private final @Nullable String type;
  private final @Nullable String text;

  private ImmutablePhaseChangeEvent(ImmutablePhaseChangeEvent.Builder builder) {
    this.name = builder.name;
    this.type = builder.type;
    this.text = builder.text;
    if (builder.timestamp != null) {
      this.timestamp = builder.timestamp;
    } else {
      this.timestamp = Objects.requireNonNull(PhaseChangeEvent.super.timestamp(), "timestamp");
    }
  }

  private ImmutablePhaseChangeEvent(
      Instant timestamp,
      String name,
      @Nullable String type,
      @Nullable String text) {
    this.timestamp = timestamp;
    this.name = name;
    this.type = type;
    this.text = text;
  }

  /**
   * @return The value of the {@code timestamp} attribute
   */
  @Override
  public Instant timestamp() {
    return timestamp;
  }

  /**
   * @return The value of the {@code name} attribute
   */
  @Override
  public String name() {
    return name;
  }

  /**
   * @return The value of the {@code type} attribute
   */
  @Override
  public Optional<String> type() {
    return Optional.ofNullable(type);
  }

  /**
   * @return The value of the {@code text} attribute
   */
  @Override
  public Optional<String> text() {
    return Optional.ofNullable(text);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link PhaseChangeEvent#timestamp() timestamp} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for timestamp
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePhaseChangeEvent withTimestamp(Instant value) {
    if (this.timestamp == value) return this;
    Instant newValue = Objects.requireNonNull(value, "timestamp");
    return new ImmutablePhaseChangeEvent(newValue, this.name, this.type, this.text);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link PhaseChangeEvent#name() name} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for name
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePhaseChangeEvent withName(String value) {
    String newValue = Objects.requireNonNull(value, "name");
    if (this.name.equals(newValue)) return this;
    return new ImmutablePhaseChangeEvent(this.timestamp, newValue, this.type, this.text);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link PhaseChangeEvent#type() type} attribute.
   * @param value The value for type
   * @return A modified copy of {@code this} object
   */
  public final ImmutablePhaseChangeEvent withType(String value) {
    @Nullable String newValue = Objects.requireNonNull(value, "type");
    if (Objects.equals(this.type, newValue)) return this;
    return new ImmutablePhaseChangeEvent(this.timestamp, this.name, newValue, this.text);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link PhaseChangeEvent#type() type} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for type
   * @return A modified copy of {@code this} object
   */
  public final ImmutablePhaseChangeEvent withType(Optional<String> optional) {
    @Nullable String value = optional.orElse(null);
    if (Objects.equals(this.type, value)) return this;
    return new ImmutablePhaseChangeEvent(this.timestamp, this.name, value, this.text);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link PhaseChangeEvent#text() text} attribute.
   * @param value The value for text
   * @return A modified copy of {@code this} object
   */
  public final ImmutablePhaseChangeEvent withText(String value) {
    @Nullable String newValue = Objects.requireNonNull(value, "text");
    if (Objects.equals(this.text, newValue)) return this;
    return new ImmutablePhaseChangeEvent(this.timestamp, this.name, this.type, newValue);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link PhaseChangeEvent#text() text} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for text
   * @return A modified copy of {@code this} object
   */
  public final ImmutablePhaseChangeEvent withText(Optional<String> optional) {
    @Nullable String value = optional.orElse(null);
    if (Objects.equals(this.text, value)) return this;
    return new ImmutablePhaseChangeEvent(this.timestamp, this.name, this.type, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutablePhaseChangeEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutablePhaseChangeEvent
        && equalTo(0, (ImmutablePhaseChangeEvent) another);
  }

  private boolean equalTo(int synthetic, ImmutablePhaseChangeEvent another) {
    return timestamp.equals(another.timestamp)
        && name.equals(another.name)
        && Objects.equals(type, another.type)
        && Objects.equals(text, another.text);
  }

  /**
   * Computes a hash code from attributes: {@code timestamp}, {@code name}, {@code type}, {@code text}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + timestamp.hashCode();
    h += (h << 5) + name.hashCode();
    h += (h << 5) + Objects.hashCode(type);
    h += (h << 5) + Objects.hashCode(text);
    return h;
  }

  /**
   * Prints the immutable value {@code PhaseChangeEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("PhaseChangeEvent")
        .omitNullValues()
        .add("timestamp", timestamp)
        .add("name", name)
        .add("type", type)
        .add("text", text)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link PhaseChangeEvent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable PhaseChangeEvent instance
   */
  public static ImmutablePhaseChangeEvent copyOf(PhaseChangeEvent instance) {
    if (instance instanceof ImmutablePhaseChangeEvent) {
      return (ImmutablePhaseChangeEvent) instance;
    }
    return ImmutablePhaseChangeEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutablePhaseChangeEvent ImmutablePhaseChangeEvent}.
   * <pre>
   * ImmutablePhaseChangeEvent.builder()
   *    .name(String) // required {@link PhaseChangeEvent#name() name}
   *    .timestamp(java.time.Instant) // optional {@link PhaseChangeEvent#timestamp() timestamp}
   *    .type(String) // optional {@link PhaseChangeEvent#type() type}
   *    .text(String) // optional {@link PhaseChangeEvent#text() text}
   *    .build();
   * </pre>
   * @return A new ImmutablePhaseChangeEvent builder
   */
  public static ImmutablePhaseChangeEvent.Builder builder() {
    return new ImmutablePhaseChangeEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutablePhaseChangeEvent ImmutablePhaseChangeEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "PhaseChangeEvent", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_NAME = 0x1L;
    private long initBits = 0x1L;

    private @Nullable Instant timestamp;
    private @Nullable String name;
    private @Nullable String type;
    private @Nullable String text;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code PhaseChangeEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(PhaseChangeEvent instance) {
      Objects.requireNonNull(instance, "instance");
      timestamp(instance.timestamp());
      name(instance.name());
      Optional<String> typeOptional = instance.type();
      if (typeOptional.isPresent()) {
        type(typeOptional);
      }
      Optional<String> textOptional = instance.text();
      if (textOptional.isPresent()) {
        text(textOptional);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link PhaseChangeEvent#timestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder timestamp(Instant timestamp) {
      this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
      return this;
    }

    /**
     * Initializes the value for the {@link PhaseChangeEvent#name() name} attribute.
     * @param name The value for name 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder name(String name) {
      this.name = Objects.requireNonNull(name, "name");
      initBits &= ~INIT_BIT_NAME;
      return this;
    }

    /**
     * Initializes the optional value {@link PhaseChangeEvent#type() type} to type.
     * @param type The value for type
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder type(String type) {
      this.type = Objects.requireNonNull(type, "type");
      return this;
    }

    /**
     * Initializes the optional value {@link PhaseChangeEvent#type() type} to type.
     * @param type The value for type
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder type(Optional<String> type) {
      this.type = type.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link PhaseChangeEvent#text() text} to text.
     * @param text The value for text
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder text(String text) {
      this.text = Objects.requireNonNull(text, "text");
      return this;
    }

    /**
     * Initializes the optional value {@link PhaseChangeEvent#text() text} to text.
     * @param text The value for text
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder text(Optional<String> text) {
      this.text = text.orElse(null);
      return this;
    }

    /**
     * Builds a new {@link ImmutablePhaseChangeEvent ImmutablePhaseChangeEvent}.
     * @return An immutable instance of PhaseChangeEvent
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutablePhaseChangeEvent build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutablePhaseChangeEvent(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
      return "Cannot build PhaseChangeEvent, some of required attributes are not set " + attributes;
    }
  }
}
