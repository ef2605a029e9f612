/*
 * Receives starting, then process once per response on a single thread, then stopping and close.
 */
package com.pb.midev.threading;

public interface IResponseProcessor<V> extends AutoCloseable {
    public abstract void starting();
    public abstract void process(V response);
    public abstract void stopping();
    public abstract void close();
}
