/*
 * Times a sequence of named operations and keeps externally measured timings, then reports them as
 * maps or as an aligned text table. Operations run one after another: starting a new one closes
 * the last open one at the new one's start instant, and stopCurrent or stop closes it at the
 * current time. A separate totalTime statistic starts when the collector is built and ends at
 * stop, which also closes any open operation. The longest operation name seen sets the column
 * width that dumpStatistics pads names to.
 */
package com.apple.transporter.stats;

import com.apple.transporter.stats.api.Statistic;
import com.apple.transporter.stats.api.StatisticCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A simple implementation of a statistic collector, adding external timings.
 */
public class StatisticCollectorImpl
    implements StatisticCollector
{
    /**
     * One timed operation, started at construction with System.nanoTime. The outer collector sets
     * whenFinishedNanoTime and finished directly, since this class has no method to stop itself,
     * and its count is always 1.
     */
    public static class TimedStatistic implements Statistic
    {
        private final String name;
        public final long whenStartedNanoTime;
        private long whenFinishedNanoTime = 0;
        private boolean finished = false;

        private TimedStatistic(String name)
        {
            super();
            this.name = name;
            this.whenStartedNanoTime = System.nanoTime();
        }

        public long getWhenFinishedNanoTime()
        {
            return whenFinishedNanoTime;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public long getCount()
        {
            return 1;
        }

        @Override
        public double getDurationInSeconds()
        {
            return getDurationInNanoSeconds() / 1000000000.0;
        }

        @Override
        public boolean isFinished()
        {
            return this.finished;
        }

        /**
         * While unfinished, returns the nanoseconds from the start up to the given reading, which
         * must come from System.nanoTime to be comparable; once finished, returns the recorded
         * span and ignores the argument.
         */
        public long getDurationInNanoSecondsToNanoTime(long systemNanoTime)
        {
            if (!finished)
            {
                return systemNanoTime - whenStartedNanoTime;
            }
            return whenFinishedNanoTime - whenStartedNanoTime;
        }

        public long getDurationInNanoSecondsToNow()
        {
            if (!finished)
            {
                return System.nanoTime() - whenStartedNanoTime;
            }
            return whenFinishedNanoTime - whenStartedNanoTime;
        }

        /**
         * Unlike the ToNow and ToNanoTime variants, this refuses an open operation, so
         * getDurationInSeconds also throws IllegalStateException until the statistic is finished.
         */
        public long getDurationInNanoSeconds()
        {
            if (!finished)
            {
                throw new IllegalStateException("operation was not marked as finished");
            }
            return whenFinishedNanoTime - whenStartedNanoTime;
        }
    }

    /**
     * A timing measured elsewhere, holding its own duration in seconds and count; it is immutable
     * and counts as finished from creation.
     */
    public static class ExternalStatistic implements Statistic
    {
        private final String name;
        private final double seconds;
        private final long count;

        public ExternalStatistic(String name, double seconds, long count)
        {
            super();
            this.name = name;
            this.seconds = seconds;
            this.count = count;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public long getCount()
        {
            return count;
        }

        @Override
        public double getDurationInSeconds()
        {
            return seconds;
        }

        @Override
        public boolean isFinished()
        {
            // Always finished when instantiated
            return true;
        }
    }

    private final LinkedList<TimedStatistic> stats;
    private final LinkedList<ExternalStatistic> externalStats;
    /**
     * Overall timer, started when the collector is constructed and ended only by stop;
     * clearStatistics leaves it running.
     */
    private final TimedStatistic startStop = new TimedStatistic("totalTime");
    /**
     * Width that dumpStatistics pads names to. It starts as the length of "totalTime" (9) and
     * grows with each started operation name, but external timing names never widen it.
     */
    private int maxOpNameLength = -1;


    public StatisticCollectorImpl()
    {
        super();
        stats = new LinkedList<TimedStatistic>();
        externalStats = new LinkedList<ExternalStatistic>();
        maxOpNameLength = startStop.name.length();
    }

    /**
     * Closes the previous open operation at exactly the new one's start reading, so no time falls
     * between them, and returns it. If nothing was open (first call, or after stopCurrent), it
     * returns the overall timer instead. For example, starting "parse" and then "write" returns
     * the now finished "parse".
     */
    @Override
    public Statistic startOperationReturningPreviousStatistic(String name)
    {
        TimedStatistic previousStat = stats.peekLast();
        TimedStatistic stat = new TimedStatistic(name);
        stats.add(stat);
        maxOpNameLength = Math.max(maxOpNameLength, name.length());

        if (null != previousStat && !previousStat.finished)
        {
            previousStat.whenFinishedNanoTime = stat.whenStartedNanoTime;
            previousStat.finished = true;
            return previousStat;
        }
        return startStop;
    }

    /**
     * Only the latest operation needs checking, because starting any operation already closed its
     * predecessor.
     */
    @Override
    public void stopCurrent()
    {
        TimedStatistic current = stats.peekLast();
        if (null != current && !current.finished)
        {
            current.whenFinishedNanoTime = System.nanoTime();
            current.finished = true;
        }
    }

    /**
     * Forgets the timed operations and external timings; the overall timer keeps running.
     */
    @Override
    public void clearStatistics()
    {
        stats.clear();
        externalStats.clear();
        maxOpNameLength = startStop.name.length();
    }

    @Override
    public void stop()
    {
        // Repeated calls keep the first end time and leave everything unchanged.
        if (startStop.finished)
        {
            return;
        }
        startStop.whenFinishedNanoTime = System.nanoTime();
        startStop.finished = true;

        // stop any other operation in progress..
        TimedStatistic previousStat = stats.peekLast();
        if (null != previousStat && !previousStat.finished)
        {
            // Reuses the overall end reading so the last operation and totalTime end at the same
            // instant.
            previousStat.whenFinishedNanoTime = startStop.whenFinishedNanoTime;
            previousStat.finished = true;
        }
    }

    /**
     * Elapsed time of the overall timer up to now, or its full span once stopped; unlike
     * getDurationInNanoSeconds it never throws.
     */
    public long durationInNanoSecondsSinceStarted()
    {
        return startStop.getDurationInNanoSecondsToNow();
    }

    /**
     * The int count is widened to long, and time is taken as seconds, the unit
     * getDurationInSeconds reports.
     */
    public void addExternalTiming(@Nonnull String name, double time, int count)
    {
        externalStats.add(new ExternalStatistic(name, time, count));
    }

    /**
     * Lists finished operations first, then external timings, each as a map with "method",
     * "duration" (seconds) and "count" keys. Open operations and the overall timer are left out.
     */
    @Override
    public List<Map<String, Object>> getResults()
    {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Statistic stat : stats)
        {
            if (stat.isFinished())
            {
                result.add(statisticToMap(stat));
            }
        }
        for (Statistic stat : externalStats)
        {
            if (stat.isFinished())
            {
                result.add(statisticToMap(stat));
            }
        }
        return result;
    }

    /**
     * Writes the operations, then totalTime without a count, then the external timings under their
     * own heading if any exist. Each row holds the padded name, the seconds to three decimals and
     * the count.
     */
    @Override
    public void dumpStatistics(StringBuilder sb)
    {
        sb.append("========================================================================\n");
        for (Statistic stat : stats)
        {
            dumpStatistic(stat, sb, maxOpNameLength, false);
        }
        sb.append("========================================================================\n");
        dumpStatistic(startStop, sb, maxOpNameLength, true);
        if (!externalStats.isEmpty())
        {
            sb.append("============================ external tools ============================\n");
            for (Statistic stat : externalStats)
            {
                dumpStatistic(stat, sb, maxOpNameLength, false);
            }
        }
        sb.append("========================================================================\n");
    }

    private Map<String, Object> statisticToMap(Statistic statistic)
    {
        Map<String, Object> result = new HashMap<>();
        result.put("method", statistic.getName());
        result.put("duration", new Double(statistic.getDurationInSeconds()));
        result.put("count", new Long(statistic.getCount()));
        return result;
    }

    private void dumpStatistic(Statistic statistic, StringBuilder sb, int maxLength, boolean suppressCount)
    {
        // With maxLength 9 the format becomes "%-9s", which pads "parse" to "parse    "; longer
        // names are not cut, so they push their row out of line.
        String nameFormat = "%-" + maxLength + "s";
        String formattedName = String.format(nameFormat, statistic.getName());
        String secs = String.format("%1$10.3f secs", statistic.getDurationInSeconds());
        if (suppressCount)
        {
            sb.append('\t').append(formattedName).append(' ').append(secs).append('\n');
        }
        else
        {
            // Count is right-aligned in five characters, so 12 becomes "   12".
            String count = String.format("%5d", statistic.getCount());
            sb.append('\t').append(formattedName).append(' ').append(secs).append(' ').append(count).append('\n');
        }
    }
}
