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
 * Immutable implementation of {@link ErrorEvent}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableErrorEvent.builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@org.immutables.value.Generated(from = "ErrorEvent", generator = "Immutables")
@Immutable
public final class ImmutableErrorEvent implements ErrorEvent {
  private final Instant timestamp;
  private final @Nullable String source;
  private final @Nullable Integer code;
  private final @Nullable String correlationKey;
  private final @Nullable String jingleCorrelationKey;
  private final @Nullable String helpLink;
  private final String message;
  private final @Nullable String stacktrace;

  private ImmutableErrorEvent(Builder builder) {
    this.source = builder.source;
    this.code = builder.code;
    this.correlationKey = builder.correlationKey;
    this.jingleCorrelationKey = builder.jingleCorrelationKey;
    this.helpLink = builder.helpLink;
    this.message = builder.message;
    this.stacktrace = builder.stacktrace;
    this.timestamp = builder.timestamp != null
        ? builder.timestamp
        : Objects.requireNonNull(ErrorEvent.super.timestamp(), "timestamp");
  }

  private ImmutableErrorEvent(
      Instant timestamp,
      @Nullable String source,
      @Nullable Integer code,
      @Nullable String correlationKey,
      @Nullable String jingleCorrelationKey,
      @Nullable String helpLink,
      String message,
      @Nullable String stacktrace) {
    this.timestamp = timestamp;
    this.source = source;
    this.code = code;
    this.correlationKey = correlationKey;
    this.jingleCorrelationKey = jingleCorrelationKey;
    this.helpLink = helpLink;
    this.message = message;
    this.stacktrace = stacktrace;
  }

  /**
   * @return The value of the {@code timestamp} attribute
   */
  @Override
  public Instant timestamp() {
    return timestamp;
  }

  /**
   * @return The value of the {@code source} attribute
   */
  @Override
  public Optional<String> source() {
    return Optional.ofNullable(source);
  }

  /**
   * @return The value of the {@code code} attribute
   */
  @Override
  public Optional<Integer> code() {
    return Optional.ofNullable(code);
  }

  /**
   * @return The value of the {@code correlationKey} attribute
   */
  @Override
  public Optional<String> correlationKey() {
    return Optional.ofNullable(correlationKey);
  }

  /**
   * @return The value of the {@code jingleCorrelationKey} attribute
   */
  @Override
  public Optional<String> jingleCorrelationKey() {
    return Optional.ofNullable(jingleCorrelationKey);
  }

  /**
   * @return The value of the {@code helpLink} attribute
   */
  @Override
  public Optional<String> helpLink() {
    return Optional.ofNullable(helpLink);
  }

  /**
   * @return The value of the {@code message} attribute
   */
  @Override
  public String message() {
    return message;
  }

  /**
   * @return The value of the {@code stacktrace} attribute
   */
  @Override
  public Optional<String> stacktrace() {
    return Optional.ofNullable(stacktrace);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link ErrorEvent#timestamp() timestamp} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for timestamp
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableErrorEvent withTimestamp(Instant value) {
    if (this.timestamp == value) return this;
    Instant newValue = Objects.requireNonNull(value, "timestamp");
    return new ImmutableErrorEvent(newValue, this.source, this.code, this.correlationKey, this.jingleCorrelationKey, this.helpLink, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link ErrorEvent#source() source} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for source
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withSource(String value) {
    String newValue = Objects.requireNonNull(value, "source");
    if (Objects.equals(this.source, newValue)) return this;
    return new ImmutableErrorEvent(this.timestamp, newValue, this.code, this.correlationKey, this.jingleCorrelationKey, this.helpLink, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link ErrorEvent#source() source} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for source
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withSource(Optional<String> optional) {
    String value = optional.orElse(null);
    if (Objects.equals(this.source, value)) return this;
    return new ImmutableErrorEvent(this.timestamp, value, this.code, this.correlationKey, this.jingleCorrelationKey, this.helpLink, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link ErrorEvent#code() code} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for code
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withCode(int value) {
    @Nullable Integer newValue = value;
    if (Objects.equals(this.code, newValue)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, newValue, this.correlationKey, this.jingleCorrelationKey, this.helpLink, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link ErrorEvent#code() code} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for code
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withCode(Optional<Integer> optional) {
    @Nullable Integer value = optional.orElse(null);
    if (Objects.equals(this.code, value)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, value, this.correlationKey, this.jingleCorrelationKey, this.helpLink, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link ErrorEvent#correlationKey() correlationKey} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for correlationKey
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withCorrelationKey(String value) {
    String newValue = Objects.requireNonNull(value, "correlationKey");
    if (Objects.equals(this.correlationKey, newValue)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, this.code, newValue, this.jingleCorrelationKey, this.helpLink, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link ErrorEvent#correlationKey() correlationKey} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for correlationKey
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withCorrelationKey(Optional<String> optional) {
    String value = optional.orElse(null);
    if (Objects.equals(this.correlationKey, value)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, this.code, value, this.jingleCorrelationKey, this.helpLink, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link ErrorEvent#jingleCorrelationKey() jingleCorrelationKey} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for jingleCorrelationKey
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withJingleCorrelationKey(String value) {
    String newValue = Objects.requireNonNull(value, "jingleCorrelationKey");
    if (Objects.equals(this.jingleCorrelationKey, newValue)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, this.code, this.correlationKey, newValue, this.helpLink, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link ErrorEvent#jingleCorrelationKey() jingleCorrelationKey} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for jingleCorrelationKey
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withJingleCorrelationKey(Optional<String> optional) {
    String value = optional.orElse(null);
    if (Objects.equals(this.jingleCorrelationKey, value)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, this.code, this.correlationKey, value, this.helpLink, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link ErrorEvent#helpLink() helpLink} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for helpLink
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withHelpLink(String value) {
    String newValue = Objects.requireNonNull(value, "helpLink");
    if (Objects.equals(this.helpLink, newValue)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, this.code, this.correlationKey, this.jingleCorrelationKey, newValue, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link ErrorEvent#helpLink() helpLink} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for helpLink
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withHelpLink(Optional<String> optional) {
    String value = optional.orElse(null);
    if (Objects.equals(this.helpLink, value)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, this.code, this.correlationKey, this.jingleCorrelationKey, value, this.message, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link ErrorEvent#message() message} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for message
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableErrorEvent withMessage(String value) {
    String newValue = Objects.requireNonNull(value, "message");
    if (this.message.equals(newValue)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, this.code, this.correlationKey, this.jingleCorrelationKey, this.helpLink, newValue, this.stacktrace);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link ErrorEvent#stacktrace() stacktrace} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value The value for stacktrace
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withStacktrace(String value) {
    String newValue = Objects.requireNonNull(value, "stacktrace");
    if (Objects.equals(this.stacktrace, newValue)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, this.code, this.correlationKey, this.jingleCorrelationKey, this.helpLink, this.message, newValue);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link ErrorEvent#stacktrace() stacktrace} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for stacktrace
   * @return A modified copy of {@code this} object
   */
  public final ImmutableErrorEvent withStacktrace(Optional<String> optional) {
    String value = optional.orElse(null);
    if (Objects.equals(this.stacktrace, value)) return this;
    return new ImmutableErrorEvent(this.timestamp, this.source, this.code, this.correlationKey, this.jingleCorrelationKey, this.helpLink, this.message, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableErrorEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableErrorEvent
        && equalTo(0, (ImmutableErrorEvent) another);
  }

  private boolean equalTo(int synthetic, ImmutableErrorEvent another) {
    return timestamp.equals(another.timestamp)
        && Objects.equals(source, another.source)
        && Objects.equals(code, another.code)
        && Objects.equals(correlationKey, another.correlationKey)
        && Objects.equals(jingleCorrelationKey, another.jingleCorrelationKey)
        && Objects.equals(helpLink, another.helpLink)
        && message.equals(another.message)
        && Objects.equals(stacktrace, another.stacktrace);
  }

  /**
   * Computes a hash code from attributes: {@code timestamp}, {@code source}, {@code code}, {@code correlationKey}, {@code jingleCorrelationKey}, {@code helpLink}, {@code message}, {@code stacktrace}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + timestamp.hashCode();
    h += (h << 5) + Objects.hashCode(source);
    h += (h << 5) + Objects.hashCode(code);
    h += (h << 5) + Objects.hashCode(correlationKey);
    h += (h << 5) + Objects.hashCode(jingleCorrelationKey);
    h += (h << 5) + Objects.hashCode(helpLink);
    h += (h << 5) + message.hashCode();
    h += (h << 5) + Objects.hashCode(stacktrace);
    return h;
  }

  /**
   * Prints the immutable value {@code ErrorEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("ErrorEvent")
        .omitNullValues()
        .add("timestamp", timestamp)
        .add("source", source)
        .add("code", code)
        .add("correlationKey", correlationKey)
        .add("jingleCorrelationKey", jingleCorrelationKey)
        .add("helpLink", helpLink)
        .add("message", message)
        .add("stacktrace", stacktrace)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link ErrorEvent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable ErrorEvent instance
   */
  public static ImmutableErrorEvent copyOf(ErrorEvent instance) {
    if (instance instanceof ImmutableErrorEvent) {
      return (ImmutableErrorEvent) instance;
    }
    return ImmutableErrorEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableErrorEvent ImmutableErrorEvent}.
   * @return A new ImmutableErrorEvent builder
   */
  public static ImmutableErrorEvent.Builder builder() {
    return new ImmutableErrorEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableErrorEvent ImmutableErrorEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "ErrorEvent", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_MESSAGE = 0x1L;
    private long initBits = 0x1L;

    private @Nullable Instant timestamp;
    private @Nullable String source;
    private @Nullable Integer code;
    private @Nullable String correlationKey;
    private @Nullable String jingleCorrelationKey;
    private @Nullable String helpLink;
    private @Nullable String message;
    private @Nullable String stacktrace;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code ErrorEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(ErrorEvent instance) {
      Objects.requireNonNull(instance, "instance");
      timestamp(instance.timestamp());
      Optional<String> sourceOptional = instance.source();
      if (sourceOptional.isPresent()) {
        source(sourceOptional);
      }
      Optional<Integer> codeOptional = instance.code();
      if (codeOptional.isPresent()) {
        code(codeOptional);
      }
      Optional<String> correlationKeyOptional = instance.correlationKey();
      if (correlationKeyOptional.isPresent()) {
        correlationKey(correlationKeyOptional);
      }
      Optional<String> jingleCorrelationKeyOptional = instance.jingleCorrelationKey();
      if (jingleCorrelationKeyOptional.isPresent()) {
        jingleCorrelationKey(jingleCorrelationKeyOptional);
      }
      Optional<String> helpLinkOptional = instance.helpLink();
      if (helpLinkOptional.isPresent()) {
        helpLink(helpLinkOptional);
      }
      message(instance.message());
      Optional<String> stacktraceOptional = instance.stacktrace();
      if (stacktraceOptional.isPresent()) {
        stacktrace(stacktraceOptional);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link ErrorEvent#timestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder timestamp(Instant timestamp) {
      this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#source() source} to source.
     * @param source The value for source
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder source(String source) {
      this.source = Objects.requireNonNull(source, "source");
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#source() source} to source.
     * @param source The value for source
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder source(Optional<String> source) {
      this.source = source.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#code() code} to code.
     * @param code The value for code
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder code(int code) {
      this.code = code;
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#code() code} to code.
     * @param code The value for code
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder code(Optional<Integer> code) {
      this.code = code.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#correlationKey() correlationKey} to correlationKey.
     * @param correlationKey The value for correlationKey
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder correlationKey(String correlationKey) {
      this.correlationKey = Objects.requireNonNull(correlationKey, "correlationKey");
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#correlationKey() correlationKey} to correlationKey.
     * @param correlationKey The value for correlationKey
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder correlationKey(Optional<String> correlationKey) {
      this.correlationKey = correlationKey.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#jingleCorrelationKey() jingleCorrelationKey} to jingleCorrelationKey.
     * @param jingleCorrelationKey The value for jingleCorrelationKey
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder jingleCorrelationKey(String jingleCorrelationKey) {
      this.jingleCorrelationKey = Objects.requireNonNull(jingleCorrelationKey, "jingleCorrelationKey");
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#jingleCorrelationKey() jingleCorrelationKey} to jingleCorrelationKey.
     * @param jingleCorrelationKey The value for jingleCorrelationKey
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder jingleCorrelationKey(Optional<String> jingleCorrelationKey) {
      this.jingleCorrelationKey = jingleCorrelationKey.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#helpLink() helpLink} to helpLink.
     * @param helpLink The value for helpLink
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder helpLink(String helpLink) {
      this.helpLink = Objects.requireNonNull(helpLink, "helpLink");
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#helpLink() helpLink} to helpLink.
     * @param helpLink The value for helpLink
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder helpLink(Optional<String> helpLink) {
      this.helpLink = helpLink.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link ErrorEvent#message() message} attribute.
     * @param message The value for message 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder message(String message) {
      this.message = Objects.requireNonNull(message, "message");
      initBits &= ~INIT_BIT_MESSAGE;
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#stacktrace() stacktrace} to stacktrace.
     * @param stacktrace The value for stacktrace
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder stacktrace(String stacktrace) {
      this.stacktrace = Objects.requireNonNull(stacktrace, "stacktrace");
      return this;
    }

    /**
     * Initializes the optional value {@link ErrorEvent#stacktrace() stacktrace} to stacktrace.
     * @param stacktrace The value for stacktrace
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder stacktrace(Optional<String> stacktrace) {
      this.stacktrace = stacktrace.orElse(null);
      return this;
    }

    /**
     * Builds a new {@link ImmutableErrorEvent ImmutableErrorEvent}.
     * @return An immutable instance of ErrorEvent
     * @throws IllegalStateException if any required attributes are missing
     */
    public ImmutableErrorEvent build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableErrorEvent(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_MESSAGE) != 0) attributes.add("message");
      return "Cannot build ErrorEvent, some of required attributes are not set " + attributes;
    }
  }
}
