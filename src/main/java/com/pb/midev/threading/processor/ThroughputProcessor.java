/*
 * Counts responses and, on stopping, prints the total and the average rate between the starting
 * and stopping calls.
 */
package com.pb.midev.threading.processor;

import java.io.PrintStream;

public final class ThroughputProcessor<V> extends AbstractPrintingResponseProcessor<V> {
    /**
     * Not locked; the runner calls process only from its single response thread.
     */
    private int m_count;
    private long m_startTime;
    private long m_endTime;

    public ThroughputProcessor() {
    }

    public ThroughputProcessor(PrintStream out) {
        super(out);
    }

    @Override
    public void process(V response) {
        m_count++;
    }

    @Override
    public void starting() {
        m_startTime = System.currentTimeMillis();
        super.starting();
    }

    @Override
    public void stopping() {
        m_endTime = System.currentTimeMillis();
        super.stopping();
    }

    @Override
    protected void outputSummaryDetails() {
        getOutputStream().println();
        getOutputStream().println("Total requests processed: " + m_count);
        getOutputStream().println("Throughput will contain some overhead.");
        // Example: 1000 responses over 3000 ms give 333.33. With zero elapsed milliseconds the
        // rate prints as Infinity, or NaN when the count is also zero.
        double totalTimeS = (m_endTime - m_startTime) / 1000.0;
        double throughput = m_count / totalTimeS;
        throughput = (int) (throughput * 100) / 100.0;
        getOutputStream().println("Throughput was " + throughput + " requests per second.");
    }
}
