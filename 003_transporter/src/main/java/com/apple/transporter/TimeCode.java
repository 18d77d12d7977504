package com.apple.transporter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one point in time as total milliseconds plus hour, minute, second and millisecond parts;
 * instances are ordered by total milliseconds only.
 */
public class TimeCode implements Comparable<TimeCode> {
    /**
     * The lazy hour group lets "1:02:03.5" read as hours 1, minutes 02 and seconds 03, while
     * "02:03" reads as minutes and seconds.
     */
    public static final String QTEXT_TIMECODE_REGEX =  "((\\d*):)??((\\d\\d):)?(\\d{2,4})(\\.(\\d{1,3}))?";
    /**
     * The last field is a frame count after a colon, not a fraction; it becomes milliseconds
     * through the frame rate.
     */
    public static final String W3C_TIMED_TEXT_REGEXP = "((\\d*):)??((\\d\\d):)?(\\d{2,4})(\\:(\\d+))";
    protected long time;
    protected long hourComponent;
    protected long minuteComponent;
    protected long secondComponent;
    protected long millisComponent;
    private String _prettyDescription;

    protected static final Pattern QTTEXT_TIMECODE = Pattern.compile(QTEXT_TIMECODE_REGEX);
    protected static final Pattern W3C_TIMED_TEXT = Pattern.compile(W3C_TIMED_TEXT_REGEXP);
    protected static final int QTTEXT_HOUR_GROUP = 2;
    protected static final int QTTEXT_MINUTE_GROUP = 4;
    protected static final int QTTEXT_SECOND_GROUP = 5;
    protected static final int QTTEXT_MILLIS_GROUP = 7;

    protected static final int W3C_HOUR_GROUP = 2;
    protected static final int W3C_MINUTE_GROUP = 4;
    protected static final int W3C_SECOND_GROUP = 5;
    protected static final int W3C_FRAMES_GROUP = 7;

    protected static final long MILLIS_PER_SECOND = 1000;
    protected static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    protected static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    // instances are created through the public parse* methods
    protected TimeCode() {
    }

    /**
     * Parses a timecode String in the format specified in the QT Text Spec
     *
     * @param timeCodeString A QT Text specification compliant TimeCode String
     * @return A TimeCode instance with the time as specified in the given TimeCode String
     * @throws IllegalArgumentException
     */
    public static TimeCode parseQTTextString(String timeCodeString) throws IllegalArgumentException {
        Matcher matcher = QTTEXT_TIMECODE.matcher(timeCodeString);

        if (!matcher.matches()) {
            throw new IllegalArgumentException(timeCodeString + " does not match expected expression " + QTTEXT_TIMECODE.pattern());
        }

        TimeCode timeCode = new TimeCode();

        if (matcher.group(QTTEXT_HOUR_GROUP) != null) {
            timeCode.hourComponent = Long.parseLong(matcher.group(QTTEXT_HOUR_GROUP));
        }

        if (matcher.group(QTTEXT_MINUTE_GROUP) != null) {
            timeCode.minuteComponent = Long.parseLong(matcher.group(QTTEXT_MINUTE_GROUP));
        }

        if (matcher.group(QTTEXT_SECOND_GROUP) != null) {
            timeCode.secondComponent = Long.parseLong(matcher.group(QTTEXT_SECOND_GROUP));
        }

        if (matcher.group(QTTEXT_MILLIS_GROUP) != null) {
            // Read as a plain number, so ".5" gives 5 ms rather than 500 ms: "00:01.5" becomes
            // 1005 ms.
            timeCode.millisComponent = Long.parseLong(matcher.group(QTTEXT_MILLIS_GROUP));
        }

        // Fields are not range-checked, so "90" seconds gives 90000 ms while the components keep
        // 90 rather than carrying it into minutes.
        timeCode.time = timeCode.millisComponent +
                        timeCode.secondComponent * MILLIS_PER_SECOND +
                        timeCode.minuteComponent * MILLIS_PER_MINUTE +
                        timeCode.hourComponent * MILLIS_PER_HOUR;

        return timeCode;
    }

    /**
     * Parses a time in milliseconds given as a String
     *
     * @param millis A time in milliseconds expressed in the form of a String
     * @return A TimeCode instance with the time as specified in the given String
     */
    public static TimeCode parseMillis(String millis) {
        return parseMillis(Long.parseLong(millis));
    }
    /**
     * Parses a timecode String in the format specified in the W3C Timed Text Spec
     *
     * @param timedTextString A W3C Timed Text specification compliant TimeCode String
     * @param frameRate The Frame Rate of the target media
     * @return A TimeCode instance with the time as specified in the given TimeCode String
     * @throws IllegalArgumentException
     */
    public static TimeCode parseW3CTimedTextClockTimeString(String timedTextString, int frameRate) throws IllegalArgumentException {
        Matcher matcher = W3C_TIMED_TEXT.matcher(timedTextString);

        if (!matcher.matches()) {
            throw new IllegalArgumentException(timedTextString + " does not match expected expression " + W3C_TIMED_TEXT.pattern());
        }

        TimeCode timeCode = new TimeCode();

        if (matcher.group(W3C_HOUR_GROUP) != null) {
            timeCode.hourComponent = Long.parseLong(matcher.group(W3C_HOUR_GROUP));
        }

        if (matcher.group(W3C_MINUTE_GROUP) != null) {
            timeCode.minuteComponent = Long.parseLong(matcher.group(W3C_MINUTE_GROUP));
        }

        if (matcher.group(W3C_SECOND_GROUP) != null) {
            timeCode.secondComponent = Long.parseLong(matcher.group(W3C_SECOND_GROUP));
        }

        if (matcher.group(W3C_FRAMES_GROUP) != null) {
            long frames = Long.parseLong(matcher.group(W3C_FRAMES_GROUP));
            // Integer division truncates: 12 frames at 25 fps gives 480 ms. A frame rate of zero
            // throws ArithmeticException.
            timeCode.millisComponent = (frames * MILLIS_PER_SECOND) / frameRate;
        }

        timeCode.time = timeCode.millisComponent +
                        timeCode.secondComponent * MILLIS_PER_SECOND +
                        timeCode.minuteComponent * MILLIS_PER_MINUTE +
                        timeCode.hourComponent * MILLIS_PER_HOUR;

        return timeCode;
    }

    /**
     * Parses a Milliseconds 'timecode', e.g. 1500, 2500, etc...
     *
     * @param millis Number of milliseconds
     * @return A TimeCode instance with the time as specified by the given milliseconds
     */
    public static TimeCode parseMillis(long millis) {
        TimeCode timeCode = new TimeCode();
        timeCode.time = millis;

        // Breaks the total into parts by successive division: 3723500 becomes 1 h, 2 min, 3 s, 500
        // ms. Negative input gives negative parts.
        timeCode.hourComponent = millis / MILLIS_PER_HOUR;
        millis -= (timeCode.hourComponent * MILLIS_PER_HOUR);

        timeCode.minuteComponent = millis / MILLIS_PER_MINUTE;
        millis -= (timeCode.minuteComponent * MILLIS_PER_MINUTE);

        timeCode.secondComponent = millis / MILLIS_PER_SECOND;
        millis -= (timeCode.secondComponent * MILLIS_PER_SECOND);

        timeCode.millisComponent = millis;

        return timeCode;
    }

    public long getMillis() {
        return time;
    }

    public String getMillisString() {
        return String.valueOf(time);
    }

    public long getHoursComponent() {
        return hourComponent;
    }

    public long getMinutesComponent() {
        return minuteComponent;
    }

    public long getSecondsComponent() {
        return secondComponent;
    }

    public long getMillisComponent() {
        return millisComponent;
    }

    public long getRoundedSeconds() {
        // Rounds half up: 500 ms or more adds one second, so 59.5 s shows as "60" rather than
        // carrying into minutes.
        return getSecondsComponent() + (getMillisComponent() > 499 ? 1 : 0);
    }

    public String toMMSSString() {
        // Hours are folded into minutes, so 1 h 2 min 3 s shows as "62:03".
        return twoDigit(getHoursComponent() * 60 + getMinutesComponent()) + ':' + twoDigit(getRoundedSeconds());
    }

    public String toHMMSSString() {
        return ((getHoursComponent() == 0) ? "" : getHoursComponent() + ":") +
               twoDigit(getMinutesComponent()) + ':' + twoDigit(getRoundedSeconds());
    }

    public String toQTTextString() {
        return twoDigit(getHoursComponent()) + ':' +
               twoDigit(getMinutesComponent()) + ':' +
               twoDigit(getSecondsComponent()) + '.' +
               threeDigit(getMillisComponent());
    }

    @SuppressWarnings("unused")
    public String toSMPTETimeCode(boolean dropFrame, float frameRate) {
        throw new RuntimeException("Unimplemented method.");
    }

    private String twoDigit(long value) {
        // Pads only up to the width; values of 100 or more print in full, and negatives get a
        // stray leading zero.
        if (value < 10) {
            return "0" + value;
        } else {
            return String.valueOf(value);
        }
    }

    private String threeDigit(long value) {
        if (value < 100) {
            return "0" + twoDigit(value);
        } else {
            return String.valueOf(value);
        }
    }

    @Override
    public String toString() {
        return toQTTextString();
    }

    @Override
    public int compareTo(TimeCode otherTimeCode) {
        if (otherTimeCode == null) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }
        final int BEFORE = -1;
        final int EQUAL = 0;
        final int AFTER = 1;

        if (this.time < otherTimeCode.time) {
            return BEFORE;
        }
        if (this.time == otherTimeCode.time) {
            return EQUAL;
        }
        return AFTER;
    }

    public String prettyDescription() {
        // Show the simplest TimeCode representation.
        if (_prettyDescription == null) {
            // Cached on first use; the fields are only set during parsing, so the cached text
            // stays correct.
            _prettyDescription = toQTTextString();
        }
        return _prettyDescription;
    }
}
