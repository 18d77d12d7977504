/*
 * Runs tasks on a thread pool whose threads all share one Guava RateLimiter. A task can throttle
 * itself by reaching its current thread as RateLimited and acquiring permits. The constructor
 * creates the limiter from permitsPerSecond and installs a factory that builds RateLimitedThread
 * instances around it. The limit is therefore a budget for the whole pool rather than for each
 * thread.
 */
package com.apple.transporter.core.concurrent;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.Args;

/**
 *
 * A rate-limited instance of the class {@link ThreadPoolExecutor}.
 *
 */
public class RateLimitedThreadPoolExecutor extends ThreadPoolExecutor {
	
	private final RateLimiter rateLimiter;
	private Map<String, Object> configInfo;
	
	/**
     * A thread implementation that includes access to a rate limiter.
     * 
     */
	public static class RateLimitedThread extends Thread implements RateLimited {
	    private final RateLimiter rateLimiter;
	    private RateLimitedThread(
	        final @Nonnull Runnable runnable,
	        final @Nonnull RateLimiter rateLimiter)
	    {
	        super(Args.notNull(runnable, "runnable"));
	        this.rateLimiter = Args.notNull(rateLimiter, "rateLimiter");
	    }

	    @Override
	    public double acquire(int permits)
	    {
	        // Non-positive requests return 0.0 at once without reaching the limiter, which itself
	        // rejects permit counts below one.
	        return (permits <= 0) ? 0.0 : rateLimiter.acquire(permits);
	    }

	    @Override
	    public boolean tryAcquire(int permits, long timeout, TimeUnit unit)
	    {
	        // Non-positive requests succeed immediately without waiting.
	        return (permits <= 0 ? true : rateLimiter.tryAcquire(permits, timeout, unit));
	    }
	}

	private static class RateLimitedThreadFactory implements ThreadFactory {
	    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();
		
	    private final RateLimiter rateLimiter;

	    public RateLimitedThreadFactory(final @Nonnull RateLimiter rateLimiter)
	    {
	        this.rateLimiter = Args.notNull(rateLimiter, "rateLimiter");
	    }

	    @Override
	    public Thread newThread(final @Nonnull Runnable r)
	    {
            Thread t = new RateLimitedThread(r, rateLimiter);
	        // The counter is static, so numbering continues across every executor in the process.
	        // The seventh thread is RLT-007, and past 999 the name simply grows, because leftPad
	        // never truncates.
	        t.setName("RLT-" + StringUtils.leftPad(String.valueOf(THREAD_COUNTER.incrementAndGet()), 3, '0'));

	        return t;
	    }
	}

    /**
     * Constructor for a rate-limited instance of the class {@link ThreadPoolExecutor}.
     * 
     */
	public RateLimitedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, 
			TimeUnit unit, double permitsPerSecond) {
    	// Core and maximum sizes both come from maximumPoolSize. The unbounded queue holds every
    	// task beyond that many running threads.
    	super(maximumPoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
    	rateLimiter = RateLimiter.create(permitsPerSecond);
        // The factory is installed once the limiter exists; threads start lazily on submit, so
        // every worker is built by this factory.
        super.setThreadFactory(new RateLimitedThreadFactory(rateLimiter));
	}
	
	public void setConfigInfo(Map<String, Object> configInfo) {
		this.configInfo = configInfo;		
	}
	/**
	 * Empty when no config info has been set, or when it was set to null.
	 */
	public Optional<Map<String, Object>> configInfo() {
		return Optional.ofNullable(this.configInfo);
	}
}
