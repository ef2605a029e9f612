/*
 * Base for processors that write to a PrintStream, System.out by default. stopping prints the
 * subclass summary and flushes the stream, and close closes the stream unless it is System.out.
 */
package com.pb.midev.threading.processor;

import java.io.PrintStream;

public abstract class AbstractPrintingResponseProcessor<V> extends AbstractResponseProcessor<V> {
    private final PrintStream m_out;

    public AbstractPrintingResponseProcessor() {
        this(System.out);
    }

    public AbstractPrintingResponseProcessor(PrintStream out) {
        m_out = out;
    }

    @Override
    public void stopping() {
        outputSummaryDetails();
        m_out.flush();
    }

    @Override
    public void close() {
        if (m_out != System.out) {
            m_out.close();
        }
    }

    protected PrintStream getOutputStream() {
        return m_out;
    }

    protected void outputSummaryDetails() {
        // allow subclasses to override
    }
}
