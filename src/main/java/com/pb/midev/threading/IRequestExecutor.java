/*
 * Turns one request into one response; the runner may call it from several pool threads at once.
 */
package com.pb.midev.threading;

import java.io.Closeable;

public interface IRequestExecutor<T, V> extends Closeable {
    public abstract V execute(T request);

    public abstract void close();
}
