/*
 * Defines the -t delivery-method option, whose help text, argument count and validation depend on
 * a Variant. Validation resolves each named transport case-insensitively, rejects unknown or
 * obsolete ones, swaps deprecated ones for their replacements, and stores the result as a system
 * property under NAME, either as one transport name or as a comma-joined list. The Upload variant
 * also demands a throttle value when a single throttle-capable transport is chosen.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.Application;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.util.SysProps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.lang3.StringUtils;

public class TransportOption extends BaseOption implements Validatable {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "t";

    /**
     * Each constant carries extra help text that is appended to the description; Upload and
     * Diagnostic share the list-capable validate below, while Generic overrides it to accept one
     * chainable transport.
     */
    public enum Variant {
        Upload(
            " You may also specify a comma-separated list of any combination of these values to indicate" +
            " that Transporter use any transport option that succeeds in the order specified." +
            " If you do not specify a value, Transporter uses the default delivery method order."
        ),
        Diagnostic(""),
        Generic("") {
            @Override
            public void validate(final Option option, final CommandLine commandLine) throws OptionValidationException {
                // Generic reads only the first value through getOptionValue and does not set the
                // system property.
                final String value = commandLine.getOptionValue(option.getOpt());
                try {
                    // An unknown name and a known but non-chainable transport both end in the same
                    // unknown-transport error.
                    if (TransportType.caseInsensitiveValueOf(value).isChainable()) {
                        return;
                    }
                } catch (final IllegalArgumentException ignored) {
                    // Falls through to the unknown transport error below
                }

                throw new OptionValidationException("Unknown transport specified: " + value);
            }
        };

        final String extraDescription;

        Variant(final String extraDescription) {
            this.extraDescription = extraDescription;
        }

        public void validate(final Option option, final CommandLine commandLine) throws OptionValidationException {
            // Values come from the command line, falling back to this option object's own values;
            // with neither, validation passes and the system property is left unset.
            String[] values = commandLine.getOptionValues(option.getOpt());
            if (null == values) {
                values = option.getValues();
                if (null == values) {
                    return;
                }
            }

            // Trimming and then dropping blanks means "A, B," yields two entries.
            final List<String> vals = Arrays.stream(values)
                .map(String::trim)
                .filter((v) -> !v.isEmpty()) // For when an ending comma causes an empty string entry
                .toList();

            // Exactly one value takes the single-transport path; zero or several values take the
            // list path below.
            if (vals.size() == 1) {
                TransportType tt;
                String value = vals.get(0);
                try {
                    tt = TransportType.caseInsensitiveValueOf(value);
                } catch (final IllegalArgumentException unknownTransport) {
                    throw new OptionValidationException("Unknown transport specified: " + value);
                }
                // An obsolete type fails at once, and the message names the replacement when one
                // exists.
                if (tt.isObsolete()) {
                    final String msg = "The " + tt.name() + " transport is obsolete, and is no longer supported.";
                    final String replacement =
                        tt.replacedBy()
                            .map(s -> " Please use the " + s + " transport instead.")
                            .orElse("");
                    throw new OptionValidationException(msg + replacement);
                }
                final Optional<TransportType> replacedBy = tt.replacedBy();

                // A deprecated type is swapped for its replacement, and the user sees a warning
                // through Application.
                if (replacedBy.isPresent()) {
                    final String warn = "The " + tt.name() + " transport is deprecated, " +
                            "using the " + replacedBy.get().name() + " transport instead.";
                    Application.addWarningMessage(warn);
                    tt = replacedBy.get();
                }

                final String transportName = tt.name();

                // Only the Upload variant needs a throttle value; -k may come from the command
                // line or from SysProps, and the SysProps lookup serves only to throw when it is
                // missing.
                if (this == Upload && tt.isThrottleCapable()) {
                    // k may also be supplied through SysProps
                    String throttle = commandLine.getOptionValue(ThrottleOption.NAME);
                    if (null == throttle) {
                        SysProps.getString(ThrottleOption.NAME)
                            .orElseThrow(() -> new OptionValidationException(
                                "Transport '" + transportName + "' requires option -" + ThrottleOption.NAME
                            ));
                    }
                }
                // The single path stores the resolved name without the isChainable filter that the
                // list path applies.
                System.setProperty(NAME, transportName);
            } else {
                List<String> actualValues = new ArrayList<>();

                // Each value follows the same obsolete and replacement rules, but replacements are
                // only logged here, not added to Application warnings.
                for (final String value : vals) {
                    try {
                        TransportType tt = TransportType.caseInsensitiveValueOf(value);
                        if (tt.isObsolete()) {
                            final String msg = "The " + tt.name() + " transport is obsolete, and is no longer supported.";
                            final String replacement =
                                tt.replacedBy()
                                    .map(s -> " Please use the " + s + " transport instead.")
                                    .orElse("");
                            throw new OptionValidationException(msg + replacement);
                        }
                        final Optional<TransportType> replacedBy = tt.replacedBy();

                        if (replacedBy.isPresent()) {
                            Logger.warn("The " + tt.name() + " transport is deprecated, " +
                                    "using the " + replacedBy.get().name() + " transport instead.");
                            tt = replacedBy.get();
                        }

                        // Non-chainable transports are dropped silently, and duplicates are kept
                        // once in first-seen order: if x and X resolve to the same chainable type
                        // and A to another, the values x, A, X store "X,A".
                        if (tt.isChainable()) {
                            if (!actualValues.contains(tt.name())) {
                                actualValues.add(tt.name());
                            }
                        }
                    } catch (final IllegalArgumentException unknownTransport) {
                        throw new OptionValidationException("Unknown transport specified: " + value);
                    }
                }

                // The names are joined with commas, the same character the constructor sets as the
                // value separator.
                System.setProperty(NAME, StringUtils.join(actualValues, ','));
            }
        }
    }

    private final Variant variant;

    public TransportOption(final Variant variant) {
        // Marks the option as taking an argument; the help text is then built only from public
        // types that have no replacement.
        super(NAME, true /*hasArg*/);
        final List<TransportType> availableTransports = Arrays.stream(TransportType.values())
            .filter(TransportType::isPublic)
            .filter((tt) -> tt.replacedBy().isEmpty())
            .toList();

        // Names are joined with ", " and with ", or " before the last one: types A, B, C give "A,
        // B, or C", and two types give "A, or B". With no such types no description is set.
        if (availableTransports.size() > 1) {
            final StringBuilder sb = new StringBuilder();
            final Iterator<TransportType> en = availableTransports.iterator();
            while (en.hasNext()) {
                final TransportType tt = en.next();
                // The first name gets no separator; each later name checks whether another follows
                // to choose between the two separators.
                if (!sb.isEmpty()) {
                    if (en.hasNext()) {
                        sb.append(", ");
                    } else {
                        sb.append(", or ");
                    }
                }
                sb.append(tt.name());
            }
            setDescription("The -" + NAME + " option specifies the delivery method you want to use." +
                " You can specify one of the following values: " + sb + ".\n" +
                variant.extraDescription);
        } else if (availableTransports.size() == 1) {
            setDescription("The -" + NAME + " option specifies the delivery method you want to use." +
                " You can specify one of the following value: " + availableTransports.get(0).name() + ".\n" +
                variant.extraDescription);
        }
        // Upload and Diagnostic accept up to one value per chainable type, split on commas, so "-t
        // A,B" yields two values; Generic keeps the argument count the base constructor set.
        if ((variant == Variant.Upload) || (variant == Variant.Diagnostic)) {
            int numArgs = 0;
            for (final TransportType type : TransportType.values()) {
                if (type.isChainable()) {
                    numArgs += 1;
                }
            }
            setArgs(numArgs);
            setValueSeparator(',');
        }
        this.variant = variant;
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        // Delegates to the variant, so the constant chosen at construction decides which rules
        // apply.
        variant.validate(this, commandLine);
    }
}
