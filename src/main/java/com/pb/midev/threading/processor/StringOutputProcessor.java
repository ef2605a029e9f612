/*
 * Prints each response's toString on its own line; a null response throws NullPointerException.
 */
package com.pb.midev.threading.processor;

import java.io.PrintStream;

public final class StringOutputProcessor<V> extends AbstractPrintingResponseProcessor<V> {
    public StringOutputProcessor() {
    }

    public StringOutputProcessor(PrintStream out) {
        super(out);
    }

    @Override
    public void process(V response) {
        getOutputStream().println(response.toString());
    }
}
