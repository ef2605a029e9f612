package com.pb.midev.threading.processor;

import com.pb.midev.threading.IResponseProcessor;

/**
 * Lifecycle hooks are no-ops, so subclasses need only implement process.
 */
public abstract class AbstractResponseProcessor<V> implements IResponseProcessor<V> {
    @Override
    public void starting() {
        // allow subclasses to override
    }

    @Override
    public void stopping() {
        // allow subclasses to override
    }

    @Override
    public void close() {
        // allow subclasses to override
    }
}
