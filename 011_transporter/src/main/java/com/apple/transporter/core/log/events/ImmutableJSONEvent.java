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
 * Immutable implementation of {@link JSONEvent}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableJSONEvent.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutableJSONEvent.copyOf()}.
 */
@Generated(from = "JSONEvent", generator = "Immutables")
@ParametersAreNonnullByDefault
@Immutable
public final class ImmutableJSONEvent implements JSONEvent {
  private final Instant timestamp;
  private final String type;
  private final String json;

  private ImmutableJSONEvent(ImmutableJSONEvent.Builder builder) {
    this.type = builder.type;
    this.json = builder.json;
    if (builder.timestamp != null) {
      this.timestamp = builder.timestamp;
    } else {
      this.timestamp = Objects.requireNonNull(JSONEvent.super.timestamp(), "timestamp");
    }
  }

  private ImmutableJSONEvent(
      Instant timestamp,
      String type,
      String json) {
    this.timestamp = timestamp;
    this.type = type;
    this.json = json;
  }

  /**
   * @return The value of the {@code timestamp} attribute
   */
  @Override
  public Instant timestamp() {
    return timestamp;
  }

  /**
   * @return The value of the {@code type} attribute
   */
  @Override
  public String type() {
    return type;
  }

  /**
   * @return The value of the {@code json} attribute
   */
  @Override
  public String json() {
    return json;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JSONEvent#timestamp() timestamp} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for timestamp
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableJSONEvent withTimestamp(Instant value) {
    if (this.timestamp == value) return this;
    Instant newValue = Objects.requireNonNull(value, "timestamp");
    return new ImmutableJSONEvent(newValue, this.type, this.json);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JSONEvent#type() type} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for type
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableJSONEvent withType(String value) {
    String newValue = Objects.requireNonNull(value, "type");
    if (this.type.equals(newValue)) return this;
    return new ImmutableJSONEvent(this.timestamp, newValue, this.json);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JSONEvent#json() json} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for json
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableJSONEvent withJson(String value) {
    String newValue = Objects.requireNonNull(value, "json");
    if (this.json.equals(newValue)) return this;
    return new ImmutableJSONEvent(this.timestamp, this.type, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableJSONEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableJSONEvent
        && equalTo(0, (ImmutableJSONEvent) another);
  }

  private boolean equalTo(int synthetic, ImmutableJSONEvent another) {
    return timestamp.equals(another.timestamp)
        && type.equals(another.type)
        && json.equals(another.json);
  }

  /**
   * Computes a hash code from attributes: {@code timestamp}, {@code type}, {@code json}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + timestamp.hashCode();
    h += (h << 5) + type.hashCode();
    h += (h << 5) + json.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code JSONEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("JSONEvent")
        .omitNullValues()
        .add("timestamp", timestamp)
        .add("type", type)
        .add("json", json)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link JSONEvent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable JSONEvent instance
   */
  public static ImmutableJSONEvent copyOf(JSONEvent instance) {
    if (instance instanceof ImmutableJSONEvent) {
      return (ImmutableJSONEvent) instance;
    }
    return ImmutableJSONEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableJSONEvent ImmutableJSONEvent}.
   * <pre>
   * ImmutableJSONEvent.builder()
   *    .type(String) // required {@link JSONEvent#type() type}
   *    .json(String) // required {@link JSONEvent#json() json}
   *    .timestamp(java.time.Instant) // optional {@link JSONEvent#timestamp() timestamp}
   *    .build();
   * </pre>
   * @return A new ImmutableJSONEvent builder
   */
  public static ImmutableJSONEvent.Builder builder() {
    return new ImmutableJSONEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableJSONEvent ImmutableJSONEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "JSONEvent", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_TYPE = 0x1L;
    private static final long INIT_BIT_JSON = 0x2L;
    private long initBits = 0x3L;

    private @Nullable Instant timestamp;
    private @Nullable String type;
    private @Nullable String json;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code JSONEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(JSONEvent instance) {
      Objects.requireNonNull(instance, "instance");
      timestamp(instance.timestamp());
      type(instance.type());
      json(instance.json());
      return this;
    }

    /**
     * Initializes the value for the {@link JSONEvent#timestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder timestamp(Instant timestamp) {
      this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
      return this;
    }

    /**
     * Initializes the value for the {@link JSONEvent#type() type} attribute.
     * @param type The value for type 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder type(String type) {
      this.type = Objects.requireNonNull(type, "type");
      initBits &= ~INIT_BIT_TYPE;
      return this;
    }

    /**
     * Initializes the value for the {@link JSONEvent#json() json} attribute.
     * @param json The value for json 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder json(String json) {
      this.json = Objects.requireNonNull(json, "json");
      initBits &= ~INIT_BIT_JSON;
      return this;
    }

    /**
     * Builds a new {@link ImmutableJSONEvent ImmutableJSONEvent}.
     * @return An immutable instance of JSONEvent
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableJSONEvent build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableJSONEvent(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_TYPE) != 0) attributes.add("type");
      if ((initBits & INIT_BIT_JSON) != 0) attributes.add("json");
      return "Cannot build JSONEvent, some of required attributes are not set " + attributes;
    }
  }
}
