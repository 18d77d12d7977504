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
 * Immutable implementation of {@link MessageEvent}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableMessageEvent.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutableMessageEvent.copyOf()}.
 */
@Generated(from = "MessageEvent", generator = "Immutables")
@ParametersAreNonnullByDefault
@Immutable
public final class ImmutableMessageEvent implements MessageEvent {
  private final Instant timestamp;
  private final String level;
  private final @Nullable String source;
  private final @Nullable Integer code;
  private final @Nullable String help;
  private final String text;

  private ImmutableMessageEvent(ImmutableMessageEvent.Builder builder) {
    this.level = builder.level;
    this.source = builder.source;
    this.code = builder.code;
    this.help = builder.help;
    this.text = builder.text;
    if (builder.timestamp != null) {
      this.timestamp = builder.timestamp;
    } else {
      this.timestamp = Objects.requireNonNull(MessageEvent.super.timestamp(), "timestamp");
    }
  }

  private ImmutableMessageEvent(
      Instant timestamp,
      String level,
      @Nullable String source,
      @Nullable Integer code,
      @Nullable String help,
      String text) {
    this.timestamp = timestamp;
    this.level = level;
    this.source = source;
    this.code = code;
    this.help = help;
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
   * @return The value of the {@code level} attribute
   */
  @Override
  public String level() {
    return level;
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
   * @return The value of the {@code help} attribute
   */
  @Override
  public Optional<String> help() {
    return Optional.ofNullable(help);
  }

  /**
   * @return The value of the {@code text} attribute
   */
  @Override
  public String text() {
    return text;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MessageEvent#timestamp() timestamp} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for timestamp
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMessageEvent withTimestamp(Instant value) {
    if (this.timestamp == value) return this;
    Instant newValue = Objects.requireNonNull(value, "timestamp");
    return new ImmutableMessageEvent(newValue, this.level, this.source, this.code, this.help, this.text);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MessageEvent#level() level} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for level
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMessageEvent withLevel(String value) {
    String newValue = Objects.requireNonNull(value, "level");
    if (this.level.equals(newValue)) return this;
    return new ImmutableMessageEvent(this.timestamp, newValue, this.source, this.code, this.help, this.text);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link MessageEvent#source() source} attribute.
   * @param value The value for source
   * @return A modified copy of {@code this} object
   */
  public final ImmutableMessageEvent withSource(String value) {
    @Nullable String newValue = Objects.requireNonNull(value, "source");
    if (Objects.equals(this.source, newValue)) return this;
    return new ImmutableMessageEvent(this.timestamp, this.level, newValue, this.code, this.help, this.text);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link MessageEvent#source() source} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for source
   * @return A modified copy of {@code this} object
   */
  public final ImmutableMessageEvent withSource(Optional<String> optional) {
    @Nullable String value = optional.orElse(null);
    if (Objects.equals(this.source, value)) return this;
    return new ImmutableMessageEvent(this.timestamp, this.level, value, this.code, this.help, this.text);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link MessageEvent#code() code} attribute.
   * @param value The value for code
   * @return A modified copy of {@code this} object
   */
  public final ImmutableMessageEvent withCode(int value) {
    @Nullable Integer newValue = value;
    if (Objects.equals(this.code, newValue)) return this;
    return new ImmutableMessageEvent(this.timestamp, this.level, this.source, newValue, this.help, this.text);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link MessageEvent#code() code} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for code
   * @return A modified copy of {@code this} object
   */
  public final ImmutableMessageEvent withCode(Optional<Integer> optional) {
    @Nullable Integer value = optional.orElse(null);
    if (Objects.equals(this.code, value)) return this;
    return new ImmutableMessageEvent(this.timestamp, this.level, this.source, value, this.help, this.text);
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link MessageEvent#help() help} attribute.
   * @param value The value for help
   * @return A modified copy of {@code this} object
   */
  public final ImmutableMessageEvent withHelp(String value) {
    @Nullable String newValue = Objects.requireNonNull(value, "help");
    if (Objects.equals(this.help, newValue)) return this;
    return new ImmutableMessageEvent(this.timestamp, this.level, this.source, this.code, newValue, this.text);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link MessageEvent#help() help} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for help
   * @return A modified copy of {@code this} object
   */
  public final ImmutableMessageEvent withHelp(Optional<String> optional) {
    @Nullable String value = optional.orElse(null);
    if (Objects.equals(this.help, value)) return this;
    return new ImmutableMessageEvent(this.timestamp, this.level, this.source, this.code, value, this.text);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MessageEvent#text() text} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for text
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMessageEvent withText(String value) {
    String newValue = Objects.requireNonNull(value, "text");
    if (this.text.equals(newValue)) return this;
    return new ImmutableMessageEvent(this.timestamp, this.level, this.source, this.code, this.help, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableMessageEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableMessageEvent
        && equalTo(0, (ImmutableMessageEvent) another);
  }

  private boolean equalTo(int synthetic, ImmutableMessageEvent another) {
    return timestamp.equals(another.timestamp)
        && level.equals(another.level)
        && Objects.equals(source, another.source)
        && Objects.equals(code, another.code)
        && Objects.equals(help, another.help)
        && text.equals(another.text);
  }

  /**
   * Computes a hash code from attributes: {@code timestamp}, {@code level}, {@code source}, {@code code}, {@code help}, {@code text}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + timestamp.hashCode();
    h += (h << 5) + level.hashCode();
    h += (h << 5) + Objects.hashCode(source);
    h += (h << 5) + Objects.hashCode(code);
    h += (h << 5) + Objects.hashCode(help);
    h += (h << 5) + text.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code MessageEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("MessageEvent")
        .omitNullValues()
        .add("timestamp", timestamp)
        .add("level", level)
        .add("source", source)
        .add("code", code)
        .add("help", help)
        .add("text", text)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link MessageEvent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable MessageEvent instance
   */
  public static ImmutableMessageEvent copyOf(MessageEvent instance) {
    if (instance instanceof ImmutableMessageEvent) {
      return (ImmutableMessageEvent) instance;
    }
    return ImmutableMessageEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableMessageEvent ImmutableMessageEvent}.
   * <pre>
   * ImmutableMessageEvent.builder()
   *    .level(String) // required {@link MessageEvent#level() level}
   *    .text(String) // required {@link MessageEvent#text() text}
   *    .timestamp(java.time.Instant) // optional {@link MessageEvent#timestamp() timestamp}
   *    .source(String) // optional {@link MessageEvent#source() source}
   *    .code(int) // optional {@link MessageEvent#code() code}
   *    .help(String) // optional {@link MessageEvent#help() help}
   *    .build();
   * </pre>
   * @return A new ImmutableMessageEvent builder
   */
  public static ImmutableMessageEvent.Builder builder() {
    return new ImmutableMessageEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableMessageEvent ImmutableMessageEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "MessageEvent", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private static final long INIT_BIT_LEVEL = 0x1L;
    private static final long INIT_BIT_TEXT = 0x2L;
    private long initBits = 0x3L;

    private @Nullable Instant timestamp;
    private @Nullable String level;
    private @Nullable String source;
    private @Nullable Integer code;
    private @Nullable String help;
    private @Nullable String text;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code MessageEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(MessageEvent instance) {
      Objects.requireNonNull(instance, "instance");
      timestamp(instance.timestamp());
      level(instance.level());
      Optional<String> sourceOptional = instance.source();
      if (sourceOptional.isPresent()) {
        source(sourceOptional);
      }
      Optional<Integer> codeOptional = instance.code();
      if (codeOptional.isPresent()) {
        code(codeOptional);
      }
      Optional<String> helpOptional = instance.help();
      if (helpOptional.isPresent()) {
        help(helpOptional);
      }
      text(instance.text());
      return this;
    }

    /**
     * Initializes the value for the {@link MessageEvent#timestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder timestamp(Instant timestamp) {
      this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
      return this;
    }

    /**
     * Initializes the value for the {@link MessageEvent#level() level} attribute.
     * @param level The value for level 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder level(String level) {
      this.level = Objects.requireNonNull(level, "level");
      initBits &= ~INIT_BIT_LEVEL;
      return this;
    }

    /**
     * Initializes the optional value {@link MessageEvent#source() source} to source.
     * @param source The value for source
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder source(String source) {
      this.source = Objects.requireNonNull(source, "source");
      return this;
    }

    /**
     * Initializes the optional value {@link MessageEvent#source() source} to source.
     * @param source The value for source
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder source(Optional<String> source) {
      this.source = source.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link MessageEvent#code() code} to code.
     * @param code The value for code
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder code(int code) {
      this.code = code;
      return this;
    }

    /**
     * Initializes the optional value {@link MessageEvent#code() code} to code.
     * @param code The value for code
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder code(Optional<Integer> code) {
      this.code = code.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link MessageEvent#help() help} to help.
     * @param help The value for help
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder help(String help) {
      this.help = Objects.requireNonNull(help, "help");
      return this;
    }

    /**
     * Initializes the optional value {@link MessageEvent#help() help} to help.
     * @param help The value for help
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder help(Optional<String> help) {
      this.help = help.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link MessageEvent#text() text} attribute.
     * @param text The value for text 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder text(String text) {
      this.text = Objects.requireNonNull(text, "text");
      initBits &= ~INIT_BIT_TEXT;
      return this;
    }

    /**
     * Builds a new {@link ImmutableMessageEvent ImmutableMessageEvent}.
     * @return An immutable instance of MessageEvent
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableMessageEvent build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableMessageEvent(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_LEVEL) != 0) attributes.add("level");
      if ((initBits & INIT_BIT_TEXT) != 0) attributes.add("text");
      return "Cannot build MessageEvent, some of required attributes are not set " + attributes;
    }
  }
}
