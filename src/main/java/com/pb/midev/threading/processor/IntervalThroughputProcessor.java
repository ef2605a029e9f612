/*
 * Counts responses and, every pollingInterval milliseconds on its own scheduled thread, prints the
 * rate since the last report and then resets the count. process and the poller share the count and
 * start time under one lock. starting schedules the reports and sets the start time. close cancels
 * the poller, waits briefly for it to end and then closes the stream.
 */
package com.pb.midev.threading.processor;

import java.io.PrintStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class IntervalThroughputProcessor<V> extends AbstractPrintingResponseProcessor<V> {
    private final ReentrantLock m_lock = new ReentrantLock();
    private final long m_pollingInterval;
    private final ScheduledExecutorService m_pollingExecutor;
    /**
     * Responses since the last report; read and written only under m_lock.
     */
    private int m_currentCount;
    private long m_currentStartTime;
    private ScheduledFuture<?> m_pollingFuture;

    public IntervalThroughputProcessor(long pollingInterval) {
        this(pollingInterval, System.out);
    }

    public IntervalThroughputProcessor(long pollingInterval, PrintStream out) {
        super(out);
        m_pollingInterval = pollingInterval;
        m_pollingExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setName(thread.getName() + "PerformanceRunner - Throughput Poller");
            return thread;
        });
    }

    @Override
    public void process(V response) {
        m_lock.lock();
        try {
            m_currentCount++;
        }
        finally {
            m_lock.unlock();
        }
    }

    @Override
    public void starting() {
        // The first report comes one interval after scheduling, and reports repeat at that fixed
        // rate.
        m_pollingFuture = m_pollingExecutor.scheduleAtFixedRate(() -> {
            double rps;
            int requestProcessed;
            m_lock.lock();
            requestProcessed = m_currentCount;
            try {
                double totalTimeS = (System.currentTimeMillis() - m_currentStartTime) / 1000.0;
                rps = m_currentCount / totalTimeS;
                // Truncates to two decimals: 250 responses over 2.0 s give 125.0, and a rate of
                // 123.456 prints as 123.45.
                rps = (int) (rps * 100) / 100.0;
                m_currentCount = 0;
                m_currentStartTime = System.currentTimeMillis();
            }
            finally {
                m_lock.unlock();
            }

            getOutputStream().println("Throughput was " + rps + " requests per second. Request Processed: " +
                    requestProcessed);
        }, m_pollingInterval, m_pollingInterval, TimeUnit.MILLISECONDS);

        // Until this runs the start time is 0; setting it under the lock makes it visible to the
        // poller thread.
        m_lock.lock();
        try {
            m_currentStartTime = System.currentTimeMillis();
        }
        finally {
            m_lock.unlock();
        }
    }

    @Override
    public void close() {
        if (m_pollingFuture != null) {
            // cancel(false) lets a report already printing finish; awaitTermination then waits at
            // most 500 ms.
            m_pollingFuture.cancel(false);
        }
        m_pollingExecutor.shutdown();
        try {
            m_pollingExecutor.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Keeps the flag, so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
        // Closed after the poller stops, so its last report still reaches the stream.
        super.close();
    }

    /**
     * With this empty, stopping only flushes the stream.
     */
    @Override
    protected void outputSummaryDetails() {
        //do nothing
    }
}
