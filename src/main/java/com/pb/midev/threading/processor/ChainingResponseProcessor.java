/*
 * Forwards each lifecycle call to a fixed array of processors, in array order. Every processor
 * receives the call even when an earlier one throws. Once all have run, the first RuntimeException
 * is rethrown and any later ones are dropped. The array is stored as passed, not copied.
 */
package com.pb.midev.threading.processor;

import com.pb.midev.threading.IResponseProcessor;

public final class ChainingResponseProcessor<V> implements IResponseProcessor<V> {
    private final IResponseProcessor<V>[] m_processors;

    /**
     * With no arguments every call does nothing. A null element makes that call throw
     * NullPointerException, which is caught and rethrown like any other processor failure.
     */
    @SafeVarargs
    public ChainingResponseProcessor(IResponseProcessor<V>... processors) {
        m_processors = processors;
    }

    /**
     * Example: with processors A, B and C where A and C throw, B still processes the response and
     * A's exception is rethrown after C has run.
     */
    @Override
    public void process(V response) {
        RuntimeException firstException = null;
        for (IResponseProcessor<V> processor : m_processors) {
            try {
                processor.process(response);
            } catch (RuntimeException e) {
                if (firstException == null) {
                    firstException = e;
                }
            }
        }

        if (firstException != null) {
            throw firstException;
        }
    }

    @Override
    public void starting() {
        RuntimeException firstException = null;
        for (IResponseProcessor<V> processor : m_processors) {
            try {
                processor.starting();
            } catch (RuntimeException e) {
                if (firstException == null) {
                    firstException = e;
                }
            }
        }

        if (firstException != null) {
            throw firstException;
        }
    }

    @Override
    public void stopping() {
        RuntimeException firstException = null;
        for (IResponseProcessor<V> processor : m_processors) {
            try {
                processor.stopping();
            } catch (RuntimeException e) {
                if (firstException == null) {
                    firstException = e;
                }
            }
        }

        if (firstException != null) {
            throw firstException;
        }
    }

    @Override
    public void close() {
        RuntimeException firstException = null;
        for (IResponseProcessor<V> processor : m_processors) {
            try {
                processor.close();
            } catch (RuntimeException e) {
                if (firstException == null) {
                    firstException = e;
                }
            }
        }

        if (firstException != null) {
            throw firstException;
        }
    }
}
