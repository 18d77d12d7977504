/*
 * Defines the startDate and endDate options and turns their text into OffsetDateTime values,
 * either from a parsed command line or from system properties. Both routes go through
 * parseOffsetDateTime, which tries a full ISO date-time with offset, then an ISO date with offset,
 * then a plain ISO date. A plain date is pinned to UTC and, for the end variant, moved to the last
 * second of that day so a range covers the whole day. validate parses only to surface errors and
 * throws the result away.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.params.api.ParamCheck;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.cli.CommandLine;

public class DateOption extends BaseOption implements Validatable{

    /**
     * Each constant carries the option name and help text, and isEndDate selects end-of-day
     * rounding in the plain-date case.
     */
    public enum Variant {
        StartDateTime("startDate", "The -startDate option value specifies the startDate to use in the search criteria."),
        EndDateTime("endDate", "The -endDate option value specifies the endDate to use in the search criteria."),
        ;

        final String opt;
        final String description;

        Variant(String opt, String description) {
            this.opt = opt;
            this.description = description;
        }

        public DateOption makeOption() {
            return new DateOption(this);
        }

        public boolean isEndDate() {
            return this == EndDateTime;
        }
    }

    private final Variant variant;

    /**
     * Package-private, so code outside this package builds these options through
     * Variant.makeOption.
     */
    DateOption(Variant variant) throws IllegalArgumentException {
        super(
                variant.opt,
                true,
                variant.description
        );
        super.setMaxArgumentValues(1);
        this.variant = variant;
    }

    public Optional<OffsetDateTime> getOffsetDateTime(@Nonnull CommandLine commandLine) {
        ParamCheck.requireNonNull(commandLine, "commandLine");
        // An absent option yields an empty Optional rather than an error, so both dates stay
        // optional.
        if (!commandLine.hasOption(getOpt())) { return Optional.empty(); }

        String v = commandLine.getOptionValue(getOpt());

        return Optional.ofNullable(v)
                .map(txt -> parseOffsetDateTime(txt, this.variant));
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {
        try {
            getOffsetDateTime(commandLine);
        } catch (DateTimeParseException dateTimeParseException) {
            Logger.extreme("Date parsing error: " + dateTimeParseException.getMessage());
            // getParsedString gives back the whole input text, so the message shows what the user
            // typed.
            throw new OptionValidationException("Could not parse the -" + getOpt() + " option's value of: " + dateTimeParseException.getParsedString());
        }
    }

    @Nonnull
    protected static OffsetDateTime parseOffsetDateTime(@Nonnull String value, Variant variant) {
        ParamCheck.requireNonNullNonEmpty(value, "value");

        try  {
            return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.of("UTC")));
        } catch (DateTimeParseException originalDateTimeParseException) {
            try  {
                TemporalAccessor ta = DateTimeFormatter.ISO_OFFSET_DATE.parse(value);
                // In this fallback the result is midnight at the parsed offset, so
                // "2024-01-31+02:00" gives 2024-01-31T00:00:00+02:00.
                int offsetSeconds = ta.get(ChronoField.OFFSET_SECONDS);
                LocalDate localDate = LocalDate.from(ta);

                return OffsetDateTime.of(localDate, LocalTime.MIDNIGHT, ZoneOffset.ofTotalSeconds(offsetSeconds));
            } catch (DateTimeParseException px) {
                try  {
                    LocalDate localDate = LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE);
                    // For a plain date used as an end date, the next day's UTC midnight minus one
                    // second is returned, so the 31st becomes 23:59:59 UTC on the 31st; a start
                    // date stays at 00:00:00 UTC.
                    if (variant.isEndDate()) {
                        localDate = localDate.plusDays(1);
                        return OffsetDateTime.of(localDate, LocalTime.MIDNIGHT, ZoneOffset.UTC).minusSeconds(1);
                    } else {
                        return OffsetDateTime.of(localDate, LocalTime.MIDNIGHT, ZoneOffset.UTC);
                    }

                } catch (DateTimeParseException ex) {
                    // we throw the parse exception from the first attempt (most common format), hopefully the error message is helpful
                    throw originalDateTimeParseException;
                }
            }
        }
    }

    /**
     * Reads the value from the system property keyed by the variant's option name, so callers need
     * no CommandLine; a present value goes through the same three-step parse.
     */
    public static Optional<OffsetDateTime> getOffsetDateTime(@Nonnull Variant variant) {
        ParamCheck.requireNonNull(variant, "variant");

        return SysProps.getString(variant.opt)
                .map(text -> parseOffsetDateTime(text, variant));
    }
}
