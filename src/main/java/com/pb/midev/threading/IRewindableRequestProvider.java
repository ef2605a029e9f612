/*
 * A request provider that also offers a rewind operation.
 */
package com.pb.midev.threading;

public interface IRewindableRequestProvider<T> extends IRequestProvider<T> {
    public void rewind();
}
