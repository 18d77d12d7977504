package com.talveno.jsf.services.event;

import com.talveno.jsf.services.event.events.DataTransmission;

import java.net.Socket;

/**
 * This class represents an event within the system.
 *
 */
public class Event
{
    /**
     * The event type can be one of:
     * <li> STATUS - status
     * <li> DATA - data
     * <li> PROBLEM - exceptions or errors
     */
    public static enum Type
    {
        STATUS,

        DATA,

        PROBLEM
    }


    /**
     * Order matters: EventMask compares ordinals, so SEVERE is 0 and FINEST is 6; reordering
     * changes which events a mask keeps.
     */
    public static enum Severity
    {
        SEVERE,

        ERROR,

        WARNING,

        INFO,

        FINE,

        FINER,

        FINEST
    }

    /* the base class of the event */
    private Class<?> base;

    /* the type of the event */
    private Type type;

    /* the severity of the event */
    private Severity severity;

    /* the backtrace of the event */
    private StackTraceElement[] backtrace;

    /* the thread name */
    private String threadName;

    /* the details of the event */
    private Object[] details;

    /* time of event in ms since January 1, 1970 */

    private long time;

    /* time of event in nanos from some arbitrary time point */
    private long nanos = System.nanoTime();

    /**
     * Construct a new event.
     * This constructor copies the details passed in.
     *
     * @param base the event class base
     * @param type the event type
     * @param severity the event severity
     * @param details the event description
     */
    public Event(Class<?> base, Type type, Severity severity, Object details[])
    {
        this.time = System.currentTimeMillis();

        this.base = base;
        this.type = type;
        this.severity = severity;

        StackTraceElement fullbacktrace[] = Thread.currentThread().getStackTrace();
        // The first two frames (getStackTrace itself and this constructor) are dropped, so the
        // trace starts at the code that built the event.
        this.backtrace = new StackTraceElement[fullbacktrace.length - 2];
        System.arraycopy(fullbacktrace, 2, this.backtrace, 0, this.backtrace.length);

        this.threadName = Thread.currentThread().getName();

        // The clone copies only the array, so byte arrays are copied again below; later changes to
        // the caller's buffers do not show up in the event. A null details array throws here.
        this.details = details.clone();
        int i = 0;
        for (Object o : this.details)
        {
            if (o instanceof byte[])
            {
                int size = ((byte[])o).length;
                this.details[i] = new byte[size];
                // Copies from the caller's original array at the same index, which the clone still
                // holds at this point.
                System.arraycopy(details[i], 0, this.details[i], 0, size);
            }
            ++i;
        }

    }

    /**
     * @return the event type
     */
    public Type getType()
    {
        return this.type;
    }

    public Severity getSeverity()
    {
        return this.severity;
    }

    /**
     * @return the event base
     */
    public Class<?> getBase()
    {
        return this.base;
    }

    /**
     * Return the current caller for this event.
     * <p>
     * Event stack backtrace always contains some class from the event service or from its own implementation. This
     * method strips out those classes and return only caller's class in the backtrace.
     *
     * @return the stack traec element for the caller of the event
     */
    public StackTraceElement getCaller()
    {
        // Skips the frames before the first class in this package, then the run of frames in this
        // package, so the first frame after that run is returned.
        int backtraceIndex = 0;
        String myName = getClass().getPackage().getName();

        for (; backtraceIndex < backtrace.length; backtraceIndex++)
        {
            String stackClassName = backtrace[backtraceIndex].getClassName();
            if (stackClassName.startsWith(myName))
                break;
        }

        for (; backtraceIndex < backtrace.length; backtraceIndex++)
        {
            String stackClassName = backtrace[backtraceIndex].getClassName();
            if (!stackClassName.startsWith(myName))
                break;
        }

        // If no frame outside this package follows the run, the index equals the length and this
        // throws ArrayIndexOutOfBoundsException.
        return backtrace[backtraceIndex];
    }

    /**
     * @return the current stack back trace of the event.
     */
    public StackTraceElement[] getBacktrace()
    {
        return this.backtrace;
    }

    /**
     * @return the name of the thread in which the event was produced
     */
    public String getThreadName()
    {
        return this.threadName;
    }

    /**
     * @return the details for this event
     */
    public Object[] getDetails()
    {
        return this.details;
    }

    public long getTime() {
        return time;
    }

    public long getNanos() {
        return nanos;
    }

    @Override
    public String toString()
    {
        if (this.details == null)
            return getSeverity() + ": " + getType();

        StringBuffer buffer = new StringBuffer();
        buffer.append(getSeverity().toString());
        buffer.append(" ");
        buffer.append(this.base.getSimpleName());
        buffer.append(" (");
        buffer.append(getCaller().getFileName());
        buffer.append(":");
        buffer.append(getCaller().getLineNumber());
        buffer.append(")");
        // DataTransmission details are positional: indexes 0 and 1 are labels or values, 2 is
        // current, 3 is total, and an optional 4 is the payload.
        if (this.base == DataTransmission.class)
        {
            buffer.append("\n  ==> ");
            buffer.append(getDetails()[0]);
            buffer.append("\n  ==> ");
            buffer.append(getDetails()[1]);
            buffer.append("\n  ==> Current: ");
            buffer.append(getDetails()[2]);
            buffer.append("\n  ==> Total: ");
            buffer.append(getDetails()[3]);
            if (getDetails().length == 5)
            {
                buffer.append("\n  ==> [");
                if (getDetails()[4] instanceof byte[])
                    buffer.append(formatCharString((byte[])getDetails()[4]) + " " + formatHexString((byte[])getDetails()[4]));
                else if (getDetails()[4] instanceof String)
                    buffer.append((String)getDetails()[4]);
                else
                    buffer.append(getDetails()[4]);
                buffer.append("]");
            }
            // With seven details, index 4 is a byte array, 5 an Integer offset and 6 an Integer
            // length, capped at 64 characters for display; for example offset 10 and length 200
            // show bytes 10 to 73.
            if (getDetails().length == 7)
            {
                buffer.append("\n  ==> [");
                buffer.append(new String((byte[])getDetails()[4], ((Integer)getDetails()[5]).intValue(), Math.min(((Integer)getDetails()[6]).intValue(), 64)));
                buffer.append("]");
            }
        }
        else
        {
            for (Object o: getDetails())
            {
                buffer.append("\n  ==> ");
                buffer.append(prettyPrint(o));
            }
        }
        return buffer.toString();
    }

    public static String prettyPrint(Object o)
    {
        if (o == null)
            return "<null>";

        if (o instanceof String)
            return (String)o;

        if (o instanceof Socket)
            return "Socket: " + ((Socket)o).getLocalSocketAddress() + ":" + ((Socket)o).getLocalPort() + "->" + ((Socket)o).getRemoteSocketAddress() + ":" + ((Socket)o).getPort();

        if (o instanceof byte[])
            return new String((byte[])o);

        if (o instanceof Throwable)
            return o.toString();

        return o.getClass().getSimpleName() + ": " + o.toString();
    }

    private String formatCharString(byte[] ba)
    {
        String printableBytes = new String("char='");

        for (byte b : ba)
            printableBytes +=  (b > 32 && b < 127 ? (char)b : '.');

        return printableBytes.concat("'");
    }

    private String formatHexString(byte[] ba)
    {
        final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        StringBuilder hexString = new StringBuilder("hex='");

        for (byte b : ba)
            hexString.append(HEX_DIGITS[(b >>4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);

        hexString.append("'");

        return hexString.toString();
    }
}
