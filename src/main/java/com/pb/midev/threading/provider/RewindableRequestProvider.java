/*
 * Makes a list replayable: rewind swaps in a fresh RequestProvider over the same list, so the next
 * request is the first item again.
 */
package com.pb.midev.threading.provider;

import com.pb.midev.threading.IRequestProvider;
import com.pb.midev.threading.IRewindableRequestProvider;

import java.util.List;

public final class RewindableRequestProvider<T> implements IRewindableRequestProvider<T> {

	/**
	 * Kept so that rewind can build a new iterator from the start of the list.
	 */
	private final List<T> m_requests;
	private IRequestProvider<T> m_requestProvider;
	
	public RewindableRequestProvider(final List<T> requests) {
		m_requests = requests;
		m_requestProvider = new RequestProvider<>(m_requests);
	}

	@Override
	public T next() {
		return m_requestProvider.next();
	}

	@Override
	public void rewind() {
		m_requestProvider = new RequestProvider<>(m_requests);
	}

	@Override
	public void close() {}

}
