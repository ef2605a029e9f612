/*
 * Supplies requests one at a time; the runner treats a null from next as the end of input.
 */
package com.pb.midev.threading;

import java.io.Closeable;

public interface IRequestProvider<T> extends Closeable {
    public abstract T next();

    public abstract void close();
}
